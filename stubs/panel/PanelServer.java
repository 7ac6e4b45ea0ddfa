/*
 * Stand-in for the remote panel: the sign-in and billing service the app talks to through
 * api/PanelClient (`<base>/api/v1/<path>`, envelope {ok,data,error}). It cannot be reached here,
 * so this plain JDK-only server plays it on loopback, answering from its data file
 * (panel-data.json: accounts, plans, nodes, meta settings) and from the requests it gets.
 *
 * Run:  java stubs/panel/PanelServer.java [port] [dataFile] [workDir]
 *       (defaults 8443, stubs/panel/panel-data.json, <dataFile's folder>/work or -Dpanel.workDir)
 * HTTPS on 127.0.0.1 with a self-signed certificate made by keytool on first start; the work
 * folder also gets truststore.p12 (password "changeit") for the app's JVM
 * (-Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=changeit).
 * Every request is printed with its status, and email codes are printed too.
 * Purchases: the purchase page records no payment; accounts stay unpaid.
 */
package cn.mimetra.stubs.panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PanelServer {
    static final String PASS = "changeit";
    static final String INFO = "cncp/v1/config";
    static final byte[] X509_X25519 = hex("302a300506032b656e032100");
    static final SecureRandom RNG = new SecureRandom();

    final Map<String, Object> data;
    final Path workDir;
    final long startedAt = now();
    final Map<String, Map<String, Object>> devices = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Long> addedBytes = new HashMap<>();   // subscription id -> bytes from heartbeats
    final Set<String> nonces = new HashSet<>();
    final LinkedHashMap<String, Long> queue = new LinkedHashMap<>(); // email -> last ask (s)
    final Map<String, LocalDate> lastLogin = new HashMap<>();
    long reportSeq, logSeq;
    HttpsServer server;

    static final class Session {
        String email, deviceId, planId = "";
        long activeUntil, lastBytes;
        boolean connectVerified;
    }

    static final class Code {
        String code;
        long sentAt, expiresAt;
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final Map<String, Object> extra;

        ApiError(int status, String code, String message, Object... extra) {
            super(message);
            this.status = status;
            this.code = code;
            this.extra = m(extra);
        }
    }

    PanelServer(Map<String, Object> data, Path workDir) {
        this.data = data;
        this.workDir = workDir;
    }

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8443;
        Path dataFile = Path.of(a.length > 1 ? a[1] : "stubs/panel/panel-data.json").toAbsolutePath();
        Path work = Path.of(a.length > 2 ? a[2]
                : System.getProperty("panel.workDir", dataFile.getParent().resolve("work").toString()));
        start(port, dataFile, work);
    }

    /** Starts the server (port 0 = any free port) and returns it; {@link #port()} tells the port. */
    public static PanelServer start(int port, Path dataFile, Path workDir) throws Exception {
        System.setProperty("java.awt.headless", "true");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) parse(Files.readString(dataFile));
        PanelServer p = new PanelServer(data, workDir.toAbsolutePath());
        Files.createDirectories(p.workDir);
        Path keystore = p.workDir.resolve("panel-keystore.p12");
        Path truststore = p.workDir.resolve("truststore.p12");
        // The certificate is self-signed and made only when the keystore is missing. If the work
        // folder's keystore is deleted, a new key is made. The truststore is then rebuilt only if
        // it is missing too, and the app's JVM needs that new truststore.
        if (!Files.exists(keystore)) makeCertificate(keystore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, PASS.toCharArray()); }
        if (!Files.exists(truststore)) {
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("panel", ks.getCertificate("panel"));
            try (OutputStream out = Files.newOutputStream(truststore)) { ts.store(out, PASS.toCharArray()); }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        p.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        p.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        p.server.createContext("/", p::handle);
        p.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "panel");
            t.setDaemon(true);
            return t;
        }));
        p.server.start();
        System.out.println("Panel stand-in: data " + dataFile + ", work folder " + p.workDir);
        System.out.println("Truststore: " + truststore + " (PKCS12, password " + PASS + ")");
        System.out.println("PANEL READY https://localhost:" + p.port());
        return p;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    static void makeCertificate(Path keystore) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process pr = new ProcessBuilder(keytool, "-genkeypair", "-alias", "panel", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", PASS, "-keypass", PASS)
                .inheritIO().start();
        if (pr.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "https://" + (host == null ? "localhost:" + port() : host);
        int status = 200;
        String type = "application/json; charset=utf-8", note = "";
        byte[] out;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/api/v1/")) {
                try {
                    Object result;
                    synchronized (this) {
                        result = api(method, path.substring(8), in, ex.getRequestHeaders().getFirst("Authorization"), base);
                    }
                    out = json(m("ok", true, "data", result)).getBytes(StandardCharsets.UTF_8);
                } catch (ApiError e) {
                    status = e.status;
                    note = " " + e.code;
                    Map<String, Object> err = m("code", e.code, "message", e.getMessage());
                    err.putAll(e.extra);
                    out = json(m("ok", false, "error", err)).getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                type = "image/png";
                out = image(path.substring(5, path.length() - 4));
            } else {
                type = "text/html; charset=utf-8";
                out = page(path, ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            note = " internal_error " + e;
            out = json(m("ok", false, "error", m("code", "internal_error", "message", "服务器内部错误：" + e)))
                    .getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(LocalTime.now().withNano(0) + " " + method + " " + path + " " + status + note);
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
        }
    }

    Object api(String method, String p, byte[] raw, String authHeader, String base) {
        Map<String, Object> body = m();
        if (raw.length > 0) {
            Object parsed;
            try { parsed = parse(new String(raw, StandardCharsets.UTF_8)); } catch (Exception e) { parsed = null; }
            if (!(parsed instanceof Map)) throw new ApiError(400, "bad_request", "请求体不是 JSON 对象");
            body = obj(parsed);
        }
        String token = authHeader != null && authHeader.startsWith("Bearer ") ? authHeader.substring(7).trim() : "";
        switch (method + " " + p) {
            case "GET meta": return meta(base);
            case "GET stats": return stats();
            case "GET plans": return plans(base);
            case "POST devices/register": return register(body);
            case "POST auth/login": return login(body, base);
            case "POST auth/code": return sendCode(body);
            case "POST auth/login/code": return loginByCode(body, base);
            case "POST auth/logout": session(token); sessions.remove(token); return m("loggedOut", true);
            case "GET account": return account(session(token).email, base);
            case "POST connection/heartbeat": return heartbeat(session(token), body);
            case "POST connect-password/verify": return verifyConnectPassword(session(token), body);
            case "POST config": return config(session(token), body);
            case "POST report": return store("reports.jsonl", ++reportSeq, token, body);
            case "POST log": return store("logs.jsonl", ++logSeq, token, body);
            default:
        }
        if (p.startsWith("devices/") && p.indexOf('/', 8) < 0 && p.length() > 8) {
            if (!method.equals("GET")) throw new ApiError(405, "method_not_allowed", "不支持的请求方法");
            Map<String, Object> d = devices.get(p.substring(8));
            if (d == null) throw new ApiError(404, "device_not_found", "设备未登记");
            return d;
        }
        if (Set.of("meta", "stats", "plans", "devices/register", "auth/login", "auth/code", "auth/login/code",
                "auth/logout", "account", "connection/heartbeat", "connect-password/verify", "config", "report",
                "log").contains(p)) throw new ApiError(405, "method_not_allowed", "不支持的请求方法");
        throw new ApiError(404, "not_found", "没有这个接口：" + p);
    }

    // ---------------------------------------------------------------- public endpoints

    Map<String, Object> meta(String base) {
        Map<String, Object> meta = obj(subst(data.get("meta"), base));
        meta.put("serverTime", now());
        List<Map<String, Object>> ranked = new ArrayList<>();
        for (Object n : arr(data.get("nodes"))) if (obj(n).get("mbps") != null) ranked.add(obj(n));
        if (!ranked.isEmpty()) {
            ranked.sort((x, y) -> Long.compare(num(y, "mbps", 0), num(x, "mbps", 0)));
            List<Object> names = new ArrayList<>();
            Map<String, Object> speeds = m();
            for (Map<String, Object> n : ranked) {
                names.add(str(n, "name"));
                speeds.put(str(n, "name"), num(n, "mbps", 0));
            }
            Map<String, Object> rank = obj(data.getOrDefault("speedRank", m()));
            meta.put("speedRank", m("available", true, "slot", str(rank, "slot"), "testedAt", startedAt,
                    "nodes", names, "nodesMbps", speeds, "ceilingMbps", num(rank, "ceilingMbps", 0)));
        }
        return meta;
    }

    Map<String, Object> stats() {
        long t = now();
        Set<String> online = new HashSet<>();
        for (Session s : sessions.values()) if (s.activeUntil > t) online.add(s.email);
        // Counts accounts whose last sign-in through this running server was today. Sign-ins from
        // before the last start are not counted.
        long today = lastLogin.values().stream().filter(LocalDate.now()::equals).count();
        return m("online", online.size(), "today", today, "total", arr(data.get("accounts")).size());
    }

    Map<String, Object> plans(String base) {
        List<Object> out = new ArrayList<>();
        for (Object o : arr(data.get("plans"))) {
            Map<String, Object> v = new LinkedHashMap<>(obj(o));
            v.remove("nodes");
            v.put("purchaseUrl", base + "/purchase?plan=" + v.get("id"));
            out.add(v);
        }
        return m("plans", out, "purchaseUrl", base + "/purchase");
    }

    Map<String, Object> register(Map<String, Object> b) {
        String id = str(b, "deviceId"), keyId = str(b, "keyId");
        byte[] pub;
        try { pub = Base64.getMimeDecoder().decode(str(b, "publicKey")); } catch (IllegalArgumentException e) { pub = new byte[0]; }
        if (id.isEmpty()) throw new ApiError(400, "bad_request", "缺少 deviceId");
        if (pub.length != 32) throw new ApiError(400, "invalid_public_key", "设备公钥必须是 32 字节的 X25519 公钥");
        if (!keyId.equals(keyIdOf(pub))) throw new ApiError(400, "key_id_mismatch", "keyId 与公钥不匹配");
        Map<String, Object> d = m("deviceId", id, "keyId", keyId, "publicKey", str(b, "publicKey"),
                "name", str(b, "name"), "platform", str(b, "platform"), "appVersion", str(b, "appVersion"),
                "status", "active", "registeredAt", now());
        Map<String, Object> old = devices.get(id);
        if (old != null && keyId.equals(old.get("keyId"))) d.put("registeredAt", old.get("registeredAt"));
        devices.put(id, d);
        return d;
    }

    static String keyIdOf(byte[] pub) {
        return "k1_" + Base64.getEncoder().encodeToString(sha256(pub)).substring(0, 16);
    }

    // ---------------------------------------------------------------- sign-in

    Map<String, Object> login(Map<String, Object> b, String base) {
        Map<String, Object> acc = findAccount(str(b, "email"));
        if (acc == null || !str(acc, "password").equals(str(b, "password")))
            throw new ApiError(401, "invalid_credentials", "邮箱或密码错误");
        return issueToken(acc, str(b, "deviceId"));
    }

    Map<String, Object> sendCode(Map<String, Object> b) {
        Map<String, Object> cfg = obj(obj(data.get("meta")).get("emailCode"));
        if (!bool(cfg, "enabled")) throw new ApiError(403, "email_code_disabled", "面板未开启邮箱验证码登录");
        String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) throw new ApiError(400, "email_required", "请填写邮箱");
        if (findAccount(email) == null) throw new ApiError(404, "account_not_found", "该邮箱尚未注册");
        long resend = num(cfg, "resendSeconds", 60), t = now();
        Code old = codes.get(email);
        if (old != null && t - old.sentAt < resend) {
            long wait = resend - (t - old.sentAt);
            throw new ApiError(429, "code_too_frequent", "发送太频繁，请 " + wait + " 秒后再试", "retryAfterSeconds", wait);
        }
        int len = (int) num(cfg, "codeLength", 6);
        if (len < 4 || len > 10) len = 6;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(RNG.nextInt(10));
        Code c = new Code();
        c.code = sb.toString();
        c.sentAt = t;
        c.expiresAt = t + num(cfg, "validSeconds", 600);
        codes.put(email, c);
        System.out.println("EMAIL CODE for " + email + ": " + c.code);
        return m("sent", true, "resendAfter", resend, "codeLength", len, "expiresIn", c.expiresAt - t);
    }

    Map<String, Object> loginByCode(Map<String, Object> b, String base) {
        String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
        Code c = codes.get(email);
        if (c == null || !c.code.equals(str(b, "code").trim()))
            throw new ApiError(400, "invalid_code", "验证码不正确");
        if (now() > c.expiresAt) {
            codes.remove(email);
            throw new ApiError(400, "code_expired", "验证码已过期，请重新获取");
        }
        codes.remove(email);
        return issueToken(findAccount(email), str(b, "deviceId"));
    }

    Map<String, Object> issueToken(Map<String, Object> acc, String deviceId) {
        Session s = new Session();
        s.email = str(acc, "email");
        s.deviceId = deviceId;
        String token = hexOf(random(24));
        sessions.put(token, s);
        lastLogin.put(s.email, LocalDate.now());
        Map<String, Object> r = m("token", token, "email", s.email);
        Map<String, Object> d = devices.get(deviceId);
        if (d != null) r.put("device", m("deviceId", deviceId, "keyId", d.get("keyId"), "status", d.get("status")));
        return r;
    }

    Session session(String token) {
        Session s = token.isEmpty() ? null : sessions.get(token);
        if (s == null) throw new ApiError(401, "unauthorized", "登录已失效，请重新登录");
        return s;
    }

    Map<String, Object> findAccount(String email) {
        for (Object o : arr(data.get("accounts")))
            if (str(obj(o), "email").equalsIgnoreCase(email.trim())) return obj(o);
        return null;
    }

    // ---------------------------------------------------------------- account

    Map<String, Object> account(String email, String base) {
        Map<String, Object> acc = findAccount(email);
        String invite = str(acc, "inviteCode");
        long invited = 0, used = 0;
        for (Object o : arr(data.get("accounts")))
            if (!invite.isEmpty() && invite.equals(str(obj(o), "invitedBy"))) invited++;
        List<Object> plans = new ArrayList<>();
        for (Object o : arr(acc.get("subscriptions"))) {
            Map<String, Object> v = subscriptionView(obj(o));
            used += (Long) v.get("usedBytes");
            plans.add(v);
        }
        return m("email", str(acc, "email"), "qq", str(acc, "qq"), "usedBytes", used,
                "registeredAt", str(acc, "registeredAt"), "inviteCode", invite, "inviteCount", invited,
                "inviteLink", invite.isEmpty() ? null : base + "/register?invite=" + invite,
                "connectPasswordRequired", !str(acc, "connectPassword").isEmpty(), "plans", plans);
    }

    Map<String, Object> subscriptionView(Map<String, Object> sub) {
        Map<String, Object> plan = catalogPlan(num(sub, "planId", -1));
        String id = str(sub, "id");
        long used = num(sub, "usedBytes", 0) + addedBytes.getOrDefault(id, 0L);
        long limit = num(plan, "trafficLimitBytes", 0);
        String status = bool(sub, "disabled") ? "disabled"
                : LocalDate.now().isAfter(LocalDate.parse(str(sub, "expiresAt"))) ? "expired"
                : limit > 0 && used >= limit ? "traffic_exhausted" : "active";
        return m("id", id, "planId", plan.get("id"), "planName", str(plan, "name"), "title", str(plan, "title"),
                "canConnect", status.equals("active"), "status", status, "expiresAt", str(sub, "expiresAt"),
                "trafficLimitBytes", limit, "usedBytes", used, "deviceLimit", num(plan, "deviceLimit", 0));
    }

    Map<String, Object> catalogPlan(long id) {
        for (Object o : arr(data.get("plans"))) if (num(obj(o), "id", -2) == id) return obj(o);
        throw new ApiError(500, "plan_missing", "数据文件里没有套餐 " + id);
    }

    Map<String, Object> heartbeat(Session s, Map<String, Object> b) {
        long used = Math.max(0, num(b, "usedBytes", 0));
        long delta = used >= s.lastBytes ? used - s.lastBytes : used;
        s.lastBytes = used;
        // Heartbeat traffic adds to an in-memory total keyed by subscription id and is never
        // saved. The usedBytes in the data file stays as written, and the added bytes vanish on
        // restart.
        if (!s.planId.isEmpty()) addedBytes.merge(s.planId, delta, Long::sum);
        s.activeUntil = now() + num(settings(), "sessionTtlSeconds", 180);
        Map<String, Object> acc = account(s.email, "");
        return m("accepted", true, "usedBytes", acc.get("usedBytes"), "intervalSeconds", 60);
    }

    Map<String, Object> verifyConnectPassword(Session s, Map<String, Object> b) {
        String expected = str(findAccount(s.email), "connectPassword");
        boolean valid = expected.isEmpty() || expected.equals(str(b, "password"));
        if (valid) s.connectVerified = true;
        return m("valid", valid, "required", !expected.isEmpty());
    }

    Map<String, Object> store(String file, long id, String token, Map<String, Object> b) {
        Session s = token.isEmpty() ? null : sessions.get(token);
        if (s == null && !file.startsWith("reports")) session(token); // startup reports may come before sign-in
        Map<String, Object> line = m("id", id, "at", now(), "account", s == null ? null : s.email);
        line.putAll(b);
        try {
            Files.writeString(workDir.resolve(file), json(line) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new ApiError(500, "storage_error", "无法保存：" + e.getMessage());
        }
        return m("accepted", true, "id", id);
    }

    Map<String, Object> settings() { return obj(data.getOrDefault("server", m())); }

    // ---------------------------------------------------------------- config

    Map<String, Object> config(Session s, Map<String, Object> b) {
        long t = now();
        String nonce = str(b, "nonce");
        if (nonce.length() < 16 || Math.abs(t - num(b, "ts", 0)) > 300)
            throw new ApiError(400, "bad_nonce", "请求的 nonce 或时间戳无效，请校准手机时间");
        if (!nonces.add(nonce)) throw new ApiError(400, "replayed_request", "重复的请求");
        String format = str(b, "format");
        if (!format.isEmpty() && !format.equals("singbox"))
            throw new ApiError(400, "unsupported_format", "不支持的配置格式：" + format);
        Map<String, Object> dev = devices.get(str(b, "deviceId"));
        if (dev == null) throw new ApiError(403, "device_not_registered", "设备未登记，请重启应用后重试");
        Map<String, Object> acc = findAccount(s.email), sub = null;
        for (Object o : arr(acc.get("subscriptions"))) if (str(obj(o), "id").equals(str(b, "planId"))) sub = obj(o);
        if (sub == null) throw new ApiError(404, "plan_not_found", "账户里没有这个套餐");
        Map<String, Object> view = subscriptionView(sub);
        switch (str(view, "status")) {
            case "expired": throw new ApiError(403, "plan_expired", "套餐已于 " + view.get("expiresAt") + " 到期，请续费");
            case "traffic_exhausted": throw new ApiError(403, "traffic_exhausted", "套餐流量已用完");
            case "disabled": throw new ApiError(403, "plan_disabled", "套餐已停用，请联系客服");
            default:
        }
        if (!str(acc, "connectPassword").isEmpty() && !s.connectVerified)
            throw new ApiError(403, "connect_password_required", "请先输入连接密码");
        long capacity = num(settings(), "capacity", 0), retry = num(settings(), "queueRetrySeconds", 30);
        if (capacity > 0) {
            Set<String> active = new HashSet<>();
            for (Session o : sessions.values()) if (o.activeUntil > t && !o.email.equals(s.email)) active.add(o.email);
            queue.values().removeIf(last -> t - last > 3 * retry);
            if (active.size() >= capacity) {
                queue.put(s.email, t);
                int pos = new ArrayList<>(queue.keySet()).indexOf(s.email) + 1;
                throw new ApiError(429, "queue_full", "节点已满，正在排队（第 " + pos + " 位）",
                        "queuePosition", pos, "queueSize", queue.size(), "retryAfterSeconds", retry);
            }
            queue.remove(s.email);
        }
        List<Map<String, Object>> nodes = nodesOf(catalogPlan(num(sub, "planId", -1)));
        if (nodes.isEmpty()) throw new ApiError(503, "no_nodes", "该套餐暂无可用节点");
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> n : nodes) names.add(str(n, "name"));
        String node = names.contains(str(b, "node")) ? str(b, "node") : (String) names.get(0);
        String mode = "global".equals(str(b, "mode")) ? "global" : "rule";
        String plain = json(singbox(nodes, names, node, mode));
        s.planId = str(sub, "id");
        s.lastBytes = 0;
        s.activeUntil = t + num(settings(), "sessionTtlSeconds", 180);
        Map<String, Object> env = seal(Base64.getMimeDecoder().decode(str(dev, "publicKey")), plain);
        env.putAll(m("configHash", hexOf(sha256(plain.getBytes(StandardCharsets.UTF_8))), "format", "singbox",
                "nodeCount", names.size(), "proxyNames", names, "appliedNode", node, "appliedMode", mode,
                "keyId", dev.get("keyId")));
        return env;
    }

    List<Map<String, Object>> nodesOf(Map<String, Object> plan) {
        List<Object> allowed = plan.get("nodes") == null ? null : arr(plan.get("nodes"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : arr(data.get("nodes")))
            if (allowed == null || allowed.contains(str(obj(o), "name"))) out.add(obj(o));
        return out;
    }

    Map<String, Object> singbox(List<Map<String, Object>> nodes, List<Object> names, String node, String mode) {
        String sel = str(settings(), "selectorTag").isEmpty() ? "proxy" : str(settings(), "selectorTag");
        long mixedPort = num(settings(), "mixedPort", 0);
        if (mixedPort == 0) {
            try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { mixedPort = ss.getLocalPort(); }
            catch (Exception e) { throw new ApiError(500, "internal_error", e.toString()); }
        }
        List<Object> outbounds = new ArrayList<>();
        outbounds.add(m("type", "selector", "tag", sel, "outbounds", names, "default", node));
        for (Map<String, Object> n : nodes) {
            Map<String, Object> ob = m("tag", n.get("name"));
            ob.putAll(n);
            ob.remove("name");
            ob.remove("mbps");
            outbounds.add(ob);
        }
        outbounds.add(m("type", "direct", "tag", "direct"));
        List<Object> rules = new ArrayList<>();
        if (mode.equals("rule")) {
            Map<String, Object> r = obj(data.getOrDefault("route", m()));
            rules.add(m("ip_is_private", true, "outbound", "direct"));
            if (r.get("directDomainSuffix") != null) rules.add(m("domain_suffix", r.get("directDomainSuffix"), "outbound", "direct"));
            if (r.get("directIpCidr") != null) rules.add(m("ip_cidr", r.get("directIpCidr"), "outbound", "direct"));
        }
        // The TUN address, MTU and clash API address are fixed here. The clash API secret is fresh
        // random hex for each config and is not kept anywhere.
        return m("log", m("level", "info", "timestamp", true),
                "inbounds", List.of(
                        m("type", "tun", "tag", "tun-in", "address", List.of("172.19.0.1/30"), "mtu", 9000,
                                "auto_route", true, "strict_route", true, "stack", "mixed"),
                        m("type", "mixed", "tag", "mixed-in", "listen", "127.0.0.1", "listen_port", mixedPort)),
                "outbounds", outbounds,
                "route", m("rules", rules, "final", sel, "auto_detect_interface", true),
                "experimental", m("clash_api", m("external_controller", "127.0.0.1:9090",
                        "secret", hexOf(random(16)))));
    }

    /** X25519 with an ephemeral key, HKDF-SHA256 (zero salt, info), AES-256-GCM, tag sent apart. */
    static Map<String, Object> seal(byte[] devicePub, String plain) {
        try {
            KeyPair eph = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            KeyAgreement ka = KeyAgreement.getInstance("X25519");
            ka.init(eph.getPrivate());
            byte[] x509 = Arrays.copyOf(X509_X25519, 44);
            System.arraycopy(devicePub, 0, x509, 12, 32);
            ka.doPhase(KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(x509)), true);
            byte[] key = hkdf(ka.generateSecret(), INFO.getBytes(StandardCharsets.UTF_8), 32);
            byte[] iv = random(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] ephEnc = eph.getPublic().getEncoded();
            Base64.Encoder b64 = Base64.getEncoder();
            return m("ephPub", b64.encodeToString(Arrays.copyOfRange(ephEnc, ephEnc.length - 32, ephEnc.length)),
                    "iv", b64.encodeToString(iv),
                    "tag", b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)),
                    "ciphertext", b64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)),
                    "info", INFO);
        } catch (Exception e) {
            throw new ApiError(500, "encrypt_failed", "配置加密失败：" + e.getMessage());
        }
    }

    static byte[] hkdf(byte[] ikm, byte[] info, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm), out = new byte[length], prev = new byte[0];
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        for (int done = 0, i = 1; done < length; i++) {
            mac.update(prev);
            mac.update(info);
            mac.update((byte) i);
            prev = mac.doFinal();
            int n = Math.min(prev.length, length - done);
            System.arraycopy(prev, 0, out, done, n);
            done += n;
        }
        return out;
    }

    // ---------------------------------------------------------------- pages and images

    /** The panel's own web pages (register, reset, purchase, download): a stand-in page each. */
    String page(String path, String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) for (String kv : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        String text = "Panel stand-in page " + esc(path) + ".";
        if (path.startsWith("/purchase") && q.containsKey("plan")) {
            Map<String, Object> plan = null;
            for (Object o : arr(data.get("plans"))) if (String.valueOf(obj(o).get("id")).equals(q.get("plan"))) plan = obj(o);
            text = plan == null ? "No such plan." : "Plan " + esc(str(plan, "title")) + ": " + num(plan, "priceCents", 0)
                    + " cents for " + num(plan, "durationDays", 0) + " days.";
            text += " This stand-in records no payment.";
        } else if (path.startsWith("/register") && q.containsKey("invite")) {
            text += " Invite code: " + esc(q.get("invite")) + ".";
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>Panel</title></head><body><p>"
                + text + "</p></body></html>";
    }

    /** A gradient PNG whose colours come from the name (backgrounds, announcement images). */
    static byte[] image(String name) throws Exception {
        int h = name.hashCode(), w = 360, ht = 640;
        BufferedImage img = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
        int c1 = h & 0xffffff, c2 = Integer.rotateLeft(h, 12) & 0xffffff;
        for (int y = 0; y < ht; y++) {
            int rgb = 0;
            for (int sh = 0; sh <= 16; sh += 8) {
                int a = (c1 >> sh) & 255, b = (c2 >> sh) & 255;
                rgb |= (a + (b - a) * y / ht) << sh;
            }
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- small helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** An ordered map from key/value pairs; null values are left out. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static String str(Map<String, Object> o, String k) {
        Object v = o == null ? null : o.get(k);
        return v == null ? "" : v instanceof Double && (Double) v % 1 == 0 ? String.valueOf(((Double) v).longValue()) : v.toString();
    }

    static long num(Map<String, Object> o, String k, long def) {
        Object v = o.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(String.valueOf(v).trim()); } catch (Exception e) { return def; }
    }

    static boolean bool(Map<String, Object> o, String k) { return Boolean.TRUE.equals(o.get(k)); }

    /** Copies a JSON value, replacing "{base}" in strings with the panel's address as the client sees it. */
    static Object subst(Object v, String base) {
        if (v instanceof String) return ((String) v).replace("{base}", base);
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(subst(o, base));
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : obj(v).entrySet()) r.put(e.getKey(), subst(e.getValue(), base));
            return r;
        }
        return v;
    }

    // ---------------------------------------------------------------- JSON

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getValue() == null) continue;
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
                }
            }
            sb.append('"');
        } else if (v instanceof Double && (Double) v % 1 == 0 && Math.abs((Double) v) < 1e15) {
            sb.append(((Double) v).longValue());
        } else {
            sb.append(v == null ? "null" : v.toString());
        }
    }

    static Object parse(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skip(s, pos);
        if (pos[0] != s.length()) throw new IllegalArgumentException("trailing text at " + pos[0]);
        return v;
    }

    static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    static Object value(String s, int[] p) {
        skip(s, p);
        if (p[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                skip(s, p);
                if (s.charAt(p[0]) != '"') throw new IllegalArgumentException("key expected at " + p[0]);
                String k = (String) value(s, p);
                skip(s, p);
                if (s.charAt(p[0]++) != ':') throw new IllegalArgumentException("':' expected at " + p[0]);
                m.put(k, value(s, p));
                skip(s, p);
                char d = s.charAt(p[0]++);
                if (d == '}') return m;
                if (d != ',') throw new IllegalArgumentException("',' expected at " + p[0]);
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(s, p));
                skip(s, p);
                char d = s.charAt(p[0]++);
                if (d == ']') return l;
                if (d != ',') throw new IllegalArgumentException("',' expected at " + p[0]);
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while (true) {
                char d = s.charAt(p[0]++);
                if (d == '"') return sb.toString();
                if (d != '\\') { sb.append(d); continue; }
                char e = s.charAt(p[0]++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                    default: sb.append(e);
                }
            }
        }
        for (String lit : new String[] {"true", "false", "null"})
            if (s.startsWith(lit, p[0])) {
                p[0] += lit.length();
                return lit.equals("null") ? null : Boolean.valueOf(lit);
            }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String n = s.substring(start, p[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }
}
