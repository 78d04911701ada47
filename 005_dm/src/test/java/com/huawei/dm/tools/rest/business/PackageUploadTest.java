package com.huawei.dm.tools.rest.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.cms.SignedPackageMaker;
import com.huawei.dm.tools.cms.SignedPackageMaker.Fault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * Package upload and verification in a copy of the Tomcat 9 that the build lays out: the trust
 * anchor (config/CrtHardCode) is a CA made here, the packages are signed with it, sent as a
 * browser sends them (multipart over HTTPS).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PackageUploadTest {
    @TempDir
    static Path tmp;

    private Path base;

    private Process tomcat;

    private int port;

    private SignedPackageMaker maker;

    private SignedPackageMaker otherCa;

    @BeforeAll
    void startTomcat() throws Exception {
        base = tmp.resolve("tomcat");
        Path source = Paths.get(System.getProperty("dm.tomcat"));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = source.relativize(file).toString();
                Path target = base.resolve(name);
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!name.startsWith("logs/") && !name.startsWith("work/")) {
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        assertEquals(0, new ProcessBuilder("bin/dm-https-setup.sh").directory(base.toFile()).inheritIO().start()
            .waitFor());
        maker = new SignedPackageMaker("dm-package-ca");
        otherCa = new SignedPackageMaker("other-ca");
        maker.writeTrustAnchor(base.resolve("dm/webapp/WEB-INF/classes"));

        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("./catalina.sh", "run").directory(base.resolve("bin").toFile())
            .redirectErrorStream(true).redirectOutput(base.resolve("logs/run.out").toFile());
        builder.environment().put("CATALINA_HOME", base.toString());
        builder.environment().put("CATALINA_BASE", base.toString());
        builder.environment().put("CATALINA_OPTS", "-Ddm.https.port=" + port + " -Ddm.shutdown.port=-1");
        tomcat = builder.start();
        for (int i = 0; i < 120; i++) {
            try {
                request("GET", "deployment/packages_information", null, null);
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
    }

    @AfterAll
    void stopTomcat() throws Exception {
        tomcat.destroy();
        tomcat.waitFor(30, TimeUnit.SECONDS);
    }

    @Test
    void basicPackageIsVerifiedStoredAndListed() throws Exception {
        assertEquals(0, upload("packages", maker, SignedPackageMaker.BASIC, Fault.NONE));
        assertEquals("[{\"name\":\"" + SignedPackageMaker.BASIC + "\",\"port\":" + port + "}]",
            new String(Files.readAllBytes(base.resolve("dm/package/package.json")), StandardCharsets.UTF_8));
        JSONObject info = data("GET", "deployment/packages_information", null);
        assertEquals(SignedPackageMaker.BASIC, info.getString("package_name"));
        assertEquals("1.0.0.SPC001", info.getString("verion"));
        assertEquals("20240105120000", info.getString("release_time"));
        assertEquals(0, code("POST", "deployment/package_validaty", validaty(SignedPackageMaker.BASIC, "basic")));
    }

    @Test
    void basicPackageFailingItsChecksIsRefusedAndNotListed() throws Exception {
        assertEquals(1000073, upload("packages", maker, SignedPackageMaker.BASIC, Fault.ONE_BYTE_CHANGED));
        assertEquals("{}", data("GET", "deployment/packages_information", null).toJSONString());
        assertEquals(1000073, upload("packages", otherCa, SignedPackageMaker.BASIC, Fault.NONE));
        assertEquals(1000073, upload("packages", maker, SignedPackageMaker.BASIC, Fault.NO_SIGNATURE));
        assertEquals("{}", data("GET", "deployment/packages_information", null).toJSONString());
    }

    @Test
    void hotPatchPackage() throws Exception {
        assertEquals(0, upload("packages", maker, SignedPackageMaker.BASIC, Fault.NONE));
        assertEquals(1000073, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH, Fault.ONE_BYTE_CHANGED));
        assertEquals(48322165, upload("hotpatch_packages", otherCa, SignedPackageMaker.HOT_PATCH, Fault.NONE));
        assertEquals(1000077, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH, Fault.NO_SIGNATURE));
        // the CA's CRL in the package revokes the signing certificate
        assertEquals(48322165, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH,
            Fault.SIGNER_REVOKED));
        assertEquals("{}", data("GET", "deployment/hotpatch_packages", null).toJSONString());

        assertEquals(0, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH, Fault.NONE));
        JSONObject info = data("GET", "deployment/hotpatch_packages", null);
        assertEquals(SignedPackageMaker.HOT_PATCH, info.getString("package_name"));
        assertEquals("1.0.0.SPH001", info.getString("version"));
        assertEquals(0, code("POST", "deployment/package_validaty", validaty(SignedPackageMaker.HOT_PATCH,
            "hot_patch")));
        assertEquals(0, code("DELETE", "deployment/hotpatch_packages", null));
        // the patch is taken up again from the record of the HTTPS connector's port (found through
        // JMX), and a basic package of another version does not fit it
        assertEquals(1000079, code("POST", "deployment/package_validaty",
            validaty("DMStorage_2.0.0.SPC001_20240105120000.tar.gz", "basic")));
    }

    @Test
    void obsAndDataPilotPackagesNeedTheManagementServers() throws Exception {
        assertEquals(48322127, upload("obs_packages", maker, SignedPackageMaker.OBS, Fault.NONE));
        assertEquals(1000027, upload("dataPilot_packages", maker, SignedPackageMaker.DATA_PILOT, Fault.NONE));
        assertEquals(0, code("DELETE", "deployment/obs_packages", null));
        assertEquals("{}", data("GET", "deployment/obs_packages_information", null).toJSONString());
        assertEquals(0, code("DELETE", "deployment/dataPilot_packages", null));
        assertEquals("{}", data("GET", "deployment/dataPilot_packages_information", null).toJSONString());

        // the management servers (a node of the local sshd, stubs/node/setup.sh), product pacific
        assertEquals(0, code("POST", "deployment/management_servers", "{\"server_list\":[{\"management_ip\":"
            + "\"127.0.0.2\",\"authentication_mode\":\"password\",\"user_name\":\"dmnode\","
            + "\"password\":\"dmnode-pw\",\"root_password\":\"dmroot-pw\"}]}"));
        assertEquals(0, code("PUT", "deployment/management_servers", "{\"server_list\":[{\"management_ip\":"
            + "\"127.0.0.2\"}],\"product_name\":\"pacific\",\"solution_scenario\":\"generic\","
            + "\"preinstall\":false,\"deploy_mode\":\"normal\",\"account_settings\":[]}"));
        assertEquals(0, upload("obs_packages", maker, SignedPackageMaker.OBS, Fault.NONE));
        assertEquals(SignedPackageMaker.OBS,
            data("GET", "deployment/obs_packages_information", null).getString("obs_package_name"));
        assertEquals(0, upload("dataPilot_packages", maker, SignedPackageMaker.DATA_PILOT, Fault.NONE));
        assertEquals(SignedPackageMaker.DATA_PILOT,
            data("GET", "deployment/dataPilot_packages_information", null).getString("dataPilot_package_name"));
        assertEquals(1000077, upload("obs_packages", maker, SignedPackageMaker.OBS, Fault.NO_SIGNATURE));
        assertEquals(48322165, upload("dataPilot_packages", otherCa, SignedPackageMaker.DATA_PILOT, Fault.NONE));
    }

    private static String validaty(String name, String type) {
        return "{\"package_name\":\"" + name + "\",\"package_type\":\"" + type + "\",\"package_size\":\"14000\"}";
    }

    /** result code of a multipart upload of the package made with the fault given */
    private long upload(String kind, SignedPackageMaker signer, String name, Fault fault) throws Exception {
        Path file = signer.makePackage(tmp.resolve("packages").resolve(fault.name()), name, fault);
        String boundary = "----dm-package-" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
            + "\"\r\nContent-Type: application/gzip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(file));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(request("POST", "deployment/" + kind, body.toByteArray(),
            "multipart/form-data; boundary=" + boundary)).getJSONObject("result").getLongValue("code");
    }

    private long code(String method, String uri, String json) throws Exception {
        return JSON.parseObject(request(method, uri, json == null ? null : json.getBytes(StandardCharsets.UTF_8),
            "application/json")).getJSONObject("result").getLongValue("code");
    }

    private JSONObject data(String method, String uri, String json) throws Exception {
        JSONObject answer = JSON.parseObject(request(method, uri, json == null ? null
            : json.getBytes(StandardCharsets.UTF_8), "application/json"));
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    private String request(String method, String uri, byte[] body, String contentType) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/api/v2/" + uri)
            .openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Language", "en");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
