/*
 * Replacement of the servers the app calls, for local runs and tests: one HTTP server on 127.0.0.1
 * that serves the rewards backend (AccountRoutes, PlaceDealRoutes, RewardRoutes), Google's Geocoding
 * and Places autocomplete (GoogleRoutes) and a plain stand-in of the Zipline payment server
 * (ZiplineRoutes), plus a DNS responder for the MX check (DnsResponder). Every answer is computed from
 * one JSON data file (default: stubs/server/data/default.json). start() publishes the addresses in the
 * system properties "rewards.server" (http://127.0.0.1:PORT) and "rewards.dns" (127.0.0.1:PORT).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the routes, the parsed data and the recorded requests as static state. start() reloads the
 * data, registers the routes once, then binds HTTP and DNS on the ports kept from the last run.
 * Unlike a real server, each matched handler runs under the LocalServers class lock, so handlers
 * run one at a time. A handler's runtime exception comes back as a 500 holding the exception text.
 * An unmatched GET is served from the data's pages, looked up by the X-Original-Host header plus
 * the path.
 */
public final class LocalServers {
    private static final List<Route> routes = new ArrayList<>();
    private static final List<Req> recorded = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer http;
    private static DnsResponder dns;
    // A restart keeps the ports, so that clients made before it (an app's HTTP client) still reach the servers.
    private static int httpPort;
    private static int dnsPort;
    static JsonObject data;

    private LocalServers() {
    }

