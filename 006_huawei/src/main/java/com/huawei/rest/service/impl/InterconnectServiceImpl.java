/*
 * Handles registering this storage cluster and its nodes with a remote platform through
 * FufuRestService, and reads and writes the system and node settings kept by ConfigService.
 * Register, unregister, add-node and delete-node each read the system config first and throw
 * RestException when the third-party switch or system switch is in the wrong state. If the checks
 * pass, they build a request, call the remote service, and on a "200" code write the returned ids
 * and flags back to the config store. The system switch, alarm flag, cloud id, and each node's
 * data-unit id and isExitPlatform flag are the state these methods share. A node can be added only
 * after the system is registered, and a successful unregister resets every node. Responses use
 * code "0" for success and "-1" when the remote call reports failure.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.ClusterInfo;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.ShowNodeConfigResponse;
import com.huawei.rest.model.ShowSystemConfigResponse;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.constant.Constant.NodeProperty;
import com.huawei.rest.model.constant.Constant.SystemProperty;
import com.huawei.rest.model.exception.RestConvertException;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.FufuAddNodeRequest;
import com.huawei.rest.model.req.FufuDeleteNodeRequest;
import com.huawei.rest.model.req.FufuRegisterRequest;
import com.huawei.rest.model.req.FufuUnRegisterRequest;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.DiskQueryService;
import com.huawei.rest.service.FufuRestService;
import com.huawei.rest.service.InterconnectService;
import com.huawei.rest.service.StorageClusterService;
import com.huawei.rest.util.AuthUtil;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InterconnectServiceImpl implements InterconnectService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InterconnectServiceImpl.class);
    /**
     * Bytes in one gibibyte (1024 cubed), kept as a double so dividing a byte count gives
     * fractional gigabytes: 1610612736 / GB = 1.5.
     */
    private static final double GB = 1024D * 1024D * 1024D;

    @Autowired
    private ConfigService configService;

    @Autowired
    private StorageClusterService storageClusterService;

    @Autowired
    private FufuRestService fufuRestService;

    @Autowired
    private DiskQueryService diskQueryService;

    @Override
    public CommonResponse configSystem(String property, String value) {
        // A property name with no matching enum constant comes back as INVALID and is rejected
        // before anything is validated or stored.
        SystemProperty systemProperty = SystemProperty.find(property);
        if (systemProperty == SystemProperty.INVALID) {
            LOGGER.error("unknown property {}", property);
            throw new RestException("unknown property");
        }
        // Validation runs before the switch check, so a bad on/off value fails with
        // InvalidParameter even while the third-party switch is off.
        validateSystemProperty(systemProperty, value); 
        // Every property except THIRD_PARTY_SWITCH needs the switch to be "1"; the switch itself
        // is exempt, otherwise it could never be turned on.
        if (systemProperty != SystemProperty.THIRD_PARTY_SWITCH) {
            SystemConfig systemConfig = configService.getSystemConfig();
            if (!"1".equals(systemConfig.getThirdPartySwitch())) {
                LOGGER.error("third switch is not open");
                throw new RestException("33605923", "thirdPartySwitch is off");
            }
        }
        // Properties whose needEncrypt() is true are stored as the AuthUtil.kmcEncrypt result; all
        // others are stored as given.
        configService.updateSystemConfig(property,
            systemProperty.needEncrypt() ? AuthUtil.kmcEncrypt(value) : value);
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setCode("0");
        return commonResponse;
    }

    @Override
    public CommonResponse configNode(String nodeId, NodeProperty prop, String value) {
        // Unlike configSystem, node settings are written with no value validation and no switch
        // check.
        configService.updateNodeConfig(nodeId, prop.getName(), value);
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setCode("0");
        return commonResponse;
    }
    
    /**
     * Only the three on/off properties are limited to "0" or "1"; every other property accepts any
     * value. A null value for one of those three throws NullPointerException from value.equals.
     */
    private void validateSystemProperty(SystemProperty property, String value) {
        switch (property) {
            case SYSTEM_SWITCH:
            case ALARM_ON:
            case THIRD_PARTY_SWITCH:
                if (!value.equals("0") 
                    && !value.equals("1")) {
                    throw new RestException("InvalidParameter");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public CommonResponse showSystemConfig() {
        SystemConfig systemConfig = configService.getSystemConfig();

        ShowSystemConfigResponse response = new ShowSystemConfigResponse();
        // If conversion of the bean does not yield a JSONObject, the response carries no
        // systemConfig but still reports code "0".
        Object systemConfigJson = JSONObject.toJSON(systemConfig);
        if (systemConfigJson instanceof JSONObject) {
            response.setSystemConfig((JSONObject) systemConfigJson);
        }
        response.setCode("0");
        return response;
    }

    @Override
    public CommonResponse showAllNodeConfig() {
        List<NodeConfig> nodeConfigsList = configService.getAllNodeConfig();
        // An empty store triggers one node refresh and one re-read; if the list is still empty,
        // the response holds an empty array with code "0".
        if (nodeConfigsList.isEmpty()) {
            storageClusterService.refreshNodeInfo();
            nodeConfigsList = configService.getAllNodeConfig();
        }

        ShowNodeConfigResponse nodeConfigResponse = new ShowNodeConfigResponse();
        nodeConfigResponse.setNodeConfigArray(new JSONArray(nodeConfigsList.size()));
        for (NodeConfig nodeConfig : nodeConfigsList) {
            nodeConfigResponse.getNodeConfigArray().add(convertJson(nodeConfig));
        }
        nodeConfigResponse.setCode("0");
        return nodeConfigResponse;
    }

    @Override
    public CommonResponse showNodeConfig(String nodeId) {
        NodeConfig nodeConfig = configService.getNodeConfig(nodeId);

        ShowNodeConfigResponse nodeConfigResponse = new ShowNodeConfigResponse();
        nodeConfigResponse.setNodeConfigArray(new JSONArray(1));
        nodeConfigResponse.getNodeConfigArray().add(convertJson(nodeConfig));
        nodeConfigResponse.setCode("0");
        return nodeConfigResponse;
    }

    @Override
    public CommonResponse registerSystem() {
        SystemConfig systemConfig = configService.getSystemConfig();
        // Only an explicit "0" blocks registration here, whereas the other operations require the
        // switch to be exactly "1".
        if ("0".equals(systemConfig.getThirdPartySwitch())) {
            LOGGER.error("{}: {}", "thirdPartySwitch is off",
                    systemConfig.getThirdPartySwitch());
            throw new RestException("33605923", "thirdPartySwitch is off");
        }
        // 是否注册
        if ("1".equals(systemConfig.getSystemSwitch())) {
            LOGGER.error("System is registered {}", systemConfig.getSystemSwitch());
            throw new RestException("33605924", "System is registered");
        }

        // initCluster supplies the capacity, unit counts, RAID level and product model copied into
        // the registration request.
        ClusterInfo clusterInfo = storageClusterService.initCluster();
        FufuRegisterRequest fufuRegisterRequest = createFufuRegisterRequest(systemConfig, clusterInfo);
        // Both flags are set to "1" before the remote call. The failure branch and the
        // RestConvertException handler set them back to "0".
        configService.updateSystemConfig(SystemProperty.SYSTEM_SWITCH.getName(), "1");
        configService.updateSystemConfig(SystemProperty.ALARM_ON.getName(), "1");
        try {
            JSONObject registerResponse = fufuRestService.addCloud(fufuRegisterRequest);
            CommonResponse commonResponse = new CommonResponse();
            // Success requires the string code "200". The returned cloudid is stored as CLOUD_ID,
            // which unregisterSystem, addNode and deleteNode later send back.
            if ("200".equals(registerResponse.getString("code"))) {
                LOGGER.info("Register cloud success, and modify systemSwitch and cloudid of CM.");
                configService.updateSystemConfig(SystemProperty.CLOUD_ID.getName(),
                        registerResponse.getString("cloudid"));
                commonResponse.setCode("0");
            } else {
                LOGGER.error("Failed to Register Cloud , resultObject is " + registerResponse);
                configService.updateSystemConfig(SystemProperty.ALARM_ON.getName(), "0");
                configService.updateSystemConfig(SystemProperty.SYSTEM_SWITCH.getName(), "0");
                commonResponse.setCode("-1");
                commonResponse.setMessage("Failed to Register Cloud");
            }
            return commonResponse;
        } catch (RestConvertException e) {
            LOGGER.error("Failed to Register Cloud, exception is:{}", e);
            configService.updateSystemConfig(SystemProperty.ALARM_ON.getName(), "0");
            configService.updateSystemConfig(SystemProperty.SYSTEM_SWITCH.getName(), "0");
            // Rethrown after the flags are restored, so the caller sees the conversion failure
            // rather than a "-1" response.
            throw e;
        }
    }

    /**
     * Maps stored settings and cluster data onto the request. The float IP serves as both the
     * cloud and the metadata address, and numeric counts are sent as strings. Duplicate,
     * manufacturer, metadata type and protocol are fixed literals.
     */
    private FufuRegisterRequest createFufuRegisterRequest(SystemConfig systemConfig,
            ClusterInfo clusterInfo) {
        FufuRegisterRequest fufuRegisterRequest = new FufuRegisterRequest();
        fufuRegisterRequest.setCloudIp(systemConfig.getFloatIp());
        fufuRegisterRequest.setTotalSpace(clusterInfo.getTotalSpace());
        fufuRegisterRequest.setAvailableSpace(clusterInfo.getAvailableSpace());
        fufuRegisterRequest.setDataunitNum(String.valueOf(clusterInfo.getDataUnitNum()));
        fufuRegisterRequest.setSubSpaceNum(String.valueOf(clusterInfo.getSubSpaceNum()));
        fufuRegisterRequest.setRaid(clusterInfo.getRaid());
        fufuRegisterRequest.setDuplicate("0");
        fufuRegisterRequest.setManufacturer("Huawei");
        fufuRegisterRequest.setProductModel(clusterInfo.getProductModel());
        fufuRegisterRequest.setCloudName(systemConfig.getClusterName());
        fufuRegisterRequest.setMetaDataType("1");
        fufuRegisterRequest.setMetadataIp(systemConfig.getFloatIp());
        fufuRegisterRequest.setAreaCode(systemConfig.getAreaCode());
        fufuRegisterRequest.setProtocol("2;4");
        return fufuRegisterRequest;
    }

    @Override
    public CommonResponse unregisterSystem() {
        SystemConfig systemConfig = configService.getSystemConfig();
        // 判断第三方开关
        if (!"1".equals(systemConfig.getThirdPartySwitch())) {
            LOGGER.error("thirdPartySwitch is off");
            throw new RestException("33605923", "thirdPartySwitch is off");
        }

        // 判断系统是否注册
        if ("0".equals(systemConfig.getSystemSwitch())) {
            LOGGER.error("cluster is not registered {}", systemConfig.getSystemSwitch());
            throw new RestException("33605919", "cluster is not registered");
        }

        FufuUnRegisterRequest fufuUnRegisterRequest = new FufuUnRegisterRequest();
        fufuUnRegisterRequest.setCloudId(systemConfig.getCloudId());
        // The cloud id saved by a successful registerSystem identifies what is removed.
        JSONObject registerResponse = fufuRestService.deleteCloud(fufuUnRegisterRequest);

        CommonResponse commonResponse = new CommonResponse();
        // On success the system flags and every node's data-unit id and registration flag are
        // reset, with "--" marking a cleared id. On failure nothing stored is changed.
        if ("200".equals(registerResponse.getString("code"))) {
            configService.updateSystemConfig(SystemProperty.SYSTEM_SWITCH.getName(), "0");
            configService.updateSystemConfig(SystemProperty.ALARM_ON.getName(), "0");
            configService.updateSystemConfig(SystemProperty.CLOUD_ID.getName(), "--");
            configService.updateAllNodeConfig(NodeProperty.DATA_UNIT_ID.getName(), "--");
            configService.updateAllNodeConfig(NodeProperty.IS_EXIT_PLATFORM.getName(), "0");
            LOGGER.info("unregister success");
            commonResponse.setCode("0");
        } else {
            LOGGER.info("unregister failed");
            commonResponse.setCode("-1");
            commonResponse.setMessage("Failed to Unregister Cloud");
        }
        return commonResponse;
    }

    @Override
    public CommonResponse addNode(String nodeId) {
        // Throws before any node lookup or remote call if the switches or node state disallow
        // adding.
        addOrDeleteNodeSwitchCheck(nodeId, true);

        NodeConfig nodeConfig = configService.getNodeConfig(nodeId);
        SystemConfig systemConfig = configService.getSystemConfig();
        
        FufuAddNodeRequest fufuAddNodeRequest = new FufuAddNodeRequest();
        fufuAddNodeRequest.setCloudId(systemConfig.getCloudId());
        fufuAddNodeRequest.setDataUnitIP(nodeConfig.getNodeIp());
        fufuAddNodeRequest.setDataunitName(nodeConfig.getName());
        // Count and unit type are fixed values; the disk figures are filled in by setDiskSpceInfo
        // below.
        fufuAddNodeRequest.setDataunitCount("0");
        fufuAddNodeRequest.setDataUnitType("2");
        setDiskSpceInfo(nodeConfig, fufuAddNodeRequest);

        JSONObject addNodeResponse = fufuRestService.addNode(fufuAddNodeRequest);

        CommonResponse commonResponse = new CommonResponse();
        if ("200".equals(addNodeResponse.getString("code"))) {
            commonResponse.setCode("0");
            // The returned data-unit id is kept so deleteNode can send it. Setting isExitPlatform
            // to "1" makes a later addNode for the same node fail the repeat-registration check.
            String dataUnitId = addNodeResponse.getString("dataunitid");
            configService.updateNodeConfig(nodeId, NodeProperty.DATA_UNIT_ID.getName(), dataUnitId);
            configService.updateNodeConfig(nodeId, NodeProperty.IS_EXIT_PLATFORM.getName(), "1");
        } else {
            commonResponse.setCode("-1");
            commonResponse.setMessage("Failed to Register Node");
        }
        return commonResponse;
    }

    @Override
    public CommonResponse deleteNode(String nodeId) {
        addOrDeleteNodeSwitchCheck(nodeId, false);

        NodeConfig nodeConfig = configService.getNodeConfig(nodeId);
        SystemConfig systemConfig = configService.getSystemConfig();
        
        FufuDeleteNodeRequest fufuDeleteNodeRequest = new FufuDeleteNodeRequest();
        fufuDeleteNodeRequest.setCloudId(systemConfig.getCloudId());
        // Sends the data-unit id that addNode stored for this node.
        fufuDeleteNodeRequest.setDataUnitID(nodeConfig.getDataUnitId());
        
        JSONObject deleteNodeResponse = fufuRestService.deleteNode(fufuDeleteNodeRequest);
        
        CommonResponse commonResponse = new CommonResponse();
        if ("200".equals(deleteNodeResponse.getString("code"))) {
            commonResponse.setCode("0");
            // Resetting the id and flag to their unregistered values lets the node be added again.
            configService.updateNodeConfig(nodeId, NodeProperty.DATA_UNIT_ID.getName(), "--");
            configService.updateNodeConfig(nodeId, NodeProperty.IS_EXIT_PLATFORM.getName(), "0");
            LOGGER.info("unregister success");
        } else {
            LOGGER.info("unregister failed");
            commonResponse.setCode("-1");
            commonResponse.setMessage("Failed to delete Node");
        }
        return commonResponse;
    }

    /**
     * Checks run in a fixed order: third-party switch, system switch, node existence, then the
     * node's registration state in the direction being requested. An isExitPlatform value other
     * than "0" or "1" passes both direction checks.
     */
    private void addOrDeleteNodeSwitchCheck(String nodeId, boolean isAddNode) {
        SystemConfig systemConfig = configService.getSystemConfig();
        // 第三方开关是否打开
        if (!"1".equals(systemConfig.getThirdPartySwitch())) {
            LOGGER.error("[DataUnitService] {}", "thirdPartySwitch is off");
            throw new RestException("33605923", "thirdPartySwitch is off");
        }

        // 系统是否注册
        if (!"1".equals(systemConfig.getSystemSwitch())) {
            LOGGER.error("[DataUnitService] cluster is not registered");
            throw new RestException("33605919", "cluster is not registered");
        }

        // 节点在CM中是否存在
        NodeConfig nodeConfig = configService.getNodeConfig(nodeId);
        if (nodeConfig == null) {
            LOGGER.error("[DataUnitService] nodeId:{} is not exists", nodeId);
            throw new RestException("33605922", "node is not exist");
        }

        // 是否重复注册
        if (isAddNode && "1".equals(nodeConfig.getIsExitPlatform())) {
            LOGGER.error("[DataUnitService] node:{} is repeatedly registered", nodeId);
            throw new RestException("33605920", "node is repeatedly registered");
        }

        // 没有注册过
        if (!isAddNode && "0".equals(nodeConfig.getIsExitPlatform())) {
            LOGGER.error("[DataUnitService] node:{} is not registered", nodeId);
            throw new RestException("33605921", "node is not registered");
        }
    }

    /**
     * Copies a fixed set of eight fields explicitly, so the JSON shape does not depend on
     * NodeConfig's getters.
     */
    private JSONObject convertJson(NodeConfig nodeConfig) {
        JSONObject configJson = new JSONObject();
        configJson.put("nodeId", nodeConfig.getNodeId());
        configJson.put("nodeIp", nodeConfig.getNodeIp());
        configJson.put("name", nodeConfig.getName());
        configJson.put("startTime", nodeConfig.getStartTime());
        configJson.put("isExitPlatform", nodeConfig.getIsExitPlatform());
        configJson.put("dataUnitId", nodeConfig.getDataUnitId());
        configJson.put("slotType", nodeConfig.getSlotType());
        configJson.put("slotModel", nodeConfig.getSlotModel());
        return configJson;
    }
    
    /**
     * Sums only disks that belong to at least one pool. For example, two pooled disks of 2 GiB
     * each with 0.5 GiB used on each give disk count "2", total "4.00" and available "3.00"; an
     * unpooled disk adds nothing. With no disks, all three are zero.
     */
    private void setDiskSpceInfo(NodeConfig nodeConfig, FufuAddNodeRequest fufuAddNodeRequest) {
        double totalSpace = 0.0;
        double usedSpace = 0.0;
        long disNum = 0L;
        JSONArray diskArray = diskQueryService.queryDiskInfoByNodeIp(nodeConfig.getNodeIp());
        for (int i = 0; i < diskArray.size(); i++) {
            JSONObject diskObject = diskArray.getJSONObject(i);
            JSONArray poolArray = diskObject.getJSONArray("pools");
            if (poolArray == null || poolArray.size() == 0) {//磁盘没有加入存储资源池的磁盘不参与nodeConfig磁盘信息主动上报给FUFU
                continue;
            }
            // fastjson's getLongValue yields 0 for a missing key, so such a disk still counts
            // toward the disk number while adding no space.
            long mediaCapacityForByte = diskObject.getLongValue("mediaCapacityForByte");
            long mediaUsedCapacityForByte = diskObject.getLongValue("mediaUsedCapacityForByte");
            totalSpace += mediaCapacityForByte / GB;
            usedSpace += mediaUsedCapacityForByte / GB;
            disNum ++;
        }
        fufuAddNodeRequest.setDiskNumber(String.valueOf(disNum));
        fufuAddNodeRequest.setTotalSpace(String.format("%.2f", totalSpace));
        // Available space is total minus used, computed in BigDecimal from the summed doubles and
        // rounded to two decimals only when formatted.
        BigDecimal total = new BigDecimal(totalSpace);
        BigDecimal used = new BigDecimal(usedSpace);
        fufuAddNodeRequest.setAvailableSpace(String.format("%.2f", total.subtract(used)));
    }

}
