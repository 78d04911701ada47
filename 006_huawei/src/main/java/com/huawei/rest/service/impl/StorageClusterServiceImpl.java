/*
 * Pulls cluster, capacity, server, namespace and node data from a storage system's REST API and
 * turns it into summary objects and stored node settings. Every remote call goes through
 * restService and is then validated by one of two checkers: responseCheck for the "/api/v2"
 * replies, whose "result" is an object holding "code", and resultCheck for the "/dsware" replies,
 * whose "result" is an integer. initCluster combines product, capacity, namespace count and server
 * list into one ClusterInfo. refreshNodeInfo and assembleNodeConfig write per-node values through
 * configService keyed by node id. The two threshold setters build JSON arrays from only the
 * request fields that are set, and send nothing when none are set.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.ClusterInfo;
import com.huawei.rest.model.MonitorThreshold;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.Params;
import com.huawei.rest.model.Product;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.constant.ClusterStatus;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.AlarmThresholdSetRequest;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.ScaledNumberService;
import com.huawei.rest.service.StorageClusterService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose only mutable state is its injected collaborators, so concurrent calls
 * share nothing but those services.
 */
@Service
public class StorageClusterServiceImpl implements StorageClusterService {

    private static final Logger log = LoggerFactory.getLogger(StorageClusterServiceImpl.class);

    /**
     * Binary units; a raw capacity value is divided by GB when it is in bytes, and first
     * multiplied by MB when it is in megabytes.
     */
    private static final long MB = 1024 * 1024;

    private static final long GB = 1024 * 1024 * 1024;

    @Autowired
    private ScaledNumberService scaledNumberService;

    /**
     * Per-media and per-service used-capacity fields of the capacity reply; getCapacity adds them
     * all together, and a key missing from the reply counts as zero.
     */
    private static final List<String> USED_KEYS = Collections.unmodifiableList(Arrays.asList(
            "sas_used_capacity", "sas_used_capacity_converged", "sas_used_capacity_file", "sas_used_capacity_hdfs",
            "sas_used_capacity_object", "sata_used_capacity", "sata_used_capacity_converged",
            "sata_used_capacity_file", "sata_used_capacity_hdfs", "sata_used_capacity_object", "ssd_used_capacity",
            "ssd_used_capacity_converged", "ssd_used_capacity_file", "ssd_used_capacity_hdfs",
            "ssd_used_capacity_object"));

