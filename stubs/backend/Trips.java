// Part of the backend stand-in for VelmeNix's server, which cannot be had: drives, rides, requests, matching, costs, feedback and histories.

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Trips {

    /** Drives (what a car owner offers) and rides (what a rider asks for), by trip id. */
    static final Map<String, Map<String, Object>> drives = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> rides = new LinkedHashMap<>();
    /** Requests between a drive and a ride: {_id, driverTripId, riderTripId, driverUserId, riderUserId, requestInitiatedBy, status, estimatedTime}. */
    static final Map<String, Map<String, Object>> requests = new LinkedHashMap<>();
    static final List<Map<String, Object>> feedbacks = new ArrayList<>();

    static final String BY_DRIVER = "100", BY_RIDER = "101";
    static final String REQUESTED = "REQUESTED", ACCEPTED = "ACCEPTED", REJECTED = "REJECTED", CANCELLED = "CANCELLED";
    static final String INITIATED = "TRIP_INITIATED", TRIP_STARTED = "TRIP_STARTED", TRIP_CANCELLED = "TRIP_CANCELLED",
            TRIP_COMPLETED = "TRIP_COMPLETED", RIDE_STARTED = "RIDE_STARTED", RIDE_COMPLETED = "RIDE_COMPLETED",
            RIDE_AND_SETTLED = "RIDE_AND_SETTLED";
    /** The statusCode the screens check: a drive is over at 5, a ride is done at 4 and paid at 6. */
    static final Map<String, Integer> CODES = Map.of(INITIATED, 1, TRIP_STARTED, 2, RIDE_STARTED, 2, TRIP_CANCELLED, 3,
            RIDE_COMPLETED, 4, TRIP_COMPLETED, 5, RIDE_AND_SETTLED, 6);

    /** A ride fits a drive when its source and destination lie this near the drive's route, in that order, */
    static final double NEAR_KM = 3;
    /** and its start time is this near the drive's. */
    static final long WINDOW_MINUTES = 60;
    static final int PAGE_SIZE = 20;
    /** Litres of fuel a car burns per km not driven, and kg of CO2 per litre. */
    static final double KM_PER_LITRE = 15, CO2_PER_LITRE = 2.3;

    public static void register() {
        Backend.on("GET", "/api/v1/getRepeatSchemes", r -> Backend.ok(Backend.data.get("repeatSchemes")));
        Backend.on("GET", "/api/v1/costCalculationSchema", r -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("costTypes", Backend.data.get("costTypes"));
            out.put("slabRates", Backend.data.get("costSlabs"));
            return Backend.ok(out);
        });

        Backend.on("POST", "/api/v1/trip/driver", Trips::createDrive);
        Backend.on("GET", "/api/v1/trip/driver/{id}", r -> withDrive(r, d -> Backend.ok(driveView(d))));
        Backend.on("GET", "/api/v1/trip/driver/{id}/completed", r -> withDrive(r, d -> Backend.ok(driveView(d))));
        Backend.on("PUT", "/api/v1/trip/driver/{id}", Trips::updateDrive);
        Backend.on("PUT", "/api/v1/trip/driver/{id}/start", Trips::startDrive);
        Backend.on("PUT", "/api/v1/trip/driver/{id}/cancel", Trips::cancelDrive);
        Backend.on("PUT", "/api/v1/trip/driver/{id}/closeRiderTrip", Trips::closeRiderTrips);
        Backend.on("PUT", "/api/v1/trip/driver/{id}/close", Trips::closeDrive);
        Backend.on("POST", "/api/v1/trip/driver/{id}/riderTripCost", Trips::riderTripCost);
        Backend.on("GET", "/api/v1/trip/driver/{id}/matches/{page}", Trips::ridersForDrive);

        Backend.on("POST", "/api/v1/trip/rider", Trips::createRide);
        Backend.on("GET", "/api/v1/trip/rider/{id}", r -> withRide(r, x -> Backend.ok(rideView(x, true))));
        Backend.on("PUT", "/api/v1/trip/rider/{id}", Trips::updateRide);
        Backend.on("PUT", "/api/v1/trip/rider/{id}/start", Trips::startRide);
        Backend.on("PUT", "/api/v1/trip/rider/{id}/cancel", Trips::cancelRide);
        Backend.on("PUT", "/api/v1/trip/rider/{id}/close", Trips::settleRide);
        Backend.on("GET", "/api/v1/trip/rider/{id}/matches/{page}", Trips::drivesForRide);

        Backend.on("POST", "/api/v1/trip/request/add", Trips::addRequests);
        Backend.on("POST", "/api/v1/trip/request/approve", r -> answerRequests(r, ACCEPTED));
        Backend.on("POST", "/api/v1/trip/request/reject", r -> answerRequests(r, REJECTED));
        Backend.on("POST", "/api/v1/trip/request/cancel", Trips::cancelRequest);

        Backend.on("POST", "/api/v1/trip/feedback", Trips::feedback);

        Backend.on("GET", "/api/v1/driver/{userId}/initiatedTrips",
                r -> list(r, drives, List.of(INITIATED, TRIP_STARTED), false, Integer.MAX_VALUE));
        Backend.on("GET", "/api/v1/rider/{userId}/initiatedTrips",
                r -> list(r, rides, List.of(INITIATED, RIDE_STARTED, RIDE_COMPLETED), false, Integer.MAX_VALUE));
        Backend.on("GET", "/api/v1/driver/{userId}/tripList", r -> list(r, drives, null, true, Integer.MAX_VALUE));
        Backend.on("GET", "/api/v1/rider/{userId}/tripList", r -> list(r, rides, null, true, Integer.MAX_VALUE));
        Backend.on("GET", "/api/v1/driver/{userId}/lastTenCompletedTrip", r -> list(r, drives, List.of(TRIP_COMPLETED), true, 10));
        Backend.on("GET", "/api/v1/rider/{userId}/lastTenCompletedTrip",
                r -> list(r, rides, List.of(RIDE_COMPLETED, RIDE_AND_SETTLED), true, 10));
        Backend.on("GET", "/api/v1/user/{userId}/achievements", Trips::achievements);
    }

    // ---- small helpers ----

    interface TripHandler {
        Object handle(Map<String, Object> trip) throws Exception;
    }

    static Object withDrive(Backend.Request r, TripHandler h) throws Exception {
        Map<String, Object> d = drives.get(r.vars.get("id"));
        return d == null ? Backend.fail(404, "Trip not found") : h.handle(d);
    }

    static Object withRide(Backend.Request r, TripHandler h) throws Exception {
        Map<String, Object> x = rides.get(r.vars.get("id"));
        return x == null ? Backend.fail(404, "Trip not found") : h.handle(x);
    }

    /** The app branches on code 400 with status "failure". */
    static Backend.Response failure(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "failure");
        m.put("code", "400");
        m.put("error", message);
        m.put("message", message);
        return Backend.raw(m);
    }

    static String s(Map<String, Object> m, String key) {
        return Backend.str(m.get(key));
    }

    static int seats(Object o) {
        double n = Backend.num(o);
        return Double.isNaN(n) ? 0 : (int) n;
    }

    static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    static void setStatus(Map<String, Object> trip, String status) {
        trip.put("status", status);
        trip.put("statusCode", CODES.get(status));
    }

    /** The app sends times as yyyy-MM-ddTHH:mm. */
    static LocalDateTime time(Object o) {
        String t = Backend.str(o);
        try {
            return LocalDateTime.parse(t.length() > 16 ? t.substring(0, 16) : t);
        } catch (Exception e) {
            return null;
        }
    }

    static LocalDate day(Object o) {
        LocalDateTime t = time(o);
        return t == null ? null : t.toLocalDate();
    }

    // ---- geometry and cost ----

    /** A point [lng, lat] as the app sends it, or null. */
    @SuppressWarnings("unchecked")
    static double[] point(Object o) {
        if (!(o instanceof List) || ((List<Object>) o).size() < 2) return null;
        double lng = Backend.num(((List<Object>) o).get(0)), lat = Backend.num(((List<Object>) o).get(1));
        return Double.isNaN(lng) || Double.isNaN(lat) ? null : new double[]{lng, lat};
    }

    @SuppressWarnings("unchecked")
    static List<double[]> points(Object o) {
        List<double[]> out = new ArrayList<>();
        if (o instanceof Map) o = ((Map<String, Object>) o).get("coordinates");
        if (o instanceof List)
            for (Object p : (List<Object>) o) {
                double[] pt = point(p);
                if (pt != null) out.add(pt);
            }
        return out;
    }

    static List<List<Double>> asJson(List<double[]> pts) {
        List<List<Double>> out = new ArrayList<>();
        for (double[] p : pts) out.add(List.of(p[0], p[1]));
        return out;
    }

    static double km(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double pathKm(List<double[]> pts, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += km(pts.get(i), pts.get(i + 1));
        return sum;
    }

    /** The index of the route point nearest to p, if it lies within NEAR_KM; else -1. */
    static int nearest(List<double[]> route, double[] p) {
        int best = -1;
        double bestKm = NEAR_KM;
        for (int i = 0; i < route.size(); i++) {
            double d = km(route.get(i), p);
            if (d <= bestKm) {
                best = i;
                bestKm = d;
            }
        }
        return best;
    }

    /** The km a ride shares of a drive when it fits the drive's route and time, else -1. */
    static double sharedKm(Map<String, Object> drive, Map<String, Object> ride) {
        List<double[]> route = points(drive.get("route"));
        double[] src = point(ride.get("source")), dst = point(ride.get("destination"));
        if (route.size() < 2 || src == null || dst == null) return -1;
        int i = nearest(route, src), j = nearest(route, dst);
        if (i < 0 || j <= i) return -1;
        LocalDateTime a = time(drive.get("tripStartTime")), b = time(ride.get("tripStartTime"));
        if (a == null || b == null || Math.abs(Duration.between(a, b).toMinutes()) > WINDOW_MINUTES) return -1;
        return round(Math.max(pathKm(route, i, j), km(src, dst)), 1);
    }

    /** The cost slabs of the data file: each but the last is a fixed cost for a trip up to its end; the last is per km. */
    @SuppressWarnings("unchecked")
    static double cost(double km) {
        List<Map<String, Object>> slabs = new ArrayList<>();
        Object o = Backend.data.get("costSlabs");
        if (o instanceof List) for (Object s : (List<Object>) o) if (s instanceof Map) slabs.add((Map<String, Object>) s);
        if (slabs.isEmpty()) return 0;
        slabs.sort(Comparator.comparingDouble(s -> Backend.num(s.get("start"))));
        for (int i = 0; i < slabs.size() - 1; i++)
            if (km <= Backend.num(slabs.get(i).get("end"))) return round(Backend.num(slabs.get(i).get("cost")), 2);
        return round(Backend.num(slabs.get(slabs.size() - 1).get("cost")) * km, 2);
    }

    // ---- who is who ----

    /** A user as the trip screens read it (fname, lname, gender, myLoc, car, trust, rating, ...). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> person(String userId) {
        Map<String, Object> u = Backend.users.getOrDefault(userId, new LinkedHashMap<>());
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("_id", userId);
        for (String f : new String[]{"fname", "lname", "gender", "email", "mobileNumber", "carMake", "carModel"})
            p.put(f, s(u, f));
        Object loc = u.get("myLoc");
        Map<String, Object> myLoc = loc instanceof Map ? new LinkedHashMap<>((Map<String, Object>) loc) : new LinkedHashMap<>();
        myLoc.putIfAbsent("areaName", "");
        p.put("myLoc", myLoc);
        p.put("ageGroup", ageGroup(s(u, "dob")));
        p.put("rating", (int) Math.round(Backend.num(u.getOrDefault("rating", 0))));
        p.put("isCorpUser", Backend.bool(u.get("isCorpUser")));
        if (Backend.bool(u.get("isCorpUser"))) p.put("entityName", s(u, "entityName"));
        if (!s(u, "validatedId").isEmpty() && !s(u, "socialLink").isEmpty()) {
            p.put("facebookUrl", s(u, "socialLink"));
            p.put("validatedId", s(u, "validatedId"));
        }
        // the trust the profile shows
        int score = 0, meter = 4;
        if (Backend.users.containsKey(userId)) {
            Backend.Request q = new Backend.Request();
            q.vars.put("userId", userId);
            Object res = Users.profile(q);
            if (res instanceof Backend.Response) {
                Object data = ((Map<String, Object>) Json.parse(new String(((Backend.Response) res).bytes, StandardCharsets.UTF_8))).get("data");
                if (data instanceof Map) {
                    score = seats(((Map<String, Object>) data).get("trustScore"));
                    meter = seats(((Map<String, Object>) data).get("trustMeter"));
                }
            }
        }
        p.put("trustScore", score);
        p.put("trustMeter", meter);
        return p;
    }

    static String ageGroup(String dob) {
        Matcher m = Pattern.compile("(19|20)\\d\\d").matcher(dob);
        if (!m.find()) return "";
        int age = LocalDate.now().getYear() - Integer.parseInt(m.group());
        return age <= 25 ? "18-25" : age <= 35 ? "26-35" : age <= 45 ? "36-45" : age <= 60 ? "46-60" : "60+";
    }

    // ---- requests ----

    /** The request a ride is in now (asked for, or agreed), or null. */
    static Map<String, Object> activeRequest(Map<String, Object> ride) {
        Map<String, Object> q = requests.get(s(ride, "requestId"));
        return q != null && (REQUESTED.equals(q.get("status")) || ACCEPTED.equals(q.get("status"))) ? q : null;
    }

    static List<Map<String, Object>> requestsOf(Map<String, Object> drive, String status) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> q : requests.values())
            if (s(q, "driverTripId").equals(s(drive, "_id")) && status.equals(q.get("status"))) out.add(q);
        return out;
    }

    static int availableSeats(Map<String, Object> drive) {
        return Math.max(0, seats(drive.get("seats")) - requestsOf(drive, ACCEPTED).size());
    }

    /** Ends a ride's request: the ride is open again for other drives. */
    static void release(Map<String, Object> q, String status) {
        q.put("status", status);
        Map<String, Object> ride = rides.get(s(q, "riderTripId"));
        if (ride != null && s(q, "_id").equals(s(ride, "requestId"))) {
            ride.remove("requestId");
            if (RIDE_STARTED.equals(ride.get("status"))) setStatus(ride, INITIATED);
            ride.put("distance", round(directKm(ride), 1));
            ride.put("estimatedCost", cost(directKm(ride)));
        }
    }

    static double directKm(Map<String, Object> ride) {
        double[] a = point(ride.get("source")), b = point(ride.get("destination"));
        return a == null || b == null ? 0 : km(a, b);
    }

    // ---- views ----

    static final Set<String> INTERNAL = Set.of("requestId", "route");

    static Map<String, Object> driveView(Map<String, Object> d) {
        Map<String, Object> v = new LinkedHashMap<>(d);
        v.keySet().removeAll(INTERNAL);
        Map<String, Object> owner = person(s(d, "userId"));
        v.put("userId", owner);
        v.put("ageGroup", owner.get("ageGroup"));
        v.put("availableSeats", availableSeats(d));
        List<Object> queue = new ArrayList<>();
        for (Map<String, Object> q : requestsOf(d, REQUESTED)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("_id", q.get("_id"));
            item.put("requestInitiatedBy", q.get("requestInitiatedBy"));
            item.put("requestTripId", rideView(rides.get(s(q, "riderTripId")), false));
            item.put("requestUserId", q.get("riderUserId"));
            item.put("estimatedTime", q.get("estimatedTime"));
            queue.add(item);
        }
        v.put("requestQueue", queue);
        List<Object> accepted = new ArrayList<>();
        for (Map<String, Object> q : requestsOf(d, ACCEPTED)) {
            Map<String, Object> ride = rides.get(s(q, "riderTripId"));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("_id", q.get("_id"));
            item.put("acceptedTripId", rideView(ride, false));
            item.put("acceptedUserId", q.get("riderUserId"));
            item.put("tripStatus", ride.get("status"));
            accepted.add(item);
        }
        v.put("acceptedList", accepted);
        if (TRIP_COMPLETED.equals(d.get("status"))) {
            double sharedKm = 0, shared = 0;
            Set<String> friends = new HashSet<>();
            for (Map<String, Object> q : requestsOf(d, ACCEPTED)) {
                Map<String, Object> ride = rides.get(s(q, "riderTripId"));
                if (!isDone(ride)) continue;
                sharedKm += Backend.num(ride.get("baseDistance"));
                shared += Backend.num(ride.get("totalCost"));
                friends.add(s(ride, "userId"));
            }
            putSavings(v, sharedKm, shared, friends.size());
        }
        return v;
    }

    static boolean isDone(Map<String, Object> ride) {
        return ride != null && (RIDE_COMPLETED.equals(ride.get("status")) || RIDE_AND_SETTLED.equals(ride.get("status")));
    }

    static void putSavings(Map<String, Object> v, double sharedKm, double shared, int friends) {
        double fuel = sharedKm / KM_PER_LITRE;
        v.put("fuelSaved", round(fuel, 2));
        v.put("co2Saved", round(fuel * CO2_PER_LITRE, 2));
        v.put("moneySaved", round(shared, 2));
        v.put("friends", friends);
    }

    /** Co-travellers of a ride: the driver and the other riders of its drive. */
    static Set<String> coTravellers(Map<String, Object> ride) {
        Set<String> out = new HashSet<>();
        Map<String, Object> q = requests.get(s(ride, "requestId"));
        Map<String, Object> d = q == null ? null : drives.get(s(q, "driverTripId"));
        if (d == null) return out;
        out.add(s(d, "userId"));
        for (Map<String, Object> other : requestsOf(d, ACCEPTED)) {
            Map<String, Object> r = rides.get(s(other, "riderTripId"));
            if (isDone(r)) out.add(s(r, "userId"));
        }
        out.remove(s(ride, "userId"));
        return out;
    }

    /** A ride with its rider, and with the drive and driver of its request in full when asked (else their ids). */
    static Map<String, Object> rideView(Map<String, Object> x, boolean full) {
        Map<String, Object> v = new LinkedHashMap<>(x);
        v.keySet().removeAll(INTERNAL);
        v.put("userId", person(s(x, "userId")));
        Map<String, Object> q = requests.get(s(x, "requestId"));
        boolean active = activeRequest(x) != null;
        v.put("requestStatus", active ? q.get("status") : "OPENED");
        v.put("requestInitiatedBy", active ? q.get("requestInitiatedBy") : "");
        if (active) {
            Map<String, Object> d = drives.get(s(q, "driverTripId"));
            if (full) {
                Map<String, Object> dv = new LinkedHashMap<>(d);
                dv.keySet().removeAll(INTERNAL);
                dv.put("availableSeats", availableSeats(d));
                v.put("requestTripId", dv);
                v.put("requestUserId", person(s(d, "userId")));
            } else {
                v.put("requestTripId", d.get("_id"));
                v.put("requestUserId", d.get("userId"));
            }
        }
        if (isDone(x)) putSavings(v, Backend.num(x.get("baseDistance")), Backend.num(x.get("totalCost")), coTravellers(x).size());
        return v;
    }

    // ---- drives ----

    static Object createDrive(Backend.Request r) {
        Map<String, Object> b = r.body;
        String userId = s(b, "userId").isEmpty() ? Backend.str(Backend.userIdOf(r)) : s(b, "userId");
        if (!Backend.users.containsKey(userId)) return Backend.fail(404, "User not found");
        String routeId = s(b, "routeId");
        List<double[]> route = points(b.get("route"));
        if (route.size() < 2 && !routeId.isEmpty()) {
            Map<String, Object> saved = Places.route(routeId);
            if (saved != null) route = points(saved.get("userRoute"));
        }
        if (route.size() < 2) return Backend.fail(400, "The trip needs a route of at least two points");
        if (time(b.get("tripStartTime")) == null) return Backend.fail(400, "tripStartTime must be yyyy-MM-ddTHH:mm");
        int seats = seats(b.get("seats"));
        if (seats < 1) return Backend.fail(400, "seats must be at least 1");
        for (Map<String, Object> d : drives.values())
            if (s(d, "userId").equals(userId) && (INITIATED.equals(d.get("status")) || TRIP_STARTED.equals(d.get("status")))
                    && (routeId.isEmpty() ? s(d, "sourceName").equals(s(b, "sourceName")) && s(d, "destinationName").equals(s(b, "destinationName"))
                    : routeId.equals(s(d, "routeId")))
                    && day(b.get("tripStartTime")).equals(day(d.get("tripStartTime"))))
                return failure("You already have a trip on this route that day");

        Map<String, Object> d = new LinkedHashMap<>();
        String id = Backend.newId();
        d.put("_id", id);
        d.put("userId", userId);
        d.put("tripName", s(b, "tripName"));
        d.put("sourceName", s(b, "sourceName"));
        d.put("destinationName", s(b, "destinationName"));
        if (!routeId.isEmpty()) d.put("routeId", routeId);
        d.put("route", asJson(route));
        d.put("tripStartTime", s(b, "tripStartTime"));
        d.put("seats", seats);
        d.put("costCalcCode", b.containsKey("costCalcCode") ? seats(b.get("costCalcCode")) : 2);
        for (String f : new String[]{"repeatFlag", "scheme", "weekDays", "excludeDays", "oddEvenDates", "message"})
            if (b.containsKey(f)) d.put(f, b.get(f));
        d.put("onFlag", true);
        d.put("estimatedDistance", round(pathKm(route, 0, route.size() - 1), 1));
        setStatus(d, INITIATED);
        drives.put(id, d);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tripId", id);
        return Backend.ok(out);
    }

    static Object updateDrive(Backend.Request r) throws Exception {
        return withDrive(r, d -> {
            Map<String, Object> b = r.body;
            // the position of the drive under way (LocationService): added to the route it has driven
            if (TRIP_STARTED.equals(d.get("status")) && !points(b.get("trackRoute")).isEmpty()) {
                List<List<Double>> track = asJson(points(d.get("trackRoute")));
                track.addAll(asJson(points(b.get("trackRoute"))));
                d.put("trackRoute", track);
                return Backend.ok(driveView(d));
            }
            if (!INITIATED.equals(d.get("status"))) return failure("The trip has already started or ended");
            if (b.containsKey("seats")) {
                int seats = seats(b.get("seats"));
                if (seats < Math.max(1, requestsOf(d, ACCEPTED).size())) return failure("More riders are confirmed than " + seats + " seats");
                d.put("seats", seats);
            }
            if (b.containsKey("tripStartTime")) {
                if (time(b.get("tripStartTime")) == null) return Backend.fail(400, "tripStartTime must be yyyy-MM-ddTHH:mm");
                d.put("tripStartTime", s(b, "tripStartTime"));
            }
            if (b.containsKey("onFlag")) d.put("onFlag", Backend.bool(b.get("onFlag")));
            return Backend.ok(driveView(d));
        });
    }

    static Object startDrive(Backend.Request r) throws Exception {
        return withDrive(r, d -> {
            if (!INITIATED.equals(d.get("status"))) return failure("The trip has already started or ended");
            setStatus(d, TRIP_STARTED);
            if (r.body.get("trackRoute") != null) d.put("trackRoute", r.body.get("trackRoute"));
            d.put("startedAt", LocalDateTime.now().withNano(0).toString());
            return Backend.ok(driveView(d));
        });
    }

    static Object cancelDrive(Backend.Request r) throws Exception {
        return withDrive(r, d -> {
            if (!INITIATED.equals(d.get("status")) && !TRIP_STARTED.equals(d.get("status"))) return failure("The trip has already ended");
            for (String st : new String[]{REQUESTED, ACCEPTED})
                for (Map<String, Object> q : requestsOf(d, st))
                    if (!isDone(rides.get(s(q, "riderTripId")))) release(q, CANCELLED);
            setStatus(d, TRIP_CANCELLED);
            return Backend.ok(driveView(d));
        });
    }

    /** Ends the ride of each rider dropped: its cost from its km and the cost slabs, plus its share of the toll. */
    @SuppressWarnings("unchecked")
    static Object closeRiderTrips(Backend.Request r) throws Exception {
        return withDrive(r, d -> {
            if (!TRIP_STARTED.equals(d.get("status"))) return failure("The trip has not started");
            List<Map<String, Object>> dropping = new ArrayList<>();
            Object given = r.body.get("riders");
            if (given instanceof List)
                for (Object o : (List<Object>) given) {
                    Map<String, Object> ride = o instanceof Map ? rides.get(Backend.str(((Map<String, Object>) o).get("riderTripId"))) : null;
                    Map<String, Object> q = ride == null ? null : activeRequest(ride);
                    if (q == null || !s(q, "driverTripId").equals(s(d, "_id")) || !ACCEPTED.equals(q.get("status")))
                        return failure("A rider given is not in this trip");
                    if (!RIDE_STARTED.equals(ride.get("status"))) return failure(s(person(s(ride, "userId")), "fname") + " has not boarded");
                    dropping.add(ride);
                }
            if (dropping.isEmpty()) return failure("No riders given");
            double toll = Backend.num(r.body.get("tollAmount"));
            double share = Double.isNaN(toll) || toll < 0 ? 0 : round(toll / dropping.size(), 2);
            for (Map<String, Object> ride : dropping) finishRide(ride, share, r.body.get("endPoint"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> ride : dropping) out.add(rideView(ride, false));
            return Backend.ok(out);
        });
    }

    static void finishRide(Map<String, Object> ride, double toll, Object endPoint) {
        double km = Backend.num(ride.get("distance"));
        double sum = cost(km);
        ride.put("baseDistance", km);
        ride.put("baseSum", sum);
        ride.put("baseToll", toll);
        ride.put("totalCost", round(sum + toll, 2));
        if (point(endPoint) != null) ride.put("endPoint", endPoint);
        setStatus(ride, RIDE_COMPLETED);
    }

    static Object closeDrive(Backend.Request r) throws Exception {
        return withDrive(r, d -> {
            if (!INITIATED.equals(d.get("status")) && !TRIP_STARTED.equals(d.get("status"))) return failure("The trip has already ended");
            for (Map<String, Object> q : requestsOf(d, REQUESTED)) release(q, CANCELLED);
            double tolls = 0, sum = 0;
            for (Map<String, Object> q : requestsOf(d, ACCEPTED)) {
                Map<String, Object> ride = rides.get(s(q, "riderTripId"));
                if (RIDE_STARTED.equals(ride.get("status"))) finishRide(ride, 0, null);
                if (!isDone(ride)) {
                    release(q, CANCELLED);
                    continue;
                }
                tolls += Backend.num(ride.get("baseToll"));
                sum += Backend.num(ride.get("totalCost"));
            }
            d.put("baseDistance", d.get("estimatedDistance"));
            d.put("tollAmount", round(tolls, 2));
            d.put("baseSum", round(sum, 2));
            if (r.body.get("trackRoute") != null) d.put("endTrackRoute", r.body.get("trackRoute"));
            setStatus(d, TRIP_COMPLETED);
            return Backend.ok(driveView(d));
        });
    }

    @SuppressWarnings("unchecked")
    static Object riderTripCost(Backend.Request r) throws Exception {
        return withDrive(r, d -> {
            List<Object> out = new ArrayList<>();
            Object given = r.body.get("riders");
            if (given instanceof List)
                for (Object o : (List<Object>) given) {
                    Map<String, Object> ride = o instanceof Map ? rides.get(Backend.str(((Map<String, Object>) o).get("riderTripId"))) : null;
                    Map<String, Object> q = ride == null ? null : requests.get(s(ride, "requestId"));
                    if (q == null || !s(q, "driverTripId").equals(s(d, "_id")) || !isDone(ride)) continue;
                    out.add(rideView(ride, false));
                }
            return Backend.ok(out);
        });
    }

    static boolean on(Map<String, Object> trip) {
        return !Boolean.FALSE.equals(trip.get("onFlag"));
    }

    static Map<String, Object> page(Backend.Request r, String key, List<Map<String, Object>> all) {
        int page = Math.max(1, seats(r.vars.get("page")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("count", all.size());
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        out.put(key, new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE))));
        return out;
    }

    /** The open rides of others that fit this drive's route and time. */
    static Object ridersForDrive(Backend.Request r) throws Exception {
        return withDrive(r, d -> {
            List<Map<String, Object>> found = new ArrayList<>();
            if (INITIATED.equals(d.get("status")))
                for (Map<String, Object> ride : rides.values())
                    if (INITIATED.equals(ride.get("status")) && on(ride) && activeRequest(ride) == null
                            && !s(ride, "userId").equals(s(d, "userId")) && sharedKm(d, ride) >= 0)
                        found.add(rideView(ride, false));
            return Backend.ok(page(r, "riders", found));
        });
    }

    // ---- rides ----

    static Object createRide(Backend.Request r) {
        Map<String, Object> b = r.body;
        String userId = s(b, "userId").isEmpty() ? Backend.str(Backend.userIdOf(r)) : s(b, "userId");
        if (!Backend.users.containsKey(userId)) return Backend.fail(404, "User not found");
        if (point(b.get("source")) == null || point(b.get("destination")) == null)
            return Backend.fail(400, "source and destination must be [longitude, latitude]");
        if (time(b.get("tripStartTime")) == null) return Backend.fail(400, "tripStartTime must be yyyy-MM-ddTHH:mm");
        for (Map<String, Object> x : rides.values())
            if (s(x, "userId").equals(userId) && (INITIATED.equals(x.get("status")) || RIDE_STARTED.equals(x.get("status")))
                    && s(x, "sourceName").equals(s(b, "sourceName")) && s(x, "destinationName").equals(s(b, "destinationName"))
                    && day(b.get("tripStartTime")).equals(day(x.get("tripStartTime"))))
                return failure("You already have a trip between these places that day");

        Map<String, Object> x = new LinkedHashMap<>();
        String id = Backend.newId();
        x.put("_id", id);
        x.put("userId", userId);
        x.put("tripName", s(b, "tripName"));
        x.put("sourceName", s(b, "sourceName"));
        x.put("destinationName", s(b, "destinationName"));
        x.put("source", asJson(List.of(point(b.get("source")))).get(0));
        x.put("destination", asJson(List.of(point(b.get("destination")))).get(0));
        x.put("tripStartTime", s(b, "tripStartTime"));
        x.put("estimatedTime", s(b, "tripStartTime"));
        for (String f : new String[]{"repeatFlag", "scheme", "weekDays", "excludeDays", "oddEvenDates"})
            if (b.containsKey(f)) x.put(f, b.get(f));
        x.put("onFlag", true);
        x.put("distance", round(directKm(x), 1));
        x.put("estimatedCost", cost(directKm(x)));
        setStatus(x, INITIATED);
        rides.put(id, x);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("riderTripId", id);
        return Backend.ok(out);
    }

    static Object updateRide(Backend.Request r) throws Exception {
        return withRide(r, x -> {
            if (!INITIATED.equals(x.get("status"))) return failure("The trip has already started or ended");
            if (r.body.containsKey("tripStartTime")) {
                if (activeRequest(x) != null) return failure("The time cannot change while a request is open");
                if (time(r.body.get("tripStartTime")) == null) return Backend.fail(400, "tripStartTime must be yyyy-MM-ddTHH:mm");
                x.put("tripStartTime", s(r.body, "tripStartTime"));
                x.put("estimatedTime", s(r.body, "tripStartTime"));
            }
            if (r.body.containsKey("onFlag")) x.put("onFlag", Backend.bool(r.body.get("onFlag")));
            return Backend.ok(rideView(x, true));
        });
    }

    /** The rider boards: the ride's drive must be agreed and running. */
    static Object startRide(Backend.Request r) throws Exception {
        return withRide(r, x -> {
            if (!INITIATED.equals(x.get("status"))) return failure("The trip has already started or ended");
            Map<String, Object> q = activeRequest(x);
            if (q == null || !ACCEPTED.equals(q.get("status"))) return failure("No car owner has confirmed this trip");
            if (!TRIP_STARTED.equals(drives.get(s(q, "driverTripId")).get("status"))) return failure("Drive trip not yet started");
            setStatus(x, RIDE_STARTED);
            if (point(r.body.get("startPoint")) != null) x.put("startPoint", r.body.get("startPoint"));
            return Backend.ok(rideView(x, true));
        });
    }

    static Object cancelRide(Backend.Request r) throws Exception {
        return withRide(r, x -> {
            if (!INITIATED.equals(x.get("status"))) return failure("The trip has already started or ended");
            Map<String, Object> q = activeRequest(x);
            if (q != null) release(q, CANCELLED);
            setStatus(x, TRIP_CANCELLED);
            return Backend.ok(rideView(x, true));
        });
    }

    /** The rider pays the ride the driver ended: its total cost goes from the rider's wallet to the car owner's. */
    static Object settleRide(Backend.Request r) throws Exception {
        return withRide(r, x -> {
            if (RIDE_AND_SETTLED.equals(x.get("status"))) return Backend.ok(rideView(x, true));
            if (!RIDE_COMPLETED.equals(x.get("status"))) return failure("The ride has not been ended by the car owner");
            Map<String, Object> q = requests.get(s(x, "requestId"));
            if (!Wallet.payRide(s(x, "userId"), s(q, "driverUserId"), Backend.num(x.get("totalCost")), s(x, "_id")))
                return failure("Your wallet balance is lower than the trip cost");
            setStatus(x, RIDE_AND_SETTLED);
            return Backend.ok(rideView(x, true));
        });
    }

    /** The drives of others with free seats whose route passes near the ride's source and then its destination, near its time. */
    static Object drivesForRide(Backend.Request r) throws Exception {
        return withRide(r, x -> {
            List<Map<String, Object>> found = new ArrayList<>();
            if (INITIATED.equals(x.get("status")))
                for (Map<String, Object> d : drives.values()) {
                    if (!INITIATED.equals(d.get("status")) || !on(d) || availableSeats(d) < 1 || s(d, "userId").equals(s(x, "userId")))
                        continue;
                    double km = sharedKm(d, x);
                    if (km < 0) continue;
                    Map<String, Object> v = driveView(d);
                    v.put("estimatedDistance", km);
                    v.put("maxEstimatedCost", cost(km));
                    found.add(v);
                }
            return Backend.ok(page(r, "drivers", found));
        });
    }

    // ---- requests ----

    /** A driver inviting riders ("100", riders: [{riderUserId, riderTripId, estimatedTime}]) or a rider asking a driver ("101"). */
    @SuppressWarnings("unchecked")
    static Object addRequests(Backend.Request r) {
        Map<String, Object> b = r.body;
        Map<String, Object> d = drives.get(s(b, "driverTripId"));
        if (d == null) return Backend.fail(404, "Trip not found");
        if (!INITIATED.equals(d.get("status"))) return failure("The trip has already started or ended");
        String by = s(b, "requestInitiatedBy").equals(BY_DRIVER) ? BY_DRIVER : BY_RIDER;
        List<Map<String, Object>> asked = new ArrayList<>();
        if (BY_DRIVER.equals(by) && b.get("riders") instanceof List) {
            for (Object o : (List<Object>) b.get("riders")) if (o instanceof Map) asked.add((Map<String, Object>) o);
        } else asked.add(b);
        if (asked.isEmpty()) return failure("No riders given");

        int free = availableSeats(d);
        if (BY_DRIVER.equals(by))
            for (Map<String, Object> q : requestsOf(d, REQUESTED)) if (BY_DRIVER.equals(q.get("requestInitiatedBy"))) free--;
        if (asked.size() > Math.max(0, free))
            return failure(free <= 0 ? "No seat left" : "Only " + free + (free == 1 ? " seat left" : " seats left"));
        List<Map<String, Object>> rideList = new ArrayList<>();
        for (Map<String, Object> a : asked) {
            Map<String, Object> x = rides.get(s(a, "riderTripId"));
            if (x == null) return Backend.fail(404, "Trip not found");
            if (!INITIATED.equals(x.get("status")) || activeRequest(x) != null) return failure("The ride is no longer open");
            if (s(x, "userId").equals(s(d, "userId"))) return failure("You cannot ride in your own car");
            if (rideList.contains(x)) return failure("The same ride was given twice");
            rideList.add(x);
        }
        List<Object> made = new ArrayList<>();
        for (int i = 0; i < asked.size(); i++) {
            Map<String, Object> x = rideList.get(i);
            Map<String, Object> q = new LinkedHashMap<>();
            String id = Backend.newId();
            q.put("_id", id);
            q.put("driverTripId", d.get("_id"));
            q.put("riderTripId", x.get("_id"));
            q.put("driverUserId", d.get("userId"));
            q.put("riderUserId", x.get("userId"));
            q.put("requestInitiatedBy", by);
            q.put("status", REQUESTED);
            String est = s(asked.get(i), "estimatedTime");
            q.put("estimatedTime", time(est) != null ? est : s(x, "tripStartTime"));
            requests.put(id, q);
            x.put("requestId", id);
            x.put("estimatedTime", q.get("estimatedTime"));
            made.add(q);
        }
        return Backend.ok(made);
    }

    /** Approve or reject: the driver answers riders ({driverTripId, riders: [{riderTripId}]}), a rider answers a drive ({driverTripId, riderTripId}). */
    @SuppressWarnings("unchecked")
    static Object answerRequests(Backend.Request r, String answer) {
        Map<String, Object> b = r.body;
        Map<String, Object> d = drives.get(s(b, "driverTripId"));
        if (d == null) return Backend.fail(404, "Trip not found");
        List<String> rideIds = new ArrayList<>();
        if (b.get("riders") instanceof List) {
            for (Object o : (List<Object>) b.get("riders"))
                if (o instanceof Map) rideIds.add(Backend.str(((Map<String, Object>) o).get("riderTripId")));
        } else rideIds.add(s(b, "riderTripId"));
        List<Map<String, Object>> answering = new ArrayList<>();
        for (String rideId : rideIds) {
            Map<String, Object> found = null;
            for (Map<String, Object> q : requestsOf(d, REQUESTED)) if (rideId.equals(s(q, "riderTripId"))) found = q;
            if (found == null) return failure("No open request for this ride");
            answering.add(found);
        }
        if (answering.isEmpty()) return failure("No riders given");
        if (ACCEPTED.equals(answer)) {
            if (!INITIATED.equals(d.get("status"))) return failure("The trip has already started or ended");
            int free = availableSeats(d);
            if (answering.size() > free) return failure(free <= 0 ? "No seat left" : "Only " + free + (free == 1 ? " seat left" : " seats left"));
            for (Map<String, Object> q : answering) {
                q.put("status", ACCEPTED);
                Map<String, Object> x = rides.get(s(q, "riderTripId"));
                double km = sharedKm(d, x);
                if (km < 0) km = round(directKm(x), 1);
                x.put("distance", km);
                x.put("estimatedCost", cost(km));
            }
        } else for (Map<String, Object> q : answering) release(q, REJECTED);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> q : answering) out.add(q);
        return Backend.ok(out);
    }

    /** Either side calls off a request or a confirmed ride ({driverTripId, riderTripId, cancelledBy}). */
    static Object cancelRequest(Backend.Request r) {
        Map<String, Object> x = rides.get(s(r.body, "riderTripId"));
        Map<String, Object> q = x == null ? null : activeRequest(x);
        if (q == null || !s(q, "driverTripId").equals(s(r.body, "driverTripId"))) return failure("No request between these trips");
        q.put("cancelledBy", s(r.body, "cancelledBy"));
        release(q, CANCELLED);
        return Backend.ok(q);
    }

    // ---- feedback ----

    static Object feedback(Backend.Request r) {
        Map<String, Object> b = r.body;
        String userId = s(b, "userId");
        Map<String, Object> rated = Backend.users.get(userId);
        if (rated == null) return Backend.fail(404, "User not found");
        double rating = Backend.num(b.get("rating"));
        if (Double.isNaN(rating) || rating < 0 || rating > 5) return Backend.fail(400, "rating must be 0 to 5");
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("_id", Backend.newId());
        for (String k : new String[]{"driverTripId", "riderTripId", "userId", "ratedBy", "feedback"}) f.put(k, s(b, k));
        f.put("rating", rating);
        feedbacks.add(f);
        double sum = 0;
        int n = 0;
        for (Map<String, Object> o : feedbacks)
            if (userId.equals(o.get("userId")) && Backend.num(o.get("rating")) > 0) {
                sum += Backend.num(o.get("rating"));
                n++;
            }
        if (n > 0) rated.put("rating", round(sum / n, 1));
        return Backend.ok("Thank you for your feedback");
    }

    // ---- histories ----

    static Object list(Backend.Request r, Map<String, Map<String, Object>> trips, List<String> statuses, boolean newestFirst, int max) {
        String userId = r.vars.get("userId");
        if (!Backend.users.containsKey(userId)) return Backend.fail(404, "User not found");
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> t : trips.values())
            if (s(t, "userId").equals(userId) && (statuses == null || statuses.contains(s(t, "status")))) mine.add(t);
        Comparator<Map<String, Object>> byTime = Comparator.comparing(t -> s(t, "tripStartTime"));
        mine.sort(newestFirst ? byTime.reversed() : byTime);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : mine.subList(0, Math.min(max, mine.size())))
            out.add(trips == drives ? driveView(t) : rideView(t, false));
        return Backend.ok(out);
    }

    /** The dashboard's totals over the user's completed drives and rides. */
    static Object achievements(Backend.Request r) {
        String userId = r.vars.get("userId");
        if (!Backend.users.containsKey(userId)) return Backend.fail(404, "User not found");
        double sharedKm = 0, shared = 0;
        Set<String> friends = new HashSet<>();
        for (Map<String, Object> d : drives.values())
            if (s(d, "userId").equals(userId) && TRIP_COMPLETED.equals(d.get("status")))
                for (Map<String, Object> q : requestsOf(d, ACCEPTED)) {
                    Map<String, Object> x = rides.get(s(q, "riderTripId"));
                    if (!isDone(x)) continue;
                    sharedKm += Backend.num(x.get("baseDistance"));
                    shared += Backend.num(x.get("totalCost"));
                    friends.add(s(x, "userId"));
                }
        for (Map<String, Object> x : rides.values())
            if (s(x, "userId").equals(userId) && isDone(x)) {
                sharedKm += Backend.num(x.get("baseDistance"));
                shared += Backend.num(x.get("totalCost"));
                friends.addAll(coTravellers(x));
            }
        double fuel = sharedKm / KM_PER_LITRE;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("co2Reduced", round(fuel * CO2_PER_LITRE, 2));
        out.put("fuelSaved", round(fuel, 2));
        out.put("moneySaved", round(shared, 2));
        out.put("friends", friends.size());
        return Backend.ok(out);
    }
}
