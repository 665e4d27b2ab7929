/*
 * Stand-in for the WelmeTix platform server, for the tests and the example only (never shipped).
 * A JDK HttpServer on 127.0.0.1 and a free port that serves every host the SDK calls on one base
 * address. It accepts only the brand id and key it was started with, records what each device
 * sends, and answers from the campaign data file stubs/platform-data.json and from its records.
 */
package com.welmetix.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PlatformServer {

    public static final String SETTINGS = "mobile/api_v2/settings";
    public static final String EVENT = "mobile/api/event";
    public static final String USER = "mobile/api/user";
    public static final String CLICK_ID = "mobile/api/fetch_click";
    public static final String STATS = "mobile/api/stats";
    public static final String SUBSCRIBE = "mobile/api/subscribe";
    public static final String SCHEDULE = "mobile/api/schedule";
    public static final String NOTIFICATIONS = "mobile/api/notifications";
    public static final String SURVEY = "user/survey/modal";

    private static final String AUTH_FAILED = "Invalid brand id or key";

    /** One request as the server received it. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;
        /** false when the request carried a wrong brand id / key. */
        public final boolean accepted;

        Recorded(String method, String path, Map<String, String> params, String body, boolean accepted) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
            this.accepted = accepted;
        }

        public String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " /" + path + (accepted ? " " : " (rejected) ") + params;
        }
    }

    private final String brandId;
    private final String key;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Recorded> records = new CopyOnWriteArrayList<>();
    private final String baseUrl;
    private final JSONObject data;

    private PlatformServer(int brandId, String key, File dataFile) throws IOException {
        this.brandId = String.valueOf(brandId);
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            data = new JSONObject(text.replace("{server}", baseUrl));
        } catch (Exception e) {
            server.stop(0);
            throw new IOException("Bad data file " + dataFile + ": " + e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on a free port with the data file stubs/platform-data.json (relative to the working directory). */
    public static PlatformServer start(int brandId, String key) throws IOException {
        return new PlatformServer(brandId, key, new File("stubs/platform-data.json"));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** scheme://127.0.0.1:port, the value for the app's nv_server meta-data. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The campaign data as served ({server} already replaced). */
    public JSONObject data() {
        try {
            return new JSONObject(data.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Every request so far, in arrival order. */
    public List<Recorded> requests() {
        return new ArrayList<>(records);
    }

    /** Requests to one path (no leading slash, e.g. "mobile/api/event"), in arrival order. */
    public List<Recorded> requests(String path) {
        List<Recorded> list = new ArrayList<>();
        for (Recorded r : records) {
            if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (path.startsWith("img/")) {
                sendImage(ex, path.substring(4));
                return;
            }
            boolean accepted = credentialsOk(params);
            Recorded rec = new Recorded(ex.getRequestMethod(), path, params, body, accepted);
            records.add(rec);

            if (path.equals(SURVEY)) {
                send(ex, 200, "text/html; charset=utf-8", accepted ? surveyPage(params.get("notificationid")) : "<html><body>Authentication failed</body></html>");
                return;
            }
            JSONObject answer;
            if (!accepted) {
                answer = path.equals(SETTINGS) ? rejectedSettings() : new JSONObject().put("Authentication", AUTH_FAILED);
            } else {
                switch (path) {
                    case SETTINGS: answer = settings(); break;
                    case EVENT: answer = event(rec); break;
                    case USER: answer = user(rec); break;
                    case CLICK_ID: answer = clickId(rec); break;
                    case STATS: answer = stats(rec); break;
                    case SUBSCRIBE: answer = subscribe(rec); break;
                    case SCHEDULE: answer = schedule(rec); break;
                    case NOTIFICATIONS: answer = notifications(); break;
                    default:
                        send(ex, 404, "application/json", new JSONObject().put("Message", "No such path: /" + path).toString());
                        return;
                }
            }
            send(ex, 200, "application/json", answer.toString());
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    // Requests carrying bid/bid_e must carry both, equal to the pair the server was started with;
    // the survey page carries only brandid. Requests with neither (images) are not checked.
    private boolean credentialsOk(Map<String, String> params) {
        if (params.containsKey("bid") || params.containsKey("bid_e")) {
            return brandId.equals(params.get("bid")) && key.equals(params.get("bid_e"));
        }
        if (params.containsKey("brandid")) {
            return brandId.equals(params.get("brandid"));
        }
        return true;
    }

    // Each settings section of the data file is the content of its "data" object; the in-app
    // list becomes the banner section and the geofences go into push_details.
    private JSONObject settings() throws Exception {
        JSONObject answer = new JSONObject();
        JSONObject sections = data.optJSONObject("settings");
        if (sections != null) {
            for (String name : keys(sections)) {
                JSONObject section = new JSONObject(sections.getJSONObject(name).toString());
                section.put("Authentication", "success");
                answer.put(name, new JSONObject().put("data", section));
            }
        }
        JSONObject push = answer.optJSONObject("push");
        if (push != null) {
            JSONObject details = push.getJSONObject("data").optJSONObject("push_details");
            if (details != null) details.put("geofence", array("geofences"));
        }
        JSONObject banner = new JSONObject().put("Authentication", "success").put("notifications", array("inapp"));
        answer.put("banner", new JSONObject().put("data", banner));
        return answer;
    }

    private JSONObject rejectedSettings() throws Exception {
        JSONObject answer = new JSONObject();
        List<String> names = new ArrayList<>();
        JSONObject sections = data.optJSONObject("settings");
        if (sections != null) names.addAll(keys(sections));
        if (!names.contains("banner")) names.add("banner");
        for (String name : names) {
            answer.put(name, new JSONObject().put("data", new JSONObject().put("Authentication", AUTH_FAILED)));
        }
        return answer;
    }

    private JSONObject event(Recorded rec) throws Exception {
        int count = 0;
        for (Recorded r : acceptedOn(EVENT)) {
            if (same(r, rec, "deviceID") && same(r, rec, "event_name")) count++;
        }
        return new JSONObject().put("Authentication", "success").put("Account", "success")
                .put("Message", "recorded (" + count + " from this device)");
    }

    // The answer names the user the records know for this device, its uuid, and new_user_hit
    // the first time this device sends this user.
    private JSONObject user(Recorded rec) throws Exception {
        String deviceId = value(rec, "deviceID");
        String userId = value(rec, "userID");
        int seen = 0;
        String knownUser = "";
        for (Recorded r : acceptedOn(USER)) {
            if (!value(r, "deviceID").equals(deviceId)) continue;
            if (value(r, "userID").equals(userId)) seen++;
            if (!value(r, "userID").isEmpty()) knownUser = value(r, "userID");
        }
        if (userId.isEmpty()) userId = knownUser;
        JSONObject answer = new JSONObject().put("Authentication", "success").put("Account", "success");
        if (!userId.isEmpty()) answer.put("userID", userId);
        String identity = userId.isEmpty() ? "device:" + deviceId : "user:" + userId;
        answer.put("uuid", UUID.nameUUIDFromBytes((brandId + "|" + identity).getBytes(StandardCharsets.UTF_8)).toString());
        if (seen == 1) answer.put("new_user_hit", "1");
        return answer;
    }

    // The same app and advertising id always get the same click id.
    private JSONObject clickId(Recorded rec) throws Exception {
        String source = brandId + "|" + value(rec, "package") + "|" + value(rec, "ga_id");
        String id = UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
        return new JSONObject().put("Authentication", "success").put("nv_anal_id", id);
    }

    private JSONObject stats(Recorded rec) throws Exception {
        int count = 0;
        for (Recorded r : acceptedOn(STATS)) {
            if (same(r, rec, "notificationID") && same(r, rec, "action")) count++;
        }
        return new JSONObject().put("Authentication", "success")
                .put("Message", value(rec, "action") + " of " + value(rec, "notificationID") + " recorded (" + count + ")");
    }

    private JSONObject subscribe(Recorded rec) throws Exception {
        JSONObject answer = new JSONObject().put("Authentication", "success")
                .put("subscriptionId", value(rec, "subscriptionId"));
        if (rec.params.containsKey("topics")) {
            JSONArray topics = new JSONArray();
            for (String t : value(rec, "topics").split(",")) {
                if (!t.trim().isEmpty()) topics.put(t.trim());
            }
            answer.put("topics", topics).put("subscribe", value(rec, "subscribe"));
        }
        return answer;
    }

    private JSONObject schedule(Recorded rec) throws Exception {
        int count = 0;
        for (Recorded r : acceptedOn(SCHEDULE)) {
            if (same(r, rec, "deviceID")) count++;
        }
        return new JSONObject().put("Authentication", "success").put("nid", value(rec, "nid"))
                .put("time", value(rec, "time")).put("Message", "scheduled (" + count + " for this device)");
    }

    private JSONObject notifications() throws Exception {
        JSONObject inner = new JSONObject().put("Authentication", "success").put("notifications", array("center"));
        return new JSONObject().put("data", inner);
    }

    // A page for the in-app entry with this id; its buttons call the SDK's NV interface.
    private String surveyPage(String nid) {
        JSONArray inapp = data.optJSONArray("inapp");
        JSONObject entry = null;
        for (int i = 0; inapp != null && i < inapp.length(); i++) {
            JSONObject o = inapp.optJSONObject(i);
            if (o != null && o.optString("notificationID").equals(nid)) entry = o;
        }
        if (entry == null) return "<html><body>No survey " + html(nid) + "</body></html>";
        String description = entry.optString("description");
        String content = description.startsWith("http") ? "<img src=\"" + html(description) + "\" width=\"100%\">" : description;
        String id = html(nid);
        return "<html><body style=\"background:" + html(entry.optString("bgColor")) + "\">" + content
                + "<p><button onclick=\"NV.surveyAttempt('" + id + "')\">Attempt</button>"
                + " <button onclick=\"NV.surveySubmit('" + id + "');NV.stopShowAgain()\">Submit</button></p></body></html>";
    }

    // GET /img/<name>.<png|jpg|gif>; a name ending _<w>x<h> sets the size (default 64x64).
    private void sendImage(HttpExchange ex, String file) throws IOException {
        Matcher m = Pattern.compile("(.+?)(?:_(\\d{1,4})x(\\d{1,4}))?\\.(png|jpe?g|gif)").matcher(file);
        if (!m.matches()) {
            send(ex, 404, "text/plain", "No such image: " + file);
            return;
        }
        int w = m.group(2) == null ? 64 : Math.max(1, Integer.parseInt(m.group(2)));
        int h = m.group(3) == null ? 64 : Math.max(1, Integer.parseInt(m.group(3)));
        String format = m.group(4).startsWith("j") ? "jpg" : m.group(4);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(m.group(1).hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        ex.getResponseHeaders().set("Content-Type", "image/" + (format.equals("jpg") ? "jpeg" : format));
        ex.sendResponseHeaders(200, out.size());
        try (OutputStream os = ex.getResponseBody()) {
            out.writeTo(os);
        }
    }

    // ---------------------------------------------------------------------------------------

    private List<Recorded> acceptedOn(String path) {
        List<Recorded> list = requests(path);
        list.removeIf(r -> !r.accepted);
        return list;
    }

    private static boolean same(Recorded a, Recorded b, String name) {
        return value(a, name).equals(value(b, name));
    }

    private static String value(Recorded r, String name) {
        String v = r.params.get(name);
        return v == null ? "" : v;
    }

    private JSONArray array(String name) throws Exception {
        JSONArray a = data.optJSONArray(name);
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        o.keys().forEachRemaining(list::add);
        return list;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String val = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(name, val);
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
