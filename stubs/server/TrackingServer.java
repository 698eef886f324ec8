// Stand-in for the vehicle-tracking server, for local runs and tests: serves /server/tracking-data.json and keeps state.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.*;

/** Answers POST /service forms (field "action"); each getToolTipData poll moves a vehicle one track point, 10 s on. */
public final class TrackingServer {
    private static final long STEP = 10_000L;
    private static final String DATA = "/server/tracking-data.json";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final JsonObject users, vehicles;
    private final long base;
    private final Map<Integer, String> owners = new HashMap<>();
    private final Map<String, JsonObject> settings = new HashMap<>();
    private final Map<Integer, Integer> polls = new HashMap<>(), overSpeeds = new HashMap<>();
    private final Map<Integer, JsonObject> trips = new HashMap<>();

    private TrackingServer(HttpServer http, JsonObject data) {
        this.http = http;
        users = data.getAsJsonObject("users");
        vehicles = data.getAsJsonObject("vehicles");
        base = data.has("baseTime") ? OffsetDateTime.parse(data.get("baseTime").getAsString()).toInstant().toEpochMilli()
                : System.currentTimeMillis() / 1000 * 1000;
        for (Map.Entry<String, JsonElement> u : users.entrySet()) {
            settings.put(u.getKey(), u.getValue().getAsJsonObject().getAsJsonObject("settings").deepCopy());
            for (JsonElement id : u.getValue().getAsJsonObject().getAsJsonArray("vehicleIds")) {
                if (!vehicles.has(id.getAsString()) || owners.put(id.getAsInt(), u.getKey()) != null) {
                    throw new IllegalStateException("Vehicle " + id + " is missing or listed twice in " + DATA);
                }
            }
        }
    }

