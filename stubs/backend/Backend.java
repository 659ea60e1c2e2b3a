// Part of the backend stand-in for VelmeNix's server, which cannot be had: the HTTP/HTTPS server, routing and body parsing.
//
// Run from the project root (as root, for ports 80 and 443):
//   javac -d target/backend stubs/backend/*.java && java -cp target/backend Backend stubs/backend-data.json
// The key store (stubs/backend.p12) and the app's trust store (stubs/truststore.p12) were made with:
//   SAN="dns:localhost$(for h in $(grep -v '^#' stubs/hosts | awk '{print $2}' | grep -vx localhost); do printf ',dns:%s' $h; done),ip:127.0.0.1"
//   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=VelmeNix backend stand-in" \
//     -ext "SAN=$SAN" -storetype PKCS12 -keystore stubs/backend.p12 -storepass velmenix -keypass velmenix
//   keytool -exportcert -rfc -alias backend -keystore stubs/backend.p12 -storepass velmenix -file /tmp/backend.pem
//   keytool -importcert -noprompt -alias backend -file /tmp/backend.pem -storetype PKCS12 \
//     -keystore stubs/truststore.p12 -storepass velmenix
// (stubs/hosts names every host the app calls: grep -rhoE 'https?://[a-z0-9.-]+' src, less maps.google.com,
//  play.google.com, itunes.apple.com and the XML namespace host schemas.android.com.)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class Backend {

    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    public static class Request {
        public String method, path;
        public Map<String, String> vars = new LinkedHashMap<>();
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, Object> body = new LinkedHashMap<>();
        public Object json;
        public Map<String, byte[]> files = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
    }

    /** What a handler answers: made by ok, fail, raw and image. */
    public static class Response {
        final String code;
        final String type;
        final byte[] bytes;

        Response(String code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }
    }

    public static Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    public static Map<String, Object> data = new LinkedHashMap<>();

    private static final AtomicLong ids = new AtomicLong(1000);
    private static final List<Route> routes = new ArrayList<>();

    private static class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.handler = handler;
        }
    }

    public static void on(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, h));
    }

    public static Response ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "success");
        m.put("code", "200");
        m.put("data", data);
        return raw(m);
    }

    public static Response fail(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "fail");
        m.put("code", String.valueOf(code));
        m.put("error", message);
        m.put("message", message);
        return raw(m);
    }

    public static Response raw(Map<String, ?> json) {
        Object code = json.get("code");
        return new Response(code == null ? "200" : String.valueOf(code), "application/json; charset=utf-8",
                Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    public static Response image(byte[] bytes) {
        boolean png = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        return new Response("200", png ? "image/png" : "image/jpeg", bytes);
    }

    public static String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    public static String userIdOf(Request r) {
        String token = r.headers.get("token");
        if (token == null || token.isEmpty()) return null;
        for (Map.Entry<String, Map<String, Object>> e : users.entrySet())
            if (token.equals(e.getValue().get("token"))) return e.getKey();
        return null;
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/backend-data.json");
        Object parsed = Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked") Map<String, Object> d = (Map<String, Object>) parsed;
        data = d;
        File stubs = dataFile.getAbsoluteFile().getParentFile();
        String address = args.length > 1 ? args[1] : "127.0.0.1";

        Users.register();
        Places.register();
        Schedules.register();
        Wallet.register();
        Trips.register();

        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        http.createContext("/", Backend::exchange);
        http.setExecutor(Executors.newCachedThreadPool());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(stubs, "backend.p12"))) {
            ks.load(in, "velmenix".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "velmenix".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Backend::exchange);
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        log("Backend stand-in listening on " + address + ":80 and :443");
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void exchange(HttpExchange ex) {
        Response res;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        try {
            Request r = new Request();
            r.method = method;
            r.path = decode(path);
            ex.getRequestHeaders().forEach((k, v) -> {
                if (!v.isEmpty()) r.headers.put(k.toLowerCase(), v.get(0));
            });
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            byte[] raw = ex.getRequestBody().readAllBytes();
            parseBody(raw, r.headers.get("content-type"), r);
            res = dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            res = fail(500, String.valueOf(e));
        }
        log(method + " " + path + " " + res.code);
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(200, res.bytes.length == 0 ? -1 : res.bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Response dispatch(Request r) throws Exception {
        String[] parts = split(r.path);
        Route best = null;
        String bestKey = null;
        for (Route route : routes) {
            if (!route.method.equals(r.method) || route.parts.length != parts.length) continue;
            StringBuilder key = new StringBuilder();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                boolean var = route.parts[i].startsWith("{") && route.parts[i].endsWith("}");
                if (var) key.append('0');
                else if (route.parts[i].equals(parts[i])) key.append('1');
                else match = false;
            }
            if (match && (bestKey == null || key.toString().compareTo(bestKey) > 0)) {
                best = route;
                bestKey = key.toString();
            }
        }
        if (best == null) return fail(404, "No such endpoint: " + r.method + " " + r.path);
        for (int i = 0; i < parts.length; i++)
            if (best.parts[i].startsWith("{") && best.parts[i].endsWith("}"))
                r.vars.put(best.parts[i].substring(1, best.parts[i].length() - 1), parts[i]);
        Object out;
        synchronized (Backend.class) {
            out = best.handler.handle(r);
        }
        return out instanceof Response ? (Response) out : ok(out);
    }

    private static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void parseForm(String s, Map<String, ? super String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Charset charsetOf(String contentType, Charset dflt) {
        if (contentType != null)
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (Exception ignored) {
                    }
                }
            }
        return dflt;
    }

    @SuppressWarnings("unchecked")
    private static void parseBody(byte[] raw, String contentType, Request r) {
        if (raw.length == 0) return;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            parseMultipart(raw, contentType, r);
            return;
        }
        String text = new String(raw, charsetOf(contentType, StandardCharsets.UTF_8)).trim();
        if (text.startsWith("{") || text.startsWith("[")) {
            r.json = Json.parse(text);
            if (r.json instanceof Map) r.body = (Map<String, Object>) r.json;
        } else {
            parseForm(text, r.body);
        }
    }

    private static void parseMultipart(byte[] raw, String contentType, Request r) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            start = skipLine(raw, start);
            int next = indexOf(raw, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && raw[end - 2] == '\r' && raw[end - 1] == '\n') end -= 2;
            else if (end >= 1 && raw[end - 1] == '\n') end -= 1;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int bodyStart = headerEnd + 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(raw, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                bodyStart = headerEnd + 2;
            }
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
                String name = null, filename = null, type = null;
                for (String line : headers.split("\r?\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        name = param(line, "name");
                        filename = param(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                byte[] content = Arrays.copyOfRange(raw, bodyStart, Math.max(bodyStart, end));
                if (name != null) {
                    if (filename != null) r.files.put(name, content);
                    else r.body.put(name, new String(content, charsetOf(type, StandardCharsets.UTF_8)));
                }
            }
            pos = next;
        }
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int skipLine(byte[] raw, int from) {
        for (int i = from; i < raw.length; i++)
            if (raw[i] == '\n') return i + 1;
        return raw.length;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- small helpers shared by the handlers ----

    static String str(Object o) {
        return o == null ? "" : o instanceof Double && ((Double) o) == Math.rint((Double) o) && !((Double) o).isInfinite()
                ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
    }

    static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equalsIgnoreCase(str(o).trim());
    }

    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
