// Stands in for the tracking server, which in real use commands the devices. A small HTTP server on
// 127.0.0.1 that computes every answer from its data file (read once at start) and the request.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Methods are the request paths ("/Login", "/GetTracking", ...), parameters are form-encoded
 * UTF-8 in the POST body, answers are UTF-8 text (JSON or plain). Times in the data are UTC
 * ("yyyy-MM-dd HH:mm:ss"); the request's TimeZones ("8:00", "-5:30", "8") shifts them.
 * Commands change the in-memory settings only. Requests are served one at a time.
 */
public class TrackingServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String[] SETTING_KEYS = {"sos1", "sos2", "sos3", "centerPhone", "bmd", "dhb",
            "silencetime", "remind", "drinkremind", "hrtstart", "uploadTime", "workTime", "remove", "SENALM"};
    /** Command type -> the setting it stores; SOS and S8 store sos1..3. */
    private static final Map<String, String> STORED_COMMANDS = new HashMap<>();
    private static final List<String> PLAIN_COMMANDS = Arrays.asList(
            "SOS", "S8", "LZ", "MONITOR", "FIND", "CR", "POWEROFF", "RESET", "FACTORY", "S81");

    static {
        STORED_COMMANDS.put("CENTER", "centerPhone");
        STORED_COMMANDS.put("S2", "centerPhone");
        STORED_COMMANDS.put("WHITELIST1", "bmd");
        STORED_COMMANDS.put("PHB", "dhb");
        STORED_COMMANDS.put("SILENCETIME", "silencetime");
        STORED_COMMANDS.put("REMIND", "remind");
        STORED_COMMANDS.put("DRINKREMIND", "drinkremind");
        STORED_COMMANDS.put("UPLOAD", "uploadTime");
        STORED_COMMANDS.put("D1", "uploadTime");
        STORED_COMMANDS.put("WORKTIME", "workTime");
        STORED_COMMANDS.put("HRTSTART", "hrtstart");
        STORED_COMMANDS.put("REMOVE", "remove");
        STORED_COMMANDS.put("SENALM", "SENALM");
    }

    private final HttpServer http;
    private final JSONArray accounts;
    private final JSONArray places;
    private final Map<Integer, JSONObject> devices = new LinkedHashMap<>();
    /** Each device's positions, oldest first. */
    private final Map<Integer, List<JSONObject>> positions = new HashMap<>();
    /** Command id -> device id. */
    private final Map<Integer, Integer> commands = new HashMap<>();
    private int lastCommandId;

    private TrackingServer(JSONObject data, int port) throws IOException, JSONException {
        accounts = data.getJSONArray("accounts");
        places = data.optJSONArray("places") == null ? new JSONArray() : data.getJSONArray("places");
        JSONArray list = data.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject device = list.getJSONObject(i);
            if (!device.has("settings")) {
                device.put("settings", new JSONObject());
            }
            List<JSONObject> fixes = new ArrayList<>();
            JSONArray array = device.optJSONArray("positions");
            for (int j = 0; array != null && j < array.length(); j++) {
                fixes.add(array.getJSONObject(j));
            }
            fixes.sort((a, b) -> a.optString("time").compareTo(b.optString("time")));
            devices.put(device.getInt("id"), device);
            positions.put(device.getInt("id"), fixes);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static TrackingServer start(File dataFile, int port) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            return new TrackingServer(new JSONObject(text), port);
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/server/sample-data.json");
        int port;
        if (args.length > 1) {
            port = Integer.parseInt(args[1]);
        } else {
            String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()),
                    StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string name=\"server_address\">([^<]*)</string>").matcher(strings);
            if (!m.find()) {
                throw new IOException("no server_address in src/main/res/values/strings.xml");
            }
            port = URI.create(m.group(1).trim()).getPort();
        }
        start(dataFile, port);
        System.out.println("Tracking server stand-in listening on http://127.0.0.1:" + port + "/ with " + dataFile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        String answer;
        int code = 200;
        try {
            answer = answer(exchange.getRequestURI().getPath().substring(1), params);
            if (answer == null) {
                code = 404;
                answer = "";
            }
        } catch (JSONException | RuntimeException e) {
            // A bad data file entry or a missing or malformed parameter.
            code = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The answer of one method, or null for an unknown method. */
    private String answer(String method, Map<String, String> p) throws JSONException {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        int zone = zoneMinutes(p.get("TimeZones"));
        switch (method) {
            case "Login":
                return login(p.get("LoginName"), p.get("Password")).toString();
            case "GetDeviceStatus":
                return deviceStatus(devices.get(intParam(p, "DeviceID")), p.get("FilterWarn"), zone, now).toString();
            case "GetTracking":
                return tracking(devices.get(intParam(p, "DeviceID")), zone, now).toString();
            case "GetDevicesHistory":
                return history(devices.get(intParam(p, "DeviceID")), p, zone).toString();
            case "GetMonitorByUserID":
                return monitor(intParam(p, "UserID"), zone, now).toString();
            case "GetAddressByLatlng":
                return address(Double.parseDouble(p.get("Lat")), Double.parseDouble(p.get("Lng")));
            case "SendCommandByAPP":
                return sendCommand(devices.get(intParam(p, "DeviceID")), p.get("CommandType"), p.get("Paramter"));
            case "GetResponse":
                return commandResponse(intParam(p, "CommandID")).toString();
            case "GetDeviceSetInfo":
                return setInfo(devices.get(intParam(p, "DeviceID"))).toString();
            default:
                return null;
        }
    }

    private JSONObject login(String name, String password) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("name").equals(name) && account.getString("password").equals(password)) {
                JSONArray list = new JSONArray();
                JSONArray ids = account.getJSONArray("devices");
                for (int j = 0; j < ids.length(); j++) {
                    list.put(summary(devices.get(ids.getInt(j))));
                }
                return new JSONObject().put("state", 0).put("userType", 0).put("userId", account.getInt("id"))
                        .put("userName", account.getString("name"))
                        .put("timeZone", account.getString("timeZone")).put("devices", list);
            }
        }
        for (JSONObject device : devices.values()) {
            if (device.has("loginName") && device.getString("loginName").equals(name)
                    && device.optString("password").equals(password)) {
                JSONObject owner = ownerOf(device.getInt("id"));
                return new JSONObject().put("state", 0).put("userType", 1).put("userId", 0)
                        .put("userName", device.getString("name"))
                        .put("timeZone", owner == null ? "0:00" : owner.getString("timeZone"))
                        .put("devices", new JSONArray().put(summary(device)));
            }
        }
        return new JSONObject().put("state", 1);
    }

    private JSONObject ownerOf(int deviceId) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray ids = accounts.getJSONObject(i).getJSONArray("devices");
            for (int j = 0; j < ids.length(); j++) {
                if (ids.getInt(j) == deviceId) {
                    return accounts.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static JSONObject summary(JSONObject device) throws JSONException {
        return new JSONObject().put("id", device.getInt("id")).put("name", device.getString("name"))
                .put("model", device.getInt("model"))
                .put("sendCommand", device.optString("sendCommand", "0-0-0-0-0"));
    }

    private JSONObject deviceStatus(JSONObject device, String filterWarn, int zone, LocalDateTime now)
            throws JSONException {
        if (device == null) {
            return new JSONObject().put("state", 1);
        }
        List<String> filtered = Arrays.asList((filterWarn == null ? "" : filterWarn).split(","));
        JSONObject newest = null;
        JSONArray alarms = device.optJSONArray("alarms");
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            if (!filtered.contains(alarm.getString("text")) && (newest == null
                    || alarm.getString("time").compareTo(newest.getString("time")) > 0)) {
                newest = alarm;
            }
        }
        return new JSONObject().put("state", 0).put("status", status(device, now))
                .put("warnTime", newest == null ? "" : shift(newest.getString("time"), zone))
                .put("warnTxt", newest == null ? "" : newest.getString("text"));
    }

    /** "code" or "code-statusText": 0 not enabled, 4 arrears, 3 offline, 1 moving, 2 stationary. */
    private String status(JSONObject device, LocalDateTime now) throws JSONException {
        int code;
        if (!device.optBoolean("enabled", true)) {
            code = 0;
        } else if (device.has("expires") && LocalDate.parse(device.getString("expires")).isBefore(now.toLocalDate())) {
            code = 4;
        } else if (!device.optBoolean("online", true)) {
            code = 3;
        } else {
            JSONObject last = latest(device, now);
            code = last != null && last.getDouble("speed") > 0 ? 1 : 2;
        }
        String text = device.optString("statusText");
        return text.isEmpty() ? String.valueOf(code) : code + "-" + text;
    }

    /** The newest position at or before now, or null. */
    private JSONObject latest(JSONObject device, LocalDateTime now) throws JSONException {
        List<JSONObject> fixes = positions.get(device.getInt("id"));
        for (int i = fixes.size() - 1; i >= 0; i--) {
            if (!time(fixes.get(i)).isAfter(now)) {
                return fixes.get(i);
            }
        }
        return null;
    }

    private JSONObject tracking(JSONObject device, int zone, LocalDateTime now) throws JSONException {
        JSONObject last = device == null ? null : latest(device, now);
        if (last == null) {
            return new JSONObject().put("state", 1);
        }
        return fixFields(new JSONObject().put("state", 0), device, last, zone, now);
    }

    /** The fields GetTracking and GetMonitorByUserID share. */
    private JSONObject fixFields(JSONObject out, JSONObject device, JSONObject fix, int zone, LocalDateTime now)
            throws JSONException {
        return out.put("positionTime", shift(fix.getString("time"), zone))
                .put("lng", fix.getString("lng")).put("lat", fix.getString("lat"))
                .put("course", fix.getString("course")).put("speed", fix.getString("speed"))
                .put("isStop", fix.getDouble("speed") > 0 ? 0 : 1).put("isGPS", fix.getInt("type"))
                .put("status", status(device, now));
    }

    private JSONObject history(JSONObject device, Map<String, String> p, int zone) throws JSONException {
        if (device == null) {
            return new JSONObject().put("state", 1);
        }
        LocalDateTime start = LocalDateTime.parse(p.get("StartTime"), MINUTE).minusMinutes(zone);
        // The end minute is included.
        LocalDateTime end = LocalDateTime.parse(p.get("EndTime"), MINUTE).minusMinutes(zone).plusMinutes(1);
        boolean showLbs = !"0".equals(p.get("ShowLBS"));
        int max = p.containsKey("SelectCount") ? intParam(p, "SelectCount") : Integer.MAX_VALUE;
        List<JSONObject> fixes = new ArrayList<>();
        for (JSONObject fix : positions.get(device.getInt("id"))) {
            if (fixes.size() < max && !time(fix).isBefore(start) && time(fix).isBefore(end)
                    && (showLbs || fix.getInt("type") != 0)) {
                fixes.add(fix);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < fixes.size(); i++) {
            JSONObject fix = fixes.get(i);
            boolean stop = fix.getDouble("speed") <= 0;
            long minutes = 0;
            if (stop) {
                int j = i + 1;
                while (j < fixes.size() - 1 && fixes.get(j).getDouble("speed") <= 0) {
                    j++;
                }
                minutes = j < fixes.size() ? Duration.between(time(fix), time(fixes.get(j))).toMinutes() : 0;
            }
            list.put(new JSONObject().put("pt", shift(fix.getString("time"), zone))
                    .put("lng", fix.getString("lng")).put("lat", fix.getString("lat"))
                    .put("c", fix.getString("course")).put("s", fix.getString("speed"))
                    .put("stop", stop ? 1 : 0).put("g", fix.getInt("type")).put("stm", String.valueOf(minutes)));
        }
        return new JSONObject().put("state", 0).put("devices", list);
    }

    private JSONObject monitor(int userId, int zone, LocalDateTime now) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getInt("id") != userId) {
                continue;
            }
            JSONArray list = new JSONArray();
            JSONArray ids = account.getJSONArray("devices");
            for (int j = 0; j < ids.length(); j++) {
                JSONObject device = devices.get(ids.getInt(j));
                JSONObject last = device == null ? null : latest(device, now);
                if (last == null) {
                    continue;
                }
                // Still since the first fix of the run of standing fixes that ends at the latest.
                long minutes = 0;
                if (last.getDouble("speed") <= 0) {
                    List<JSONObject> fixes = positions.get(device.getInt("id"));
                    int k = fixes.indexOf(last);
                    while (k > 0 && fixes.get(k - 1).getDouble("speed") <= 0) {
                        k--;
                    }
                    minutes = Duration.between(time(fixes.get(k)), now).toMinutes();
                }
                JSONObject out = new JSONObject().put("id", device.getInt("id")).put("name", device.getString("name"));
                list.put(fixFields(out, device, last, zone, now).put("stm", String.valueOf(minutes)));
            }
            return new JSONObject().put("state", 0).put("devices", list);
        }
        return new JSONObject().put("state", 1);
    }

    /** The nearest place's name within 2 km, or "". */
    private String address(double lat, double lng) throws JSONException {
        String name = "";
        double best = 2000;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double d = distance(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (d <= best) {
                best = d;
                name = place.getString("name");
            }
        }
        return name;
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private String sendCommand(JSONObject device, String type, String parameter) throws JSONException {
        if (device == null) {
            return "-1";
        }
        if (!device.optBoolean("online", true)) {
            return "-2";
        }
        if (!STORED_COMMANDS.containsKey(type) && !PLAIN_COMMANDS.contains(type)) {
            return "-4";
        }
        int id = ++lastCommandId;
        commands.put(id, device.getInt("id"));
        if (device.optBoolean("answers", true)) {
            String value = parameter == null ? "" : parameter;
            JSONObject settings = device.getJSONObject("settings");
            if (STORED_COMMANDS.containsKey(type)) {
                settings.put(STORED_COMMANDS.get(type), value);
            } else if (type.equals("SOS") || type.equals("S8")) {
                String[] numbers = value.split(",", -1);
                for (int i = 0; i < 3; i++) {
                    settings.put("sos" + (i + 1), i < numbers.length ? numbers[i] : "");
                }
            }
        }
        return String.valueOf(id);
    }

    private JSONObject commandResponse(int commandId) throws JSONException {
        Integer deviceId = commands.get(commandId);
        if (deviceId == null) {
            return new JSONObject().put("state", 2002);
        }
        return new JSONObject().put("state", 0)
                .put("isResponse", devices.get(deviceId).optBoolean("answers", true) ? 1 : 0);
    }

    private static JSONObject setInfo(JSONObject device) throws JSONException {
        if (device == null) {
            return new JSONObject().put("state", 1);
        }
        JSONObject settings = device.getJSONObject("settings");
        JSONObject out = new JSONObject().put("state", 0);
        for (String key : SETTING_KEYS) {
            out.put(key, settings.optString(key, ""));
        }
        return out;
    }

    private static LocalDateTime time(JSONObject item) throws JSONException {
        return LocalDateTime.parse(item.getString("time"), TIME);
    }

    /** A UTC data time as local time in the zone. */
    private static String shift(String utc, int zoneMinutes) {
        return LocalDateTime.parse(utc, TIME).plusMinutes(zoneMinutes).format(TIME);
    }

    /** "8:00", "-5:30" or "8" in minutes; 0 when absent. */
    private static int zoneMinutes(String zone) {
        if (zone == null || zone.trim().isEmpty()) {
            return 0;
        }
        String[] parts = zone.trim().split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return parts[0].startsWith("-") ? hours * 60 - minutes : hours * 60 + minutes;
    }

    /** An integer parameter, or -1 when absent or not a number. */
    private static int intParam(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
