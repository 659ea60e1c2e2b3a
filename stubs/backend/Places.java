// Part of the backend stand-in for VelmeNix's server, which cannot be had: saved places (home, favourites) and routes.

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Places {

    /** Every saved route by its id; each holds _id, userId, name, type, primary, local, sourceName, destinationName, userRoute {type, coordinates}. */
    static final Map<String, Map<String, Object>> routes = new LinkedHashMap<>();

    /** The route with that id (as listed by routeList), or null. For Trips. */
    public static Map<String, Object> route(String routeId) {
        return routeId == null ? null : routes.get(routeId);
    }

    /** The routes a user saved, oldest first. */
    public static List<Map<String, Object>> routesOf(String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> route : routes.values())
            if (Backend.str(route.get("userId")).equals(userId)) out.add(route);
        return out;
    }

    public static void register() {
        Backend.on("GET", "/api/v1/user/{userId}/getLocations", Places::getLocations);
        Backend.on("PUT", "/api/v1/user/{userId}/favouriteLocations", Places::addFavourites);
        Backend.on("PUT", "/api/v1/user/{userId}/locations", Places::setLocations);
        Backend.on("POST", "/api/v1/user/{userId}/routes", Places::addRoutes);
        Backend.on("GET", "/api/v1/user/{userId}/routeList", r -> {
            if (Users.user(r) == null) return Backend.fail(404, "User not found");
            return Backend.ok(routesOf(r.vars.get("userId")));
        });
    }

    @SuppressWarnings("unchecked")
    static List<Object> favourites(Map<String, Object> u) {
        Object f = u.get("myFavLoc");
        if (!(f instanceof List)) {
            f = new ArrayList<>();
            u.put("myFavLoc", f);
        }
        return (List<Object>) f;
    }

    /** The sign-up's myLocations: the one named Home (or else the first) becomes myLoc, the others favourites. */
    @SuppressWarnings("unchecked")
    static void saveSignUpLocations(String userId, List<Object> list) {
        Map<String, Object> u = Backend.users.get(userId);
        List<Map<String, Object>> places = new ArrayList<>();
        for (Object o : list)
            if (o instanceof Map && ((Map<String, Object>) o).containsKey("latitude")) places.add((Map<String, Object>) o);
        Map<String, Object> home = null;
        for (Map<String, Object> p : places)
            if ("Home".equalsIgnoreCase(Backend.str(p.get("myLocName")))) home = p;
        if (home == null && !places.isEmpty()) home = places.get(0);
        for (Map<String, Object> p : places) {
            if (p == home) {
                Map<String, Object> loc = new LinkedHashMap<>(p);
                if (Backend.str(loc.get("myLocName")).isEmpty()) loc.put("myLocName", "Home");
                u.put("myLoc", loc);
            } else {
                Map<String, Object> fav = new LinkedHashMap<>(p);
                fav.put("myFavLocName", Backend.str(fav.remove("myLocName")));
                favourites(u).add(fav);
            }
        }
    }

    static Object getLocations(Backend.Request r) {
        Map<String, Object> u = Users.user(r);
        if (u == null) return Backend.fail(404, "User not found");
        Map<String, Object> out = new LinkedHashMap<>();
        if (u.get("myLoc") instanceof Map) out.put("myLoc", u.get("myLoc"));
        out.put("myFavLoc", favourites(u));
        return Backend.ok(out);
    }

    @SuppressWarnings("unchecked")
    static Object addFavourites(Backend.Request r) {
        Map<String, Object> u = Users.user(r);
        if (u == null) return Backend.fail(404, "User not found");
        Object given = r.body.get("myFavLoc");
        if (!(given instanceof List)) return Backend.fail(400, "myFavLoc missing");
        List<String> used = new ArrayList<>();
        if (u.get("myLoc") instanceof Map) used.add(Backend.str(((Map<String, Object>) u.get("myLoc")).get("myLocName")).toLowerCase());
        for (Object f : favourites(u))
            used.add(Backend.str(((Map<String, Object>) f).get("myFavLocName")).toLowerCase());
        List<Map<String, Object>> adding = new ArrayList<>();
        for (Object o : (List<Object>) given) {
            if (!(o instanceof Map)) return Backend.fail(400, "Bad location");
            Map<String, Object> fav = new LinkedHashMap<>((Map<String, Object>) o);
            String name = Backend.str(fav.get("myFavLocName")).trim();
            if (name.isEmpty()) return Backend.fail(400, "Location name missing");
            if (used.contains(name.toLowerCase())) return Backend.fail(409, "Location name already used: " + name);
            used.add(name.toLowerCase());
            adding.add(fav);
        }
        favourites(u).addAll(adding);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("myFavLoc", favourites(u));
        return Backend.ok(out);
    }

    @SuppressWarnings("unchecked")
    static Object setLocations(Backend.Request r) {
        Map<String, Object> u = Users.user(r);
        if (u == null) return Backend.fail(404, "User not found");
        Object home = r.body.get("myLoc");
        Object favs = r.body.get("myFavLoc");
        if (!(home instanceof Map) && !(favs instanceof List)) return Backend.fail(400, "myLoc or myFavLoc missing");
        if (home instanceof Map) {
            Map<String, Object> loc = new LinkedHashMap<>((Map<String, Object>) home);
            if (Backend.str(loc.get("myLocName")).trim().isEmpty()) loc.put("myLocName", "Home");
            if (u.get("myLoc") instanceof Map) removeRoutesFrom((Map<String, Object>) u.get("myLoc"), loc, r.vars.get("userId"));
            u.put("myLoc", loc);
        }
        if (favs instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) favs)
                if (o instanceof Map) list.add(new LinkedHashMap<>((Map<String, Object>) o));
            u.put("myFavLoc", list);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (u.get("myLoc") instanceof Map) out.put("myLoc", u.get("myLoc"));
        out.put("myFavLoc", favourites(u));
        return Backend.ok(out);
    }

    /** A home that moves takes the saved routes that start at it along (as the profile screen warns). */
    @SuppressWarnings("unchecked")
    static void removeRoutesFrom(Map<String, Object> oldHome, Map<String, Object> newHome, String userId) {
        double lat = Backend.num(oldHome.get("latitude")), lng = Backend.num(oldHome.get("longitude"));
        if (Math.abs(lat - Backend.num(newHome.get("latitude"))) < 1e-9 && Math.abs(lng - Backend.num(newHome.get("longitude"))) < 1e-9) return;
        for (Map<String, Object> route : routesOf(userId)) {
            Object line = ((Map<String, Object>) route.get("userRoute")).get("coordinates");
            List<Object> start = line instanceof List && !((List<Object>) line).isEmpty() ? (List<Object>) ((List<Object>) line).get(0) : null;
            if (start != null && Math.abs(Backend.num(start.get(0)) - lng) < 1e-9 && Math.abs(Backend.num(start.get(1)) - lat) < 1e-9)
                routes.remove(Backend.str(route.get("_id")));
        }
    }

    @SuppressWarnings("unchecked")
    static Object addRoutes(Backend.Request r) {
        Map<String, Object> u = Users.user(r);
        if (u == null) return Backend.fail(404, "User not found");
        String userId = r.vars.get("userId");
        Object given = r.body.get("routes");
        if (!(given instanceof List) || ((List<Object>) given).isEmpty()) return Backend.fail(400, "routes missing");
        List<String> used = new ArrayList<>();
        for (Map<String, Object> route : routesOf(userId)) used.add(Backend.str(route.get("name")).toLowerCase());
        List<Map<String, Object>> adding = new ArrayList<>();
        for (Object o : (List<Object>) given) {
            if (!(o instanceof Map)) return Backend.fail(400, "Bad route");
            Map<String, Object> in = (Map<String, Object>) o;
            String name = Backend.str(in.get("name")).trim();
            if (name.isEmpty()) return Backend.fail(400, "Route name missing");
            if (used.contains(name.toLowerCase())) return Backend.fail(409, "Route name already used: " + name);
            Object line = in.get("userRoute");
            Map<String, Object> geo;
            if (line instanceof Map) geo = new LinkedHashMap<>((Map<String, Object>) line);
            else if (line instanceof List && ((List<Object>) line).size() > 1) {
                geo = new LinkedHashMap<>();
                geo.put("type", "LineString");
                geo.put("coordinates", line);
            } else return Backend.fail(400, "userRoute needs at least two points");
            Map<String, Object> route = new LinkedHashMap<>(in);
            String id = Backend.newId();
            route.put("_id", id);
            route.put("userId", userId);
            route.put("name", name);
            route.put("sourceName", Backend.str(in.get("sourceName")));
            route.put("destinationName", Backend.str(in.get("destinationName")));
            route.put("userRoute", geo);
            used.add(name.toLowerCase());
            adding.add(route);
        }
        for (Map<String, Object> route : adding) routes.put(Backend.str(route.get("_id")), route);
        return Backend.ok(adding);
    }
}