    /** Serves on 127.0.0.1:port (0 picks a free port). */
    public static TrackingServer start(int port) {
        try (InputStream in = TrackingServer.class.getResourceAsStream(DATA)) {
            if (in == null) throw new IllegalStateException(DATA + " is not on the classpath");
            JsonObject data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            TrackingServer server = new TrackingServer(http, data);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of the user's flags (batteryPercentage, batteryVoltage, geofence, markerLabel), or null. */
    public synchronized JsonObject settings(String userId) {
        JsonObject s = settings.get(userId);
        return s == null ? null : s.deepCopy();
    }

    /** The stored over-speed limit, or null. */
    public synchronized Integer overSpeed(int vehicleId) {
        return overSpeeds.get(vehicleId);
    }

    /** A copy of the stored trip {"dateTime": epoch ms, "information": text}, or null. */
    public synchronized JsonObject trip(int vehicleId) {
        JsonObject t = trips.get(vehicleId);
        return t == null ? null : t.deepCopy();
    }

    /** How many getToolTipData polls of the vehicle were answered. */
    public synchronized int polls(int vehicleId) {
        Integer n = polls.get(vehicleId);
        return n == null ? 0 : n;
    }

    /** Prints the base URL; the server's own thread then runs until the process is killed. */
    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            if (!"/service".equals(path)) answer = failure("Unknown path " + path);
            else if (!"POST".equals(ex.getRequestMethod())) answer = failure("Only POST is supported");
            else answer = answer(form(ex.getRequestBody()));
        } catch (RuntimeException e) {
            answer = failure("Bad request: " + e);
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!pair.isEmpty() && !fields.containsKey(key)) fields.put(key, value);
        }
        return fields;
    }

    private synchronized JsonObject answer(Map<String, String> f) {
        String action = String.valueOf(f.get("action"));
        JsonArray data = new JsonArray();
        try {
            if (!action.matches("getToolTipData|getGeofenceData|set(Geofence)?Tooltip|setOverSpeed|getTracknovateTrip"
                    + "|addTrip")) {
                throw new IllegalArgumentException("Unknown action " + action);
            }
            String userId = f.get("userId");
            if (userId == null || !users.has(userId)) throw new IllegalArgumentException("Unknown user " + userId);
            JsonObject user = users.getAsJsonObject(userId);
            if (action.equals("getGeofenceData")) {
                if (f.containsKey("geofenceId")) number(f, "geofenceId", Integer.MIN_VALUE, Integer.MAX_VALUE);
                data = user.getAsJsonArray("geofences").deepCopy();
            } else if (action.startsWith("set") && action.endsWith("Tooltip")) {
                String a = action.equals("setTooltip") ? "batteryPercentage" : "geofence";
                String b = action.equals("setTooltip") ? "batteryVoltage" : "markerLabel";
                boolean va = bool(f, a), vb = bool(f, b);
                settings.get(userId).addProperty(a, va);
                settings.get(userId).addProperty(b, vb);
            } else {
                int id = (int) number(f, "vehicleId", Integer.MIN_VALUE, Integer.MAX_VALUE);
                if (!userId.equals(owners.get(id))) {
                    throw new IllegalArgumentException("Vehicle " + id + " is not a vehicle of user " + userId);
                }
                if (action.equals("getToolTipData")) {
                    if (f.containsKey("isLive")) bool(f, "isLive");
                    data.add(tooltip(id, user));
                } else if (action.equals("setOverSpeed")) {
                    overSpeeds.put(id, (int) number(f, "overSpeed", 0, 200));
                } else if (action.equals("addTrip")) {
                    String information = f.containsKey("information") ? f.get("information") : "";
                    long dateTime = number(f, "dateTime", 0, Long.MAX_VALUE);
                    trips.put(id, put(new JsonObject(), "dateTime", dateTime, "information", information));
                } else { // getTracknovateTrip
                    JsonObject trip = trips.get(id);
                    data.add(put(new JsonObject(), "DATETIME", trip == null ? "--" : trip.get("dateTime").getAsString(),
                            "INFORMATION", trip == null ? "" : trip.get("information").getAsString(),
                            "DATEFORMAT", user.get("dateFormat"), "TIMEFORMAT", user.get("timeFormat")));
                }
            }
        } catch (IllegalArgumentException e) { // a refused request: its message is the FAILURE message
            return failure(e.getMessage());
        }
        return result("SUCCESS", "", data);
    }

    private static JsonObject failure(String message) {
        return result("FAILURE", message, new JsonArray());
    }

    private static JsonObject result(String status, String message, JsonArray data) {
        return put(new JsonObject(), "status", status, "message", message, "data", data);
    }

    private static long number(Map<String, String> f, String name, long min, long max) {
        try {
            long v = Long.parseLong(String.valueOf(f.get(name)));
            if (v >= min && v <= max) return v;
        } catch (NumberFormatException ignored) { // refused below, with a clearer message
        }
        throw new IllegalArgumentException("Invalid " + name + ": " + f.get(name));
    }

    private static boolean bool(Map<String, String> f, String name) {
        String v = f.get(name);
        if (!"true".equals(v) && !"false".equals(v)) throw new IllegalArgumentException("Invalid " + name + ": " + v);
        return "true".equals(v);
    }

    /** Poll n (from 0) shows track point min(n, last) at base + n * 10 s; RUNNING until the last point is reached. */
    private JsonObject tooltip(int id, JsonObject user) {
        JsonObject v = vehicles.getAsJsonObject(String.valueOf(id));
        JsonArray track = v.getAsJsonArray("track");
        int n = polls(id), last = track.size() - 1, i = Math.min(n, last);
        polls.put(id, n + 1);
        boolean running = last > 0 && n <= last;
        long time = base + STEP * n, runMs = STEP * i, parkedMs = v.get("parkedSeconds").getAsLong() * 1000;
        long stopMs = running ? 0 : last > 0 ? STEP * (n - last) : parkedMs + STEP * n;
        double meters = 0, maxKmh = 0;
        for (int k = 1; k <= i; k++) {
            double d = meters(point(track, k - 1), point(track, k));
            meters += d;
            maxKmh = Math.max(maxKmh, d * 3600 / STEP);
        }
        double[] here = point(track, i), prev = point(track, Math.max(0, Math.min(n - 1, last)));
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone(user.get("timeZone").getAsString()));

        JsonObject lastLocation = put(new JsonObject(), "lat", prev[0], "lon", prev[1], "timeMillis", time - STEP);
        return put(v.getAsJsonObject("tooltip").deepCopy(), "VEHICLE_ID", id, "LAT", here[0], "LON", here[1],
                "ANGLE", String.valueOf(i == 0 ? 0 : Math.round(bearing(point(track, i - 1), here)) % 360),
                "SPEED", String.valueOf(Math.round(meters(prev, here) * 3600 / STEP)),
                "VEHICLESTATUS", running ? "RUNNING" : "STOP",
                "StopSince", running ? null : fmt.format(new Date(time - stopMs)),
                "DATA_RECEIVED_TIME", fmt.format(new Date(time)), "dataReceivedMillis", time,
                "TRAVELDISTANCE", km(meters), "TRAVELDURATION", duration(runMs),
                "LASTRUNNINGDISTANCE", km(meters), "LASTRUNNINGDURATION", duration(runMs),
                "LASTPARKDURATION", duration(running ? parkedMs : stopMs), "STOPDURATION", duration(stopMs),
                "AVG_SPEED", String.valueOf(runMs == 0 ? 0 : Math.round(meters * 3600 / runMs)),
                "MAX_SPEED", String.valueOf(Math.round(maxKmh)), "lastLocation", lastLocation);
    }

    /** Sets name/value pairs on o (a null value removes the name) and returns o. */
    private static JsonObject put(JsonObject o, Object... pairs) {
        for (int k = 0; k < pairs.length; k += 2) {
            if (pairs[k + 1] == null) o.remove((String) pairs[k]);
            else o.add((String) pairs[k], GSON.toJsonTree(pairs[k + 1]));
        }
        return o;
    }

    private static double[] point(JsonArray track, int i) {
        JsonArray p = track.get(i).getAsJsonArray();
        return new double[] {p.get(0).getAsDouble(), p.get(1).getAsDouble()};
    }

    /** Haversine distance in metres. */
    private static double meters(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Initial bearing from a to b in degrees, 0..360. */
    private static double bearing(double[] a, double[] b) {
        double la = Math.toRadians(a[0]), lb = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
        double deg = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lb),
                Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dLon)));
        return (deg + 360) % 360;
    }

    private static String km(double meters) {
        return String.format(Locale.US, "%.1f km", meters / 1000);
    }

    private static String duration(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