    /** Registers a handler for paths ending in the given pattern (case-insensitive). */
    static void route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile("(?:^|/)" + pathPattern + "$", Pattern.CASE_INSENSITIVE), handler));
    }

    public static synchronized void start(Path dataFile) throws IOException {
        try (InputStream in = Files.newInputStream(dataFile)) {
            start(in);
        }
    }

    public static synchronized void start(InputStream dataStream) throws IOException {
        stop();
        data = JsonParser.parseReader(new InputStreamReader(dataStream, StandardCharsets.UTF_8)).getAsJsonObject();
        recorded.clear();
        if (routes.isEmpty()) {
            AccountRoutes.register();
            PlaceDealRoutes.register();
            RewardRoutes.register();
            GoogleRoutes.register();
            ZiplineRoutes.register();
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = bound(() -> HttpServer.create(new InetSocketAddress(loopback, httpPort), 0));
        httpPort = http.getAddress().getPort();
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-servers");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", LocalServers::serve);
        http.start();
        dns = bound(() -> new DnsResponder(loopback, dnsPort));
        dnsPort = dns.port();
        System.setProperty("rewards.server", "http://127.0.0.1:" + http.getAddress().getPort());
        System.setProperty("rewards.dns", "127.0.0.1:" + dns.port());
    }

    private interface Binding<T> {
        T bind() throws IOException;
    }

    /** Binds at the kept port; a port that stop() has just closed may take a moment to be free again. */
    private static <T> T bound(Binding<T> binding) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                return binding.bind();
            } catch (BindException e) {
                if (attempt == 100) throw e;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (dns != null) {
            dns.close();
            dns = null;
        }
        System.clearProperty("rewards.server");
        System.clearProperty("rewards.dns");
    }

    public static int httpPort() {
        return http.getAddress().getPort();
    }

    public static List<Req> requests() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    public static Req lastRequest(String pathSuffix) {
        List<Req> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.toLowerCase().endsWith(pathSuffix.toLowerCase())) return all.get(i);
        }
        return null;
    }

    public static void clearRequests() {
        recorded.clear();
    }

    public static JsonObject data() {
        return data;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Res res;
        try (InputStream body = exchange.getRequestBody()) {
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(exchange.getRequestHeaders());
            Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    headers, new String(body.readAllBytes(), StandardCharsets.UTF_8));
            try {
                res = dispatch(req);
            } finally {
                recorded.add(req); // once answered: a test that sees the request sees what it changed
            }
        } catch (RuntimeException e) {
            res = error(500, String.valueOf(e));
        }
        byte[] bytes = res.body;
        exchange.getResponseHeaders().set("Content-Type", res.type);
        exchange.sendResponseHeaders(res.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Res dispatch(Req req) {
        for (Route route : routes) {
            if (!route.method.equalsIgnoreCase(req.method)) continue;
            Matcher matcher = route.pattern.matcher(req.path);
            if (!matcher.find()) continue;
            synchronized (LocalServers.class) {
                return route.handler.handle(req, matcher);
            }
        }
        // Web pages (sidebar links, legal, help) are served from the data's "pages" by their original URL
        JsonObject page = "GET".equalsIgnoreCase(req.method) ? find("pages", "url", "https://" + req.originalHost + req.path) : null;
        if (page != null) return new Res(200, s(page, "body"), s(page, "type"));
        return error(404, "No such endpoint: " + req.method + " " + req.path);
    }

    static Res ok(JsonElement json) {
        return new Res(200, json.toString(), "application/json; charset=utf-8");
    }

    static Res text(int status, String body) {
        return new Res(status, body, "text/plain; charset=utf-8");
    }

    static Res html(String body) {
        return new Res(200, body, "text/html; charset=utf-8");
    }

    static Res error(int status, String message) {
        return new Res(status, o("message", message).toString(), "application/json; charset=utf-8");
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject o(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) json.add((String) pairs[i], el(pairs[i + 1]));
        }
        return json;
    }

    static JsonArray a(Iterable<?> items) {
        JsonArray array = new JsonArray();
        for (Object item : items) array.add(el(item));
        return array;
    }

    static JsonElement el(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Iterable) return a((Iterable<?>) value);
        return new JsonPrimitive(String.valueOf(value));
    }

    /** The value as a string (objects and arrays as JSON), or null when missing, null or blank. */
    static String s(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) return null;
        JsonElement value = json.get(key);
        String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
        return text.isBlank() ? null : text;
    }

    static double d(JsonObject json, String key, double fallback) {
        String text = s(json, key);
        if (text == null) return fallback;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean bool(JsonObject json, String key) {
        return "true".equalsIgnoreCase(s(json, key));
    }

    /** The array under key, created when missing. */
    static JsonArray arr(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray()) json.add(key, new JsonArray());
        return json.getAsJsonArray(key);
    }

    /** The object under key, created when missing. */
    static JsonObject obj(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonObject()) json.add(key, new JsonObject());
        return json.getAsJsonObject(key);
    }

    static List<JsonObject> list(JsonObject json, String key) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement item : arr(json, key)) {
            if (item.isJsonObject()) objects.add(item.getAsJsonObject());
        }
        return objects;
    }

    static List<String> strings(JsonObject json, String key) {
        List<String> values = new ArrayList<>();
        if (json != null && json.has(key) && json.get(key).isJsonArray()) {
            for (JsonElement item : json.getAsJsonArray(key)) values.add(item.getAsString());
        }
        return values;
    }

    static boolean contains(JsonArray array, String value) {
        for (JsonElement item : array) {
            if (item.isJsonPrimitive() && item.getAsString().equals(value)) return true;
        }
        return false;
    }

    static void remove(JsonArray array, String value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).isJsonPrimitive() && array.get(i).getAsString().equals(value)) array.remove(i);
        }
    }

    /** The first object of data[collection] whose key equals value (ignoring case). */
    static JsonObject find(String collection, String key, String value) {
        if (value == null) return null;
        for (JsonObject item : list(data, collection)) {
            if (value.equalsIgnoreCase(s(item, key))) return item;
        }
        return null;
    }

    static JsonObject byId(String collection, String id) {
        return find(collection, "id", id);
    }

    /** The first non-blank value among the given keys, matched ignoring case. */
    static String field(JsonObject json, String... keys) {
        for (String key : keys) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (!entry.getKey().equalsIgnoreCase(key)) continue;
                String value = s(json, entry.getKey());
                if (value != null) return value;
            }
        }
        return null;
    }

    static Double num(String text) {
        if (text == null) return null;
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isNaN(value) ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The consumer whose e-mail and password the request's HTTP Basic header carries. */
    static JsonObject basicUser(Req req) {
        String[] credentials = basic(req.header("Authorization"));
        if (credentials == null) return null;
        JsonObject consumer = find("consumers", "email", credentials[0]);
        return consumer != null && credentials[1].equals(s(consumer, "password")) ? consumer : null;
    }

    static String[] basic(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The signed-in consumer: Basic auth, else the X-LoginId header, else LoginId/UserKey in the body, else a header holding a guid. */
    static JsonObject caller(Req req) {
        JsonObject consumer = basicUser(req);
        if (consumer == null) consumer = find("consumers", "loginId", req.header("X-LoginId"));
        if (consumer == null) consumer = find("consumers", "loginId", req.f("LoginId", "UserKey"));
        if (consumer == null) {
            for (List<String> values : req.headers.values()) {
                for (String value : values) {
                    consumer = find("consumers", "guid", value);
                    if (consumer != null) return consumer;
                }
            }
        }
        return consumer;
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 7917.5226 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    static Double milesTo(JsonObject place, Double lat, Double lng) {
        return lat == null || lng == null ? null : miles(lat, lng, d(place, "lat", 0), d(place, "lng", 0));
    }

    static String fmtMiles(Double miles) {
        return miles == null ? null : String.format(Locale.US, "%.2f", miles);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    interface Handler {
        Res handle(Req req, Matcher matcher);
    }

    public static final class Req {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String originalHost;
        public final Map<String, List<String>> headers;
        public final Map<String, String> params = new LinkedHashMap<>();
        private JsonElement json;

        Req(String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.originalHost = header("X-Original-Host");
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) return entry.getValue().get(0);
            }
            return null;
        }

        /** The body as a JSON object (empty when it is not one). */
        public JsonObject json() {
            if (json == null) {
                try {
                    json = JsonParser.parseString(body);
                } catch (RuntimeException e) {
                    json = JsonNull.INSTANCE;
                }
            }
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        public JsonElement jsonElement() {
            json();
            return json;
        }

        /** A body field by any of the given names, ignoring case. */
        public String f(String... keys) {
            return field(json(), keys);
        }

        public String param(String name) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    static final class Res {
        final int status;
        final byte[] body;
        final String type;

        Res(int status, String body, String type) {
            this(status, body.getBytes(StandardCharsets.UTF_8), type);
        }

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }
}
