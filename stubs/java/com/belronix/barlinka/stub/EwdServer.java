/*
 * Runs an HttpServer on an ephemeral loopback port whose API handler reads the JSON body, takes
 * the path after the API prefix and passes it with the Authorization header to answer, which runs
 * under the object's lock. Login maps fresh UUID tokens to a Driver in the access and refresh
 * maps, and later calls look their bearer token up there. Events sent by the app are appended to
 * or removed from that driver's ewd object, which getEwd copies and sorts by start time. Any
 * exception while reading or answering a request becomes a reply with resultCode -1.
 */
package com.belronix.barlinka.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the EWD server, which can't be had here: a small working replacement on a loopback
 * port for the tests and the start. It logs drivers in from stubs/data/drivers.json, hands out and
 * checks tokens, keeps each driver's EWD from what the app sends, serves the rulesets
 * (stubs/data/rules.json) and subscription packages, and serves an APK for the update.
 */
public class EwdServer {
    public static final String API = "/ewdapi/mobile/";
    public static final String DOWNLOAD = "/download/barlinka-release.apk";

    /** The version the server asks of clients; a client with a lower versionCode must upgrade. */
    public volatile int clientVersion = 1;
    /** Every device log and ping received, in order. */
    public final List<JSONObject> userLogs = new ArrayList<>();
    public final List<JSONObject> pings = new ArrayList<>();

    private final HttpServer http;
    private final Map<String, Driver> drivers = new HashMap<>();
    private final Map<String, Driver> accessTokens = new HashMap<>();
    private final Map<String, Driver> refreshTokens = new HashMap<>();
    private final JSONArray rules;
    private final JSONArray packages;
    private int transactions;

    /** One driver's account and EWD. */
    static class Driver {
        JSONObject userInfo;
        String user;
        String password;
        String workRestOption;
        JSONObject ewd = new JSONObject();
        long lastEventId;
        boolean pulled;
    }

