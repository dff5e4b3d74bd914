/*
 * Stand-in for the service's backend (a JEECMS-style API and its web pages), for runs and tests:
 * a small JDK HttpServer on 127.0.0.1. Every endpoint the app calls answers in the envelope
 * {code, message, data} (code 200 = success) from the state kept here (users, SMS codes, tokens,
 * uploads, works, counts, attempts, versions, switches, area codes), which tests seed and read
 * through the public methods. Uploads and materials are served back as files.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BackendServer {
    private static final String TOKEN = "JEECMS-Auth-Token";
    // the app's password protocol (utils/Utils.des3Encrypt): 3DES CBC, this key and iv, Base64
    private static final String KEY = "REPLACE_WITH_24_BYTE_KEY", IV = "D076D35C";

    /** A stored multipart upload: its form fields, file name and bytes, served back at url. */
    public static class Upload {
        public final int id;
        public final String name, url;
        public final Map<String, String> fields;
        public final byte[] bytes;

        Upload(int id, String name, String url, Map<String, String> fields, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.fields = fields;
            this.bytes = bytes;
        }
    }

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>(), smsCodes = new HashMap<>(), sentCodes = new HashMap<>(),
            tokens = new HashMap<>(), lastTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Map<String, Object>> works = new ArrayList<>();
    private final List<String> shares = new ArrayList<>();
    private final Map<String, Integer> recordCounts = new HashMap<>(), attempts = new HashMap<>(),
            topicJoins = new HashMap<>();
    private final Map<String, Object> version = new HashMap<>();
    private final Map<String, Object> switches = new HashMap<>();
    private List<String> areaCodes = new ArrayList<>();
    private int nextId = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        setThirdLogin(false, false, false);
    }

    /** Starts a server on the port (0 = a free one). */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(Integer.getInteger("backend.port", 8099));
        System.out.println("backend at " + s.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- seeding and reading the stored state ----

    public synchronized void addUser(String phone, String password) {
        user(phone);
        passwords.put(phone, password);
    }

    public synchronized String lastSmsCode(String phone) {
        return sentCodes.get(phone);
    }

    /** The token of the user's latest login, or null. */
    public synchronized String tokenOf(String phone) {
        return lastTokens.get(phone);
    }

    public synchronized void setVersion(int versionNo, boolean force, String appUrl, String updateMemo) {
        version.put("versionNo", versionNo);
        version.put("isMustUpdate", force ? 1 : 0);
        version.put("appUrl", appUrl);
        version.put("updateMemo", updateMemo);
    }

    public synchronized void setThirdLogin(boolean qq, boolean weibo, boolean wechat) {
        switches.put("qqOpen", qq);
        switches.put("weiboOpen", weibo);
        switches.put("wechatOpen", wechat);
    }

    public synchronized void setAreaCodes(String... codes) {
        areaCodes = new ArrayList<>(List.of(codes));
    }

    /** Serves the bytes at the returned path (relative to baseUrl, as material URLs are). */
    public synchronized String putMaterial(String fileName, byte[] bytes) {
        files.put("/res/material/" + fileName, bytes);
        return "/res/material/" + fileName;
    }

    public synchronized void setAttempts(String phone, int procedureId, String phase, int left) {
        attempts.put(phone + "/" + procedureId + "/" + phase, left);
    }

    public synchronized int attemptsLeft(String phone, int procedureId, String phase) {
        return attempts.getOrDefault(phone + "/" + procedureId + "/" + phase, 0);
    }

    public synchronized int recordCount(int materialId) {
        return recordCounts.getOrDefault(String.valueOf(materialId), 0);
    }

    /** A published dub of the material by the user, as if uploaded and saved; returns its id. */
    public synchronized int addWork(String phone, int materialId, byte[] video) {
        Upload u = store("work.mp4", Map.of("typeStr", "Media"), video);
        Map<String, Object> w = work(phone, "dub", u.id);
        w.put("materialId", materialId);
        w.put("type", "1");
        return (Integer) w.get("id");
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Saved works: dubs (kind "dub": resourceId, materialId, type) and match entries (kind "match"). */
    public synchronized List<Map<String, Object>> works() {
        return new ArrayList<>(works);
    }

    /** Share scores given, as "phone:shareType". */
    public synchronized List<String> shares() {
        return new ArrayList<>(shares);
    }

    public synchronized int topicJoins(String id) {
        return topicJoins.getOrDefault(id, 0);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            List<Upload> parts = new ArrayList<>();
            params(ex.getRequestHeaders().getFirst("Content-Type"), body, p, parts);
            Object data;
            synchronized (this) {
                if ("GET".equals(method) && path.startsWith("/res/")) {
                    byte[] file = files.get(path);
                    send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                    return;
                }
                String html = "GET".equals(method) ? page(path, p, ex.getRequestHeaders().getFirst(TOKEN)) : null;
                if (html != null) {
                    send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                data = answer(method + " " + path, p, parts, ex.getRequestHeaders().getFirst(TOKEN));
            }
            reply(ex, 200, "操作成功", data);
        } catch (Refusal r) {
            reply(ex, r.code, r.getMessage(), null);
        } catch (RuntimeException e) {
            reply(ex, 500, "服务器错误: " + e, null);
        }
    }

    private Object answer(String route, Map<String, String> p, List<Upload> parts, String token) {
        switch (route) {
            case "POST /login":
            case "POST /loginByPwd": {
                String phone = first(p, "identity", "telephone", "username", "mobile");
                String pwd = passwords.get(phone);
                if (pwd == null || !pwd.equals(decrypt(first(p, "desStr", "psw", "password"))))
                    throw new Refusal(400, "账号或密码错误");
                return login(phone);
            }
            case "POST /login/sendPhoneMsg": {
                String phone = need(p, "targetNumber");
                smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
                sentCodes.put(phone, smsCodes.get(phone));
                return Map.of("type", users.containsKey(phone) ? 1 : 0, "mark", "");
            }
            case "POST /loginByCode": {
                String phone = need(p, "mobile"), code = smsCodes.get(phone);
                if (code == null || !code.equals(p.get("code"))) throw new Refusal(400, "验证码错误");
                smsCodes.remove(phone);
                user(phone).put("areaCode", p.getOrDefault("targetNumberArea", ""));
                return login(phone);
            }
            case "POST /thirdParty/thirdLogin": {
                String key = need(p, "loginType") + ":" + need(p, "thirdId");
                Map<String, Object> u = user(key);
                u.put("telephone", "");
                u.put("nickname", p.getOrDefault("nickname", ""));
                return login(key);
            }
            case "GET /register/phoneAreaNumber":
                return areaCodes;
            case "GET /globalInfo":
                return switches;
            case "POST /component/upload/uploadify":
            case "POST /member/upload/o_upload": {
                auth(token);
                if (parts.isEmpty()) throw new Refusal(400, "没有上传文件");
                Upload u = store(parts.get(0).name, p, parts.get(0).bytes);
                Map<String, Object> m = new HashMap<>();
                m.put("resourceId", String.valueOf(u.id));
                m.put("fileUrl", u.url);
                m.put("origName", u.name);
                m.put("fileSize", u.bytes.length);
                m.put("resourceType", "Image".equals(p.get("typeStr")) ? 1 : 2);
                m.put("dimensions", "");
                m.put("duration", "");
                return m;
            }
            case "POST /user/work/save": {
                Map<String, Object> w = work(auth(token), "dub", Integer.parseInt(need(p, "resId")));
                w.put("materialId", Integer.parseInt(need(p, "materialId")));
                w.put("type", need(p, "type"));
                return w;
            }
            case "GET /user/work/page": {
                auth(token);
                int page = Integer.parseInt(p.getOrDefault("page", "0")), size = Integer.parseInt(p.getOrDefault("size", "10"));
                List<Map<String, Object>> all = new ArrayList<>();
                for (Map<String, Object> w : works)
                    if ("dub".equals(w.get("kind")) && "1".equals(w.get("type")) && p.get("materialId").equals(String.valueOf(w.get("materialId")))) all.add(w);
                List<Map<String, Object>> content = all.subList(Math.min(all.size(), page * size), Math.min(all.size(), page * size + size));
                return Map.of("content", content, "number", page, "size", size, "totalElements", all.size(),
                        "last", (page + 1) * size >= all.size());
            }
            case "GET /userProc/isAllowRecroding": {
                String phone = auth(token);
                int id = Integer.parseInt(need(p, "procedureId"));
                String phase = p.getOrDefault("currentPhases", "");
                int left = attemptsLeft(phone, id, phase);
                if ("1".equals(p.get("isAdd"))) {
                    if (left <= 0) throw new Refusal(400, "您的录制机会已用完");
                    setAttempts(phone, id, phase, --left);
                }
                Map<String, Object> m = new HashMap<>();
                m.put("isCan", left > 0);
                m.put("message", left > 0 ? "您还有" + left + "次录制机会" : "您的录制机会已用完");
                m.put("buttonTxt", left > 0 ? "开始录制" : "知道了");
                return m;
            }
            case "GET /version/isUpdate":
                return version.isEmpty() ? Map.of("versionNo", -1) : version;
            case "GET /material/recrodingOver": {
                auth(token);
                return recordCounts.merge(need(p, "materialId"), 1, Integer::sum);
            }
            case "POST /procedure/work/saveOrUpdate": {
                String phone = auth(token);
                int id = Integer.parseInt(p.getOrDefault("procedureId", "0"));
                Map<String, Object> w = work(phone, "match", Integer.parseInt(need(p, "resourceId")));
                works.removeIf(o -> o != w && "match".equals(o.get("kind")) && phone.equals(o.get("telephone")) && id > 0
                        && o.get("procedureId").equals(id) && Objects.equals(o.get("phase"), p.get("phase")));
                w.put("procedureId", id > 0 ? id : w.get("id"));
                for (String k : new String[]{"materialId", "ssId", "status", "phase"}) w.put(k, p.get(k));
                return Map.of("procedureId", w.get("procedureId"));
            }
            case "GET /score/share": {
                shares.add(auth(token) + ":" + p.getOrDefault("shareType", ""));
                return shares.size();
            }
            case "GET /topic/join":
                return topicJoins.merge(need(p, "id"), 1, Integer::sum);
            default:
                throw new Refusal(404, "接口不存在: " + route);
        }
    }

    // ---- web pages ----

    private String page(String path, Map<String, String> p, String token) {
        String b = baseUrl();
        switch (path) {
            case "/": {
                String who = tokens.containsKey(token) ? "已登录 logged in: " + tokens.get(token) : "未登录 not logged in";
                return html("Home page", "<p>" + who + "</p>" + link(b + "/about", "About")
                        + link(b + "/about?noHistory=true", "About without history")
                        + link(b + "/login", "Login") + link("refresh:{}", "Refresh")
                        + link(b + "/h5center/index.html#/pages/register/register", "Register"));
            }
            case "/about":
                return html("About page", link(b + "/", "Home") + link(b + "/login", "Login"));
            case "/login":
                return html("Login page", "<p>请在应用中登录 Log in in the app</p>" + link(b + "/", "Home"));
            case "/h5center/index.html":
                return html("H5 center", "<div id=\"/pages/login/findpswd\">Forgot password page 找回密码</div>"
                        + "<div id=\"/pages/register/register\">Register page 注册</div>"
                        + "<script>for (var d of document.querySelectorAll('div[id]')) d.hidden = ('#' + d.id) != location.hash;</script>"
                        + link(b + "/", "Home"));
            case "/work": {
                Map<String, Object> w = null;
                for (Map<String, Object> o : works) if (String.valueOf(o.get("id")).equals(p.get("id"))) w = o;
                return w == null ? null : html("Work page " + w.get("id"), "<video src=\"" + w.get("fileUrl") + "\"></video>"
                        + link(b + "/", "Home"));
            }
            default:
                return null;
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + href + "\">" + text + "</a></p>";
    }

    // ---- state helpers ----

    private Map<String, Object> user(String key) {
        return users.computeIfAbsent(key, k -> {
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("id", nextId++);
            u.put("username", k);
            u.put("nickname", k);
            u.put("telephone", k);
            return u;
        });
    }

    private Map<String, Object> login(String key) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, key);
        lastTokens.put(key, token);
        Map<String, Object> u = new LinkedHashMap<>(user(key));
        u.put("token", token);
        return u;
    }

    private String auth(String token) {
        String phone = token == null ? null : tokens.get(token);
        if (phone == null) throw new Refusal(401, "请先登录");
        return phone;
    }

    private Upload store(String name, Map<String, String> fields, byte[] bytes) {
        int id = nextId++;
        String path = "/res/upload/" + id + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        Upload u = new Upload(id, name, baseUrl() + path, new HashMap<>(fields), bytes);
        uploads.add(u);
        files.put(path, bytes);
        return u;
    }

    private Map<String, Object> work(String phone, String kind, int resourceId) {
        Upload res = null;
        for (Upload u : uploads) if (u.id == resourceId) res = u;
        if (res == null) throw new Refusal(400, "资源不存在");
        Map<String, Object> w = new LinkedHashMap<>();
        int id = nextId++;
        w.put("id", id);
        w.put("kind", kind);
        w.put("telephone", phone);
        w.put("nickname", users.containsKey(phone) ? users.get(phone).get("nickname") : phone);
        w.put("title", w.get("nickname") + "的作品 #" + id);
        w.put("resourceId", String.valueOf(resourceId));
        w.put("fileUrl", res.url);
        w.put("url", baseUrl() + "/work?id=" + id);
        works.add(w);
        return w;
    }

    // ---- request and reply plumbing ----

    private static String decrypt(String text) {
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes())),
                    new IvParameterSpec(IV.getBytes()));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null; // not encrypted with the app's scheme
        }
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.get(k) != null && !p.get(k).isEmpty()) return p.get(k);
        throw new Refusal(400, "缺少参数: " + keys[0]);
    }

    private static String need(Map<String, String> p, String key) {
        return first(p, key);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        return m;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Adds a JSON, url-encoded or multipart body's fields to p, and multipart files to files. */
    private void params(String type, byte[] body, Map<String, String> p, List<Upload> files) {
        if (type == null || body.length == 0) return;
        if (type.contains("json")) {
            Map<String, Object> m = gson.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {
            }.getType());
            if (m != null) m.forEach((k, v) -> p.put(k, v instanceof Double && (Double) v % 1 == 0
                    ? String.valueOf(((Double) v).longValue()) : v == null ? null : String.valueOf(v)));
        } else if (type.contains("x-www-form-urlencoded")) {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        } else if (type.contains("multipart/")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!bm.find()) return;
            String all = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
            for (String chunk : all.split(Pattern.quote("--" + bm.group(1)))) {
                int h = chunk.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = chunk.substring(0, h);
                byte[] content = chunk.substring(h + 4, Math.max(h + 4, chunk.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) files.add(new Upload(0, file.group(1), null, null, content));
                else if (name.find()) p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private void reply(HttpExchange ex, int code, String message, Object data) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        send(ex, 200, "application/json;charset=UTF-8", gson.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
