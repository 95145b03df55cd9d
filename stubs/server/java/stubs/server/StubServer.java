// Stands in for the app's web service (WebService/AppService.asmx, with AliyunAssumeRole) and Aliyun OSS, on port 80 of the address that the hosts file gives www.sampleapp.example (127.0.0.1).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers by Host header: *.aliyuncs.com is OSS (objects kept under {@link #ossDir()}), anything else the web
 * service. State = the seed (system property stub.data, default stubs/server/data.json) plus what the app sends.
 */
public class StubServer {

    /**
     * Serves the web service from one in-memory JSON state, and OSS from a local folder. Unlike
     * Aliyun OSS, no request signature is checked, and only PUT and GET of single objects work.
     */
    private static final String PREFIX = "/WebService/AppService.asmx/";
    private static final String AES_KEY = "zzcnappimb201909";
    private static final SecureRandom RND = new SecureRandom();
    private static HttpServer server;
    private static JsonObject state;
    private static Path ossDir;

    /** Starts the server once per JVM; its threads are daemons. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            reset();
            String dir = System.getProperty("stub.oss.dir");
            // Without stub.oss.dir, each start gets a new temporary folder, so objects uploaded in
            // an earlier run are not found, unlike OSS, which keeps them.
            ossDir = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("stub-oss");
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.sampleapp.example"), 80), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::handle);
            // the dispatcher thread takes its daemon flag from the thread that starts the server
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            server = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StubServer on 127.0.0.1:80, OSS objects in " + ossDir);
        Thread.currentThread().join();
    }

    /** The live state (seed plus what the app sent); callers may change it while holding the class lock. */
    public static synchronized JsonObject state() {
        return state;
    }

