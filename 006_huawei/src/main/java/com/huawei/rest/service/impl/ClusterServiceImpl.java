/*
 * Serves a third-party platform's cluster operations: registering, querying, renaming and
 * unregistering this storage cluster, switching alarms on or off, setting alarm thresholds, and
 * listing subspaces and data units. Every public operation except setAlarmValues first loads the
 * SystemConfig through ConfigService, then checks the third-party switch, the registration flag
 * and the cloud id before doing anything. Registration state lives entirely in system config
 * values: systemSwitch "1" marks the cluster registered, and "--" marks an unset cloud id or data
 * unit id. Cluster facts come from StorageClusterService, and a shared thread pool fetches large
 * subspace lists in parallel pages.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.ClusterInfo;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.DataUnitInfo;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.exception.RestConvertException;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.AlarmThresholdSetRequest;
import com.huawei.rest.model.resp.ClusterDataunitQueryResponse;
import com.huawei.rest.model.resp.ClusterResponse;
import com.huawei.rest.model.resp.ClusterSpacesQueryResponse;
import com.huawei.rest.service.ClusterService;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.DataUnitService;
import com.huawei.rest.service.StorageClusterService;
import com.huawei.rest.util.VerifyUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
public class ClusterServiceImpl implements ClusterService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterServiceImpl.class);

    private static final long MB = 1024 * 1024;

    /**
     * Subspace size, in GB, shown when a namespace has no hard quota; 256 * 1024 * 1024 =
     * 268435456 still fits in an int before widening.
     */
    private static final BigDecimal SPACE_HARD_QUOTA_MAX_SIZE = new BigDecimal(256 * 1024 * 1024);

    private final ConfigService configService;

    private final StorageClusterService clusterService;

    private final DataUnitService dataUnitservice;

    /**
     * One pool shared by every subspace query, with 100 fixed threads and an unbounded queue, so
     * extra paging tasks wait rather than being rejected.
     */
    private ExecutorService poolExecutor = new ThreadPoolExecutor(100, 100, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());

    @Autowired
    public ClusterServiceImpl(ConfigService configService,
                              StorageClusterService clusterService, DataUnitService dataUnitservice) {
        this.configService = configService;
        this.clusterService = clusterService;
        this.dataUnitservice = dataUnitservice;
    }

    @Override
    public CommonResponse addCluster(HttpHeaders httpHeaders, String cloudid) throws RestException {
        LOGGER.info("add cluster start, cloudid:{}", cloudid);

        try {
            // 校验第三方接入状态
            SystemConfig config = configService.getSystemConfig();
            if (!"1".equals(config.getThirdPartySwitch())) {
                LOGGER.error("thirdPartySwitch is off");
                throw new RestConvertException("-1", "thirdPartySwitch is off");
            }

            if ("1".equals(config.getSystemSwitch())) {
                LOGGER.error("Cluster is repeatedly registered");
                throw new RestConvertException("-1", "cluster is already registered!");
            }

            // Cluster facts are read from the storage side before any config is written, so a
            // failure here leaves the registration flags untouched.
            ClusterInfo clusterInfo = this.clusterService.initCluster();
            Map<String, Object> cloudCluster = new HashMap<>();
            cloudCluster.put("cloudname", clusterInfo.getCloudName());
            cloudCluster.put("productmodel", clusterInfo.getProductModel());
            cloudCluster.put("totalspace", clusterInfo.getTotalSpace());
            cloudCluster.put("availablespace", clusterInfo.getAvailableSpace());
            cloudCluster.put("dataunitnum", String.valueOf(clusterInfo.getDataUnitNum()));
            cloudCluster.put("subspacenum", String.valueOf(clusterInfo.getSubSpaceNum()));
            cloudCluster.put("metadatatype", clusterInfo.getMetaDataType());
            cloudCluster.put("manufacturer", clusterInfo.getManufacturer());
            cloudCluster.put("duplicate", clusterInfo.getDuplicate());
            cloudCluster.put("raid", clusterInfo.getRaid());
            cloudCluster.put("cloudid", cloudid);
            // A missing area code is reported as "--", the same placeholder used elsewhere in this
            // class for unset values.
            cloudCluster.put("areacode", config.getAreaCode() == null ? "--" : config.getAreaCode());
            cloudCluster.put("protocol", "2;4");
            cloudCluster.put("cloudip", config.getFloatIp());
            cloudCluster.put("metadataip", config.getFloatIp());

            // These writes flip systemSwitch to "1" and store the cloud id. From then on
            // checkCloudidAndConfiguration accepts calls carrying this cloudid, and addCluster
            // rejects a second registration.
            configService.updateSystemConfig("clusterName", clusterInfo.getCloudName());
            configService.updateSystemConfig("systemSwitch", "1");
            configService.updateSystemConfig("alarmOn", "1");
            configService.updateSystemConfig("cloudId", cloudid);

            // The single cluster map is wrapped as a one-element array under the key "cloud", the
            // same shape queryCluster returns.
            JSONArray array = new JSONArray(Collections.singletonList(cloudCluster));
            Map<String, Object> clouds = Collections.singletonMap("cloud", array);
            LOGGER.info("add cluster success, cloudid:{}, cloudCluster:{}", cloudid, JSON.toJSONString(array));
            return new ClusterResponse("200", "success", new JSONObject(clouds));
        } finally {
            LOGGER.info("add cluster end, cloudid:{}", cloudid);
        }
    }

    @Override
    public CommonResponse queryCluster(HttpHeaders httpHeaders, String cloudid) throws RestException {
        LOGGER.info("query cluster start, cloudid:{}", cloudid);
        try {
            SystemConfig config = configService.getSystemConfig();
            checkCloudidAndConfiguration(config, cloudid);

            ClusterInfo clusterInfo = this.clusterService.initCluster();
            Map<String, Object> cloudCluster = new HashMap<>();
            cloudCluster.put("productmodel", clusterInfo.getProductModel());
            cloudCluster.put("totalspace", clusterInfo.getTotalSpace());
            cloudCluster.put("availablespace", clusterInfo.getAvailableSpace());
            cloudCluster.put("usedspace", clusterInfo.getUsedSpace());
            cloudCluster.put("dataunitnum", String.valueOf(clusterInfo.getDataUnitNum()));
            cloudCluster.put("dataunitbroken", String.valueOf(clusterInfo.getDataUnitBrokenNum()));
            cloudCluster.put("subspacenum", String.valueOf(clusterInfo.getSubSpaceNum()));
            cloudCluster.put("metadatatype", clusterInfo.getMetaDataType());
            cloudCluster.put("manufacturer", clusterInfo.getManufacturer());
            cloudCluster.put("duplicate", clusterInfo.getDuplicate());
            cloudCluster.put("raid", clusterInfo.getRaid());
            cloudCluster.put("status", clusterService.getClusterStatus());
            cloudCluster.put("cloudip", config.getFloatIp());
            cloudCluster.put("metadataip", config.getFloatIp());

            JSONArray array = new JSONArray(Collections.singletonList(cloudCluster));
            Map<String, Object> clouds = Collections.singletonMap("cloud", array);
            LOGGER.info("query cluster success, cloudid:{}, clouds:{}", cloudid, JSON.toJSONString(array));
            return new ClusterResponse("200", "success", new JSONObject(clouds));
        } finally {
            LOGGER.info("query cluster end, cloudid:{}", cloudid);
        }
    }

    @Override
    public CommonResponse modifyCluster(HttpHeaders httpHeaders, String cloudid, String cloudname)
            throws RestException {
        LOGGER.info("modify cluster start, cloudid:{}, cloudname:{}", cloudid, cloudname);
        try {
            SystemConfig config = configService.getSystemConfig();
            checkCloudidAndConfiguration(config, cloudid);

            configService.updateSystemConfig("clusterName", cloudname);

            LOGGER.info("modify cluster success, cloudid:{}, cloudname:{}", cloudid, cloudname);
            return new CommonResponse();
        } finally {
            LOGGER.info("modify cluster end, cloudid:{}, cloudname:{}", cloudid, cloudname);
        }
    }

    @Override
    public CommonResponse deleteCluster(HttpHeaders httpHeaders, String cloudid) throws RestException {
        LOGGER.info("delete cluster start, cloudid:{}", cloudid);
        try {
            SystemConfig config = configService.getSystemConfig();
            checkCloudidAndConfiguration(config, cloudid);

            configService.updateSystemConfig(Constant.SystemProperty.SYSTEM_SWITCH.getName(), "0");
            configService.updateSystemConfig(Constant.SystemProperty.ALARM_ON.getName(), "0");
            configService.updateSystemConfig(Constant.SystemProperty.CLOUD_ID.getName(), "--");
            configService.updateAllNodeConfig(Constant.NodeProperty.DATA_UNIT_ID.getName(), "--");
            configService.updateAllNodeConfig(Constant.NodeProperty.IS_EXIT_PLATFORM.getName(), "0");

            LOGGER.info("delete cluster success, cloudid:{}", cloudid);
            return new CommonResponse();
        } finally {
            LOGGER.info("delete cluster end, cloudid:{}", cloudid);
        }
    }

    @Override
    public CommonResponse stopClusterAlarm(HttpHeaders httpHeaders, String cloudid) throws RestException {
        LOGGER.info("stop cluster alarm start, cloudid:{}", cloudid);
        try {
            SystemConfig config = configService.getSystemConfig();
            checkCloudidAndConfiguration(config, cloudid);

            if ("0".equals(config.getAlarmOn())) {
                LOGGER.error("cloudip:{} current alarm state is off, no need to stop it.", cloudid);
                throw new RestConvertException("-1", "current alarm state is already off!");
            }

            configService.updateSystemConfig(Constant.SystemProperty.ALARM_ON.getName(), "0");

            LOGGER.info("stop cluster alarm success, cloudid:{}", cloudid);
            return new CommonResponse();
        } finally {
            LOGGER.info("stop cluster alarm end, cloudid:{}", cloudid);
        }
    }

    @Override
    public CommonResponse startClusterAlarm(HttpHeaders httpHeaders, String cloudid) throws RestException {
        LOGGER.info("start cluster alarm start, cloudid:{}", cloudid);
        try {
            SystemConfig config = configService.getSystemConfig();
            checkCloudidAndConfiguration(config, cloudid);

            if ("1".equals(config.getAlarmOn())) {
                LOGGER.error("cloudip:{} current alarm state is on, no need to star it.", cloudid);
                throw new RestConvertException("-1", "current alarm state is already on!");
            }

            configService.updateSystemConfig(Constant.SystemProperty.ALARM_ON.getName(), "1");

            LOGGER.info("start cluster alarm success, cloudid:{}", cloudid);
            return new CommonResponse();
        } finally {
            LOGGER.info("start cluster alarm end, cloudid:{}", cloudid);
        }
    }

    @Override
    public CommonResponse querySubSpace(HttpHeaders httpHeaders, String cloudid) throws RestException {
        LOGGER.info("query cluster subspace start, cloudid:{}", cloudid);
        try {
            SystemConfig config = configService.getSystemConfig();
            checkCloudidAndConfiguration(config, cloudid);

            int nameSpaceCount = clusterService.getNameSpaceNum();
            if (nameSpaceCount > 100) {
                return queryNameSpacesWithThreadPool(cloudid, nameSpaceCount);
            }
            JSONArray nameSpaceInfos = clusterService.getNameSpace();
            int nameSpaceNum = nameSpaceInfos.size();
            JSONArray subSpaceArray = new JSONArray();
            for (int i = 0; i < nameSpaceNum; i++) {
                subSpaceArray.add(convertNameSpace(nameSpaceInfos.getJSONObject(i)));
            }

            Map<String, Object> subSpaces = new HashMap<>();
            subSpaces.put("subspace", subSpaceArray);
            LOGGER.info("query cluster subspace success, cloudid:{}, subSpaces:{}", cloudid,
                    JSON.toJSONString(subSpaceArray));
            // The reported count is the size of the fetched list, which may differ from the count
            // read just before.
            return new ClusterSpacesQueryResponse("200", "success", String.valueOf(nameSpaceNum),
                    new JSONObject(subSpaces));
        } finally {
            LOGGER.info("query cluster subspace end, cloudid:{}", cloudid);
        }
    }

    /**
     * Splits the work into pages of 100 and groups ten pages per task. For example, 2350
     * namespaces give (2349 / 100) + 1 = 24 pages and (23 / 10) + 1 = 3 tasks. Each page lands in
     * its own slot of rsArray, so the merged result keeps offset order whichever task finishes
     * first.
     */
    private ClusterSpacesQueryResponse queryNameSpacesWithThreadPool(String cloudid, int nameSpaceCount) {
        try {
            int limit = 100;
            int totalQueryTime = (nameSpaceCount - 1) / 100 + 1;
            int totalThread = (totalQueryTime - 1) / 10 + 1;
            LOGGER.info("total namespaces {} need query {} times with {} thread", nameSpaceCount, totalQueryTime,
                    totalThread);
            // One count per task; each task counts down in its finally block, so await returns
            // even when a task throws.
            CountDownLatch countDownLatch = new CountDownLatch(totalThread);

            // 多线程顺序使用数组保证查询namespace返回数据的顺序
            JSONArray[] rsArray = new JSONArray[totalQueryTime];

            for (int theadNum = 0; theadNum < totalThread; theadNum++) {
                final int theadNumFinal = theadNum;

                poolExecutor.submit(() -> doQueryNameSpace(limit, countDownLatch, rsArray, theadNumFinal));
            }

            // Waiting on the latch also makes every slot written before countDown visible to this
            // thread, so no other locking is needed to read rsArray.
            countDownLatch.await();

            JSONArray subSpaceArray = new JSONArray();

            for (int offset = 0; offset < rsArray.length; offset++) {
                JSONArray nameSpaceInfos = rsArray[offset];
                // A slot stays null when its page was never fetched, for example when the task
                // failed before reaching it. That page is logged and skipped, and the total below
                // counts only what was actually collected.
                if (nameSpaceInfos == null) {
                    LOGGER.warn("offset {} query failed", offset);
                    continue;
                }

                for (int i = 0; i < nameSpaceInfos.size(); i++) {
                    subSpaceArray.add(nameSpaceInfos.getJSONObject(i));
                }

                // 及时回收已用过的数组
                rsArray[offset] = null;
            }

            Map<String, Object> subSpaces = new HashMap<>();
            subSpaces.put("subspace", subSpaceArray);
            LOGGER.info("query cluster subspace success, cloudid:{}, subSpaces:{}", cloudid, subSpaceArray.size());
            // The count comes from the merged list, not from nameSpaceCount, so skipped pages
            // reduce the reported number.
            return new ClusterSpacesQueryResponse("200", "success", String.valueOf(subSpaceArray.size()),
                    new JSONObject(subSpaces));
        } catch (InterruptedException e) {
            LOGGER.error("exception ", e);
            // An interrupted wait is reported as a generic query failure; tasks already submitted
            // are not cancelled here.
            throw new RestException("query failed");
        }
    }

    /**
     * Task body for one group of ten pages. Task t fetches pages t*10 through t*10+9, and each
     * page's offset is the page number times 100; for t = 1, i = 3 that is page 13 at offset 1300.
     */
    private void doQueryNameSpace(int limit, CountDownLatch countDownLatch, JSONArray[] rsArray, int theadNumFinal) {
        long start = System.currentTimeMillis();
        try {
            for (int i = 0; i < 10; i++) {
                int offset = (theadNumFinal * 10 + i) * 100;

                JSONArray subSpaceArray = new JSONArray();
                // Each page is converted into a fresh array before being published, so the main
                // thread never sees a partly filled slot.
                JSONArray rs = clusterService.getNameSpace(offset, limit);

                LOGGER.debug("query namespaces offset {} limit {}", offset, limit);
                for (int j = 0; j < rs.size(); j++) {
                    subSpaceArray.add(convertNameSpace(rs.getJSONObject(j)));
                    // 及时回收已用过的数组元素
                    rs.set(j, null);
                }

                // 及时回收已用过的数组
                rs = null;
                // The slot is assigned only after the whole page is converted; an exception in a
                // later page leaves that page's slot and the following ones null.
                rsArray[theadNumFinal * 10 + i] = subSpaceArray;
            }
        } finally {
            countDownLatch.countDown();

            long end = System.currentTimeMillis();
            LOGGER.info("query cost {}ms", end - start);
        }
    }

    @Override
    public CommonResponse queryClusterDataUnitInfos(HttpHeaders httpHeaders, String cloudid, String dataunittype)
            throws RestException {
        LOGGER.info("query cluster dataunit start, cloudid:{}, dataunittype:{}", cloudid, dataunittype);
        try {
            SystemConfig config = configService.getSystemConfig();
            checkCloudidAndConfiguration(config, cloudid);

            if (!VerifyUtil.isMatchRegx(dataunittype, "^(1|2)$")) {
                throw new RestException("Param dataunittype: " + dataunittype + " is invalid.");
            }
            Map<String, Object> dataunitlist = new HashMap<>();
            if (dataunittype.equals("1")) {
                return new ClusterDataunitQueryResponse("200", "success", "0", null);
            } else {
                JSONArray dataunitArray = getDataunitArray();
                dataunitlist.put("dataunit", dataunitArray);
                LOGGER.info("query cluster dataunit success, cloudid:{}, dataunittype:{}", cloudid, dataunittype);
                return new ClusterDataunitQueryResponse("200", "success", String.valueOf(dataunitArray.size()),
                        new JSONObject(dataunitlist));
            }
        } finally {
            LOGGER.info("query cluster dataunit end, cloudid:{}, dataunittype:{}", cloudid, dataunittype);
        }
    }

    @Override
    public CommonResponse setAlarmValues(AlarmThresholdSetRequest alarmThresholdSetRequest) throws RestException {
        LOGGER.info("setAlarmValues start, request:{}", JSON.toJSONString(alarmThresholdSetRequest));
        if (StringUtils.isBlank(alarmThresholdSetRequest.getCloudID())) {
            LOGGER.error("Param cloudId must not be empty.");
            throw new RestConvertException("-1", "cloudid cannot be empty!");
        }
        SystemConfig config = configService.getSystemConfig();
        if (!alarmThresholdSetRequest.getCloudID().equals(config.getCloudId())) {
            LOGGER.error("cloudid:{} is invalid", alarmThresholdSetRequest.getCloudID());
            throw new RestConvertException("-1", "cloudid is not exist!");
        }

        // String.valueOf turns a null setIOWait into "null", so the numeric check runs only when a
        // value is supplied. For example, "12.5" passes and "abc" is rejected.
        if (!Objects.equals(String.valueOf(alarmThresholdSetRequest.getSetIOWait()), "null")) {
            try {
                Double.parseDouble(alarmThresholdSetRequest.getSetIOWait());
            } catch (NumberFormatException e) {
                LOGGER.error("setiowait:{} is invalid", alarmThresholdSetRequest.getSetIOWait());
                throw new RestConvertException("-1", "param setiowait is invalid");
            }
        }

        // The alarm threshold is set first and the monitoring threshold second, both from the same
        // request.
        clusterService.setAlarmThreshold(alarmThresholdSetRequest);
        clusterService.setMonitoringThreshold(alarmThresholdSetRequest);
        LOGGER.info("setAlarmValues end");
        return new CommonResponse();
    }

    /**
     * Builds one entry per server that is both in the cluster and has a storage role. A missing
     * in_cluster flag reads as false, so that server is skipped.
     */
    private JSONArray getDataunitArray() {
        JSONArray servers = clusterService.getClusterServers();
        JSONObject disksObject = clusterService.getAllDisk();
        JSONArray dataunitArray = new JSONArray();

        for (int i = 0; i < servers.size(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (!server.getBooleanValue("in_cluster") || !clusterService.isStorageRole(server)) {
                continue;
            }

            JSONObject dataunit = new JSONObject();
            dataunit.put("dataunittype", "2");
            dataunit.put("dataunitip", server.getString("management_ip"));

            // Node config is looked up by the server's numeric id. A missing id reads as 0 and is
            // looked up as "0".
            NodeConfig nodeConfig = configService.getNodeConfig(String.valueOf(server.getIntValue("id")));
            // dataunitid is left out when no node config exists or its id is blank or the "--"
            // placeholder set by deleteCluster.
            if (nodeConfig != null && StringUtils.isNotBlank(nodeConfig.getDataUnitId()) && !"--".equals(nodeConfig
                    .getDataUnitId())) {
                dataunit.put("dataunitid", nodeConfig.getDataUnitId());
            }

            dataunit.put("dataunitname", server.getString("name"));
            dataunit.put("dataunitstatus", clusterService.transferStatus(server.getString("status")));
            DataUnitInfo dataUnitInfo = new DataUnitInfo();
            // Disk details are keyed by management IP in the map fetched once above.
            // DataUnitService fills dataUnitInfo in place, and its totals become this entry's
            // space and disk figures.
            dataUnitservice.getDataUnitSpaceInfos(disksObject.getJSONArray(server.getString("management_ip")),
                    dataUnitInfo);
            dataunit.put("totalspace", dataUnitInfo.getTotalSpace());
            dataunit.put("availablespace", dataUnitInfo.getAvailableSpace());
            dataunit.put("usedspace", dataUnitInfo.getUsedSpace());
            dataunit.put("disknumber", String.valueOf(dataUnitInfo.getDiskNumber()));
            dataunit.put("brokendowndisk", String.valueOf(dataUnitInfo.getBrokenDowndiskNum()));

            dataunitArray.add(dataunit);
        }
        return dataunitArray;
    }

    /**
     * The checks run in a fixed order, switch, registration, cloud id, so the reported error is
     * the first one that fails. The cloud id must match the stored value exactly, including case.
     */
    private void checkCloudidAndConfiguration(SystemConfig config, String cloudid) {
        if (!"1".equals(config.getThirdPartySwitch())) {
            LOGGER.error("thirdPartySwitch is off");
            throw new RestConvertException("-1", "thirdPartySwitch is off");
        }

        if (!"1".equals(config.getSystemSwitch())) {
            LOGGER.error("cluster is not registered");
            throw new RestConvertException("-1", "cluster is not registered");
        }

        if (!cloudid.equals(config.getCloudId())) {
            LOGGER.error("cloudid:{} is invalid ", cloudid);
            throw new RestConvertException("-1", "cloudid:" + cloudid + " is invalid");
        }
    }

    /**
     * Converts kilobytes to gigabytes by dividing by 1048576, rounding half-up to two places; for
     * example, 1572864 KB gives 1.50. A null input gives zero.
     */
    private BigDecimal getGBSizeByKB(BigInteger kByte) {
        if (kByte == null) {
            return new BigDecimal(0);
        }
        return new BigDecimal(kByte).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP);
    }

    /**
     * Maps one storage namespace to the subspace shape. A missing id is reported as "0", and sizes
     * are formatted with two decimals.
     */
    private JSONObject convertNameSpace(JSONObject nameSpace) {
        JSONObject subSpace = new JSONObject();
        subSpace.put("subspaceid", String.valueOf(nameSpace.getIntValue("id")));
        subSpace.put("subspacename", nameSpace.getString("name"));
        BigDecimal subSpaceSizeGB = getGBSizeByKB(nameSpace.getBigInteger("space_hard_quota"));
        // 未设置配额时按最大配额展示
        if (subSpaceSizeGB.compareTo(new BigDecimal(0)) == 0) {
            subSpaceSizeGB = SPACE_HARD_QUOTA_MAX_SIZE;
        }
        subSpace.put("subspacesize", String.format("%.2f", subSpaceSizeGB.doubleValue()));
        // Used space follows the same conversion, so a missing space_used value is reported as
        // "0.00" rather than failing.
        BigDecimal usedSpaceSizeGB = getGBSizeByKB(nameSpace.getBigInteger("space_used"));
        subSpace.put("usedspace", String.format("%.2f", usedSpaceSizeGB.doubleValue()));
        return subSpace;
    }
}
