package com.huawei.rest;

import static com.huawei.rest.StandInProcess.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.rest.config.AlarmScheduleTask;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.resp.AlarmInfoQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.alarm.AlarmMapper;
import com.huawei.rest.util.AuthUtil;
import com.huawei.rest.util.ContextHolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The REST converter on 127.0.18.1 with the signature check on, the storage stand-in on
 * 127.0.18.1:8088 (nodes 1 and 2, 127.0.18.11/.12) and the platform stand-in on 127.0.18.2:18890
 * (key-18/secret-18); the cluster and node 1 registered with the platform, so alarms are on.
 */
@SpringBootTest(classes = SpringBootStart.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"server.address=127.0.18.1", "server.signature.auth.switch=1"})
@Import(SpringBootStartTest.TempDatabase.class)
@DirtiesContext
class SignedRequestsAndAlarmsJobsTest {
    private static final String STORAGE = "https://127.0.18.1:8088";
    private static final String PLATFORM = "http://127.0.18.2:18890";

    private static StandInProcess storage;
    private static StandInProcess platform;

    @LocalServerPort
    private int port;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ConfigService configService;

    @Autowired
    private AlarmScheduleTask alarmScheduleTask;

    @BeforeAll
    static void startStandIns() throws Exception {
        String seed = StandInProcess.storageSeed("127.0.18", Constant.SlotType.OCEANSTOR_PACIFIC_9550, 1);
        JSONObject parsed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        parsed.getJSONArray("servers").getJSONObject(0).getJSONArray("disks").getJSONObject(1).put("serial_number", "SN-14");
        Files.write(Paths.get(seed), parsed.toJSONString().getBytes(StandardCharsets.UTF_8));
        storage = new StandInProcess("storage/StorageStandIn.java", "-Dstorage.host=127.0.18.1", "-Dstorage.seed=" + seed);
        // key-18/secret-18 are the same pair that registered() stores as storageKeyId/storageKey,
        // so the platform's signatures match what the converter checks.
        platform = new StandInProcess("platform/PlatformStandIn.java", "-Dplatform.host=127.0.18.2",
            "-Dplatform.port=18890", "-Dplatform.key.id=key-18", "-Dplatform.key=secret-18");
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        storage.close();
        platform.close();
    }

    private String url(String path) {
        // The test calls the converter unsigned on its random port under /cloudapi; only
        // platformCall goes through the platform's signing.
        return "http://127.0.18.1:" + port + "/cloudapi" + path;
    }

    private JSONObject converter(String method, String path, String body) throws Exception {
        return call(method, url(path), body);
    }

    private JSONObject systemConfig() throws Exception {
        return converter("GET", "/system/config", null).getJSONObject("systemConfig");
    }

    private JSONObject node1() throws Exception {
        return converter("GET", "/node/1/config", null).getJSONArray("nodeConfigArray").getJSONObject(0);
    }

    /** The platform stand-in's signed request to the converter. */
    private JSONObject platformCall(String method, String path, JSONObject params, JSONObject body) throws Exception {
        return call("POST", PLATFORM + "/platform/call", new JSONObject(true).fluentPut("method", method)
            .fluentPut("url", url(path)).fluentPut("params", params).fluentPut("body", body).toJSONString());
    }

    private static JSONObject storageCall(String method, String path, String body) throws Exception {
        // Every storage call logs in again for a fresh token and passes it as X-Auth-Token; no
        // token is kept between calls.
        String token = call("POST", STORAGE + "/api/v2/aa/sessions",
            "{\"user_name\":\"ges_user\",\"password\":\"Storage@123\"}").getJSONObject("data").getString("x_auth_token");
        return call(method, STORAGE + path, body, "X-Auth-Token", token);
    }

    private static JSONObject platformAlarms(String cloudId) throws Exception {
        return call("GET", PLATFORM + "/platform/state", null).getJSONObject("clouds").getJSONObject(cloudId)
            .getJSONObject("alarms");
    }

