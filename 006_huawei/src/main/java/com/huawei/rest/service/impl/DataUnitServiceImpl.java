/*
 * Registers, unregisters and reports storage data units for a REST layer. addDataUnit and
 * deleteDataUnit resolve the node through ConfigService, run addOrDeleteNodeSwitchCheck, then set
 * the node's data-unit id and platform flag. getDataUnit resolves the node by data-unit id and
 * reports live metrics without any switch check. initDataUnit assembles a DataUnitInfo from the
 * system config, the node row, the disk query service and the cluster server list. The two space
 * helpers sum the capacities of disks that belong to at least one pool into two-decimal GB
 * strings. Every rejection is thrown as a RestException with code -1.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.DataUnitInfo;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.resp.DataUnitResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.DataUnitService;
import com.huawei.rest.service.DiskQueryService;
import com.huawei.rest.service.ScaledNumberService;
import com.huawei.rest.service.StorageClusterService;
import com.huawei.rest.util.CommonUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataUnitServiceImpl implements DataUnitService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataUnitServiceImpl.class);
    private static final int SSD_CARD_MB_TO_GB_SCALE = 1000;
    private static final int MB_TO_GB_SCALE = 1024;
    private final ConfigService configService;
    private final StorageClusterService clusterService;
    private final DiskQueryService diskQueryService;
    private final ScaledNumberService scaledNumberService;

    @Autowired
    public DataUnitServiceImpl(ConfigService configService, StorageClusterService clusterService,
                               DiskQueryService diskQueryService, ScaledNumberService scaledNumberService) {
        this.configService = configService;
        this.clusterService = clusterService;
        this.diskQueryService = diskQueryService;
        this.scaledNumberService = scaledNumberService;
    }

    @Override
    public CommonResponse addDataUnit(String dataunitip, String dataunitid) {
        LOGGER.info("add dataUnit start, dataunitip:{}, dataunitid:{}", dataunitip, dataunitid);
        // Lookup is by IP because the data-unit id is not stored yet; it is written below only
        // after the checks pass.
        NodeConfig nodeConfig = this.configService.getNodeConfigByDataUnitIp(dataunitip);
        if (nodeConfig == null) {
            LOGGER.error("[DataUnitService] dataunitip:{} is not exists", dataunitip);
            throw new RestException("-1", "dataunitip is invalid, cannot find corresponding node");
        }
        // 一些公共接口节点注册校验，根据提供的节点ID查询是否已经存在属性来判断
        addOrDeleteNodeSwitchCheck(nodeConfig.getNodeId(), true);
        //查询数据节点相关信息并写入数据库
        DataUnitInfo dataUnitInfo = initDataUnit(dataunitid, dataunitip);
        // The id is written only after the switch checks and initDataUnit have succeeded, so an
        // exception from either leaves the node row unchanged.
        configService.updateNodeConfig(nodeConfig.getNodeId(), Constant.NodeProperty.DATA_UNIT_ID.getName(), dataunitid);
        // Flag 1 marks the node as registered; while it is 1, addOrDeleteNodeSwitchCheck rejects a
        // second add.
        configService.updateNodeConfig(nodeConfig.getNodeId(), Constant.NodeProperty.IS_EXIT_PLATFORM.getName(), "1");
        Map<String, Object> dataUnit = new HashMap<>();
        dataUnit.put("cloudid", dataUnitInfo.getCloudID());
        dataUnit.put("dataunitip", dataunitip);
        dataUnit.put("dataunittype", dataUnitInfo.getDataUnitType());
        dataUnit.put("totalspace", dataUnitInfo.getTotalSpace());
        dataUnit.put("availablespace", dataUnitInfo.getAvailableSpace());
        // Disk count is sent as a string, while the space values are already two-decimal strings
        // from getDataUnitSpaceInfosByIp.
        dataUnit.put("disknumber", String.valueOf(dataUnitInfo.getDiskNumber()));
        dataUnit.put("dataunitname", dataUnitInfo.getDataUnitName());
        dataUnit.put("usedspace", dataUnitInfo.getUsedSpace());
        // Response shape is {dataunit: [ {...} ]}: a one-element array wrapped under the dataunit
        // key.
        JSONArray array = new JSONArray(Collections.singletonList(dataUnit));
        Map<String, Object> dataunits = Collections.singletonMap("dataunit", array);
        LOGGER.info("add dataUnit success, dataunitid:{}, dataunits:{}", dataunitid, JSON.toJSONString(array));
        return new DataUnitResponse("200",
                "success", new JSONObject(dataunits));
    }

    @Override
    public CommonResponse deleteDataUnit(String dataunitid) {
        LOGGER.info("delete dataUnit start, dataunitid:{}", dataunitid);
        NodeConfig nodeConfig = this.configService.getNodeConfigByDataUnitId(dataunitid);
        if (nodeConfig == null) {
            LOGGER.error("[DataUnitService] dataunitid:{} is not exists", dataunitid);
            throw new RestException("-1", "dataunitid is invalid, cannot find corresponding node");
        }
        // 一些公共接口节点注册校验，根据提供的节点ID查询是否已经存在属性来判断
        addOrDeleteNodeSwitchCheck(nodeConfig.getNodeId(), false);
        // The placeholder id and flag 0 undo the add; afterwards the data-unit id no longer
        // matches this row, so repeating the delete fails at the lookup above.
        configService.updateNodeConfig(nodeConfig.getNodeId(), Constant.NodeProperty.DATA_UNIT_ID.getName(), "--");
        configService.updateNodeConfig(nodeConfig.getNodeId(), Constant.NodeProperty.IS_EXIT_PLATFORM.getName(), "0");
        LOGGER.info("delete dataUnit end, dataunitid:{}", dataunitid);
        return new CommonResponse();
    }

    @Override
    public CommonResponse getDataUnit(String dataunitid) {
        LOGGER.info("add dataUnit start, dataunitid:{}", dataunitid);
        NodeConfig nodeConfig = this.configService.getNodeConfigByDataUnitId(dataunitid);
        if (nodeConfig == null) {
            LOGGER.error("dataunitid:{} is not exist", dataunitid);
            throw new RestException("-1", "dataunitid is invalid, cannot find corresponding node");
        }
        Map<String, Object> dataUnit = new HashMap<>();
        // Uses the IP stored on the row just found. No switch check runs here, so the report is
        // built whatever state the switches are in.
        DataUnitInfo dataUnitInfo = initDataUnit(dataunitid, nodeConfig.getNodeIp());
        dataUnit.put("uptime", dataUnitInfo.getDataUnitStartTime());
        dataUnit.put("getbytesin", dataUnitInfo.getBytesIn());
        dataUnit.put("getbytesout", dataUnitInfo.getBytesOut());
        dataUnit.put("getcpuusage", dataUnitInfo.getCpuUsage());
        dataUnit.put("getmemorytotal", dataUnitInfo.getMemoryTotal());
        dataUnit.put("getmemoryfree", dataUnitInfo.getMemoryFree());
        dataUnit.put("getdisktotal", dataUnitInfo.getTotalSpace());
        dataUnit.put("getdiskusage", dataUnitInfo.getUsedSpace());
        dataUnit.put("disknumber", String.valueOf(dataUnitInfo.getDiskNumber()));
        dataUnit.put("dataunitip", dataUnitInfo.getDataUnitIp());
        dataUnit.put("dataunitname", dataUnitInfo.getDataUnitName());
        dataUnit.put("brokendowndisk", String.valueOf(dataUnitInfo.getBrokenDowndiskNum()));
        dataUnit.put("dataunitid", dataunitid);
        JSONArray array = new JSONArray(Collections.singletonList(dataUnit));
        Map<String, Object> dataunits = Collections.singletonMap("dataunit", array);
        LOGGER.info("add dataUnit success, dataunitid:{}, dataunits:{}", dataunitid, JSON.toJSONString(array));
        return new DataUnitResponse("200", "success",
                new JSONObject(dataunits));
    }

    @Override
    public void addOrDeleteNodeSwitchCheck(String nodeId, boolean isAddNode) {

        // Checks run in this order and the first failure throws: third-party switch, cluster
        // registration, node existence, then a registration state that fits the requested
        // direction.
        SystemConfig systemConfig = configService.getSystemConfig();
        // 第三方节点开关未开启
        if (!"1".equals(systemConfig.getThirdPartySwitch())) {
            LOGGER.error("[DataUnitService] {}", "thirdPartySwitch is off");
            throw new RestException("-1", "thirdPartySwitch is off");
        }

        // 公共接口中集群未注册
        if (!"1".equals(systemConfig.getSystemSwitch())) {
            LOGGER.error("[DataUnitService] cluster is not registered");
            throw new RestException("-1", "cluster is not registered");
        }

        NodeConfig nodeConfig = configService.getNodeConfig(nodeId);
        if (nodeConfig == null) {
            LOGGER.error("[DataUnitService] nodeId:{} is not exists", nodeId);
            throw new RestException("-1", "nodeId is invalid, cannot find corresponding node");
        }

        if (isAddNode) {
            // 数据节点重复注册
            if ("1".equals(nodeConfig.getIsExitPlatform())) {
                LOGGER.error("[DataUnitService] node:{} is repeatedly registered", nodeId);
                throw new RestException("-1", "node is repeatedly registered");
            }
        } else {
            // 数据节点未注册
            if ("0".equals(nodeConfig.getIsExitPlatform())) {
                LOGGER.error("[DataUnitService] node:{} is not registered", nodeId);
                throw new RestException("-1", "node is not registered");
            }
        }

    }

    /**
     * 汇总数据节点的基本信息、磁盘空间信息和节点名称
     *
     * @param dataunitid 数据节点id
     * @param dataunitip 数据节点ip
     */
    private DataUnitInfo initDataUnit(String dataunitid, String dataunitip) {

        DataUnitInfo dataUnitInfo = new DataUnitInfo();
        dataUnitInfo.setDataUnitID(dataunitid);
        dataUnitInfo.setDataUnitIp(dataunitip);
        // Type is fixed to 2 for every data unit built here.
        dataUnitInfo.setDataUnitType("2");
        SystemConfig config = configService.getSystemConfig();
        dataUnitInfo.setCloudID(config.getCloudId());
        // Looked up again by IP, so a missing row makes the getters below throw
        // NullPointerException; both callers pass an IP taken from or matched against an existing
        // row.
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(dataunitip);
        dataUnitInfo.setDataUnitStartTime(nodeConfig.getStartTime());
        dataUnitInfo.setCpuUsage(nodeConfig.getCpuUsage());
        dataUnitInfo.setMemoryTotal(nodeConfig.getTotalMemory());
        dataUnitInfo.setMemoryFree(nodeConfig.getFreeMemory());
        // Both byte counters go through scaledNumberService.doubleStrToIntStr under the node.bytes
        // key before being stored.
        dataUnitInfo.setBytesIn(this.scaledNumberService.doubleStrToIntStr(nodeConfig.getBytesIn(), "node.bytes"));
        dataUnitInfo.setBytesOut(this.scaledNumberService.doubleStrToIntStr(nodeConfig.getBytesOut(), "node.bytes"));
        // 设定磁盘空间
        getDataUnitSpaceInfosByIp(dataunitip, dataUnitInfo);
        // The name comes from the first cluster server whose management_ip equals the data-unit
        // IP; when nothing matches, the name stays unset.
        JSONArray clusterServers = clusterService.getClusterServers();
        for (int i = 0; i < clusterServers.size(); i++) {
            JSONObject nodeInfo = clusterServers.getJSONObject(i);
            if (dataunitip.equals(nodeInfo.getString("management_ip"))) {
                dataUnitInfo.setDataUnitName(nodeInfo.getString("name"));
                break;
            }
        }

        return dataUnitInfo;
    }

    private void getDataUnitSpaceInfosByIp(String dataunitip, DataUnitInfo dataUnitInfo) {
        // Disks with an empty pools array are skipped entirely: they add no capacity and count
        // neither as disks nor as broken.
        JSONArray disksArray = this.diskQueryService.queryDiskInfoByNodeIp(dataunitip);
        BigDecimal diskSize = new BigDecimal(0);
        BigDecimal usedSize = new BigDecimal(0);
        int brokenDiskNum = 0;
        int diskNum = 0;
        for (int j = 0; j < disksArray.size(); j++) {
            JSONObject jsonObject = disksArray.getJSONObject(j);
            if (jsonObject.getJSONArray("pools").size() == 0)
            {
                continue;
            }
            // Total and used are each converted from bytes with CommonUtil.convertByteToGb and
            // then summed, and available is total minus used.
            diskSize = diskSize.add(CommonUtil.convertByteToGb(jsonObject.getLongValue("mediaCapacityForByte")));

            usedSize = usedSize.add(CommonUtil.convertByteToGb(jsonObject.getLongValue("mediaUsedCapacityForByte")));
            // Any non-zero diskStatus counts the disk as broken; a broken disk still adds to the
            // capacity totals and the disk count.
            if (jsonObject.getIntValue("diskStatus") != 0) {
                brokenDiskNum ++;
            }
            diskNum ++;
        }
        BigDecimal diskavailableSize = diskSize.subtract(usedSize);
        // Formatted with two decimals in the default locale, e.g. total 3.5 and used 1.25 give
        // "3.50", "1.25" and available "2.25".
        dataUnitInfo.setTotalSpace(String.format("%.2f", diskSize.doubleValue()));
        dataUnitInfo.setUsedSpace(String.format("%.2f", usedSize.doubleValue()));
        dataUnitInfo.setAvailableSpace(String.format("%.2f", diskavailableSize.doubleValue()));
        dataUnitInfo.setDiskNumber(diskNum);
        dataUnitInfo.setBrokenDowndiskNum(brokenDiskNum);
    }

    @Override
    //统计已加入存储池的磁盘空间信息
    public void getDataUnitSpaceInfos(JSONArray diskArray, DataUnitInfo dataUnitInfo) {
        // Null input returns without touching dataUnitInfo, so its space fields keep whatever
        // values they had.
        if (diskArray == null) {
            LOGGER.error("input disks is null!");
            return;
        }

        BigDecimal totalCapacityGB = new BigDecimal(0);
        BigDecimal usedCapacityGB = new BigDecimal(0);
        int brokenDiskNum = 0;
        int diskNum = 0;
        for (int j = 0; j < diskArray.size(); j++) {
            JSONObject diskInfo = diskArray.getJSONObject(j);
            // Same pool filter as getDataUnitSpaceInfosByIp, but this disk format uses the
            // dev-prefixed field names.
            if (diskInfo.getJSONArray("devPools").size() == 0)
            {
                continue;
            }
            totalCapacityGB = totalCapacityGB.add(CommonUtil.convertByteToGb(diskInfo.getLongValue("devTotalCapacityForByte")));

            // Used capacity is not passed through convertByteToGb; devUsedCapacity is divided by
            // 1024 to five decimals, half-up, e.g. 2048 gives 2.00000 and 1500 gives 1.46484.
            usedCapacityGB = usedCapacityGB.add(new BigDecimal(diskInfo.getLongValue("devUsedCapacity"))
                    .divide(new BigDecimal(1024), 5, RoundingMode.HALF_UP));

            // Statuses 0 and 17 both count as healthy; any other value counts the disk as broken.
            if (diskInfo.getIntValue("devStatus") != 0 && diskInfo.getIntValue("devStatus") != 17) {
                brokenDiskNum++;
            }
            diskNum ++;
        }

        // Available is not clamped, so it turns negative whenever the summed used value exceeds
        // the total.
        BigDecimal availableCapacityGB = totalCapacityGB.subtract(usedCapacityGB);
        dataUnitInfo.setTotalSpace(String.format("%.2f", totalCapacityGB.doubleValue()));
        dataUnitInfo.setUsedSpace(String.format("%.2f", usedCapacityGB.doubleValue()));
        dataUnitInfo.setAvailableSpace(String.format("%.2f", availableCapacityGB.doubleValue()));
        dataUnitInfo.setDiskNumber(diskNum);
        dataUnitInfo.setBrokenDowndiskNum(brokenDiskNum);
    }
}