    /** Reloads the seed, dropping what the app sent. */
    public static synchronized void reset() {
        try {
            state = JsonParser.parseString(Files.readString(
                    Paths.get(System.getProperty("stub.data", "stubs/server/data.json")), UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Folder holding OSS objects as <bucket>/<object key>. */
    public static Path ossDir() {
        return ossDir;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            if (host.endsWith("aliyuncs.com")) {
                oss(ex, host);
            } else {
                service(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- web service

    private static void service(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        JsonObject reply = null;
        if (path.startsWith(PREFIX)) {
            String method = path.substring(PREFIX.length());
            synchronized (StubServer.class) {
                if (method.equals("AliyunAssumeRole")) {
                    reply = assumeRole(p.get("userCode"));
                } else if (p.containsKey("Key") && !keyOk(p.get("Key"))) {
                    reply = fail("请求校验失败");
                } else {
                    reply = call(method, p);
                }
            }
        }
        if (reply == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("Unknown method: " + path).getBytes(UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
        }
    }

    private static JsonObject call(String method, Map<String, String> p) {
        JsonObject u = find("users", "certNumber", p.get("certNumber"));
        switch (method) {
            case "NewUserLogin":
                return login(p);
            case "GetAllDept": {
                JsonArray a = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("depts")) {
                    JsonObject d = e.getAsJsonObject(), o = new JsonObject();
                    for (String k : new String[]{"DeptId", "Name", "Category"}) {
                        o.addProperty(k, str(d, k));
                    }
                    a.add(o);
                }
                return ok(a);
            }
            case "GetPackageInfo": {
                JsonObject o = answer("1", "", "");
                o.addProperty("packageUrl", str(state, "packageUrl"));
                o.addProperty("packageVersion", str(state, "packageVersion"));
                return o;
            }
            case "ChangePhone":
                if (u == null) {
                    return fail("用户不存在");
                }
                if (!p.getOrDefault("userPhone", "").matches("1\\d{10}")) {
                    return fail("手机号码格式不正确");
                }
                u.addProperty("phone", p.get("userPhone"));
                return ok(new JsonArray());
            case "GetValidationCode": {
                if (u == null) {
                    return ok(new JsonArray());
                }
                String code = String.format("%06d", RND.nextInt(1000000));
                state.getAsJsonObject("codes").addProperty(str(u, "certNumber"), code);
                return ok(arr(obj("validationCode", code)));
            }
            case "GetNoticeList": {
                if (u == null) {
                    return fail("用户不存在");
                }
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : state.getAsJsonArray("notices")) {
                    JsonObject n = e.getAsJsonObject();
                    if (str(n, "schoolId").equals(school(p, u)) && ("0".equals(str(n, "state")) || "1".equals(p.get("allData")))) {
                        JsonObject o = obj("noticeId", str(n, "noticeId"));
                        o.addProperty("noticeDate", str(n, "date"));
                        o.addProperty("noticeTitle", str(n, "title"));
                        o.addProperty("noticeType", str(n, "type"));
                        o.addProperty("noticeStatus", str(n, "state") + userState(str(u, "certNumber"), str(n, "noticeId")));
                        list.add(o);
                    }
                }
                list.sort((a, b) -> str(b, "noticeDate").compareTo(str(a, "noticeDate")));
                JsonArray a = new JsonArray();
                list.forEach(a::add);
                return ok(a);
            }
            case "ValidateGPS":
            case "ValidatePracticeGPS":
                return validateGps(p, u, method.equals("ValidatePracticeGPS") || "3".equals(p.get("type")));
            case "GetFailInfo": {
                if (u == null) {
                    return fail("用户不存在");
                }
                int n = failCount(str(u, "certNumber"), p.get("noticeId"));
                JsonObject o = answer("1", n >= 3 ? "本次抽查已识别失败" + n + "次，不能再进行识别，请联系老师" : "",
                        arr(obj("failNum", "" + n)).toString());
                o.addProperty("errorCode", n >= 3 ? "0" : "1");
                return o;
            }
            case "SubmitFailInfo":
                if (u == null) {
                    return fail("用户不存在");
                }
                addFail(u, p.get("noticeId"));
                return ok(arr(obj("failNum", "" + failCount(str(u, "certNumber"), p.get("noticeId")))));
            case "SubmitAttResult":
            case "SubmitPracticeAttResult": {
                JsonObject n = find("notices", "noticeId", p.get("noticeId"));
                if (u == null) {
                    return fail("用户不存在");
                }
                if (n == null || !"0".equals(str(n, "state"))) {
                    return fail(n == null ? "抽查通知不存在" : "本次抽查已经结束");
                }
                if ("1".equals(p.get("noticeResult"))) {
                    JsonObject r = obj("certNumber", str(u, "certNumber"));
                    r.addProperty("noticeId", str(n, "noticeId"));
                    r.addProperty("noticeResult", "1");
                    r.addProperty("noticePhoto", p.getOrDefault("noticePhoto", ""));
                    state.getAsJsonArray("results").add(r);
                } else {
                    addFail(u, str(n, "noticeId"));
                }
                return ok(new JsonArray());
            }
            case "SubmitActResult":
                if (u == null || !"1".equals(p.get("noticeResult"))) {
                    return fail(u == null ? "用户不存在" : "激活未通过");
                }
                u.addProperty("tempStatus", "2");
                return ok(new JsonArray());
            case "submitTemplate":
                if (u == null) {
                    return fail("用户不存在");
                }
                for (String i : new String[]{"_01", "_02"}) {
                    if (!objectExists("weixintemplate/" + p.get("schoolId") + "/" + str(u, "certNumber") + i + ".bmp")) {
                        return fail("模板照片未上传");
                    }
                }
                u.addProperty("tempStatus", "3");
                return ok(new JsonArray());
            case "getAttendanceInfo":
                return attendanceInfo(p);
            case "SubmitLeave":
                return submitLeave(p);
            case "getPracticeStudent": {
                if (u == null) {
                    return fail("用户不存在");
                }
                String today = LocalDate.now().toString();
                JsonArray a = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("practices")) {
                    JsonObject r = e.getAsJsonObject();
                    if (str(r, "vPraCertNumber").equals(str(u, "certNumber"))
                            && str(r, "dPraStartDate").compareTo(today) <= 0 && str(r, "dPraEndDate").compareTo(today) >= 0) {
                        a.add(r);
                    }
                }
                return ok(a);
            }
            case "submitGPS": {
                JsonObject r = find("practices", "ID", p.get("id"));
                if (r == null) {
                    return fail("实习信息不存在");
                }
                if (hasGps(r)) {
                    return fail("本次实习已经提交过实习地点坐标，不允许重复提交！");
                }
                r.addProperty("vPraGPSX", p.getOrDefault("gpsx", ""));
                r.addProperty("vPraGPSY", p.getOrDefault("gpsy", ""));
                return ok(new JsonArray());
            }
            case "getPracticeChange": {
                JsonArray a = new JsonArray();
                for (JsonElement e : state.getAsJsonArray("changes")) {
                    if (str(e.getAsJsonObject(), "vPraCertNumber").equals(p.get("certNumber"))) {
                        a.add(e);
                    }
                }
                JsonArray newestFirst = new JsonArray();
                for (int i = a.size() - 1; i >= 0; i--) {
                    newestFirst.add(a.get(i));
                }
                return ok(newestFirst);
            }
            case "submitPracticeChange":
                return submitChange(p);
            default:
                return null;
        }
    }

    private static JsonObject login(Map<String, String> p) {
        String name = p.getOrDefault("UserName", "");
        JsonObject u = find("users", "certNumber", name);
        if (u == null || !str(u, "schoolId").equals(p.get("schoolId")) || !str(u, "role").equals(p.get("UserRole"))) {
            return fail("该学校没有此用户，请核实后再试");
        }
        if ("1".equals(str(u, "role")) && !str(u, "password").equals(p.get("userPassword"))) {
            return fail("用户名或密码错误");
        }
        if ("0".equals(str(u, "role")) && name.length() != 18) {
            return fail("证件号码应为18位");
        }
        u.addProperty("loginGPS_X", p.get("userGPS_X"));
        u.addProperty("loginGPS_Y", p.get("userGPS_Y"));
        JsonObject o = obj("UserName", str(u, "name"));
        o.addProperty("UserPhone", str(u, "phone"));
        JsonObject d = find("depts", "DeptId", str(u, "schoolId"));
        o.addProperty("UserSchool", d == null ? "" : str(d, "Name"));
        o.addProperty("SignNum", str(u, "signNum"));
        o.addProperty("TempStatus", str(u, "tempStatus"));
        return ok(arr(o));
    }

    /** NoticeResult -1 unknown / 2 ended / 1 open; GPSResult -1 unknown user / 0 outside / 1 inside. */
    private static JsonObject validateGps(Map<String, String> p, JsonObject u, boolean practice) {
        JsonObject n = find("notices", "noticeId", p.get("noticeId"));
        JsonObject r = obj("NoticeResult", n == null ? "-1" : "1".equals(str(n, "state")) ? "2" : "1");
        String gps = "-1";
        if (u != null) {
            double lng, lat;
            try {
                lng = Double.parseDouble(p.get("GPS_X"));
                lat = Double.parseDouble(p.get("GPS_Y"));
            } catch (RuntimeException e) {
                lng = lat = Double.NaN;
            }
            if (practice) {
                JsonObject pr = find("practices", "vPraCertNumber", str(u, "certNumber"));
                gps = pr != null && hasGps(pr) && metres(lng, lat, Double.parseDouble(str(pr, "vPraGPSX")),
                        Double.parseDouble(str(pr, "vPraGPSY"))) <= state.get("practiceRadius").getAsDouble() ? "1" : "0";
            } else {
                JsonObject d = find("depts", "DeptId", str(u, "schoolId"));
                gps = d != null && metres(lng, lat, d.get("lng").getAsDouble(), d.get("lat").getAsDouble())
                        <= d.get("radius").getAsDouble() ? "1" : "0";
            }
        }
        r.addProperty("GPSResult", gps);
        // the older pose screens send no noticeId and read only "result"
        return !p.containsKey("noticeId") && !"1".equals(gps) ? answer("0", "请在学校内进行", arr(r).toString()) : ok(arr(r));
    }

    private static JsonObject attendanceInfo(Map<String, String> p) {
        JsonObject u = find("users", "certNumber", p.get("certNum"));
        if (u == null) {
            return fail("用户不存在");
        }
        JsonObject n = null;
        for (JsonElement e : state.getAsJsonArray("notices")) {
            JsonObject o = e.getAsJsonObject();
            if (n == null && str(o, "schoolId").equals(school(p, u)) && "0".equals(str(o, "state"))) {
                n = o;
            }
        }
        if (n == null) {
            return fail("没有检索到正在进行中的考勤通知，无法进行请假操作！");
        }
        JsonObject notice = obj("ID", str(n, "noticeId"));
        notice.addProperty("vAttTitle", str(n, "title"));
        notice.addProperty("dAttStartTime", str(n, "start"));
        notice.addProperty("dAttEndTime", str(n, "end"));
        JsonObject leave = lastLeave(str(u, "certNumber"), str(n, "noticeId"));
        JsonObject o = new JsonObject();
        o.add("notice", notice);
        o.add("leave", leave == null ? new JsonObject() : leave);
        return ok(o);
    }

    private static JsonObject submitLeave(Map<String, String> p) {
        JsonObject u = find("users", "certNumber", p.get("certnum"));
        JsonObject n = find("notices", "noticeId", p.get("noticeid"));
        if (u == null) {
            return fail("用户不存在");
        }
        if (n == null || !"0".equals(str(n, "state"))) {
            return fail("抽查通知不存在或已结束");
        }
        if (p.getOrDefault("reason", "").trim().isEmpty()) {
            return fail("请填写请假原因");
        }
        JsonObject last = lastLeave(str(u, "certNumber"), str(n, "noticeId"));
        if (last != null && !"0".equals(str(last, "iAuditResult"))) {
            return fail("已提交过请假申请，请勿重复提交");
        }
        JsonObject l = obj("ID", nextId("leaves"));
        l.addProperty("certNumber", str(u, "certNumber"));
        l.addProperty("noticeId", str(n, "noticeId"));
        l.addProperty("dSbumitDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
        l.addProperty("vReason", p.get("reason"));
        l.addProperty("iAuditStatus", "0");
        l.add("iAuditResult", JsonNull.INSTANCE);
        l.add("vAuditNote", JsonNull.INSTANCE);
        state.getAsJsonArray("leaves").add(l);
        return answer("1", "", "请假申请已提交，请等待审核");
    }

    private static JsonObject submitChange(Map<String, String> p) {
        JsonObject r = find("practices", "ID", p.get("fid"));
        if (r == null) {
            return fail("实习信息不存在");
        }
        if (p.getOrDefault("newAdd", "").isEmpty() || p.getOrDefault("newUnit", "").isEmpty()) {
            return fail("请填写新实习地点和新实习单位");
        }
        for (JsonElement e : state.getAsJsonArray("changes")) {
            if (str(e.getAsJsonObject(), "FID").equals(str(r, "ID")) && "0".equals(str(e.getAsJsonObject(), "iPraAuditStatus"))) {
                return fail("已有待审核的变更申请");
            }
        }
        JsonObject c = obj("ID", nextId("changes"));
        String[][] fields = {{"FID", "fid"}, {"vPraSchoolID", "schID"}, {"vPraSchoolName", "schName"},
                {"vPraCertNumber", "certNumber"}, {"vPraName", "name"}, {"vPraOldAddress", "oldAdd"}, {"vPraOldUnit", "oldUnit"},
                {"vPraNewAddress", "newAdd"}, {"vPraNewUnit", "newUnit"}, {"vPraNote", "note"}};
        for (String[] f : fields) {
            c.addProperty(f[0], p.getOrDefault(f[1], ""));
        }
        c.addProperty("dPraDate", LocalDateTime.now().withNano(0).toString());
        c.addProperty("iPraAuditStatus", "0");
        for (String k : new String[]{"iPraAuditPerson", "dPraAuditTime", "iPraAuditResult", "vPraAuditReason"}) {
            c.addProperty(k, "");
        }
        state.getAsJsonArray("changes").add(c);
        return ok(new JsonArray());
    }

    /** Fresh temporary credentials in the shape OSSAuthCredentialsProvider reads. */
    private static JsonObject assumeRole(String userCode) {
        JsonObject o = new JsonObject();
        if (userCode == null || userCode.isEmpty()) {
            o.addProperty("StatusCode", 400);
            o.addProperty("ErrorCode", "MissingParameter");
            o.addProperty("ErrorMessage", "userCode is required");
            return o;
        }
        o.addProperty("StatusCode", 200);
        // These keys are random and are never checked by this server's OSS handler, so any value
        // works here, while real OSS would reject keys it did not issue.
        o.addProperty("AccessKeyId", "STS." + random(12));
        o.addProperty("AccessKeySecret", random(30));
        o.addProperty("SecurityToken", random(120));
        o.addProperty("Expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        return o;
    }

    /** Key = Base64(AES/ECB/PKCS5Padding(currentTimeMillis)) under the app's key. */
    private static boolean keyOk(String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(US_ASCII), "AES"));
            Long.parseLong(new String(c.doFinal(Base64.getDecoder().decode(key)), UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** user state char: 1 passed, 2 blocked after three failures, 0 not done. */
    private static String userState(String cert, String noticeId) {
        for (JsonElement e : state.getAsJsonArray("results")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "certNumber").equals(cert) && str(r, "noticeId").equals(noticeId) && "1".equals(str(r, "noticeResult"))) {
                return "1";
            }
        }
        return failCount(cert, noticeId) >= 3 ? "2" : "0";
    }

    private static int failCount(String cert, String noticeId) {
        int n = 0;
        for (JsonElement e : state.getAsJsonArray("fails")) {
            JsonObject f = e.getAsJsonObject();
            if (str(f, "certNumber").equals(cert) && str(f, "noticeId").equals(noticeId)) {
                n++;
            }
        }
        return n;
    }

    private static void addFail(JsonObject u, String noticeId) {
        JsonObject f = obj("certNumber", str(u, "certNumber"));
        f.addProperty("noticeId", noticeId == null ? "" : noticeId);
        state.getAsJsonArray("fails").add(f);
    }

    private static JsonObject lastLeave(String cert, String noticeId) {
        JsonObject last = null;
        for (JsonElement e : state.getAsJsonArray("leaves")) {
            JsonObject l = e.getAsJsonObject();
            if (str(l, "certNumber").equals(cert) && str(l, "noticeId").equals(noticeId)) {
                last = l;
            }
        }
        return last;
    }

    private static boolean hasGps(JsonObject practice) {
        String x = str(practice, "vPraGPSX");
        return !x.isEmpty() && !x.equals("null");
    }

    /** Haversine distance in metres. */
    private static double metres(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String school(Map<String, String> p, JsonObject u) {
        String s = p.get("schoolId");
        return s == null || s.isEmpty() ? str(u, "schoolId") : s;
    }

    private static String nextId(String list) {
        long max = 0;
        for (JsonElement e : state.getAsJsonArray(list)) {
            try {
                max = Math.max(max, Long.parseLong(str(e.getAsJsonObject(), "ID")));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers do not count
            }
        }
        return String.valueOf(max + 1);
    }

    private static JsonObject find(String list, String key, String value) {
        for (JsonElement e : state.getAsJsonArray(list)) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonArray arr(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonObject answer(String result, String errorMsg, String resultData) {
        JsonObject o = obj("result", result);
        o.addProperty("errorMsg", errorMsg);
        o.addProperty("resultData", resultData);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return answer("1", "", data.toString());
    }

    private static JsonObject fail(String msg) {
        return answer("0", msg, "");
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Query and body parameters; the body is urlencoded or multipart/form-data. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (type.startsWith("multipart/") && b >= 0) {
            String boundary = type.substring(b + 9).replace("\"", "").split(";")[0];
            Pattern name = Pattern.compile("name=\"([^\"]*)\"");
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = name.matcher(part);
                if (h >= 0 && m.find() && m.start() < h) {
                    String v = part.substring(h + 4);
                    v = v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v;
                    p.put(m.group(1), new String(v.getBytes(ISO_8859_1), UTF_8));
                }
            }
        } else {
            form(new String(body, UTF_8), p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    // ---------------------------------------------------------------- OSS

    /** PUT and GET of objects; bucket from a virtual host (bucket.oss-...) or the first path segment. */
    private static void oss(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        String bucket, key;
        int i = host.indexOf(".oss-");
        if (i > 0) {
            bucket = host.substring(0, i);
            key = path.substring(1);
        } else {
            String[] bk = path.substring(1).split("/", 2);
            bucket = bk[0];
            key = bk.length > 1 ? bk[1] : "";
        }
        String id = random(12);
        ex.getResponseHeaders().set("x-oss-request-id", id);
        ex.getResponseHeaders().set("Server", "AliyunOSS");
        Path root = ossDir.resolve(bucket).normalize(), f = root.resolve(key).normalize();
        if (bucket.isEmpty() || key.isEmpty() || !f.startsWith(root) || f.equals(root)) {
            ossError(ex, 400, "InvalidObjectName", "The specified object is not valid.", key, id, host);
        } else if (ex.getRequestMethod().equals("PUT")) {
            // The Authorization header is never read, so unsigned PUTs succeed, whereas Aliyun OSS
            // rejects them for a private bucket.
            byte[] data = ex.getRequestBody().readAllBytes();
            Files.createDirectories(f.getParent());
            Files.write(f, data);
            ex.getResponseHeaders().set("ETag", etag(data));
            send(ex, 200, null, new byte[0]);
        } else if (ex.getRequestMethod().equals("GET")) {
            if (!Files.isRegularFile(f)) {
                ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", key, id, host);
            } else {
                byte[] data = Files.readAllBytes(f);
                ex.getResponseHeaders().set("ETag", etag(data));
                // The type is always application/octet-stream, whereas OSS returns the
                // Content-Type stored with the object at upload.
                send(ex, 200, "application/octet-stream", data);
            }
        } else {
            // HEAD, DELETE and every other method end here with 405, though Aliyun OSS serves HEAD
            // and DELETE on objects.
            ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key, id, host);
        }
    }

    private static boolean objectExists(String key) {
        try (var buckets = Files.list(ossDir)) {
            return buckets.anyMatch(b -> Files.isRegularFile(b.resolve(key)));
        } catch (IOException e) {
            return false;
        }
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02X", b));
            }
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void ossError(HttpExchange ex, int status, String code, String msg, String key, String id, String host)
            throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + msg
                + "</Message>\n  <RequestId>" + id + "</RequestId>\n  <HostId>" + host + "</HostId>\n  <Key>" + key
                + "</Key>\n</Error>\n";
        send(ex, status, "application/xml", xml.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