    /**
     * Holds the total-capacity fields, not used-capacity ones; initCluster sums them into the
     * value it reports as available space.
     */
    private static final List<String> AVAILABLE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "sas_total_capacity", "sas_total_capacity_converged", "sas_total_capacity_file", "sas_total_capacity_hdfs",
            "sas_total_capacity_object", "sata_total_capacity", "sata_total_capacity_converged",
            "sata_total_capacity_file", "sata_total_capacity_hdfs", "sata_total_capacity_object", "ssd_total_capacity",
            "ssd_total_capacity_converged", "ssd_total_capacity_file", "ssd_total_capacity_hdfs",
            "ssd_total_capacity_object"));

    @Autowired
    private StorageRestService restService;

    @Autowired
    private ConfigService configService;

    @Override
    public ClusterInfo initCluster() {
        ClusterInfo clusterInfo = new ClusterInfo();
        SystemConfig config = configService.getSystemConfig();
        clusterInfo.setCloudName(config.getClusterName());
        Product product = getProduct();
        clusterInfo.setProductModel(product.getProduct());
        JSONObject capacity = getCapacity();
        long clusterCapacity = capacity.getLongValue("clusterCapacity");
        // clusterCapacity is treated as bytes, e.g. 2147483648 / 1073741824 = 2.00, rounded
        // HALF_UP to two places before being formatted.
        BigDecimal total = new BigDecimal(clusterCapacity).divide(new BigDecimal(GB), 2, RoundingMode.HALF_UP);
        clusterInfo.setTotalSpace(String.format("%.2f", total.doubleValue()));

        // Both sums are treated as megabytes, unlike clusterCapacity above, so they reach the same
        // GB scale by a different route.
        BigDecimal availableSize = getCapacitySize(capacity, AVAILABLE_KEYS);
        clusterInfo.setAvailableSpace(String.format("%.2f", availableSize.doubleValue()));

        BigDecimal usedSize = getCapacitySize(capacity, USED_KEYS);
        clusterInfo.setUsedSpace(String.format("%.2f", usedSize.doubleValue()));
        int subSpaceNum = getNameSpaceNum();
        clusterInfo.setSubSpaceNum(subSpaceNum);

        JSONArray servers = getClusterServers();
        int dataUnitNum = 0;
        int dataUnitBroken = 0;
        // Only servers with the storage role are counted. A server adds to the broken count when
        // its status is non-zero, and to the unit count when in_cluster is true, so one server can
        // add to both counters or to neither.
        for (int i = 0; i < servers.size(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (!isStorageRole(server)) {
                continue;
            }
            if (server.getIntValue("status") != 0) {
                dataUnitBroken++;
            }
            if (server.getBooleanValue("in_cluster")) {
                dataUnitNum++;
            }
        }
        clusterInfo.setDataUnitNum(dataUnitNum);
        clusterInfo.setDataUnitBrokenNum(dataUnitBroken);
        return clusterInfo;
    }

    /**
     * Converts a megabyte sum to gigabytes with two decimals, e.g. 1536 MB -> 1536 * 1048576 /
     * 1073741824 = 1.50.
     */
    private BigDecimal getCapacitySize(JSONObject capacity, List<String> keys) {
        long availableCapacity = getCapacity(capacity, keys);
        // Multiplying before dividing keeps full precision; only the final division rounds.
        return new BigDecimal(availableCapacity).multiply(new BigDecimal(MB))
                .divide(new BigDecimal(GB), 2, RoundingMode.HALF_UP);
    }

    /**
     * Keys absent from the reply add zero, because fastjson's getLongValue yields 0 for a missing
     * key; the sum is a plain long with no overflow check.
     */
    private long getCapacity(JSONObject capacity, List<String> capacityKeys) {
        long value = 0;
        for (String capacityKey : capacityKeys) {
            value += capacity.getLongValue(capacityKey);
        }
        return value;
    }

    @Override
    public Product getProduct() throws RestException {
        JSONObject response = restService.get("/api/v2/cluster/product");
        // isCheckData is true here and in the other getters, so a reply without "data" raises
        // RestException before anything is read from it.
        responseCheck(response, true);
        return response.getObject("data", Product.class);
    }

    @Override
    public JSONObject getCapacity() throws RestException {
        JSONObject response = restService.get("/api/v2/system_capacity");
        responseCheck(response, true);
        return response.getJSONObject("data");
    }

    @Override
    public JSONArray getClusterServers() throws RestException {
        JSONObject response = restService.get("/api/v2/cluster/servers");
        responseCheck(response, true);
        return response.getJSONArray("data");
    }

    @Override
    public int getCIFSShareCount() throws RestException {
        // The account is fixed to "system" in the query string, so the count never covers other
        // accounts.
        JSONObject response = restService.get("/api/v2/file_service/cifs_share_count?account_name=system");
        responseCheck(response, true);
        JSONObject data = response.getJSONObject("data");
        return data.getIntValue("count");
    }

    @Override
    public int getNFSShareCount() throws RestException {
        JSONObject response = restService.get("/api/v2/nas_protocol/nfs_share_count?account_name=system");
        responseCheck(response, true);
        JSONObject data = response.getJSONObject("data");
        return data.getIntValue("count");
    }

    @Override
    public int getNameSpaceNum() throws RestException {
        JSONObject response = restService.get("/api/v2/converged_service/namespaces_count");
        responseCheck(response, true);
        JSONObject data = response.getJSONObject("data");
        return data.getIntValue("count");
    }

    @Override
    public JSONArray getNameSpace() throws RestException {
        JSONObject response = restService.get("/api/v2/converged_service/namespaces");
        responseCheck(response, true);
        return response.getJSONArray("data");
    }

    @Override
    public JSONArray getNameSpace(int offset, int limit) {
        JSONObject range = new JSONObject();
        range.put("offset", offset);
        // The offset and the page size are both taken from the caller.
        range.put("limit", limit);
        // The range goes out as one serialized JSON string parameter, e.g. offset 0 and limit 50
        // become range={"offset":0,"limit":50}.
        JSONObject response = restService.get("/api/v2/converged_service/namespaces", Params.create()
                .param("range", range.toJSONString()));
        responseCheck(response, true);
        return response.getJSONArray("data");
    }

    @Override
    public void assembleNodeConfig() {
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("dpc_filter", "only_ip");
        // The filter asks the network service to return only IP data for each server.
        JSONObject networkServers = restService.post("/api/v2/network_service/servers", jsonBody);

        // Unlike the other callers, this reply is not passed through responseCheck, so the array
        // is read directly.
        JSONArray jsonArray = networkServers.getJSONArray("data");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String nodeId = jsonObject.getString("id");
            String nodeIp = null;
            JSONArray ipAddressList = jsonObject.getJSONArray("ip_address_list");
            // Every address is checked and a later management_internal match overwrites an earlier
            // one, so the last match wins; with no match nodeIp stays null and null is still
            // written.
            for (int j = 0; j < ipAddressList.size(); j++) {
                JSONObject ipAddressObj = ipAddressList.getJSONObject(j);
                String ipUsage = ipAddressObj.getString("ip_usage");
                if (ipUsage != null && ipUsage.contains("management_internal")) {
                    nodeIp = ipAddressObj.getString("ip_address");
                }
            }
            configService.updateNodeConfig(nodeId, "nodeIp", nodeIp);
        }
    }

    @Override
    public String getClusterStatus() {
        // This endpoint returns the older reply shape, hence resultCheck rather than
        // responseCheck.
        JSONObject response = restService.get("/dsware/service/version/systemSummary");
        resultCheck(response);
        String clusterStatus = response.getString("clusterStatus");
        return transferStatus(clusterStatus);
    }

    @Override
    public String transferStatus(String clusterStatus) {
        if (ClusterStatus.PACIFIC_ONLINE.value().equals(clusterStatus)) {
            return ClusterStatus.ONLINE.value();
        } else if (ClusterStatus.PACIFIC_OFFLINE.value().equals(clusterStatus)) {
            return ClusterStatus.OFFLINE.value();
        } else {
            return ClusterStatus.UNKNOWN.value();
        }
    }

    @Override
    public JSONObject getAllDisk() {
        JSONObject response = restService.get("/dsware/service/resource/queryAllDisk");
        resultCheck(response);
        return response.getJSONObject("disks");
    }

    @Override
    public JSONArray getAgentNodeInfo() {
        JSONObject response = restService.get("/dsware/service/v2.0/queryAgentNodeInfo");
        resultCheck(response);
        return response.getJSONArray("nodeInfo");
    }

    @Override
    public JSONArray getNodeInfo() {
        JSONObject response = restService.get("/dsware/service/cluster/queryManageCluster");
        resultCheck(response);
        return response.getJSONArray("nodeInfo");
    }

    @Override
    public void setAlarmThreshold(AlarmThresholdSetRequest alarmThresholdSetRequest) throws RestException {
        JSONArray requestArray = new JSONArray();
        // 如果设置了CPU利用率阈值，传递CPU利用率阈值参数
        if (!Objects.equals(String.valueOf(alarmThresholdSetRequest.getSetCpuUsage()), "null")) {
            JSONObject cpuParamBody = new JSONObject();
            cpuParamBody.put("alarm_name", "cpu_utilization_threshold");
            cpuParamBody.put("alarm_value", alarmThresholdSetRequest.getSetCpuUsage());
            requestArray.add(cpuParamBody);
        }
        // 如果设置了内存利用率阈值，传递内存利用率阈值参数
        if (!Objects.equals(String.valueOf(alarmThresholdSetRequest.getSetMemoryUsage()), "null")) {
            JSONObject memoryParamBody = new JSONObject();
            memoryParamBody.put("alarm_name", "mem_utilization_threshold");
            memoryParamBody.put("alarm_value", alarmThresholdSetRequest.getSetMemoryUsage());
            requestArray.add(memoryParamBody);
        }
        // When neither value is set, no request is sent and the method returns quietly rather than
        // failing.
        if (requestArray.isEmpty()) {
            log.info("reqyestArray is empty, no need to deal!");
            return;
        }
        JSONObject jsonBody = new JSONObject();
        // The endpoint expects the entries wrapped under "alarm_param", each with an alarm_name
        // and an alarm_value.
        jsonBody.put("alarm_param", requestArray);
        log.info("send to /api/v2/data_service/alarm_threshold {}", jsonBody);
        JSONObject response = restService.put("/api/v2/data_service/alarm_threshold", jsonBody);
        log.info("response {}", response);
        responseCheck(response, true);
    }

    @Override
    public void setMonitoringThreshold(AlarmThresholdSetRequest alarmThresholdSetRequest) {
        JSONArray bodyArray = new JSONArray();
        // 如果存在数据流入速率阈值时
        if (alarmThresholdSetRequest.getSetBytesIn() != null) {
            JSONObject bytesInBody = getGeneralThresholdParam(MonitorThreshold.BYTES_IN,
                    alarmThresholdSetRequest.getSetBytesIn().intValue());
            bodyArray.add(bytesInBody);
        }
        // 如果存在数据流出速率阈值时
        if (alarmThresholdSetRequest.getSetBytesOut() != null) {
            JSONObject bytesOutBody = getGeneralThresholdParam(MonitorThreshold.BYTES_OUT,
                    alarmThresholdSetRequest.getSetBytesOut().intValue());
            bodyArray.add(bytesOutBody);
        }
        // 如果存在IO等待时间阈值时
        if (StringUtils.isNotBlank(alarmThresholdSetRequest.getSetIOWait())) {
            JSONObject ioWaitBody = getGeneralThresholdParam(MonitorThreshold.IO_WAIT,
                    Double.parseDouble(alarmThresholdSetRequest.getSetIOWait()));
            bodyArray.add(ioWaitBody);
        }
        // 如果存在磁盘使用率阈值时
        if (alarmThresholdSetRequest.getSetDiskUsage() != null) {
            JSONObject diskUsageBody = getGeneralThresholdParam(MonitorThreshold.DISK_USAGE,
                    (alarmThresholdSetRequest.getSetDiskUsage().intValue()));
            bodyArray.add(diskUsageBody);
        }
        if (bodyArray.isEmpty()) {
            log.info("bodyArray is empty, no need to deal!");
            return;
        }
        log.info("send to /api/v2/pms/threshold {}", bodyArray);
        // This endpoint takes the bare array with no wrapper object, and responseCheck is told not
        // to require "data" in the reply.
        JSONObject response = restService.put("/api/v2/pms/threshold", bodyArray);
        responseCheck(response, false);
    }


    // 查询集群服务器和节点代理信息，刷新节点配置
    @Override
    public void refreshNodeInfo() {
        // Without a stored storage password the refresh is skipped entirely and no remote call is
        // made.
        SystemConfig config = configService.getSystemConfig();
        if (StringUtils.isBlank(config.getStoragePassword())) {
            return;
        }

        // 节点开机时间时间戳-时间转换
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray clusterServers = getClusterServers();
        for (int i = 0; i < clusterServers.size(); i++) {
            JSONObject server = clusterServers.getJSONObject(i);
            if (!isStorageRole(server)) {
                continue;
            }
            // When a node config is already registered under this management IP, the platform's
            // server id is first written onto it by IP. This has to come before the id-keyed
            // updates below, so that they find the same node.
            NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(server.getString("management_ip"));
            if (nodeConfig != null) {
                configService.updateNodeConfigByNodeIp(server.getString("management_ip"),
                        Constant.NodeProperty.NODE_ID.getName(), server.getString("id"));
            }

            configService.updateNodeConfig(server.getString("id"),
                    Constant.NodeProperty.SLOT_MODEL.getName(), server.getString("model"));

            String nodeId = server.getString("id");
            configService.updateNodeConfig(nodeId,
                    Constant.NodeProperty.NODE_IP.getName(), server.getString("management_ip"));
            configService.updateNodeConfig(nodeId,
                    Constant.NodeProperty.NAME.getName(), server.getString("name"));
            // service_date is read as epoch seconds and scaled to milliseconds, e.g. 1700000000
            // becomes 1700000000000 ms, and then formatted in the JVM's default time zone.
            long serviceDate = server.getLongValue("service_date");
            Date startDate = new Date(serviceDate * 1000);
            simpleDateFormat.format(startDate);
            configService.updateNodeConfig(nodeId,
                    Constant.NodeProperty.START_TIME.getName(), simpleDateFormat.format(startDate));

        }
        // The second pass covers every agent node, without the storage-role filter, and keys
        // updates by the agent's own "id".
        JSONArray nodeInfos = getAgentNodeInfo();
        for (int j = 0; j < nodeInfos.size(); j++) {
            JSONObject nodeInfo = nodeInfos.getJSONObject(j);
            configService.updateNodeConfig(nodeInfo.getString("id"),
                    Constant.NodeProperty.CPU_USAGE.getName(),
                    String.format("%.2f", Double.parseDouble(nodeInfo.getString("cpuUtilization"))));
            configService.updateNodeConfig(nodeInfo.getString("id"),
                    Constant.NodeProperty.TOTAL_MEMORY.getName(),
                    scaledNumberService.doubleStrToIntStr(nodeInfo.getString("memory"),
                            "queryAgentNodeInfo.memory"));
            configService.updateNodeConfig(nodeInfo.getString("id"),
                    Constant.NodeProperty.TOTAL_USED.getName(),
                    scaledNumberService.doubleStrToIntStr(nodeInfo.getString("usedMemory"),
                            "queryAgentNodeInfo.memory"));
            // 剩余内存信息
            String freeMem = String.format("%.2f", Double.parseDouble(nodeInfo.getString("memory"))
                    - Double.parseDouble(nodeInfo.getString("usedMemory")));
            configService.updateNodeConfig(nodeInfo.getString("id"),
                    Constant.NodeProperty.FREE_MEMORY.getName(),
                    scaledNumberService.doubleStrToIntStr(freeMem,
                            "queryAgentNodeInfo.memory"));
            // 带宽信息
            updateNodeBytesInAndOut(nodeInfo);
        }
    }

    // 构造阈值参数，恢复值取阈值的一半，最小为0.001
    private JSONObject getGeneralThresholdParam(MonitorThreshold type, double threshold) {
        // The fields below other than limitValue and recoverValue are fixed for every indicator.
        JSONObject paramBody = new JSONObject();
        paramBody.put("resType", type.getResType());
        paramBody.put("indicator", type.getIndicator());
        paramBody.put("serviceType", 0);
        paramBody.put("limitType", 0);
        paramBody.put("limitValue", threshold);
        double recoverValue;
        // Small thresholds are divided to three decimals, e.g. 1 -> 0.500 and 0.001 -> 0.0005 ->
        // 0.001 under HALF_UP; zero gives 0, which the floor below raises to 0.001.
        if (threshold <= 2) {
            recoverValue = new BigDecimal(threshold).divide(new BigDecimal(2), 3, RoundingMode.HALF_UP)
                    .doubleValue();
        } else {
            // This branch keeps the dividend's scale. A whole number such as 7 has scale 0, so 3.5
            // rounds to 4, while 2.5 has scale 1, so 1.25 rounds to 1.3.
            recoverValue = new BigDecimal(threshold).divide(new BigDecimal(2), RoundingMode.HALF_UP)
                    .doubleValue();
        }
        paramBody.put("recoverValue", Math.max(0.001, recoverValue));
        paramBody.put("matchTime", 6);
        paramBody.put("level", 3);
        paramBody.put("modified", true);
        paramBody.put("enable", true);
        return paramBody;
    }

    private void resultCheck(JSONObject response) throws RestException {
        // Reply shape for the "/dsware" endpoints: an integer "result" where 0 means success.
        if (!response.containsKey("result")) {
            log.error("response do not contains result!");
            throw new RestException("Server Inner Error.");
        }
        int result = response.getIntValue("result");
        if (result != 0) {
            // On failure the reply's "description" text becomes the exception message, while the
            // log also records errorCode.
            log.error("response error, code is:{}, description is:{}", response.getString("errorCode"),
                    response.getString("description"));
            throw new RestException(response.getString("description"));
        }
    }

    private void responseCheck(JSONObject response, boolean isCheckData) throws RestException {
        // Reply shape for the "/api/v2" endpoints: a "result" object carrying "code", where 0
        // means success.
        if (!response.containsKey("result")) {
            log.error("response do not contains result!");
            throw new RestException("Server Inner Error.");
        }
        JSONObject result = response.getJSONObject("result");
        if (!result.containsKey("code")) {
            log.error("response do not contains code!");
            throw new RestException("Server Inner Error.");
        }
        int code = result.getIntValue("code");
        if (code != 0) {
            log.error("response error, code is:{}, description is:{}", code, result.getString("description"));
            throw new RestException(result.getString("description"));
        }
        // Callers whose replies carry no payload pass false and stop here, after the code check.
        if (!isCheckData) {
            return;
        }
        if (!response.containsKey("data")) {
            log.error("response do not contains data!");
            throw new RestException("Server Inner Error.");
        }
    }

    private void updateNodeBytesInAndOut(JSONObject nodeInfo) {
        // Bandwidth is taken from the first port whose sole IPv4 address equals the node's "ip". A
        // port with several addresses is never matched, and if nothing matches, no rate is
        // written.
        JSONArray ports = nodeInfo.getJSONArray("ports");
        for (int i = 0; i < ports.size(); i++) {
            JSONObject portInfo = ports.getJSONObject(i);
            JSONArray ipv4Addr = portInfo.getJSONArray("ipv4Addr");
            if (ipv4Addr.size() == 1 && nodeInfo.getString("ip").equals(ipv4Addr.get(0))) {
                configService.updateNodeConfig(nodeInfo.getString("id"),
                        Constant.NodeProperty.BYTES_IN.getName(), portInfo.getString("receiveRate"));
                configService.updateNodeConfig(nodeInfo.getString("id"),
                        Constant.NodeProperty.BYTES_OUT.getName(), portInfo.getString("sendRate"));
                // The break keeps a later port from overwriting the rates already written.
                break;
            }
        }
    }

    @Override
    public boolean isStorageRole(JSONObject server) {
        // A server counts as storage when its role array contains the exact string "storage";
        // other roles in the same array do not matter.
        JSONArray jsonArray = server.getJSONArray("role");
        if (jsonArray.contains("storage")) {
            return true;
        } else {
            return false;
        }
    }
}
