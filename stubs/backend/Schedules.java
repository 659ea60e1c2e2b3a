// Part of the backend stand-in for VelmeNix's server, which cannot be had: trip schedules of drivers and riders.

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Schedules {

    /** Every schedule by its id. */
    static final Map<String, Map<String, Object>> schedules = new LinkedHashMap<>();

    public static void register() {
        Backend.on("GET", "/api/v1/tripScheduler/driver/{userId}", r -> list(r.vars.get("userId"), "DriverTrip"));
        Backend.on("GET", "/api/v1/tripScheduler/rider/{userId}", r -> list(r.vars.get("userId"), "RiderTrip"));
        Backend.on("POST", "/api/v1/tripScheduler", Schedules::add);
        Backend.on("PUT", "/api/v1/tripScheduler/{scheduleId}", Schedules::update);
        Backend.on("DELETE", "/api/v1/tripScheduler/{scheduleId}", r -> {
            Map<String, Object> s = schedules.remove(r.vars.get("scheduleId"));
            if (s == null) return Backend.fail(404, "Schedule not found");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("_id", s.get("_id"));
            return Backend.ok(out);
        });
    }

    /** Drops every schedule of a user (a deactivated account). */
    static void removeAllOf(String userId) {
        schedules.values().removeIf(s -> userId.equals(Backend.str(s.get("userId"))));
    }

    static Object list(String userId, String tripType) {
        if (!Backend.users.containsKey(userId)) return Backend.fail(404, "User not found");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : schedules.values())
            if (userId.equals(Backend.str(s.get("userId"))) && tripType.equals(s.get("tripType"))) out.add(s);
        return Backend.ok(out);
    }

    static Map<String, Object> failure(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "failure");
        m.put("code", "400");
        m.put("error", message);
        m.put("message", message);
        return m;
    }

    static List<Object> days(Object o) {
        return o instanceof List ? new ArrayList<>((List<?>) o) : new ArrayList<>();
    }

    static Object add(Backend.Request r) {
        String userId = Backend.str(r.body.get("userId"));
        if (userId.isEmpty()) userId = Backend.str(Backend.userIdOf(r));
        if (!Backend.users.containsKey(userId)) return Backend.fail(404, "User not found");
        String tripType = Backend.str(r.body.get("tripType"));
        if (!tripType.equals("DriverTrip") && !tripType.equals("RiderTrip"))
            return Backend.fail(400, "tripType must be DriverTrip or RiderTrip");
        String startDate = Backend.str(r.body.get("startDate")).trim();
        String tripTime = Backend.str(r.body.get("tripTime")).trim();
        if (!startDate.matches("\\d{4}-\\d{1,2}-\\d{1,2}T.*") || !tripTime.contains(":"))
            return Backend.fail(400, "startDate (yyyy-MM-ddTHH:mm) and tripTime (HH:mm) are required");
        boolean driver = tripType.equals("DriverTrip");
        String routeId = Backend.str(r.body.get("routeId"));
        if (driver && Places.route(routeId) == null) return Backend.fail(400, "routeId is not a saved route");

        // one schedule per route (driver) or per source and destination (rider)
        for (Map<String, Object> s : schedules.values()) {
            if (!userId.equals(s.get("userId")) || !tripType.equals(s.get("tripType"))) continue;
            boolean same = driver ? routeId.equals(s.get("routeId"))
                    : Backend.str(r.body.get("sourceName")).equals(s.get("sourceName"))
                    && Backend.str(r.body.get("destinationName")).equals(s.get("destinationName"));
            if (same) return Backend.raw(failure("A schedule for this route already exists"));
        }

        Map<String, Object> s = new LinkedHashMap<>(r.body);
        String id = Backend.newId();
        s.put("_id", id);
        s.put("userId", userId);
        s.put("tripType", tripType);
        s.put("tripName", Backend.str(r.body.get("tripName")));
        s.put("sourceName", Backend.str(r.body.get("sourceName")));
        s.put("destinationName", Backend.str(r.body.get("destinationName")));
        s.put("startDate", startDate);
        s.put("tripTime", tripTime);
        s.remove("scheme");
        String scheme = Backend.str(r.body.get("scheme"));
        if (!scheme.isEmpty()) s.put("scheduleType", scheme);
        s.put("repeatFlag", !scheme.isEmpty());
        s.put("weekDays", days(r.body.get("weekDays")));
        s.put("excludeDays", days(r.body.get("excludeDays")));
        s.put("oddEvenDates", days(r.body.get("oddEvenDates")));
        if (driver) s.put("seats", Backend.str(r.body.get("seats")));
        schedules.put(id, s);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("_id", id);
        return Backend.ok(out);
    }

    static Object update(Backend.Request r) {
        Map<String, Object> s = schedules.get(r.vars.get("scheduleId"));
        if (s == null) return Backend.fail(404, "Schedule not found");
        String tripTime = Backend.str(r.body.get("tripTime")).trim();
        if (!tripTime.isEmpty()) {
            if (!tripTime.contains(":")) return Backend.fail(400, "tripTime must be HH:mm");
            s.put("tripTime", tripTime);
        }
        if (r.body.containsKey("seats")) s.put("seats", Backend.str(r.body.get("seats")));
        String scheme = Backend.str(r.body.get("scheme"));
        if (!scheme.isEmpty()) {
            s.put("scheduleType", scheme);
            s.put("repeatFlag", true);
        }
        if (r.body.containsKey("weekDays")) s.put("weekDays", days(r.body.get("weekDays")));
        if (r.body.containsKey("excludeDays")) s.put("excludeDays", days(r.body.get("excludeDays")));
        return Backend.ok(s);
    }
}
