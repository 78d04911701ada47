/*
 * Stand-in for the cloud platform that the REST converter (com.huawei.rest, FufuRestServiceImpl)
 * registers the storage cluster with and sends alarms to: the outside host that
 * system_config.dsmp_url and system_config.alarm_url point at. Not the real platform: a small
 * program written from the converter's calls. It checks the HMAC-SHA1 signature of every request,
 * hands out cloud, data unit and alarm ids, keeps what it registered in memory and records every
 * request it receives.
 *
 * Start (JDK 17, no other jar): java [-D...] stubs/platform/PlatformStandIn.java
 *   -Dplatform.host=127.0.0.1   loopback address to listen on (plain HTTP)
 *   -Dplatform.port=8090        port
 *   -Dplatform.key.id=...       the storage key id the converter sends (its storageKeyId setting)
 *   -Dplatform.key=...          the storage key shared with the converter (its storageKey setting);
 *                               both made at random and printed at start when not given
 * It prints "platform stand-in listening on http://HOST:PORT" once ready.
 *
 * Signature (as the converter computes it): Base64(HMAC-SHA1(text, storage key)), text =
 * METHOD&version=4.0&date=<Date header>&storagekeyid=<StorageKeyID header>, then &name=value for
 * the ids in the path (DELETE) or for every key of the JSON body in the order received, nested
 * objects flattened into their keys. Headers: version (4.0), Date, StorageKeyID, Signature.
 *
 * Routes (replies are JSON {"code": "200" on success, "message", and the id handed out}):
 *   POST   /cloud/add                         register a cluster -> cloudid
 *   DELETE /cloud/{cloudid}                   unregister it (and its data units)
 *   POST   /dataunit/add                      register a node (body cloudid, dataunitip...) -> dataunitid
 *   DELETE /dataunit/{cloudid}/{dataunitid}   unregister it
 *   POST   /cloud/alarm                       an alarm (body cloudid, time, type, paramter{...}) -> alarmid
 *   POST   /cloud/recover                     its recovery (body alarmid, time, describe{...})
 *   GET    /platform/state                    clouds with their data units and alarms (unsigned)
 *   GET    /platform/records                  every request received, in order (unsigned)
 *   POST   /platform/call                     the platform's own signed request to the converter
 *          {method, url, params: {path variable: value, in the converter's order}, body: {...}}
 *          -> status, the headers sent (version, Date, StorageKeyID, Signature), sent body, reply
 * A missing or wrong signature answers HTTP 401 {"code": "401"}; an unknown id HTTP 404
 * {"code": "404"}; a body that is not a JSON object HTTP 400 {"code": "400"}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformStandIn {
    private final String keyId;
    private final String key;

    // ---- state (guarded by this) ----
    /** Registered clusters by cloud id: the register body, "dataunits" and "alarms" by id. */
    private final Map<String, Map<String, Object>> clouds = new LinkedHashMap<>();
    /** Every request received: method, path, headers, body, signature check, reply. */
    private final List<Object> records = new ArrayList<>();

    PlatformStandIn(String keyId, String key) {
        this.keyId = keyId;
        this.key = key;
    }

    /** A reply: HTTP status and JSON body. */
    static final class Reply {
        final int status;
        final Map<String, Object> body = new LinkedHashMap<>();

        Reply(int status, String code, String message) {
            this.status = status;
            body.put("code", code);
            body.put("message", message);
        }

        Reply with(String name, Object value) {
            body.put(name, value);
            return this;
        }
    }

    static Reply ok() {
        return new Reply(200, "200", "success");
    }

    static Reply notFound(String what) {
        return new Reply(404, "404", what + " does not exist");
    }

    private synchronized Reply dispatch(String method, String path, Map<String, String> headers, Object body) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        if ("GET".equals(method) && p.length == 2 && "platform".equals(p[0])) {
            if ("state".equals(p[1])) {
                return ok().with("clouds", Json.copy(clouds));
            }
            if ("records".equals(p[1])) {
                return ok().with("records", Json.copy(records));
            }
        }
        List<String[]> signed = new ArrayList<>();
        boolean known = true;
        if ("DELETE".equals(method) && p.length == 2 && "cloud".equals(p[0])) {
            signed.add(new String[] {"cloudid", p[1]});
        } else if ("DELETE".equals(method) && p.length == 3 && "dataunit".equals(p[0])) {
            signed.add(new String[] {"cloudid", p[1]});
            signed.add(new String[] {"dataunitid", p[2]});
        } else if ("POST".equals(method) && (path.equals("/cloud/add") || path.equals("/dataunit/add")
            || path.equals("/cloud/alarm") || path.equals("/cloud/recover"))) {
            if (!(body instanceof Map)) {
                return new Reply(400, "400", "the body is not a JSON object");
            }
            flatten(map(body), signed);
        } else {
            known = false;
        }
        if (!known) {
            return new Reply(404, "404", "no such resource: " + method + " " + path);
        }
        String problem = checkSignature(method, headers, signed);
        if (problem != null) {
            return new Reply(401, "401", problem);
        }
        Map<String, Object> b = body instanceof Map ? map(body) : new LinkedHashMap<>();
        if (path.equals("/cloud/add")) {
            return addCloud(b);
        }
        if (path.equals("/dataunit/add")) {
            return addDataUnit(b);
        }
        if (path.equals("/cloud/alarm")) {
            return addAlarm(b);
        }
        if (path.equals("/cloud/recover")) {
            return recoverAlarm(b);
        }
        if (p.length == 2) {
            return clouds.remove(p[1]) == null ? notFound("cloud " + p[1]) : ok();
        }
        Map<String, Object> cloud = clouds.get(p[1]);
        if (cloud == null || map(cloud.get("dataunits")).remove(p[2]) == null) {
            return notFound("data unit " + p[2] + " of cloud " + p[1]);
        }
        return ok();
    }

    private Reply addCloud(Map<String, Object> body) {
        String cloudId = UUID.randomUUID().toString();
        Map<String, Object> cloud = new LinkedHashMap<>(body);
        cloud.put("cloudid", cloudId);
        cloud.put("registered", now());
        cloud.put("dataunits", new LinkedHashMap<String, Object>());
        cloud.put("alarms", new LinkedHashMap<String, Object>());
        clouds.put(cloudId, cloud);
        return ok().with("cloudid", cloudId);
    }

    private Reply addDataUnit(Map<String, Object> body) {
        Map<String, Object> cloud = clouds.get(str(body.get("cloudid")));
        if (cloud == null) {
            return notFound("cloud " + body.get("cloudid"));
        }
        String dataUnitId = UUID.randomUUID().toString();
        Map<String, Object> dataUnit = new LinkedHashMap<>(body);
        dataUnit.put("dataunitid", dataUnitId);
        dataUnit.put("registered", now());
        map(cloud.get("dataunits")).put(dataUnitId, dataUnit);
        return ok().with("dataunitid", dataUnitId);
    }

    private Reply addAlarm(Map<String, Object> body) {
        Map<String, Object> cloud = clouds.get(str(body.get("cloudid")));
        if (cloud == null) {
            return notFound("cloud " + body.get("cloudid"));
        }
        String alarmId = UUID.randomUUID().toString();
        Map<String, Object> alarm = new LinkedHashMap<>(body);
        alarm.put("alarmid", alarmId);
        alarm.put("recovered", null);
        map(cloud.get("alarms")).put(alarmId, alarm);
        return ok().with("alarmid", alarmId);
    }

    private Reply recoverAlarm(Map<String, Object> body) {
        String alarmId = str(body.get("alarmid"));
        for (Map<String, Object> cloud : clouds.values()) {
            Map<String, Object> alarm = map(map(cloud.get("alarms")).get(alarmId));
            if (alarm != null) {
                alarm.put("recovered", body);
                return ok();
            }
        }
        return notFound("alarm " + alarmId);
    }

    /** The body's keys in the order received; an object's keys take its place. */
    private static void flatten(Map<String, Object> body, List<String[]> out) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (e.getValue() instanceof Map) {
                flatten(map(e.getValue()), out);
            } else {
                Object v = e.getValue();
                out.add(new String[] {e.getKey(), v instanceof List ? Json.write(v) : String.valueOf(v)});
            }
        }
    }

    /** null when the signature is right, else what is wrong. */
    private String checkSignature(String method, Map<String, String> headers, List<String[]> signed) {
        String signature = headers.get("signature");
        String date = headers.get("date");
        String storageKeyId = headers.get("storagekeyid");
        if (signature == null || date == null || storageKeyId == null) {
            return "Signature, Date and StorageKeyID headers are required";
        }
        if (!"4.0".equals(headers.get("version"))) {
            return "version must be 4.0";
        }
        if (!keyId.equals(storageKeyId)) {
            return "unknown storage key id " + storageKeyId;
        }
        try {
            String expected = sign(method, date, storageKeyId, signed);
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                return "signature mismatch";
            }
        } catch (Exception e) {
            return "signature check failed: " + e;
        }
        return null;
    }

    /** Base64(HMAC-SHA1(METHOD&version=4.0&date=..&storagekeyid=..&name=value.., key)). */
    private String sign(String method, String date, String storageKeyId, List<String[]> signed) throws Exception {
        StringBuilder text = new StringBuilder(method).append("&version=4.0&date=").append(date)
            .append("&storagekeyid=").append(storageKeyId);
        for (String[] kv : signed) {
            text.append('&').append(kv[0]).append('=').append(kv[1]);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The platform's request to the converter, signed the way the converter's AuthenticationAspect
     * checks it: the path variables in the given order, then the body's keys as sent.
     */
    private Reply call(Object request) throws Exception {
        if (!(request instanceof Map)) {
            return new Reply(400, "400", "the body is not a JSON object");
        }
        Map<String, Object> req = map(request);
        String method = str(req.get("method")).toUpperCase(Locale.ROOT);
        List<String[]> signed = new ArrayList<>();
        if (req.get("params") instanceof Map) {
            map(req.get("params")).forEach((k, v) -> signed.add(new String[] {k, str(v)}));
        }
        String body = null;
        if (req.get("body") instanceof Map) {
            flatten(map(req.get("body")), signed);
            body = Json.write(req.get("body"));
        }
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        Map<String, Object> headers = new LinkedHashMap<>();
        headers.put("version", "4.0");
        headers.put("Date", date);
        headers.put("StorageKeyID", keyId);
        headers.put("Signature", sign(method, date, keyId, signed));
        HttpURLConnection connection = (HttpURLConnection) new URL(str(req.get("url"))).openConnection();
        connection.setRequestMethod(method);
        headers.forEach((k, v) -> connection.setRequestProperty(k, str(v)));
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Object reply;
        try {
            reply = new Json(text).value();
        } catch (RuntimeException e) {
            reply = text;
        }
        return ok().with("status", status).with("headers", headers).with("sent", body).with("reply", reply);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        Reply reply;
        Object body = null;
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            body = text.isEmpty() ? null : new Json(text).value();
            reply = "POST".equals(method) && "/platform/call".equals(path) ? call(body)
                : dispatch(method, path, headers, body);
        } catch (RuntimeException e) {
            reply = new Reply(400, "400", "the body is not JSON: " + e.getMessage());
        } catch (Exception e) {
            reply = new Reply(502, "502", "the call failed: " + e);
        }
        if (!path.startsWith("/platform/")) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("time", now());
            record.put("method", method);
            record.put("path", path);
            record.put("date", headers.get("date"));
            record.put("storagekeyid", headers.get("storagekeyid"));
            record.put("signature", headers.get("signature"));
            record.put("body", body);
            record.put("reply", reply.body);
            synchronized (this) {
                records.add(record);
            }
        }
        System.out.println(method + " " + path + " -> " + reply.status + " " + reply.body.get("message"));
        byte[] bytes = Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- small helpers ----
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Minimal JSON: objects become LinkedHashMap (keys in the order received), arrays ArrayList,
     * numbers BigDecimal (their text kept, as the converter's JSON library prints them).
     */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        static Object copy(Object o) {
            return new Json(write(o)).value();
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
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (i < s.length() && s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                    return object ? m : l;
                }
                while (true) {
                    skip();
                    if (object) {
                        String k = string();
                        skip();
                        expect(':');
                        m.put(k, read());
                    } else {
                        l.add(read());
                    }
                    skip();
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("unexpected end");
                    }
                    char next = s.charAt(i++);
                    if (next == (object ? '}' : ']')) {
                        return object ? m : l;
                    }
                    if (next != ',') {
                        throw new IllegalArgumentException("expected , at " + (i - 1));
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
            if (start == i) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return new BigDecimal(s.substring(start, i));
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

    // ---- HTTP server ----
    public static void main(String[] args) throws Exception {
        String host = System.getProperty("platform.host", "127.0.0.1");
        int port = Integer.getInteger("platform.port", 8090);
        String keyId = System.getProperty("platform.key.id");
        String key = System.getProperty("platform.key");
        if (keyId == null || key == null) {
            SecureRandom random = new SecureRandom();
            byte[] b = new byte[16];
            random.nextBytes(b);
            keyId = keyId != null ? keyId : "key-" + HexFormat.of().formatHex(b, 0, 4);
            key = key != null ? key : HexFormat.of().formatHex(b);
            System.out.println("storage key id " + keyId + " storage key " + key);
        }
        PlatformStandIn standIn = new PlatformStandIn(keyId, key);
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("platform stand-in listening on http://" + host + ":" + port);
    }
}
