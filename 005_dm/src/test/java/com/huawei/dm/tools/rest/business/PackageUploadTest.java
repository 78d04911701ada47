/*
 * Exercises the deployment manager's package REST calls in a Tomcat copy. Each test builds a gzip
 * package with a SignedPackageMaker, which may be damaged by a Fault, uploads it as multipart and
 * reads the result code from the JSON answer. The trust anchor is written before start, so maker's
 * CA is the one the server accepts and otherCa acts as a foreign signer. One Tomcat serves every
 * test of the class, so stored packages and the management servers added in one test remain for
 * the tests that run after it.
 */
package com.huawei.dm.tools.rest.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.DmTomcat;
import com.huawei.dm.tools.cms.SignedPackageMaker;
import com.huawei.dm.tools.cms.SignedPackageMaker.Fault;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
    /**
     * Static and shared: the class-wide Tomcat and every package file live under it, and with the
     * per-class lifecycle the instance fields below are also set only once.
     */
    @TempDir
    static Path tmp;

    private DmTomcat dm;

    private SignedPackageMaker maker;

    private SignedPackageMaker otherCa;

    @BeforeAll
    void startTomcat() throws Exception {
        dm = new DmTomcat(tmp);
        maker = new SignedPackageMaker("dm-package-ca");
        otherCa = new SignedPackageMaker("other-ca");
        // Done before dm.start, so the anchor file is already in the webapp's classes directory
        // when the webapp starts.
        maker.writeTrustAnchor(dm.base.resolve("dm/webapp/WEB-INF/classes"));
        dm.start();
    }

    @AfterAll
    void stopTomcat() throws Exception {
        dm.stop();
    }

    @Test
    void basicPackageIsVerifiedStoredAndListed() throws Exception {
        assertEquals(0, upload("packages", maker, SignedPackageMaker.BASIC, Fault.NONE));
        // The exact string match means package.json holds exactly one entry, carrying the package
        // name and this Tomcat's own port.
        assertEquals("[{\"name\":\"" + SignedPackageMaker.BASIC + "\",\"port\":" + dm.port() + "}]",
            DmTomcat.read(dm.base.resolve("dm/package/package.json")));
        JSONObject info = dm.data("GET", "deployment/packages_information", null);
        assertEquals(SignedPackageMaker.BASIC, info.getString("package_name"));
        assertEquals("1.0.0.SPC001", info.getString("verion"));
        assertEquals("20240105120000", info.getString("release_time"));
        // validaty builds the check body; code 0 means the stored basic package answers for this
        // name and type.
        assertEquals(0, code("POST", "deployment/package_validaty", validaty(SignedPackageMaker.BASIC, "basic")));
    }

    @Test
    void basicPackageFailingItsChecksIsRefusedAndNotListed() throws Exception {
        // For basic packages a changed byte, a foreign CA and a missing signature all give the
        // same refusal code, and the empty information reads show that nothing refused was stored.
        assertEquals(1000073, upload("packages", maker, SignedPackageMaker.BASIC, Fault.ONE_BYTE_CHANGED));
        assertEquals("{}", dm.data("GET", "deployment/packages_information", null).toJSONString());
        assertEquals(1000073, upload("packages", otherCa, SignedPackageMaker.BASIC, Fault.NONE));
        assertEquals(1000073, upload("packages", maker, SignedPackageMaker.BASIC, Fault.NO_SIGNATURE));
        assertEquals("{}", dm.data("GET", "deployment/packages_information", null).toJSONString());
    }

    @Test
    void hotPatchPackage() throws Exception {
        assertEquals(0, upload("packages", maker, SignedPackageMaker.BASIC, Fault.NONE));
        // Unlike basic uploads, hot patch refusals differ by fault: the changed byte, the foreign
        // CA (also given for the revoked signer) and the missing signature each get their own
        // code.
        assertEquals(1000073, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH, Fault.ONE_BYTE_CHANGED));
        assertEquals(48322165, upload("hotpatch_packages", otherCa, SignedPackageMaker.HOT_PATCH, Fault.NONE));
        assertEquals(1000077, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH, Fault.NO_SIGNATURE));
        // the CA's CRL in the package revokes the signing certificate
        assertEquals(48322165, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH,
            Fault.SIGNER_REVOKED));
        // None of the refused hot patch uploads left a record behind.
        assertEquals("{}", dm.data("GET", "deployment/hotpatch_packages", null).toJSONString());

        assertEquals(0, upload("hotpatch_packages", maker, SignedPackageMaker.HOT_PATCH, Fault.NONE));
        JSONObject info = dm.data("GET", "deployment/hotpatch_packages", null);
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
        // Before any management servers exist, the OBS and DataPilot uploads are refused with
        // their own codes, and both deletes still answer 0 and leave empty information reads.
        assertEquals(48322127, upload("obs_packages", maker, SignedPackageMaker.OBS, Fault.NONE));
        assertEquals(1000027, upload("dataPilot_packages", maker, SignedPackageMaker.DATA_PILOT, Fault.NONE));
        assertEquals(0, code("DELETE", "deployment/obs_packages", null));
        assertEquals("{}", dm.data("GET", "deployment/obs_packages_information", null).toJSONString());
        assertEquals(0, code("DELETE", "deployment/dataPilot_packages", null));
        assertEquals("{}", dm.data("GET", "deployment/dataPilot_packages_information", null).toJSONString());

        // the management servers (a node of the local sshd, stubs/node/setup.sh), product pacific
        assertEquals(0, code(dm.addManagementServers("127.0.0.2")));
        assertEquals(0, code(dm.configureManagementServers("generic", false, "", "127.0.0.2")));
        // an architecture in the name is checked on the primary node over SSH; that session ends again
        long sessions = sshSessionsToTheNode();
        assertEquals(0, code("POST", "deployment/package_validaty",
            validaty("DM-VALUE-ADDEDSERVICE10-1.0.0-x86_64.tar.gz", "datapilot")));
        // Polls up to 50 times at 100 ms, about 5 s, for the count to fall back; the assert after
        // it fails if the check's SSH session is still open.
        for (int i = 0; i < 50 && sshSessionsToTheNode() > sessions; i++) {
            Thread.sleep(100);
        }
        assertEquals(sessions, sshSessionsToTheNode());
        // With the servers configured, the same OBS and DataPilot uploads now succeed and appear
        // in the information reads.
        assertEquals(0, upload("obs_packages", maker, SignedPackageMaker.OBS, Fault.NONE));
        assertEquals(SignedPackageMaker.OBS,
            dm.data("GET", "deployment/obs_packages_information", null).getString("obs_package_name"));
        assertEquals(0, upload("dataPilot_packages", maker, SignedPackageMaker.DATA_PILOT, Fault.NONE));
        assertEquals(SignedPackageMaker.DATA_PILOT,
            dm.data("GET", "deployment/dataPilot_packages_information", null).getString("dataPilot_package_name"));
        assertEquals(1000077, upload("obs_packages", maker, SignedPackageMaker.OBS, Fault.NO_SIGNATURE));
        assertEquals(48322165, upload("dataPilot_packages", otherCa, SignedPackageMaker.DATA_PILOT, Fault.NONE));
    }

    private static String validaty(String name, String type) {
        // package_size is sent as a JSON string, not a number.
        return "{\"package_name\":\"" + name + "\",\"package_type\":\"" + type + "\",\"package_size\":\"14000\"}";
    }

    /** TCP connections that the node's sshd (127.0.0.2:22) has established */
    private static long sshSessionsToTheNode() throws IOException {
        // Each row of the kernel's IPv4 TCP table is trimmed and split on whitespace; column 1 is
        // the local address and column 3 the state, and the header row never matches the filter.
        return Files.readAllLines(Paths.get("/proc/net/tcp")).stream().map(line -> line.trim().split("\\s+"))
            .filter(row -> "0200007F:0016".equals(row[1]) && "01".equals(row[3])).count();
    }

    /** result code of a multipart upload of the package made with the fault given */
    private long upload(String kind, SignedPackageMaker signer, String name, Fault fault) throws Exception {
        // Each fault gets its own directory, so a good package and a damaged one with the same
        // name are kept in separate files.
        Path file = signer.makePackage(tmp.resolve("packages").resolve(fault.name()), name, fault);
        return code(dm.upload("deployment/" + kind, name, "application/gzip", Files.readAllBytes(file),
            "Accept-Language", "en"));
    }

    private long code(String method, String uri, String json) throws Exception {
        return code(dm.request(method, uri, json, "Accept-Language", "en"));
    }

    private static long code(Object[] answer) {
        // The status is asserted first with the body as the message, so a non-200 answer shows
        // what the server sent; getLongValue gives 0 when the code is absent.
        assertEquals(200, answer[0], (String) answer[1]);
        return JSON.parseObject((String) answer[1]).getJSONObject("result").getLongValue("code");
    }
}
