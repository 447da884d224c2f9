// Replacement of the Strava API server (not reachable from this machine) for runs and tests: an
// HTTP server on the loopback interface that keeps, in memory, the tokens it issued and the
// uploads it received, and answers from them. Point the app at it with the prefStravaServerKey
// setting (getBaseUrl()).
package strava.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Routes each request by its path under PREFIX: the oauth/token grant issues an access and refresh
 * token pair, uploads need one of those access tokens as a Bearer header, and a GET on uploads/ID
 * reports the stored upload. All state lives in the concurrent maps below, so it is lost on stop()
 * and shared by all requests.
 */
public class StravaServer {
    /** One received upload: its form fields and the file's bytes. */
    public static class Upload {
        public final long id;
        public final Map<String, String> fields;
        public final byte[] file;
        /**
         * Null when the upload was accepted; otherwise the message that describe() reports.
         */
        public final String error;
        /**
         * Zero when error is set, so only accepted uploads ever get an activity id.
         */
        public final long activityId;

        Upload(long id, Map<String, String> fields, byte[] file, String error, long activityId) {
            this.id = id;
            this.fields = fields;
            this.file = file;
            this.error = error;
            this.activityId = activityId;
        }
    }

    private static final String PREFIX = "/api/v3/";

    private final HttpServer server;
    private final Gson gson = new Gson();
    /**
     * One counter for tokens, upload ids and activity ids, so values never repeat across them: on
     * a fresh server, the first token call gives access-1001 and refresh-1002, and a following
     * accepted upload gets id 1003 and activity 1004.
     */
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();  // access -> athlete
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh -> athlete
    private final Map<Long, Upload> uploads = new ConcurrentHashMap<>();
    /**
     * Counts status requests per upload, starting at 0 when the upload is stored.
     */
    private final Map<Long, Integer> statusChecks = new ConcurrentHashMap<>();

