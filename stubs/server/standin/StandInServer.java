/*
 * Stand-in for the bus service's server, used by the tests and the README's start.
 * It answers the app's Api calls, the Updater check, photo and pet-thumbnail URLs and the staff
 * uploads on 127.0.0.1:8086 from the data in stubs/server/seed.json (or the file named by the
 * system property standin.seed), which it keeps in memory and changes as the calls ask.
 * Times use Calendar, not System.currentTimeMillis(), which Robolectric fakes in its sandbox.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    private static final File UPLOADS = new File("target/standin-uploads");
    private static HttpServer server;
    private static JSONObject db;
    private static Map<String, String[]> pins;
    private static final Random random = new Random();
    private static int uploads = 0;
    private static final String[] PLACE = {"name", "compund", "address", "latitude", "longitude"};

    public static void main(String[] args) throws Exception {
        start();
        Thread.sleep(Long.MAX_VALUE);
    }

    public static synchronized void start() {
        if (server != null) return;
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8086), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    answer(ex);
                }
            });
            // the dispatcher thread answers the calls; it takes the daemon flag of the thread that starts it
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.start();
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            server = null;
            throw new RuntimeException(e);
        }
    }

    public static synchronized void reset() {
        try {
            String path = System.getProperty("standin.seed", "stubs/server/seed.json");
            db = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        pins = new HashMap<>();
    }

    /** The PIN last "sent by SMS" to this mobile, or null. */
    public static synchronized String pinFor(String mobile) {
        String[] p = pins.get(mobile);
        return p == null ? null : p[1];
    }

    private static synchronized void answer(HttpExchange ex) {
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) in.write(buf, 0, n);
            byte[] body = in.toByteArray();
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/sasapi0/") ? path.substring(9) : "";
            JSONObject o = null;
            if (path.startsWith("photo/")) {
                JSONObject s = find(arr("students"), "rollNo", path.substring(6));
                send(ex, s == null ? 404 : 200, "image/png", png(path.hashCode()));
            } else if (path.equals("pet/thumb")) {
                // the stored upload named by ?file=, else a plain square
                String name = new File(String.valueOf(parseForm(ex.getRequestURI().getRawQuery()).get("file"))).getName();
                File f = new File(UPLOADS, name);
                send(ex, 200, f.isFile() && !name.endsWith(".png") ? "image/jpeg" : "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : png(0x88aa44));
            } else if (path.startsWith("pet/share/")) {
                send(ex, 200, "text/html; charset=utf-8", ("<p>Pet request " + path.substring(10)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("update")) {
                JSONObject v = db.optJSONObject("version");
                o = new JSONObject(new String(body, StandardCharsets.UTF_8)).optInt("vc") < v.optInt("verCode")
                        ? pick(v, "verName", "verCode", "message", "url").put("success", true) : new JSONObject().put("success", false);
            } else if (path.equals("monitor/saveQrcode") || path.equals("monitor/savePetImg")) {
                o = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if ("POST".equals(ex.getRequestMethod()) && path.length() > 0) {
                o = call(path, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
            if (o != null) send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    private static JSONObject call(String path, Map<String, String> f) throws Exception {
        if (path.equals("login")) {
            JSONObject a = find(arr("accounts"), "account", f.get("account"));
            if (a == null || !a.optString("password").equals(f.get("password")))
                return fail("Wrong account or password");
            String token = UUID.randomUUID().toString();
            db.optJSONObject("sessions").put(token, a.optString("id"));
            return ok(new JSONObject().put("user", pick(a, "id", "account", "name", "aid")).put("token", token));
        }
        if (path.equals("pin")) {
            if (find(arr("students"), "rollNo", f.get("rollNo")) == null)
                return fail("Unknown roll number");
            pins.put(f.get("mobile"), new String[]{f.get("rollNo"), String.format("%06d", random.nextInt(1000000))});
            return ok(null);
        }
        if (path.equals("register")) {
            for (Map.Entry<String, String[]> p : pins.entrySet()) {
                if (p.getValue()[0].equals(f.get("rollNo")) && p.getValue()[1].equals(f.get("pin"))) {
                    register(p.getKey(), f.get("rollNo"), f.get("password"));
                    pins.remove(p.getKey());
                    return ok(null);
                }
            }
            return fail("Wrong PIN");
        }
        String uid = f.get("uid");
        if (uid == null || !uid.equals(db.optJSONObject("sessions").optString(String.valueOf(f.get("token")), null)))
            return fail("Invalid token");
        if (path.equals("students")) {
            JSONObject a = find(arr("accounts"), "account", f.get("account"));
            JSONArray ids = a == null ? new JSONArray() : a.optJSONArray("children");
            JSONArray out = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject s = new JSONObject(find(arr("students"), "id", ids.optString(i)).toString());
                JSONObject r = lastRecord(s.optString("id"));
                // signed seconds: + boarding, - leaving
                if (r != null) s.put("lastSwipe", (r.optBoolean("up") ? 1 : -1) * (time(r) / 1000));
                out.put(s);
            }
            return ok(out);
        }
        if (path.equals("params")) {
            StringBuilder sb = new StringBuilder();
            JSONObject p = db.optJSONObject("params");
            for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                String k = it.next();
                sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(p.optString(k));
            }
            return ok(null).put("msg", sb.toString());
        }
        if (path.equals("linestatus")) {
            JSONObject line = find(arr("lines"), "id", f.get("lineId"));
            JSONObject run = find(arr("runs"), "lineId", f.get("lineId"));
            JSONObject o = new JSONObject().put("rid", run == null ? 0 : run.optInt("rid"))
                    .put("line", run == null ? JSONObject.NULL : pick(line, "id", "name"))
                    .put("commander", run == null ? JSONObject.NULL : line.optJSONObject("commander"))
                    .put("home", pick(find(arr("stations"), "id", f.get("stationId")), PLACE))
                    .put("school", pick(find(arr("schools"), "compus", f.get("compus")), PLACE));
            // today's last swipe of the student on the running bus
            JSONObject r = lastRecord(f.get("studentId"));
            if (run != null && r != null && time(r) >= midnight(0)) {
                String way = r.optBoolean("up") ? "up" : "down";
                o.put(way, pick(find(arr("stations"), "id", r.optString("stationId")), "address"))
                        .put("swipe" + way, pick(r, "address", "latitude", "longitude").put("time", time(r)));
            }
            return ok(o);
        }
        if (path.equals("monitorinfo")) {
            JSONObject line = find(arr("lines"), "id", f.get("lineId"));
            return ok(new JSONObject()
                    .put("home", pick(find(arr("stations"), "id", f.get("stationId")), "name", "compund", "address", "latitude", "longitude", "pickupTime", "returnTime"))
                    .put("commander", pick(line.optJSONObject("commander"), "name", "phone").put("lineName", line.optString("name"))));
        }
        if (path.equals("track") || path.equals("realtime")) {
            JSONObject run = find(arr("runs"), "rid", f.get("rid"));
            if (run == null) return fail("Unknown run");
            JSONArray track = run.optJSONArray("track");
            if (path.equals("track")) return ok(new JSONObject().put("track", track.toString()));
            int at = (run.optInt("at", -1) + 1) % track.length();
            run.put("at", at);
            return ok(new JSONObject().put("latitude", track.optJSONObject(at).optDouble("lat"))
                    .put("longitude", track.optJSONObject(at).optDouble("lng")).put("time", Calendar.getInstance().getTimeInMillis()));
        }
        if (path.equals("records")) {
            List<String> ids = Arrays.asList(String.valueOf(f.get("ids")).split(","));
            List<JSONObject> list = new ArrayList<>();
            JSONArray rs = arr("records");
            for (int i = 0; i < rs.length(); i++) {
                JSONObject r = rs.optJSONObject(i);
                if (ids.contains(r.optString("studentId")))
                    list.add(pick(r, "id", "studentId", "up", "address", "latitude", "longitude").put("time", time(r))
                            .put("lineName", find(arr("lines"), "id", r.optString("lineId")).optString("name"))
                            .put("station", pick(find(arr("stations"), "id", r.optString("stationId")), "name", "compund")));
            }
            return ok(newestFirst(list));
        }
        if (path.startsWith("messages")) {
            JSONArray ms = arr("messages");
            String key = f.get("key") == null ? "" : f.get("key").toLowerCase(Locale.ROOT);
            List<String> ids = Arrays.asList(String.valueOf(f.get("ids")).split(","));
            List<JSONObject> list = new ArrayList<>();
            for (int i = ms.length() - 1; i >= 0; i--) {
                JSONObject m = ms.optJSONObject(i);
                if (!m.optString("uid").equals(uid)) continue;
                if (path.equals("messages/del") && ids.contains(m.optString("id"))) ms.remove(i);
                if (path.equals("messages/markall")) m.put("read", true);
                if ((m.optString("content") + "\n" + m.optString("sender")).toLowerCase(Locale.ROOT).contains(key))
                    list.add(pick(m, "id", "sender", "senderType", "content", "read").put("time", time(m) / 1000));
            }
            return ok(path.equals("messages") || path.equals("messages/filter") ? newestFirst(list) : null);
        }
        if (path.equals("pass") || path.equals("familypass")) {
            JSONObject p = path.equals("pass") ? find(arr("passes"), "studentId", f.get("studentId")) : find(arr("familypasses"), "uid", uid);
            return ok(p == null ? new JSONObject() : new JSONObject().put("pass",
                    pick(p, "rndcode", "studentId", "studentids", "phones", "shares").put("expirationTimeString", day(p.optInt("expiresInDays")))));
        }
        if (path.startsWith("familypass/")) {
            JSONObject p = find(arr("familypasses"), "uid", uid);
            boolean share = path.equals("familypass/share");
            if (p == null || (share && !p.optString("rndcode").equals(f.get("rndcode"))))
                return fail("Unknown pass");
            p.put("shares", share ? p.optInt("shares") + 1 : 0);
            return ok(null);
        }
        if (path.equals("resetpwd")) {
            JSONObject a = find(arr("accounts"), "account", f.get("account"));
            if (a == null || !a.optString("password").equals(f.get("oldpwd")))
                return fail("Wrong password");
            a.put("password", f.get("newpwd"));
            return ok(null);
        }
        return fail("Unknown call " + path);
    }

    private static void register(String mobile, String rollNo, String password) throws Exception {
        JSONArray accounts = arr("accounts");
        JSONObject a = find(accounts, "account", mobile);
        if (a == null) {
            int id = accounts.optJSONObject(accounts.length() - 1).optInt("id") + 1;
            a = new JSONObject().put("id", id).put("account", mobile).put("name", mobile).put("aid", "p" + id);
            accounts.put(a);
        }
        JSONArray children = new JSONArray();
        for (int i = 0; i < arr("students").length(); i++)
            if (arr("students").optJSONObject(i).optString("rollNo").equals(rollNo)) children.put(arr("students").optJSONObject(i).opt("id"));
        a.put("password", password).put("children", children);
    }

    private static JSONObject upload(String type, byte[] body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        // ISO-8859-1 keeps every byte as one char, so the file part survives the split
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"))) {
            int sep = part.indexOf("\r\n\r\n");
            String name = sep < 0 ? null : attr(part.substring(0, sep), "name");
            if (name == null) continue;
            fields.put(name, part.substring(sep + 4, part.length() - 2));
            if (attr(part.substring(0, sep), "filename") != null) fields.put(name + "/name", attr(part.substring(0, sep), "filename"));
        }
        JSONObject staff = find(arr("staff"), "uid", fields.get("uid"));
        if (staff == null || !staff.optString("token").equals(fields.get("token")))
            return fail("Invalid token");
        if (fields.get("file/name") == null) return fail("No file");
        String stored = (++uploads) + "_" + Calendar.getInstance().getTimeInMillis() + "_" + fields.get("file/name").replaceAll("[^A-Za-z0-9._-]", "_");
        UPLOADS.mkdirs();
        Files.write(new File(UPLOADS, stored).toPath(), fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        return ok("/upload/" + stored);
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("success", true).put("msg", "").put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(String msg) throws Exception {
        // no "data" on failure: the staff upload's caller reads a present "data" as the stored path
        return new JSONObject().put("success", false).put("msg", msg);
    }

    private static JSONArray arr(String name) {
        return db.optJSONArray(name);
    }

    private static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optString(key).equals(value)) return a.optJSONObject(i);
        return null;
    }

    private static JSONObject pick(JSONObject src, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; src != null && i < keys.length; i++) o.put(keys[i], src.opt(keys[i]));
        return o;
    }

    private static JSONObject lastRecord(String studentId) {
        JSONObject last = null;
        JSONArray rs = arr("records");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.optJSONObject(i);
            if (r.optString("studentId").equals(studentId) && (last == null || time(r) > time(last))) last = r;
        }
        return last;
    }

    private static long midnight(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - daysAgo, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // seed times are offsets: minutesAgo, or daysAgo plus the minute of that day
    private static long time(JSONObject o) {
        if (o.has("minutesAgo")) return Calendar.getInstance().getTimeInMillis() - o.optLong("minutesAgo") * 60000L;
        return midnight(o.optInt("daysAgo")) + o.optLong("minute") * 60000L;
    }

    private static String day(int inDays) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(midnight(-inDays));
    }

    private static JSONArray newestFirst(List<JSONObject> list) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("time"), a.optLong("time"));
            }
        });
        return new JSONArray(list);
    }

    private static Map<String, String> parseForm(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    // a 16x16 PNG of one colour (RGB from the low 24 bits)
    private static byte[] png(int rgb) throws Exception {
        byte[] raw = new byte[16 * 49];
        for (int i = 0; i < raw.length; i++) raw[i] = i % 49 == 0 ? 0 : (byte) (rgb >> (16 - (i % 49 - 1) % 3 * 8));
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(raw);
        d.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(new DataOutputStream(out), "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(new DataOutputStream(out), "IDAT", z.toByteArray());
        chunk(new DataOutputStream(out), "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
