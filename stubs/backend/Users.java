// Part of the backend stand-in for VelmeNix's server, which cannot be had: sign-up, sign-in and profile.

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Users {

    /** Pictures by userId, then by part name (profileImg, carImg, dLicenseImg, panImg). */
    static final Map<String, Map<String, byte[]>> images = new LinkedHashMap<>();
    /** OTPs waiting to be verified, by userId: {mobile, code}. */
    static final Map<String, String[]> otps = new LinkedHashMap<>();
    static final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    public static void register() {
        Object starting = Backend.data.get("users");
        if (starting instanceof List)
            for (Object o : (List<Object>) starting) {
                Map<String, Object> u = new LinkedHashMap<>((Map<String, Object>) o);
                String id = Backend.str(u.get("userId"));
                u.put("_id", id);
                u.putIfAbsent("token", newToken());
                Backend.users.put(id, u);
            }

        Backend.on("GET", "/api/v1/corporateEntityList", r -> Backend.ok(Backend.data.get("corporateEntities")));
        Backend.on("POST", "/api/v1/emailExistCheck", Users::emailExistCheck);
        Backend.on("POST", "/api/v1/userSignUp", Users::signUp);
        Backend.on("GET", "/api/v1/userReferences/{code}/checkValidity", Users::referralCheck);
        Backend.on("POST", "/api/v1/promoCode/checkValidity", Users::promoCheck);
        Backend.on("GET", "/res/termsandconditions/terms.html", r -> new Backend.Response("200", "text/html; charset=utf-8",
                TERMS.getBytes(StandardCharsets.UTF_8)));
        Backend.on("PUT", "/api/v1/user/{userId}/preferences", Users::preferences);
        Backend.on("POST", "/api/v1/user/{userId}/preferences", Users::preferences);
        Backend.on("GET", "/api/v1/user/{userId}", Users::profile);
        Backend.on("PUT", "/api/v1/user/{userId}/changeProfile", Users::changeProfile);
        Backend.on("GET", "/api/v1/user/{userId}/profileImage", r -> picture(r, "profileImg"));
        Backend.on("GET", "/api/v1/user/{userId}/carImage", r -> picture(r, "carImg"));
        Backend.on("GET", "/api/v1/user/{userId}/dLicenseImage", r -> picture(r, "dLicenseImg"));
        Backend.on("GET", "/api/v1/cars", r -> Backend.ok(Backend.data.get("cars")));
        Backend.on("PUT", "/api/v1/user/{userId}/carDetail", Users::carDetail);
        Backend.on("GET", "/api/v1/deactivateUser/{userId}", Users::deactivate);
        Backend.on("POST", "/api/v1/user/{userId}/sendOtp", Users::sendOtp);
        Backend.on("POST", "/api/v1/user/{userId}/verifyOtp", Users::verifyOtp);
        Backend.on("POST", "/api/v1/user/{userId}/referFriends", Users::referFriends);
        Backend.on("POST", "/api/v1/user/{userId}/panicMessage", Users::panicMessage);
    }

    static final String TERMS = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Terms and conditions</title></head>\n"
            + "<body><h1>Terms and conditions</h1>\n"
            + "<p>VelmeNix puts people who drive and people who ride the same way in touch, so they can share the trip and its cost.</p>\n"
            + "<p>You share trips at your own discretion, give true details about yourself and your car, "
            + "and pay or receive the shared cost as agreed in the app.</p>\n"
            + "<p>Your details are shown only to the people you share a trip with.</p>\n"
            + "</body></html>\n";

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, Object> user(Backend.Request r) {
        return Backend.users.get(r.vars.get("userId"));
    }

    static Map<String, Object> byEmail(String email) {
        for (Map<String, Object> u : Backend.users.values())
            if (email.equalsIgnoreCase(Backend.str(u.get("email")).trim())) return u;
        return null;
    }

    static Object emailExistCheck(Backend.Request r) {
        String email = Backend.str(r.body.get("email")).trim();
        Map<String, Object> u = email.isEmpty() ? null : byEmail(email);
        if (u == null) return Backend.fail(404, "Email not registered");
        Map<String, Object> out = new LinkedHashMap<>();
        if ("Blocked".equalsIgnoreCase(Backend.str(u.get("userStatus")))) {
            out.put("userStatus", "Blocked");
            return Backend.ok(out);
        }
        u.put("userStatus", "Active"); // signing in again activates a deactivated account
        if (Backend.str(u.get("token")).isEmpty()) u.put("token", newToken());
        out.put("userId", u.get("userId"));
        out.put("token", u.get("token"));
        out.put("isCarOwner", String.valueOf(Backend.bool(u.get("isCarOwner"))));
        out.put("isCorpUser", Backend.bool(u.get("isCorpUser")));
        return Backend.ok(out);
    }

    @SuppressWarnings("unchecked")
    static Object signUp(Backend.Request r) {
        String email = Backend.str(r.body.get("email")).trim();
        String firstName = Backend.str(r.body.get("firstName")).trim();
        if (email.isEmpty() || firstName.isEmpty()) return Backend.fail(400, "Email and first name are required");
        if (byEmail(email) != null) return Backend.fail(409, "Email already registered");

        List<Object> locations = new ArrayList<>();
        String locs = Backend.str(r.body.get("myLocations")).trim();
        if (!locs.isEmpty()) {
            Object parsed;
            try {
                parsed = Json.parse(locs);
            } catch (IllegalArgumentException e) {
                return Backend.fail(400, "myLocations is not JSON");
            }
            if (parsed instanceof List) locations = (List<Object>) parsed;
            else locations.add(parsed);
        }

        String id = Backend.newId();
        Map<String, Object> u = new LinkedHashMap<>(r.body);
        u.put("userId", id);
        u.put("_id", id);
        u.put("token", newToken());
        // the names the app reads back
        u.put("fname", firstName);
        u.put("lname", Backend.str(u.remove("lastName")).trim());
        u.remove("firstName");
        u.put("email", email);
        u.put("mobileNumber", Backend.str(u.remove("mobile")).trim());
        u.put("mobileNumberStatus", false);
        u.put("referredBy", Backend.str(u.remove("referralCode")).trim());
        u.remove("myLocations");
        boolean carOwner = Backend.bool(r.body.get("isCarOwner"));
        boolean corpUser = Backend.bool(r.body.get("isCorpUser"));
        u.put("isCarOwner", carOwner);
        u.put("isCorpUser", corpUser);
        u.put("corpEmailStatus", corpUser && corpIdMatches(u));
        u.put("registrationStatus", true);
        u.put("userStatus", "Active");
        u.put("myCode", referralCodeFor(firstName, id));
        u.put("createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        Backend.users.put(id, u);

        Map<String, byte[]> pics = new LinkedHashMap<>(r.files);
        images.put(id, pics);

        Places.saveSignUpLocations(id, locations);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userId", id);
        out.put("token", u.get("token"));
        out.put("isCarOwner", String.valueOf(carOwner));
        out.put("referralCode", u.get("myCode"));
        return Backend.ok(out);
    }

    /** A corporate user is taken as verified when the e-mail ends with the entity's suffix, or an employee id is given where the entity accepts one. */
    @SuppressWarnings("unchecked")
    static boolean corpIdMatches(Map<String, Object> u) {
        String code = Backend.str(u.get("entityCode"));
        String corpEmail = Backend.str(u.get("corpEmailId")).trim().toLowerCase();
        String empId = Backend.str(u.get("corpEmpId")).trim();
        Object list = Backend.data.get("corporateEntities");
        if (!(list instanceof List)) return false;
        for (Object o : (List<Object>) list) {
            Map<String, Object> e = (Map<String, Object>) o;
            if (!code.equals(Backend.str(e.get("entityCode")))) continue;
            String suffix = Backend.str(e.get("emailSuffix")).toLowerCase();
            if (!suffix.isEmpty() && corpEmail.endsWith(suffix) && corpEmail.length() > suffix.length()) return true;
            if (!empId.isEmpty() && Backend.bool(e.get("empIdFlag"))) return true;
        }
        return false;
    }

    static String referralCodeFor(String firstName, String id) {
        String letters = firstName.toUpperCase().replaceAll("[^A-Z]", "");
        if (letters.length() > 4) letters = letters.substring(0, 4);
        return (letters.isEmpty() ? "VN" : letters) + id;
    }

    static Object referralCheck(Backend.Request r) {
        String code = r.vars.get("code").trim();
        for (Map<String, Object> u : Backend.users.values())
            if (code.equalsIgnoreCase(Backend.str(u.get("myCode")))) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("referralCode", u.get("myCode"));
                return Backend.ok(out);
            }
        return Backend.fail(404, "Invalid referral code");
    }

    @SuppressWarnings("unchecked")
    static Object promoCheck(Backend.Request r) {
        String code = Backend.str(r.body.get("promoCode")).trim();
        Object list = Backend.data.get("promoCodes");
        if (list instanceof List && !code.isEmpty())
            for (Object p : (List<Object>) list)
                if (code.equalsIgnoreCase(Backend.str(p))) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("promoCode", Backend.str(p));
                    return Backend.ok(out);
                }
        return Backend.fail(404, "Invalid promo code");
    }

    static Object preferences(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        Object prefs = r.body.get("preferences");
        if (!(prefs instanceof Map)) return Backend.fail(400, "preferences missing");
        u.put("preferences", prefs);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("preferences", prefs);
        return Backend.ok(out);
    }

    static boolean has(Map<String, Object> u, String field) {
        return !Backend.str(u.get(field)).trim().isEmpty();
    }

    static Object profile(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        Map<String, Object> out = new LinkedHashMap<>(u);
        out.remove("token");
        Map<String, byte[]> pics = images.getOrDefault(u.get("userId"), Map.of());
        boolean carOwner = Backend.bool(u.get("isCarOwner"));
        boolean corpUser = Backend.bool(u.get("isCorpUser"));
        out.put("isCarOwner", carOwner);
        out.put("isCorpUser", corpUser);
        out.put("corpEmailStatus", Backend.bool(u.get("corpEmailStatus")));
        out.put("registrationStatus", Backend.bool(u.getOrDefault("registrationStatus", true)));
        out.put("mobileNumber", Backend.str(u.get("mobileNumber")));
        out.put("mobileNumberStatus", Backend.bool(u.get("mobileNumberStatus")));
        out.put("profileImageStatus", pics.containsKey("profileImg"));
        out.put("pancardStatus", has(u, "panCard"));
        out.put("licenceStatus", has(u, "dLicense") && pics.containsKey("dLicenseImg"));
        out.put("carRegNoStatus", has(u, "carRegNo"));
        out.put("carPolicyExpiryStatus", has(u, "carPolicyExpiry"));
        if (!has(u, "provider")) out.put("provider", "velmeNix"); // signed up without a social account
        // trust: one point for each thing the user has shown
        boolean social = has(u, "provider") && !"velmeNix".equalsIgnoreCase(Backend.str(u.get("provider")));
        boolean[] checks = carOwner
                ? new boolean[]{(Boolean) out.get("profileImageStatus"), (Boolean) out.get("mobileNumberStatus"), social,
                corpUser ? (Boolean) out.get("corpEmailStatus") : (Boolean) out.get("pancardStatus"),
                (Boolean) out.get("licenceStatus"), (Boolean) out.get("carRegNoStatus"), (Boolean) out.get("carPolicyExpiryStatus")}
                : new boolean[]{(Boolean) out.get("profileImageStatus"), (Boolean) out.get("mobileNumberStatus"), social,
                corpUser ? (Boolean) out.get("corpEmailStatus") : (Boolean) out.get("pancardStatus")};
        int score = 0;
        for (boolean c : checks) if (c) score++;
        out.put("trustScore", score);
        out.put("trustMeter", checks.length);
        return Backend.ok(out);
    }

    static Object changeProfile(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        byte[] img = r.files.get("profileImg");
        if (img != null && img.length > 0)
            images.computeIfAbsent(Backend.str(u.get("userId")), k -> new LinkedHashMap<>()).put("profileImg", img);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userId", u.get("userId"));
        out.put("profileImageStatus", images.getOrDefault(u.get("userId"), Map.of()).containsKey("profileImg"));
        return Backend.ok(out);
    }

    static Object picture(Backend.Request r, String part) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        byte[] img = images.getOrDefault(u.get("userId"), Map.of()).get(part);
        if (img == null) return Backend.fail(404, "No picture");
        return Backend.image(img);
    }

    static final String[] CAR_FIELDS = {"dLicense", "carMake", "carModel", "carFuelType", "carRegNo", "carYear",
            "carPolicyNo", "carPolicyExpiry"};

    static Object carDetail(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        for (String f : CAR_FIELDS)
            if (r.body.containsKey(f)) u.put(f, Backend.str(r.body.get(f)).trim());
        Map<String, byte[]> pics = images.computeIfAbsent(Backend.str(u.get("userId")), k -> new LinkedHashMap<>());
        for (String f : new String[]{"carImg", "dLicenseImg"}) {
            byte[] img = r.files.get(f);
            if (img != null && img.length > 0) pics.put(f, img);
        }
        u.put("isCarOwner", true);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : CAR_FIELDS) out.put(f, Backend.str(u.get(f)));
        return Backend.ok(out);
    }

    static Object deactivate(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        u.put("userStatus", "Deactivated");
        Schedules.removeAllOf(Backend.str(u.get("userId")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userId", u.get("userId"));
        out.put("userStatus", "Deactivated");
        return Backend.ok(out);
    }

    static Map<String, Object> failure(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "failure");
        m.put("code", String.valueOf(code));
        m.put("error", message);
        m.put("message", message);
        return m;
    }

    static Object sendOtp(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        String mobile = Backend.str(r.body.get("mobileNumber")).trim();
        if (!mobile.matches("[0-9]{10}")) return Backend.raw(failure(400, "Invalid mobile number"));
        String code = String.valueOf(100000 + random.nextInt(900000));
        otps.put(Backend.str(u.get("userId")), new String[]{mobile, code});
        Backend.log("OTP for " + mobile + ": " + code);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mobileNumber", mobile);
        return Backend.ok(out);
    }

    static Object verifyOtp(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.raw(failure(404, "User not found"));
        String mobile = Backend.str(r.body.get("mobileNumber")).trim();
        String otp = Backend.str(r.body.get("otp")).trim();
        String[] sent = otps.get(Backend.str(u.get("userId")));
        if (sent == null || !sent[1].equals(otp) || !sent[0].equals(mobile))
            return Backend.raw(failure(400, "Invalid OTP"));
        otps.remove(Backend.str(u.get("userId")));
        u.put("mobileNumber", mobile);
        u.put("mobileNumberStatus", true);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mobileNumber", mobile);
        out.put("mobileNumberStatus", true);
        return Backend.ok(out);
    }

    @SuppressWarnings("unchecked")
    static Object referFriends(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        List<String> emails = new ArrayList<>();
        Object given = r.body.get("emails");
        if (given instanceof List)
            for (Object e : (List<Object>) given)
                if (!Backend.str(e).trim().isEmpty()) emails.add(Backend.str(e).trim());
        if (emails.isEmpty()) return Backend.fail(400, "No e-mail ids given");
        List<Object> referred = (List<Object>) u.computeIfAbsent("referredFriends", k -> new ArrayList<>());
        referred.addAll(emails);
        Backend.log("Referral code " + u.get("myCode") + " of " + u.get("email") + " for " + String.join(", ", emails));
        return Backend.ok("Invitation sent to " + emails.size() + (emails.size() == 1 ? " friend" : " friends"));
    }

    static Object panicMessage(Backend.Request r) {
        Map<String, Object> u = user(r);
        if (u == null) return Backend.fail(404, "User not found");
        String url = Backend.str(r.body.get("locationUrl"));
        Backend.log("Panic message from " + u.get("fname") + " " + u.get("lname") + " to "
                + Backend.str(u.get("emergencyNumber")) + ": " + url);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("emergencyNumber", Backend.str(u.get("emergencyNumber")));
        out.put("locationUrl", url);
        return Backend.ok(out);
    }
}
