// Stand-in for the app's back end (replaces the server behind ApiService and the version check): serves its API on 127.0.0.1 from the data files in stubs/host/data.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class BackendServer {
    /** Every SMS the gateway "sent", as "SMS to <phone>: <code>". */
    public static final List<String> SMS_LOG = Collections.synchronizedList(new ArrayList<>());

    static final File DATA = new File("stubs/host/data");
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final long TOKEN_TTL = 12 * 3600_000L;
    private static final long STS_TTL = 3600_000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendServer sServer;

    /** One upload bound to a material code (from uploads.json or uploadBindInfo). */
    public static class Upload {
        public String materialNum;
        public String photographerId;
        public String directoryPath;
        public List<String> imagUrls = new ArrayList<>();
        public int photoCount;
        int daysAgo;
        String time;
        long at;
    }

    static class Photographer {
        String phonenumber, password, userId, userName, nickName;
    }

    static class Material {
        String materialNum, tourist, photographerId;
        int boundDaysAgo;
        long boundAt;
    }

    static class Payment {
        String materialNum, nickname, time, amount;
        int daysAgo;
        long at;
    }

    private final HttpServer mHttp;
    private final Gson mGson = new Gson();
    private final List<Photographer> mUsers;
    private final Map<String, Material> mMaterials = new LinkedHashMap<>();
    private final List<Upload> mUploads;
    private final List<Payment> mPayments;
    private final JsonObject mVersion;
    /** token -> {userId, expiry millis} */
    private final Map<String, Object[]> mSessions = new HashMap<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Set<String> mSmsChecked = new HashSet<>();
    /** accessKeyId -> {secret, securityToken, expiry millis} */
    private final Map<String, Object[]> mSts = new HashMap<>();

    private BackendServer() throws IOException {
        mUsers = read("photographers.json", new TypeToken<List<Photographer>>() {});
        for (Material m : this.<List<Material>>read("materials.json", new TypeToken<List<Material>>() {})) {
            if (m.photographerId != null) m.boundAt = at(m.boundDaysAgo, "08:00:00");
            mMaterials.put(m.materialNum, m);
        }
        mUploads = read("uploads.json", new TypeToken<List<Upload>>() {});
        for (Upload u : mUploads) u.at = at(u.daysAgo, u.time);
        mPayments = read("payments.json", new TypeToken<List<Payment>>() {});
        for (Payment p : mPayments) p.at = at(p.daysAgo, p.time);
        mVersion = read("version.json", new TypeToken<JsonObject>() {});
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        // The version record names its package relative to this server.
        mVersion.addProperty("packageUrl", "http://127.0.0.1:" + port() + "/" + mVersion.get("packageUrl").getAsString());
    }

    public static synchronized BackendServer start() throws IOException {
        if (sServer == null) sServer = new BackendServer();
        return sServer;
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        synchronized (BackendServer.class) {
            if (sServer == this) sServer = null;
        }
        mHttp.stop(0);
    }

    /** Secret of issued STS credentials, null if unknown or expired (for the object-storage stand-in). */
    public static String stsSecret(String accessKeyId) {
        Object[] c = sts(accessKeyId);
        return c == null ? null : (String) c[0];
    }

    public static String stsToken(String accessKeyId) {
        Object[] c = sts(accessKeyId);
        return c == null ? null : (String) c[1];
    }

    private static Object[] sts(String accessKeyId) {
        BackendServer s;
        synchronized (BackendServer.class) {
            s = sServer;
        }
        if (s == null) return null;
        synchronized (s) {
            Object[] c = s.mSts.get(accessKeyId);
            return c == null || (long) c[2] < System.currentTimeMillis() ? null : c;
        }
    }

    /** Test hook: changes the version record of the running server (packageUrl stays). */
    public static void setLatestVersion(String versionStart, String versionNum) {
        BackendServer s = sServer;
        synchronized (s) {
            s.mVersion.addProperty("versionStart", versionStart);
            s.mVersion.addProperty("versionNum", versionNum);
        }
    }

    /** Uploads recorded so far, seeds first. */
    public static List<Upload> bindRecords() {
        BackendServer s = sServer;
        if (s == null) return new ArrayList<>();
        synchronized (s) {
            return new ArrayList<>(s.mUploads);
        }
    }

    private <T> T read(String name, TypeToken<T> type) throws IOException {
        try (Reader r = Files.newBufferedReader(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
            return mGson.fromJson(r, type.getType());
        }
    }

    /** Time of day "HH:mm:ss" of the day daysAgo days before today. */
    private static long at(int daysAgo, String time) {
        String[] hms = time.split(":");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
        c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                File f = new File(new File(DATA, "download"), path.substring("/download/".length()));
                if (f.getName().equals(path.substring("/download/".length())) && f.isFile()) {
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            synchronized (this) {
                answer = route(ex.getRequestMethod() + " " + path, q, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=utf-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Map<String, Object> res(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        if (data != null) m.put("data", data);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String random(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    private Photographer byPhone(String phone) {
        for (Photographer p : mUsers) if (p.phonenumber.equals(phone)) return p;
        return null;
    }

    private Photographer byToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Object[] s = mSessions.get(authorization.substring(7));
        if (s == null || (long) s[1] < System.currentTimeMillis()) return null;
        for (Photographer p : mUsers) if (p.userId.equals(s[0])) return p;
        return null;
    }

    private Object route(String route, Map<String, String> q, String body, String auth) throws ParseException {
        String base = "/api/system/api/photographer/", user = base + "user/";
        if (route.equals("POST /api/auth/photographer/login")) {
            JsonObject b = JsonParser.parseString(body).getAsJsonObject();
            Photographer p = byPhone(b.has("phonenumber") ? b.get("phonenumber").getAsString() : "");
            if (p == null || !b.has("password") || !p.password.equals(b.get("password").getAsString())) {
                return res(500, "用户名或密码错误", null);
            }
            String token = random(32);
            mSessions.put(token, new Object[]{p.userId, System.currentTimeMillis() + TOKEN_TTL});
            return res(200, "操作成功", map("access_token", token, "expires_in", TOKEN_TTL / 60000,
                    "userId", p.userId, "userName", p.userName));
        }
        if (route.startsWith("GET " + user + "code/")) {
            String phone = route.substring(("GET " + user + "code/").length());
            if (byPhone(phone) == null) return res(500, "该手机号未注册", null);
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            mSmsCodes.put(phone, code);
            // No SMS goes out: the code is only appended to SMS_LOG and printed, so a test reads
            // it from there.
            SMS_LOG.add("SMS to " + phone + ": " + code);
            System.out.println("SMS to " + phone + ": " + code);
            return res(200, "验证码已发送", null);
        }
        if (route.equals("POST " + user + "validate/sms/code")) {
            String phone = q.get("phonenumber");
            if (phone == null || q.get("smsCode") == null || !q.get("smsCode").equals(mSmsCodes.get(phone))) {
                return res(500, "验证码错误", null);
            }
            mSmsCodes.remove(phone);
            mSmsChecked.add(phone);
            return res(200, "操作成功", null);
        }
        if (route.equals("PUT " + user + "reset/password")) {
            Photographer p = byPhone(q.get("phonenumber"));
            String pwd = q.get("newPassword");
            // Only after the SMS code of this number was checked.
            if (p == null || !mSmsChecked.remove(p.phonenumber)) return res(500, "请先验证短信验证码", null);
            if (pwd == null || pwd.isEmpty()) return res(500, "密码不能为空", null);
            p.password = pwd;
            return res(200, "操作成功", null);
        }

        // Everything below needs a live token.
        Photographer me = byToken(auth);
        if (me == null) return res(401, "登录状态已过期，请重新登录", null);

        if (route.equals("POST /api/auth/photographer/refresh/token")) {
            mSessions.get(auth.substring(7))[1] = System.currentTimeMillis() + TOKEN_TTL;
            return res(200, "操作成功", map("expires_in", TOKEN_TTL / 60000));
        }
        if (route.equals("DELETE /api/auth/photographer/logout")) {
            mSessions.remove(auth.substring(7));
            return res(200, "退出成功", null);
        }
        if (route.equals("GET /api/system/api/version/latest")) {
            return res(200, "操作成功", mVersion);
        }
        if (route.equals("GET " + base + "workbench/queryRecordByMaterialNum")) {
            Material m = mMaterials.get(q.get("materialNum"));
            if (m == null) return res(500, "无效的物料码", null);
            if (m.photographerId != null && !m.photographerId.equals(me.userId)) {
                return res(500, "该物料码已被其他摄影师绑定", null);
            }
            if (m.photographerId == null) {
                m.photographerId = me.userId;
                m.boundAt = System.currentTimeMillis();
            }
            return res(200, "操作成功", map("materialNum", m.materialNum));
        }
        if (route.equals("GET " + base + "workbench/getStsTokenAndFileDir")) {
            // Without materialNum (the OSS credential provider) the directory is the photographer's own.
            String num = q.getOrDefault("materialNum", "");
            Material m = mMaterials.get(num);
            if (!num.isEmpty() && (m == null || !me.userId.equals(m.photographerId))) return res(500, "物料码未绑定", null);
            String id = "STS." + random(20);
            long expiry = System.currentTimeMillis() + STS_TTL;
            // The credentials are random strings held only in mSts; they grant nothing outside
            // this process and are checked only by OssServer through stsSecret and stsToken.
            mSts.put(id, new Object[]{random(30), random(64), expiry});
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return res(200, "操作成功", map("accessKeyId", id, "accessKeySecret", mSts.get(id)[0],
                    "securityToken", mSts.get(id)[1], "expiration", iso.format(expiry),
                    "directoryPath", "photos/" + me.userId + "/" + (num.isEmpty() ? "" : num + "/")));
        }
        if (route.equals("POST " + base + "workbench/uploadBindInfo")) {
            JsonObject b = JsonParser.parseString(body).getAsJsonObject();
            Material m = b.has("materialNum") ? mMaterials.get(b.get("materialNum").getAsString()) : null;
            if (m == null || !me.userId.equals(m.photographerId)) return res(500, "物料码未绑定", null);
            Upload u = new Upload();
            u.materialNum = m.materialNum;
            u.photographerId = me.userId;
            u.directoryPath = b.has("directoryPath") ? b.get("directoryPath").getAsString() : null;
            if (b.has("imagInfos")) {
                b.getAsJsonArray("imagInfos").forEach(e -> u.imagUrls.add(e.getAsJsonObject().get("imagUrl").getAsString()));
            }
            u.photoCount = u.imagUrls.size();
            u.at = System.currentTimeMillis();
            mUploads.add(u);
            return res(200, "操作成功", null);
        }
        if (route.equals("GET " + base + "workStatistics/personalCenter")) {
            long[] range = range(q);
            String pid = q.getOrDefault("photographerId", me.userId);
            List<Map<String, Object>> shots = shots(pid, range);
            int photos = 0;
            for (Map<String, Object> s : shots) photos += (int) s.get("photoCount");
            int bound = 0;
            for (Material m : mMaterials.values()) {
                if (pid.equals(m.photographerId) && in(m.boundAt, range)) bound++;
            }
            return res(200, "操作成功", map("serviceCount", shots.size(), "bindingCount", bound,
                    "photoCount", photos, "payCount", payments(pid, range).size()));
        }
        if (route.equals("GET " + base + "workStatistics/shotData")) {
            List<Map<String, Object>> shots = shots(q.getOrDefault("photographerId", me.userId), range(q));
            int photos = 0;
            for (Map<String, Object> s : shots) photos += (int) s.get("photoCount");
            return res(200, "操作成功", map("numberOfPeople", shots.size(), "photoCount", photos,
                    "apiShotDataVos", page(shots, q)));
        }
        if (route.equals("GET " + base + "workStatistics/chargeData")) {
            List<Payment> pays = payments(q.getOrDefault("photographerId", me.userId), range(q));
            List<Map<String, Object>> rows = new ArrayList<>();
            double total = 0;
            for (Payment p : pays) {
                total += Double.parseDouble(p.amount);
                rows.add(map("serialNumber", p.materialNum, "nickname", p.nickname, "completionTime", format(p.at),
                        "executeMoneyToString", String.format("%.2f", Double.parseDouble(p.amount))));
            }
            return res(200, "操作成功", map("numberOfPeople", pays.size(), "totalIncome", String.format("%.2f", total),
                    "apiChargeDataVos", page(rows, q)));
        }
        if (route.startsWith("GET " + user)) {
            Photographer p = byPhone(route.substring(("GET " + user).length()));
            if (p == null) return res(500, "用户不存在", null);
            return res(200, "操作成功", map("userId", p.userId, "userName", p.userName, "nickName", p.nickName,
                    "phonenumber", p.phonenumber));
        }
        return null;
    }

    private static String format(long millis) {
        return new SimpleDateFormat(TIME).format(millis);
    }

    /** startTime..endTime, an empty or missing bound is open. */
    private static long[] range(Map<String, String> q) throws ParseException {
        String s = q.getOrDefault("startTime", ""), e = q.getOrDefault("endTime", "");
        return new long[]{s.isEmpty() ? Long.MIN_VALUE : new SimpleDateFormat(TIME).parse(s).getTime(),
                e.isEmpty() ? Long.MAX_VALUE : new SimpleDateFormat(TIME).parse(e).getTime() + 999};
    }

    private static boolean in(long t, long[] range) {
        return t >= range[0] && t <= range[1];
    }

    /** Uploads of the range, one row per material code, newest first. */
    private List<Map<String, Object>> shots(String pid, long[] range) {
        Map<String, long[]> byCode = new LinkedHashMap<>(); // code -> {last upload, photos}
        for (Upload u : mUploads) {
            if (!pid.equals(u.photographerId) || !in(u.at, range)) continue;
            long[] v = byCode.computeIfAbsent(u.materialNum, k -> new long[2]);
            v[0] = Math.max(v[0], u.at);
            v[1] += u.photoCount;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, long[]> e : byCode.entrySet()) {
            Material m = mMaterials.get(e.getKey());
            rows.add(map("serialNumber", e.getKey(), "nickname", m == null ? "" : m.tourist,
                    "completionTime", format(e.getValue()[0]), "photoCount", (int) e.getValue()[1], "at", e.getValue()[0]));
        }
        rows.sort((a, b) -> Long.compare((long) b.get("at"), (long) a.get("at")));
        for (Map<String, Object> r : rows) r.remove("at");
        return rows;
    }

    /** Payments of the range for material codes bound to the photographer, newest first. */
    private List<Payment> payments(String pid, long[] range) {
        List<Payment> list = new ArrayList<>();
        for (Payment p : mPayments) {
            Material m = mMaterials.get(p.materialNum);
            if (m != null && pid.equals(m.photographerId) && in(p.at, range)) list.add(p);
        }
        list.sort((a, b) -> Long.compare(b.at, a.at));
        return list;
    }

    private static Map<String, Object> page(List<Map<String, Object>> rows, Map<String, String> q) {
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "10")));
        int num = Math.max(1, Integer.parseInt(q.getOrDefault("pageNum", "1")));
        int from = Math.min(rows.size(), (num - 1) * size);
        return map("records", rows.subList(from, Math.min(rows.size(), from + size)),
                "total", rows.size(), "size", size, "current", num, "pages", (rows.size() + size - 1) / size);
    }
}