    private static JSONObject json(Object... keysAndValues) {
        // The object keeps insertion order, and arguments alternate key and value, so the count
        // must be even; for example, json("a", 1, "b", 2) gives {"a":1,"b":2}.
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each 500 ms sleep, so one that already holds returns at
        // once; after 75 s the assertTrue fails the test.
        long end = System.currentTimeMillis() + 75_000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end, "not done within 75 s");
            Thread.sleep(500);
        }
    }

    /** The platform's keys and URLs, the cluster and node 1 registered with the platform. */
    @BeforeEach
    void registered() throws Exception {
        // what SpringBootStart.main does with the context it starts
        ContextHolder.getInstance().setApplicationContext(context);
        for (String[] kv : new String[][] {{"thirdPartySwitch", "1"}, {"storagePassword", "Storage@123"},
            {"storageKeyId", "key-18"}, {"storageKey", "secret-18"}, {"dsmpUrl", PLATFORM}, {"alarmUrl", PLATFORM}}) {
            assertEquals("0", converter("POST", "/system/config", json(kv[0], kv[1]).toJSONString()).getString("code"));
        }
        // Once a test has registered, systemSwitch reads "1" and later tests skip this block;
        // within it, GET /node/config is sent before the cluster and node 1 are added, and its
        // answer is not checked.
        if (!"1".equals(systemConfig().getString("systemSwitch"))) {
            converter("GET", "/node/config", null);
            assertEquals("0", converter("PUT", "/system/add", null).getString("code"));
            assertEquals("0", converter("POST", "/node/add", "{\"nodeId\":\"1\"}").getString("code"));
        }
    }

    @Test
    void signedRequestPassesAndAlteredOnesAreRefused() throws Exception {
        String cloudId = systemConfig().getString("cloudId");
        JSONObject signed = platformCall("PUT", "/cloud/setalarmvalue", null,
            json("cloudid", cloudId, "setcpuusage", 80, "setiowait", "1.5"));
        // Status 200 and a reply other than "Permission Deny" show the signature was accepted, and
        // the threshold of 80 read back from storage shows the change was applied.
        assertEquals(200, signed.getIntValue("status"));
        assertFalse("Permission Deny".equals(signed.getJSONObject("reply").getString("message")), signed.toJSONString());
        assertEquals(80, storageCall("GET", "/api/v2/data_service/alarm_threshold", null).getJSONObject("data")
            .getIntValue("cpu_utilization_threshold"));

        // the same request, headers and signature with one byte of the body changed
        JSONObject headers = signed.getJSONObject("headers");
        String[] sameHeaders = {"version", "4.0", "Date", headers.getString("Date"), "StorageKeyID", "key-18",
            "Signature", headers.getString("Signature")};
        // This relies on json() keeping its order, so the sent body contains ":80," between
        // setcpuusage and setiowait; the captured signature then no longer fits the body.
        String changed = signed.getString("sent").replace(":80,", ":81,");
        assertEquals("Permission Deny", call("PUT", url("/cloud/setalarmvalue"), changed, sameHeaders).getString("message"));
        // that body rightly signed, but dated an hour back, as a request replayed an hour later
        String hourAgo = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1));
        // The signed string is the method, version, date and key id, followed by the body fields
        // in order, all under HMAC-SHA1 with secret-18; the values match the changed body, so only
        // the stale date gets it refused.
        String signature = AuthUtil.hmacSha1Encrypt("PUT&version=4.0&date=" + hourAgo + "&storagekeyid=key-18&cloudid="
            + cloudId + "&setcpuusage=81&setiowait=1.5", "secret-18");
        assertEquals("Permission Deny", call("PUT", url("/cloud/setalarmvalue"), changed, "version", "4.0", "Date",
            hourAgo, "StorageKeyID", "key-18", "Signature", signature).getString("message"));
        // Neither refused request changed the stored threshold.
        assertEquals(80, storageCall("GET", "/api/v2/data_service/alarm_threshold", null).getJSONObject("data")
            .getIntValue("cpu_utilization_threshold"));

        // path variables are signed in the order the settings give (cloudid, cloudname)
        assertEquals("Permission Deny", platformCall("PUT", "/cloud/" + cloudId + "/renamed",
            json("cloudname", "renamed", "cloudid", cloudId), null).getJSONObject("reply").getString("message"));
        // The request with the path values signed in the wrong order was refused without renaming,
        // and the next call in the right order applies the rename.
        assertFalse("renamed".equals(systemConfig().getString("clusterName")));
        platformCall("PUT", "/cloud/" + cloudId + "/renamed", json("cloudid", cloudId, "cloudname", "renamed"), null);
        assertEquals("renamed", systemConfig().getString("clusterName"));
    }

    @Test
    void raisedAndClearedAlarmsReachThePlatform() throws Exception {
        String cloudId = systemConfig().getString("cloudId");
        // The job's last query end time before the alarms are raised, compared against below to
        // show the job has queried since.
        long queriedUntil = configService.getAlarmQueryInfo().getLastQueryEndTime();
        int disk = storageCall("POST", "/api/v2/common/alarms", json("alarm_id", "0xF000A012D",
            "alarm_params", "127.0.18.11,14,SN-14,0,HDD", "description", "disk 14 failed").toJSONString()).getJSONObject("data")
            .getIntValue("sequence");
        int cpu = storageCall("POST", "/api/v2/common/alarms", json("alarm_id", "0x1E0090005",
            "alarm_params", "127.0.18.11,95", "description", "cpu usage high").toJSONString()).getJSONObject("data")
            .getIntValue("sequence");

        // The wait lasts until the scheduled job has stored a record for both sequences; those
        // records hold the platform alarm ids used to look up what the platform received.
        await(() -> configService.getAlarmRecodeBySequence(disk) != null
            && configService.getAlarmRecodeBySequence(cpu) != null);
        String diskAlarmId = configService.getAlarmRecodeBySequence(disk).getFufuAlarmId();
        String cpuAlarmId = configService.getAlarmRecodeBySequence(cpu).getFufuAlarmId();
        JSONObject diskAlarm = platformAlarms(cloudId).getJSONObject(diskAlarmId);
        assertEquals(Constant.AlarmType.DISK_ALARM.getValue(), diskAlarm.getString("type"));
        assertEquals("HDD", diskAlarm.getJSONObject("paramter").getString("disktype"));
        assertEquals("14", diskAlarm.getJSONObject("paramter").getString("position"));
        assertEquals(node1().getString("dataUnitId"), diskAlarm.getJSONObject("paramter").getString("dataunitid"));
        JSONObject cpuAlarm = platformAlarms(cloudId).getJSONObject(cpuAlarmId);
        assertEquals(Constant.AlarmType.THRESHOLD_ALARM.getValue(), cpuAlarm.getString("type"));
        assertEquals("95", cpuAlarm.getJSONObject("paramter").getString("value"));
        assertTrue(configService.getAlarmQueryInfo().getLastQueryEndTime() > queriedUntil);

        storageCall("POST", "/api/v2/common/alarms/clear", json("sequence", disk).toJSONString());
        long cleared = storageCall("POST", "/api/v2/common/alarms/clear", json("sequence", cpu).toJSONString())
            .getJSONObject("data").getLongValue("clear_time");
        // The wait uses the cpu clear, the later of the two clears, so once the job has queried
        // past its clear_time both clears have been seen.
        await(() -> configService.getAlarmQueryInfo().getLastQueryEndTime() > cleared);
        JSONObject recovered = platformAlarms(cloudId).getJSONObject(diskAlarmId).getJSONObject("recovered");
        assertEquals(diskAlarmId, recovered.getString("alarmid"));
        assertEquals("disk 14 failed", recovered.getJSONObject("describe").getString("message"));
        // Once the disk alarm's recovery is sent, its record is removed.
        assertNull(configService.getAlarmRecodeBySequence(disk));
        // a threshold alarm's mapper maps no recovery (AlarmMapper.doMapRecover): none is sent, its record stays
        assertNull(platformAlarms(cloudId).getJSONObject(cpuAlarmId).get("recovered"));
        assertNotNull(configService.getAlarmRecodeBySequence(cpu));
    }

    @Test
    void alarmMappersMapStorageAlarms() throws Exception {
        String du = node1().getString("dataUnitId");
        // The private alarmMapperMap is read by reflection; its keys are the storage alarm ids
        // used in the cases.
        @SuppressWarnings("unchecked")
        Map<String, AlarmMapper> mappers = (Map<String, AlarmMapper>) ReflectionTestUtils.getField(alarmScheduleTask,
            "alarmMapperMap");
        // alarm id, params, type, parameters sent (DU = node 1's data unit id)
        String[][] cases = {
            {"0x1E0090005", "127.0.18.11,95", "1", "{'paramtername':'getcpuusage','value':'95','dataunitid':'DU'}"},
            {"0x1E0090006", "127.0.18.11,88", "1", "{'paramtername':'getmemoryusage','value':'88','dataunitid':'DU'}"},
            {"0xF000A0137", "10,430,1:sda,x,1.8,a,b,c,d", "1", "{'paramtername':'setiowait','value':'1.8','dataunitid':'DU'}"},
            {"0xF00280134", "57347,1236,x,x,900,a,b,c,d", "1", "{'paramtername':'setbytesin','value':'900','dataunitid':'--'}"},
            {"0xF000A0134", "127.0.18.11,3,x,SSD", "2",
                "{'disktype':'SSD','position':'3','dataunitid':'DU','message':'m','alarmtype':'2'}"},
            {"0xF000A028D", "127.0.18.11,0,x,SAS,y", "2",
                "{'disktype':'SAS','position':'0','dataunitid':'DU','message':'m','alarmtype':'1'}"},
            {"0xF000A012D", "127.0.18.11,0,x,SAS,NVMe", "2",
                "{'disktype':'NVMe','position':'0','dataunitid':'DU','message':'m','alarmtype':'1'}"},
            {"0x100F000A011D", "127.0.18.11,14,SN-14", "2",
                "{'disktype':'HDD','position':'14','dataunitid':'DU','message':'m','alarmtype':'3'}"},
            {"0xFEA623411", "127.0.18.11", "3", "{'dataunitid':'DU','dataunittype':'2','alarmtype':'1',"
                + "'detail':{'controlstatus':'2','power':'1','fan':'1','cpu':'1'}}"},
            {"0x1E0090003", "a,b,127.0.18.11", "3", "{'dataunitid':'DU','dataunittype':'2','alarmtype':'2',"
                + "'detail':{'controlstatus':1,'power':'2','fan':'1','cpu':'1'}}"}};
        for (String[] c : cases) {
            // Every case is built with create_time 1000 and clear_time 4725, and the same numbers
            // drive the recovery duration checked below.
            AlarmInfoQueryResponse alarm = JSON.parseObject(json("alarm_id", c[0], "alarm_params", c[1],
                "description", "m", "create_time", 1000, "clear_time", 4725).toJSONString(), AlarmInfoQueryResponse.class);
            FufuAlarmInfoRequest request = new FufuAlarmInfoRequest();
            assertTrue(mappers.get(c[0]).doMap(alarm, request), c[0]);
            assertEquals(c[2], mappers.get(c[0]).getType(), c[0]);
            // The expected parameters have their single quotes turned into double quotes and DU
            // replaced by node 1's id, and they are parsed with OrderedField, so the key order is
            // compared as well.
            assertEquals(JSON.parseObject(c[3].replace('\'', '"').replace("DU", du), Feature.OrderedField).toJSONString(),
                JSON.toJSONString(request.getParamter()), c[0]);
        }

        // recoveries: the disk and node mappers describe them, disk-not-ready with the duration
        FufuAlarmRecoverInfoRequest recover = new FufuAlarmRecoverInfoRequest();
        AlarmInfoQueryResponse notReady = JSON.parseObject(json("alarm_id", "0xF000A0134", "alarm_params",
            "127.0.18.11,3,x,SSD", "description", "m", "create_time", 1000, "clear_time", 4725).toJSONString(),
            AlarmInfoQueryResponse.class);
        assertTrue(mappers.get("0xF000A0134").doMapRecover(notReady, recover));
        // The duration is 4725 − 1000 = 3725; read as seconds that is 1 h 2 min 5 s, hence
        // "1:2:5".
        assertEquals("1:2:5", recover.getDescribe().get("time"));
        assertEquals(du, recover.getDescribe().get("dataunitid"));
        // The cpu threshold mapper maps no recovery, which matches the record that stays in the
        // alarm test above.
        assertFalse(mappers.get("0x1E0090005").doMapRecover(notReady, new FufuAlarmRecoverInfoRequest()));

        // an unknown node, and node 2 that is not registered with the platform: not mapped
        for (String ip : new String[] {"127.0.18.99", "127.0.18.12"}) {
            AlarmInfoQueryResponse alarm = JSON.parseObject(json("alarm_id", "0xF000A012D", "alarm_params",
                ip + ",0,x,SAS,HDD").toJSONString(), AlarmInfoQueryResponse.class);
            // doMap returns false both for an address that is not a node and for node 2, which the
            // registration never added.
            assertFalse(mappers.get("0xF000A012D").doMap(alarm, new FufuAlarmInfoRequest()), ip);
        }
    }
}