    public StravaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        // Ends with PREFIX, so client paths such as "uploads" are appended directly to it.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Upload> getUploads() {
        // A snapshot copy; ConcurrentHashMap gives its values in no particular order, not in
        // upload order.
        return new ArrayList<>(uploads.values());
    }

    public boolean isTokenValid(String accessToken) {
        // An access token stays valid until deauthorized; neither expires_at nor a later refresh
        // removes it.
        return accessToken != null && accessTokens.containsKey(accessToken);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getPath();
            final String method = ex.getRequestMethod();
            if (!path.startsWith(PREFIX)) {
                reply(ex, 404, error("Record Not Found"));
                return;
            }
            final String route = path.substring(PREFIX.length());
            // Read for every route before dispatch, because both the form parser and the multipart
            // parser work on these bytes.
            final byte[] body = readAll(ex.getRequestBody());

            if ("POST".equals(method) && route.equals("oauth/token")) {
                token(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if ("POST".equals(method) && route.equals("oauth/deauthorize")) {
                final Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                // String.valueOf turns a missing field into "null", which is never an issued
                // token, and avoids passing null to ConcurrentHashMap.remove, which would throw.
                // Only the access token is dropped; its refresh token stays in refreshTokens.
                final String athlete = accessTokens.remove(String.valueOf(form.get("access_token")));
                reply(ex, athlete != null ? 200 : 401, athlete != null ? gson.toJson(form) : error("Authorization Error"));
            } else if (route.equals("uploads") || route.startsWith("uploads/")) {
                // The token is checked before the method, so a bad token gives 401 even where the
                // method would give 405.
                if (!isTokenValid(bearer(ex))) {
                    reply(ex, 401, error("Authorization Error"));
                } else if ("POST".equals(method) && route.equals("uploads")) {
                    upload(ex, body);
                } else if ("GET".equals(method)) {
                    status(ex, route.substring("uploads/".length()));
                } else {
                    reply(ex, 405, error("Method Not Allowed"));
                }
            } else {
                reply(ex, 404, error("Record Not Found"));
            }
        } catch (RuntimeException e) {
            // Runtime failures become a 500 with the exception text as message; an IOException
            // still propagates.
            reply(ex, 500, error(String.valueOf(e)));
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String athlete = null;
        // The athlete name comes from the code, so the same code always maps to the same athlete.
        if ("authorization_code".equals(form.get("grant_type")) && notEmpty(form.get("code"))) {
            athlete = "athlete-" + form.get("code");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // The refresh token is looked up but not removed, so it can be used again.
            athlete = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        }
        if (athlete == null) {
            reply(ex, 400, error("Bad Request"));
            return;
        }
        final String access = "access-" + ids.incrementAndGet();
        final String refresh = "refresh-" + ids.incrementAndGet();
        accessTokens.put(access, athlete);
        refreshTokens.put(refresh, athlete);

        final Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("token_type", "Bearer");
        ret.put("access_token", access);
        ret.put("refresh_token", refresh);
        // Six hours ahead in epoch seconds; nothing here checks it.
        ret.put("expires_at", System.currentTimeMillis() / 1000 + 6 * 3600);
        final Map<String, Object> who = new LinkedHashMap<>();
        who.put("firstname", "Athlete");
        // Gives the part after "athlete-": code "abc" yields athlete "athlete-abc" and lastname
        // "abc".
        who.put("lastname", athlete.substring("athlete-".length()));
        ret.put("athlete", who);
        reply(ex, 200, gson.toJson(ret));
    }

    /** Takes a multipart upload; a missing, empty or unknown-type file is kept with its error. */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        final String type = ex.getRequestHeaders().getFirst("Content-Type");
        // Without a boundary parameter, or without the header at all, the body cannot be split, so
        // the request is refused with 400.
        final int b = (type != null) ? type.indexOf("boundary=") : -1;
        if (b < 0) {
            reply(ex, 400, error("Bad Request"));
            return;
        }
        final Map<String, String> fields = new LinkedHashMap<>();
        // Quotes around the boundary value are stripped before splitting.
        final byte[] file = parseMultipart(body, type.substring(b + "boundary=".length()).replace("\"", ""), fields);

        String err = null;
        final String dataType = fields.get("data_type");
        // The checks run in order and the first match sets the error: missing or empty file, then
        // a data_type other than gpx, fit or tcx, then a gpx file with no "<trkpt" text.
        if (file == null || file.length == 0) {
            err = "The file is empty.";
        } else if (!"gpx".equals(dataType) && !"fit".equals(dataType) && !"tcx".equals(dataType)) {
            err = "Unrecognized file type.";
        } else if ("gpx".equals(dataType) && !new String(file, StandardCharsets.UTF_8).contains("<trkpt")) {
            err = "The file has no track points.";
        }
        final long id = ids.incrementAndGet();
        // The activity id is drawn after the upload id, so with no concurrent requests it is id +
        // 1.
        final Upload upload = new Upload(id, fields, file, err, (err == null) ? ids.incrementAndGet() : 0);
        // Rejected uploads are stored and answered with 201 too; the error only shows in their
        // status.
        uploads.put(id, upload);
        statusChecks.put(id, 0);

        // The first reply never has an activity_id, because describe is called with processed
        // false.
        reply(ex, 201, gson.toJson(describe(upload, false)));
    }

    /** The activity id is given from the first status check on, as if processing took a moment. */
    private void status(HttpExchange ex, String id) throws IOException {
        Upload upload = null;
        try {
            // A non-numeric id gives the same 404 as an unknown one.
            upload = uploads.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // Not found
        }
        if (upload == null) {
            reply(ex, 404, error("Record Not Found"));
            return;
        }
        statusChecks.merge(upload.id, 1, Integer::sum);
        reply(ex, 200, gson.toJson(describe(upload, true)));
    }

    private Map<String, Object> describe(Upload upload, boolean processed) {
        final Map<String, Object> ret = new LinkedHashMap<>();
        // Gson omits null values by default, so "error" and "external_id" are left out of the JSON
        // when they are null.
        ret.put("id", upload.id);
        ret.put("external_id", upload.fields.get("external_id"));
        ret.put("error", upload.error);
        if (upload.error != null) {
            ret.put("status", "There was an error processing your activity.");
        } else if (processed) {
            ret.put("status", "Your activity is ready.");
            ret.put("activity_id", upload.activityId);
        } else {
            ret.put("status", "Your activity is still being processed.");
        }
        return ret;
    }

    private static String bearer(HttpExchange ex) {
        final String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The "Bearer " prefix is matched case-sensitively; any other scheme gives null, which
        // isTokenValid rejects.
        return (auth != null && auth.startsWith("Bearer ")) ? auth.substring("Bearer ".length()) : null;
    }

    private String error(String message) {
        final Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("message", message);
        return gson.toJson(ret);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        // InputStream.read returns -1 at end of stream, which stops the loop; with a non-empty
        // buffer it never returns 0.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String body) {
        final Map<String, String> ret = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            // Pairs without a name or without "=" are dropped, a repeated name keeps its last
            // value, and URLDecoder turns "+" into a space.
            if (eq > 0) {
                ret.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return ret;
    }

    /** Puts each text part in fields and returns the bytes of the part named "file". */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
        // ISO-8859-1 maps each byte to one char and back without loss, so binary FIT data survives
        // the string split below; text fields are decoded again as UTF-8 further down.
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        // The preamble and the closing "--" piece have no blank line after headers, so the
        // headerEnd check skips them.
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            final int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            final String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            // Drops the CRLF that comes before the next delimiter, so the file bytes end where the
            // sender's data ended.
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            // The first name="..." in the headers decides the part, so it must come before any
            // filename attribute.
            final java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if ("file".equals(name.group(1))) {
                    // If several parts are named "file", the last one wins.
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }
}
