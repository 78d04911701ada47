/*
 * Stand-in for the storage cluster's management API (HTTPS, port 8088 by default), the outside
 * host that the deployment manager (005_dm, com.huawei.dm.tools.*), the REST converter
 * (com.huawei.rest) and the rest agent (com.huawei.restagent) call. Not the real cluster: a small
 * program written from those callers, keeping in memory what they create (sessions, passwords,
 * licences, deploy-service tasks...) and answering reads from that state; the hardware inventory
 * (system ESN, users, servers with IPs, models, serial numbers, disks, pools) comes from a seed
 * JSON file beside it.
 *
 * Start (JDK 17, no other jar): java [-D...] stubs/storage/StorageStandIn.java
 *   -Dstorage.host=127.0.0.1        loopback address to listen on
 *   -Dstorage.port=8088             port (the callers use 8088)
 *   -Dstorage.seed=stubs/storage/seed.json
 *   -Dstorage.session.timeout=1800  idle seconds before a token goes stale
 *   -Dstorage.task.millis=1000      time one node of a deploy-service task takes
 * It prints "storage stand-in listening on https://HOST:PORT" once ready. The key and certificate
 * are made at start with the JDK's keytool; callers accept any certificate.
 *
 * Replies are JSON envelopes {"data": ..., "result": {"code", "description", "suggestion"},
 * "error": {"code", "description"}}: the deployment manager and the REST converter read
 * result.code, the rest agent reads error.code; code 0 is success. They come with HTTP 200, except
 * the licence file upload, whose caller only looks at the HTTP status. A token is taken from the
 * X-Auth-Token header or the X_Auth_Token cookie.
 *
 * Routes are listed in routes(); a later route is one more line there and one handler method.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StorageStandIn {
    /** Token missing, unknown or stale (the deployment manager's RestConnect.ERR401). */
    static final long ERR_AUTH = -401;
    /** No such object (RestConnect.ERR404). */
    static final long ERR_NOT_FOUND = -404;
    /** A request the stand-in cannot take (missing or wrong field). */
    static final long ERR_BAD_REQUEST = -400;
    /** The object is busy (a task of that service type still runs). */
    static final long ERR_CONFLICT = -409;
    /** Wrong user name or password (the code the REST converter treats as a wrong password). */
    static final long ERR_PASSWORD = 1077987870L;

    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- state (guarded by this) ----
    private final Map<String, Object> system;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Inventory by management internal IP; "added" tells whether the deploy manager holds it. */
    private final Map<String, Map<String, Object>> servers = new LinkedHashMap<>();
    private final List<Object> pools;
    private final List<Object> licenseFeatures;
    private Map<String, Object> inactiveLicense;
    private Map<String, Object> activeLicense;
    /** Latest deploy-service task by service type. */
    private final Map<String, Map<String, Object>> deployTasks = new LinkedHashMap<>();
    /** Deploy-service log lines by management internal IP. */
    private final Map<String, List<Object>> nodeLogs = new LinkedHashMap<>();

    private final long sessionTimeoutMillis = Long.getLong("storage.session.timeout", 1800) * 1000;
    private final long taskMillis = Long.getLong("storage.task.millis", 1000);
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final List<Route> routes = new ArrayList<>();

    static final class Session {
        final String token = newToken();
        final String csrfToken = newToken();
        final String userName;
        final long loginTime = System.currentTimeMillis();
        volatile long lastUsed = loginTime;

        Session(String userName) {
            this.userName = userName;
        }
    }

    // ---- routes ----
    private void routes() {
        route("POST", "/api/v2/aa/sessions", false, this::login);
        route("DELETE", "/api/v2/aa/sessions", true, this::logout);
        route("GET", "/api/v2/aa/current_session", true, this::currentSession);
        route("POST", "/api/v2/console/ticket", false, this::ticket);
        route("PUT", "/deviceManager/rest/{esn}/user/{user}", true, this::changePassword);
        route("GET", "/api/v2/common/esn", true, this::esn);
        route("GET", "/deviceManager/rest/{esn}/license/activelicense", true, this::activeLicenses);
        route("GET", "/deviceManager/rest/{esn}/license/inactivelicense", true, this::inactiveLicenses);
        route("GET", "/deviceManager/rest/{esn}/license/getInActLicenseStatus", true, this::inactiveLicenseStatus);
        route("GET", "/deviceManager/rest/{esn}/license/feature", true, this::licenseFeatures);
        route("POST", "/deviceManager/rest/{esn}/file/license/Upload", true, this::uploadLicense);
        route("PUT", "/deviceManager/rest/{esn}/license", true, this::activateLicense);
        route("GET", "/api/v2/deploy_manager/servers", true, this::deployManagerServers);
        route("GET", "/api/v2/cluster/servers", true, this::clusterServers);
        route("POST", "/api/v2/deploy_manager/deploy_service", true, this::deployService);
        route("PUT", "/api/v2/deploy_manager/deploy_service/retry", true, this::retryDeployService);
        route("GET", "/api/v2/deploy_manager/deploy_service_task", true, this::deployServiceTask);
        route("GET", "/api/v2/deploy_manager/deploy_service_task_log", true, this::deployServiceTaskLog);
    }

    // ---- sessions and users ----
    private Object login(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> user = users.get(str(body.get("user_name")));
        if (user == null || !str(user.get("password")).equals(str(body.get("password")))) {
            throw new Fail(ERR_PASSWORD, "The user name or password is incorrect.");
        }
        Session s = newSession(str(user.get("user_name")));
        r.setCookie = "X_Auth_Token=" + s.token + "; Path=/; Secure; HttpOnly";
        Map<String, Object> data = userView(user, s);
        data.put("x_auth_token", s.token);
        data.put("x_csrf_token", s.csrfToken);
        data.put("system_esn", system.get("esn"));
        data.put("system_current_time", time(System.currentTimeMillis()));
        return data;
    }

    private Object ticket(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> user = users.get(str(body.get("user_name")));
        if (user == null || !str(user.get("password")).equals(str(body.get("password")))) {
            throw new Fail(ERR_PASSWORD, "The user name or password is incorrect.");
        }
        Session s = newSession(str(user.get("user_name")));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ticket", s.token);
        data.put("user_name", user.get("user_name"));
        data.put("system_esn", system.get("esn"));
        return data;
    }

    private Object logout(Req r) {
        sessions.remove(r.session.token);
        return new LinkedHashMap<>();
    }

    private Object currentSession(Req r) {
        List<Object> data = new ArrayList<>();
        data.add(userView(users.get(r.session.userName), r.session));
        return data;
    }

    private Object changePassword(Req r) {
        checkEsn(r);
        Map<String, Object> user = users.get(r.var("user"));
        Map<String, Object> body = r.json();
        if (user == null || (body.get("ID") != null && !r.var("user").equals(str(body.get("ID"))))) {
            throw new Fail(ERR_NOT_FOUND, "The user does not exist.");
        }
        if (str(body.get("PASSWORD")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "The new password is empty.");
        }
        if (!str(user.get("password")).equals(str(body.get("OLDPASSWORD")))) {
            throw new Fail(ERR_PASSWORD, "The old password is incorrect.");
        }
        user.put("password", body.get("PASSWORD"));
        user.put("password_last_modified_time", time(System.currentTimeMillis()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ID", user.get("user_name"));
        return data;
    }

    private Session newSession(String userName) {
        Session s = new Session(userName);
        sessions.put(s.token, s);
        users.get(userName).put("last_login_time", time(s.loginTime));
        return s;
    }

    private Map<String, Object> userView(Map<String, Object> user, Session s) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("user_id", user.get("user_id"));
        v.put("user_name", user.get("user_name"));
        v.put("role_id", user.get("role_id"));
        v.put("scope", user.get("scope"));
        v.put("usergroup", user.get("usergroup"));
        v.put("password_status", "1");
        v.put("password_last_modified_time", user.get("password_last_modified_time"));
        v.put("last_login_time", time(s.loginTime));
        v.put("last_login_client_ip", "127.0.0.1");
        return v;
    }

    // ---- system and licences ----
    private Object esn(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("esn", system.get("esn"));
        return data;
    }

    private void checkEsn(Req r) {
        if (!system.get("esn").equals(r.var("esn"))) {
            throw new Fail(ERR_NOT_FOUND, "No system with ESN " + r.var("esn") + ".");
        }
    }

    private Object activeLicenses(Req r) {
        checkEsn(r);
        List<Object> data = new ArrayList<>();
        if (activeLicense != null) {
            data.add(activeLicense);
        }
        return data;
    }

    private Object inactiveLicenses(Req r) {
        checkEsn(r);
        List<Object> data = new ArrayList<>();
        if (inactiveLicense != null) {
            data.add(inactiveLicense);
        }
        return data;
    }

    private Object inactiveLicenseStatus(Req r) {
        checkEsn(r);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", inactiveLicense == null ? "none" : "uploaded");
        data.put("file_name", inactiveLicense == null ? null : inactiveLicense.get("file_name"));
        return data;
    }

    private Object licenseFeatures(Req r) {
        checkEsn(r);
        List<Object> data = new ArrayList<>();
        for (Object f : licenseFeatures) {
            Map<String, Object> feature = new LinkedHashMap<>(map(f));
            feature.put("status", activeLicense == null ? "inactive" : "active");
            data.add(feature);
        }
        return data;
    }

    private Object uploadLicense(Req r) throws Exception {
        checkEsn(r);
        String contentType = str(r.header("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !m.find()) {
            throw new Fail(ERR_BAD_REQUEST, "The request carries no file.", 400);
        }
        // ISO-8859-1 keeps one char per byte, so the part's bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + m.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            if (name.group(1).isEmpty() || content.isEmpty()) {
                throw new Fail(ERR_BAD_REQUEST, "The licence file is empty.", 400);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Object> license = new LinkedHashMap<>();
            license.put("file_name", name.group(1));
            license.put("size", (long) bytes.length);
            license.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            license.put("esn", system.get("esn"));
            license.put("upload_time", time(System.currentTimeMillis()));
            inactiveLicense = license;
            return license;
        }
        throw new Fail(ERR_BAD_REQUEST, "The request carries no file.", 400);
    }

    private Object activateLicense(Req r) {
        checkEsn(r);
        if (inactiveLicense == null) {
            throw new Fail(ERR_NOT_FOUND, "No licence file has been uploaded.");
        }
        activeLicense = inactiveLicense;
        activeLicense.put("activate_time", time(System.currentTimeMillis()));
        inactiveLicense = null;
        return activeLicense;
    }

    // ---- servers ----
    private Object deployManagerServers(Req r) {
        String ip = r.query("management_internal_ip");
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> s : servers.values()) {
            if (Boolean.TRUE.equals(s.get("added")) && (ip == null || ip.equals(s.get("management_internal_ip")))) {
                data.add(pick(s, "management_internal_ip", "management_ip", "name", "model", "serial_number",
                    "cabinet", "subrack", "slot_number", "role", "authentication_mode", "action_phase"));
            }
        }
        return data;
    }

    private Object clusterServers(Req r) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> s : servers.values()) {
            if (Boolean.TRUE.equals(s.get("added"))) {
                data.add(pick(s, "id", "name", "management_ip", "management_internal_ip", "model", "serial_number",
                    "role", "status", "in_cluster"));
            }
        }
        return data;
    }

    // ---- deploy-service tasks ----
    private Object deployService(Req r) {
        return startDeployTask(r.json(), false);
    }

    private Object retryDeployService(Req r) {
        return startDeployTask(r.json(), true);
    }

    /**
     * Starts (or, for a retry, starts again) the task of a service type on the listed nodes. Each
     * node takes storage.task.millis; a node the deploy manager does not hold fails, and the task
     * fails with it.
     */
    private Object startDeployTask(Map<String, Object> body, boolean retry) {
        String type = str(body.get("service_type"));
        List<Object> ips = body.get("node_ip_set") instanceof List ? list(body.get("node_ip_set")) : null;
        if (!"agent".equals(type) && !"all".equals(type) || ips == null || ips.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "service_type (agent or all) and node_ip_set are required.");
        }
        Map<String, Object> old = deployTasks.get(type);
        if (old != null && "running".equals(old.get("task_status"))) {
            throw new Fail(ERR_CONFLICT, "A " + type + " deploy task is running.");
        }
        if (retry && old == null) {
            throw new Fail(ERR_NOT_FOUND, "No " + type + " deploy task to retry.");
        }
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("service_type", type);
        task.put("task_status", "running");
        task.put("progress", 0L);
        task.put("start_time", time(System.currentTimeMillis()));
        List<Object> nodes = new ArrayList<>();
        for (Object ip : ips) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("management_internal_ip", str(ip));
            node.put("status", "waiting");
            nodes.add(node);
            log(str(ip), "running", (retry ? "retry " : "start ") + type + " service deployment");
        }
        task.put("nodes", nodes);
        deployTasks.put(type, task);
        worker.schedule(() -> stepDeployTask(task, 0), taskMillis, TimeUnit.MILLISECONDS);
        return task;
    }

    private void stepDeployTask(Map<String, Object> task, int index) {
        synchronized (this) {
            List<Object> nodes = list(task.get("nodes"));
            Map<String, Object> node = map(nodes.get(index));
            String ip = str(node.get("management_internal_ip"));
            Map<String, Object> server = servers.get(ip);
            if (server != null && Boolean.TRUE.equals(server.get("added"))) {
                node.put("status", "success");
                log(ip, "success", task.get("service_type") + " service deployed");
            } else {
                node.put("status", "failed");
                log(ip, "failed", "the deploy manager holds no server " + ip);
            }
            task.put("progress", (long) ((index + 1) * 100 / nodes.size()));
            if (index + 1 < nodes.size()) {
                worker.schedule(() -> stepDeployTask(task, index + 1), taskMillis, TimeUnit.MILLISECONDS);
                return;
            }
            boolean failed = nodes.stream().anyMatch(n -> "failed".equals(map(n).get("status")));
            task.put("task_status", failed ? "failed" : "success");
            task.put("end_time", time(System.currentTimeMillis()));
        }
    }

    private void log(String ip, String status, String message) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", time(System.currentTimeMillis()));
        line.put("status", status);
        line.put("message", message);
        nodeLogs.computeIfAbsent(ip, k -> new ArrayList<>()).add(line);
    }

    private Object deployServiceTask(Req r) {
        String type = r.query("service_type");
        if (!"agent".equals(type) && !"all".equals(type)) {
            throw new Fail(ERR_BAD_REQUEST, "service_type must be agent or all.");
        }
        Map<String, Object> task = deployTasks.get(type);
        return task == null ? new LinkedHashMap<>() : task;
    }

    private Object deployServiceTaskLog(Req r) {
        String ip = r.query("management_internal_ip");
        if (ip == null || !nodeLogs.containsKey(ip)) {
            throw new Fail(ERR_NOT_FOUND, "No deploy task log for node " + ip + ".");
        }
        String status = "running";
        for (Map<String, Object> task : deployTasks.values()) {
            for (Object n : list(task.get("nodes"))) {
                if (ip.equals(map(n).get("management_internal_ip"))) {
                    status = str(map(n).get("status"));
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("management_internal_ip", ip);
        data.put("status", status);
        data.put("logs", nodeLogs.get(ip));
        return data;
    }

    // ==== machinery below: route table, requests, replies, seed, JSON, HTTPS ====

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.auth = auth;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    /** A failure answered as an envelope with its code (and HTTP status). */
    static final class Fail extends RuntimeException {
        final long code;
        final int status;

        Fail(long code, String description) {
            this(code, description, 200);
        }

        Fail(long code, String description, int status) {
            super(description);
            this.code = code;
            this.status = status;
        }
    }

    static final class Req {
        final HttpExchange exchange;
        final byte[] body;
        final Map<String, String> vars = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        Session session;
        String setCookie;

        Req(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String var(String name) {
            return vars.get(name);
        }

        String query(String name) {
            return query.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new LinkedHashMap<>();
            }
            Object o;
            try {
                o = new Json(text).value();
            } catch (RuntimeException e) {
                throw new Fail(ERR_BAD_REQUEST, "The body is not JSON: " + e.getMessage());
            }
            if (!(o instanceof Map)) {
                throw new Fail(ERR_BAD_REQUEST, "The body is not a JSON object.");
            }
            return map(o);
        }

        String token() {
            String token = header("X-Auth-Token");
            if (token != null && !token.isEmpty()) {
                return token;
            }
            for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : cookies.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && "X_Auth_Token".equals(kv[0])) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        Req r = null;
        try (InputStream in = ex.getRequestBody()) {
            r = new Req(ex, in.readAllBytes());
            reply = dispatch(r);
        } catch (Fail f) {
            status = f.status;
            reply = envelope(null, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = envelope(null, ERR_BAD_REQUEST, String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " "
            + map(reply).get("result"));
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if (r != null && r.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Req r) throws Exception {
        String path = r.exchange.getRequestURI().getPath();
        String method = r.exchange.getRequestMethod();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                r.vars.put(route.names.get(i), m.group(i + 1));
            }
            synchronized (this) {
                if (route.auth) {
                    r.session = validSession(r.token());
                }
                // Copied under the lock, so the reply never shares state a task thread changes.
                return envelope(copy(route.handler.handle(r)), 0, "");
            }
        }
        throw new Fail(ERR_NOT_FOUND, (pathKnown ? "Method not allowed: " : "No such resource: ") + method + " "
            + path, pathKnown ? 405 : 404);
    }

    private Session validSession(String token) {
        Session s = token == null ? null : sessions.get(token);
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastUsed > sessionTimeoutMillis) {
            sessions.remove(token);
            s = null;
        }
        if (s == null) {
            throw new Fail(ERR_AUTH, "The session does not exist or has expired.");
        }
        s.lastUsed = now;
        return s;
    }

    static Map<String, Object> envelope(Object data, long code, String description) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("description", description);
        result.put("suggestion", "");
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("description", description);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        m.put("result", result);
        m.put("error", error);
        return m;
    }

    // ---- seed ----
    StorageStandIn(Path seedFile) throws IOException {
        Map<String, Object> seed = map(new Json(Files.readString(seedFile)).value());
        system = map(seed.get("system"));
        for (Object u : list(seed.get("users"))) {
            users.put(str(map(u).get("user_name")), map(u));
        }
        for (Object s : list(seed.get("servers"))) {
            servers.put(str(map(s).get("management_internal_ip")), map(s));
        }
        pools = list(seed.getOrDefault("pools", new ArrayList<>()));
        licenseFeatures = list(seed.getOrDefault("license_features", new ArrayList<>()));
        routes();
    }

    // ---- small helpers ----
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, from.get(k));
        }
        return m;
    }

    /** Deep copy through JSON text. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        return (T) new Json(Json.write(o)).value();
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, others Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = read();
            skip();
            if (i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
            return v;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object read() {
            skip();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, read());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                    if (s.charAt(i - 1) != ',') {
                        throw new IllegalArgumentException("expected , or } at " + (i - 1));
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(read());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                    if (s.charAt(i - 1) != ',') {
                        throw new IllegalArgumentException("expected , or ] at " + (i - 1));
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            i++;
            return b.toString();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null || o instanceof Boolean || o instanceof Number) {
                b.append(o);
            } else if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object e : (List<?>) o) {
                    b.append(sep);
                    write(b, e);
                    sep = ",";
                }
                b.append(']');
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }

    // ---- HTTPS server ----
    public static void main(String[] args) throws Exception {
        String host = System.getProperty("storage.host", "127.0.0.1");
        int port = Integer.getInteger("storage.port", 8088);
        Path seed = Paths.get(System.getProperty("storage.seed", "stubs/storage/seed.json"));
        StorageStandIn standIn = new StorageStandIn(seed);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(host)));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("storage stand-in listening on https://" + host + ":" + port);
    }

    /** A fresh RSA key and self-signed certificate, made with the JDK's keytool into a temp file. */
    private static SSLContext selfSignedContext(String host) throws Exception {
        char[] pass = newToken().toCharArray();
        Path dir = Files.createTempDirectory("storage-standin");
        File store = dir.resolve("key.p12").toFile();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize",
            "2048", "-validity", "3650", "-dname", "CN=" + host, "-storetype", "PKCS12", "-keystore",
            store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
            .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        Files.delete(store.toPath());
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