    public EwdServer() throws IOException, JSONException {
        JSONArray list = new JSONArray(read("stubs/data/drivers.json"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Driver d = new Driver();
            d.user = o.getString("user");
            d.password = o.getString("password");
            d.workRestOption = o.getString("workRestOption");
            d.userInfo = o.getJSONObject("userInfo");
            drivers.put(d.user, d);
        }
        rules = new JSONArray(read("stubs/data/rules.json"));
        packages = new JSONArray(read("stubs/data/subscriptions.json"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(API, this::api);
        http.createContext(DOWNLOAD, this::download);
        http.start();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API;
    }

    public String downloadUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + DOWNLOAD;
    }

    public void stop() {
        http.stop(0);
    }

    /** Every access token given so far stops being accepted. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Every refresh token given so far stops being accepted. */
    public synchronized void expireRefreshTokens() {
        refreshTokens.clear();
    }

    /** The driver's EWD as driver/getewd answers it. */
    public synchronized JSONObject ewd(String user) throws JSONException {
        return getEwd(drivers.get(user));
    }

    private void api(HttpExchange ex) throws IOException {
        JSONObject resp;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            resp = answer(ex.getRequestURI().getPath().substring(API.length()), req, auth == null ? "" : auth);
        } catch (Exception e) {
            resp = new JSONObject();
            try {
                resp.put("resultCode", -1).put("resultMessage", String.valueOf(e));
            } catch (JSONException ignored) {
            }
        }
        send(ex, "application/json", resp.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject answer(String api, JSONObject req, String auth) throws Exception {
        if (api.equals("login")) {
            return login(auth);
        }
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (api.equals("accesstoken/refresh")) {
            Driver d = refreshTokens.get(token);
            return d == null ? result(3, "Refresh token not accepted") : result(0, "").put("accessToken", newToken(accessTokens, d));
        }
        Driver d = accessTokens.get(token);
        if (d == null) {
            return result(1, "Access token not accepted");
        }
        JSONObject ok = result(0, "");
        switch (api) {
            case "driver/getewd":
                return getEwd(d).put("resultCode", 0);
            case "ewdrule/getallrules":
                return ok.put("rules", rules);
            case "subscription/packages":
                return ok.put("data", packages);
            case "driver/checkpullothers":
                return ok.put("pulled", d.pulled);
            case "driver/confirmpullothers":
                d.pulled = req.optBoolean("confirmed");
                return ok;
            case "driver/createevent":
            case "compliance/createannotation":
                store(d, req);
                return ok;
            case "driver/updateevent":
                remove(d, req.optLong("eventId"));
                store(d, req);
                return ok;
            case "driver/deleteevent":
                remove(d, req.optLong("eventId"));
                return ok;
            case "driver/declaration":
                d.lastEventId = req.optLong("lastEventId", d.lastEventId);
                return ok;
            case "driver/updatepassword":
                d.password = req.getString("newPassword");
                return ok;
            case "driver/updatedrivinglicence":
            case "driver/updateotherdetails":
                for (Iterator<String> keys = req.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("deviceInfo")) {
                        d.userInfo.put(key, req.get(key));
                    }
                }
                return ok;
            case "driver/check2uplaststatus":
                return ok.put("lastStatus", lastStatus(req.optString("twoUpUdi")));
            case "compliance/reporttransfer":
                return result(0, "Transaction ID: TX-" + (++transactions));
            case "driver/userlog":
                userLogs.add(req);
                return ok;
            case "ping":
                pings.add(req);
                return ok;
            case "util/geocode/reverse":
                return geocode(req.getDouble("latitude"), req.getDouble("longitude"));
            default:
                return result(-1, "Unknown api " + api);
        }
    }

    private JSONObject login(String auth) throws JSONException {
        String[] credentials = auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        Driver d = credentials.length == 2 ? drivers.get(credentials[0]) : null;
        if (d == null || !d.password.equals(credentials[1])) {
            return result(2, "Invalid user name or password");
        }
        return result(0, "").put("userInfo", d.userInfo)
                .put("accessToken", newToken(accessTokens, d)).put("refreshToken", newToken(refreshTokens, d))
                .put("clientVersion", clientVersion).put("updatePollingRate", 10).put("gpsPollingRate", 30)
                .put("maxGpsDataAccuracy", 100).put("maxGpsMovingSpeed", 150).put("ewdRuleVersion", "1.0");
    }

    private static JSONObject newToken(Map<String, Driver> tokens, Driver d) throws JSONException {
        String value = UUID.randomUUID().toString();
        tokens.put(value, d);
        return new JSONObject().put("type", "Bearer").put("value", value);
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("resultCode", code).put("resultMessage", message);
    }

    private static final String[][] LISTS = {
            {"workRestEvent", "workRestEvents", "eventId"}, {"workRestOptionEvent", "workRestOptionEvents", "eventId"},
            {"twoUpEvent", "twoUpEvents", "eventId"}, {"comment", "comments", "commentId"},
            {"numberPlateEvent", "numberPlateEvents", "eventId"}, {"annotation", "authorisedOfficerAnnotations", "eventId"}};

    private static void store(Driver d, JSONObject req) throws JSONException {
        for (String[] l : LISTS) {
            JSONObject item = req.optJSONObject(l[0]);
            if (item != null) {
                JSONArray arr = d.ewd.optJSONArray(l[1]);
                if (arr == null) {
                    d.ewd.put(l[1], arr = new JSONArray());
                }
                arr.put(item);
            }
        }
    }

    private static void remove(Driver d, long id) throws JSONException {
        for (String[] l : LISTS) {
            JSONArray arr = d.ewd.optJSONArray(l[1]);
            if (arr != null) {
                JSONArray kept = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    if (arr.getJSONObject(i).optLong(l[2]) != id) {
                        kept.put(arr.get(i));
                    }
                }
                d.ewd.put(l[1], kept);
            }
        }
    }

    private static JSONObject getEwd(Driver d) throws JSONException {
        JSONObject ewd = new JSONObject(d.ewd.toString());
        List<JSONObject> events = new ArrayList<>();
        JSONArray arr = ewd.optJSONArray("workRestEvents");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            events.add(arr.getJSONObject(i));
        }
        events.sort(Comparator.comparing(e -> OffsetDateTime.parse(e.optString("startTime")).toInstant()));
        ewd.put("workRestEvents", new JSONArray(events));
        ewd.put("extraWorkRestOptionEvent", new JSONObject().put("workRestOption", d.workRestOption)
                .put("timestamp", "2020-01-01T00:00:00+00:00"));
        ewd.put("driverData", new JSONObject().put("driverId", d.userInfo.optString("uniqueDriverId"))
                .put("driverName", d.userInfo.optString("firstName") + " " + d.userInfo.optString("lastName"))
                .put("driverLicenceNumber", d.userInfo.optString("drivingLicence"))
                .put("driverLicenceIssued", d.userInfo.optString("placeOfIssue")));
        return ewd.put("lastEventId", d.lastEventId);
    }

    /** The other driver's last work/rest status, "" when there is none. */
    private String lastStatus(String uniqueDriverId) throws JSONException {
        for (Driver d : drivers.values()) {
            if (d.userInfo.optString("uniqueDriverId").equals(uniqueDriverId)) {
                JSONArray events = getEwd(d).getJSONArray("workRestEvents");
                return events.length() == 0 ? "" : events.getJSONObject(events.length() - 1).optString("eventType");
            }
        }
        return "";
    }

    /** No map data here: the address names the coordinates themselves. */
    private static JSONObject geocode(double lat, double lon) throws JSONException {
        String text = String.format("%.4f°%s %.4f°%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
        return result(0, "").put("latitude", lat).put("longitude", lon).put("address", text);
    }

    /** A GET serves a small APK: a zip with a manifest entry. */
    private void download(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"com.belronix.barlinka.android\"/>".getBytes(StandardCharsets.UTF_8));
        }
        send(ex, "application/vnd.android.package-archive", buf.toByteArray());
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
