// Replacement of the online map servers (not reachable from this machine) for runs and tests: an
// HTTP server on the loopback interface in place of the hosts of the map tiles (OpenTopoMap,
// CyclOSM, the weather overlays), the weather frame list, the map keys and the directions. Point the
// app at it with the system property urbanbiker.mapServer (read by MapLayers.toMapServer) = getBaseUrl().
// It is plain where the real work would outgrow its callers: each tile asked is a plain tile; the
// frame list is made from the clock; the keys are made from the purchase or reward reported; a
// route is an L from origin to destination (along the meridian, then along the parallel).
package maps.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class MapServer {
    private static final double EARTH_RADIUS = 6371009;

    private final HttpServer server;
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private final Map<String, double[]> places = new ConcurrentHashMap<>();
    private final byte[] tile = png(0xFFF2EFE9);   // the land colour
    private final byte[] clearTile = png(0);       // a weather overlay's tile: no rain

    public MapServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received, each as its path and query. */
    public List<String> getAsked() {
        return new ArrayList<>(asked);
    }

    /** A place the directions can reach by its id (destination=place_id:ID), as one found by the place search. */
    public void addPlace(String id, double latitude, double longitude) {
        places.put(id, new double[]{latitude, longitude});
    }

    private void handle(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        asked.add(ex.getRequestURI().toString());
        try {
            if (path.equals("/public/weather-maps.json")) {
                reply(ex, 200, frames());
            } else if (path.equals("/mapk") && "POST".equals(ex.getRequestMethod())) {
                final JSONObject keys = keys(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                reply(ex, keys != null ? 200 : 403, keys != null ? keys : new JSONObject().put("error", "no purchase"));
            } else if (path.equals("/maps/api/directions/json")) {
                reply(ex, 200, directions(parse(ex.getRequestURI().getRawQuery())));
            } else if (path.matches(".*/\\d+/\\d+/\\d+[/.@].*")) {
                reply(ex, 200, "image/png", path.startsWith("/v2/") ? clearTile : tile);
            } else {
                reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The radar frames, ten minutes apart: the past two hours up to the last whole ten minutes, and three ahead. */
    private JSONObject frames() throws JSONException {
        final long newest = System.currentTimeMillis() / 1000 / 600 * 600;
        final JSONArray past = new JSONArray(), nowcast = new JSONArray();
        for (long t = newest - 12 * 600; t <= newest + 3 * 600; t += 600) {
            (t <= newest ? past : nowcast).put(new JSONObject().put("time", t).put("path", "/v2/radar/" + t));
        }
        return new JSONObject().put("host", getBaseUrl()).put("radar", new JSONObject().put("past", past).put("nowcast", nowcast));
    }

    /** Keys for a reported purchase (its token) or reward; none without one. */
    private static JSONObject keys(Map<String, String> form) throws JSONException {
        final String token = form.get("token"), reward = form.get("rewardCode");
        final String of = notEmpty(form.get("productId")) && notEmpty(token) ? token : notEmpty(reward) ? "reward" + reward : null;
        if (of == null) {
            return null;
        }
        final JSONObject ret = new JSONObject();
        for (String slot : new String[]{"tf", "mb", "hr", "mt", "da", "ea"}) {
            ret.put(slot, slot + "-" + of);
        }
        return ret;
    }

    /** An L-shaped route, one step along the meridian to the destination's latitude and one along its parallel. */
    private JSONObject directions(Map<String, String> query) throws JSONException {
        final JSONObject ret = new JSONObject().put("routes", new JSONArray());
        final String key = query.get("key");
        if (key == null || !key.startsWith("da-")) {
            return ret.put("status", "REQUEST_DENIED").put("error_message", "The provided API key is invalid.");
        }
        final double[] from = point(query.get("origin")), to = point(query.get("destination"));
        if (from == null || to == null || (from[0] == to[0] && from[1] == to[1])) {
            return ret.put("status", from == null || to == null ? "NOT_FOUND" : "ZERO_RESULTS");
        }
        final String mode = query.getOrDefault("mode", "driving");
        final double[] corner = {to[0], from[1]};
        final JSONArray steps = new JSONArray();
        double distance = 0;
        if (from[0] != to[0]) {
            distance += step(steps, from, corner, "Head <b>" + (to[0] > from[0] ? "north" : "south") + "</b>", null, mode);
        }
        if (from[1] != to[1]) {
            final String side = (to[0] > from[0]) == (to[1] > from[1]) ? "right" : "left";
            distance += from[0] == to[0] ? step(steps, corner, to, "Head <b>" + (to[1] > from[1] ? "east" : "west") + "</b>", null, mode)
                    : step(steps, corner, to, "Turn <b>" + side + "</b>", "turn-" + side, mode);
        }
        final JSONObject leg = new JSONObject().put("distance", value(distance)).put("steps", steps)
                .put("start_location", latLng(from)).put("end_location", latLng(to));
        final JSONObject bounds = new JSONObject()
                .put("northeast", latLng(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}))
                .put("southwest", latLng(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        ret.getJSONArray("routes").put(new JSONObject().put("summary", "").put("bounds", bounds).put("legs", new JSONArray().put(leg)));
        return ret.put("status", "OK");
    }

    /** Adds a straight step from a to b (one of their coordinates equal) and returns its length in metres. */
    private static double step(JSONArray steps, double[] a, double[] b, String html, String maneuver, String mode) throws JSONException {
        final double metres = EARTH_RADIUS * Math.toRadians(Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]) * Math.cos(Math.toRadians(a[0])));
        final JSONObject step = new JSONObject().put("html_instructions", html).put("travel_mode", mode)
                .put("distance", value(metres)).put("start_location", latLng(a)).put("end_location", latLng(b))
                .put("polyline", new JSONObject().put("points", encode(e5(a[0]), e5(a[1]), e5(b[0]) - e5(a[0]), e5(b[1]) - e5(a[1]))));
        steps.put(maneuver != null ? step.put("maneuver", maneuver) : step);
        return metres;
    }

    /** A point as "lat,lng" or "place_id:ID" of a known place, rounded to the polyline's 1e-5 degree; null if neither. */
    private double[] point(String text) {
        double[] ret = null;
        if (text != null && text.startsWith("place_id:")) {
            ret = places.get(text.substring("place_id:".length()));
        } else if (text != null && text.matches("[-+.0-9]+,[-+.0-9]+")) {
            try {
                ret = new double[]{Double.parseDouble(text.split(",")[0]), Double.parseDouble(text.split(",")[1])};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return ret == null || Math.abs(ret[0]) > 90 || Math.abs(ret[1]) > 180 ? null
                : new double[]{Math.round(ret[0] * 1e5) / 1e5, Math.round(ret[1] * 1e5) / 1e5};
    }

    private static JSONObject latLng(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    private static JSONObject value(double metres) throws JSONException {
        return new JSONObject().put("value", Math.round(metres));
    }

    private static long e5(double degrees) {
        return Math.round(degrees * 1e5);
    }

    /** Encoded polyline format: the first point, then each next one's difference, in 1e-5 degrees, zig-zag shifted, in 5-bit chunks from 63. */
    private static String encode(long... e5) {
        final StringBuilder s = new StringBuilder();
        for (long v : e5) {
            v = v < 0 ? ~(v << 1) : v << 1;
            for (; v >= 0x20; v >>= 5) {
                s.append((char) ((0x20 | (v & 0x1f)) + 63));
            }
            s.append((char) (v + 63));
        }
        return s.toString();
    }

    private static Map<String, String> parse(String form) {
        final Map<String, String> ret = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                ret.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return ret;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static byte[] png(int argb) {
        final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, argb);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** JSON as the servers write it, with "/" unescaped (the app reads some fields from the text). */
    private static void reply(HttpExchange ex, int code, JSONObject json) throws IOException {
        reply(ex, code, "application/json", json.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
