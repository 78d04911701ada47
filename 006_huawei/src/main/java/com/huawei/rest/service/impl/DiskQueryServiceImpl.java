/*
 * Answers a disk query for one data unit. The data unit ID is resolved to a node through
 * ConfigService, and that node's disks are fetched from the storage REST API by IP. Each disk is
 * then reshaped into a response entry with slot, status and sizes in GB. The response also carries
 * a slot type: it comes from the node config when one is already stored there. Otherwise it is
 * derived once from the node's hardware model through a per-model SlotTypeMapper and saved back to
 * the node config. The model-to-mapper table is filled by init after injection and only read
 * afterwards.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.resp.DiskQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.DiskQueryService;
import com.huawei.rest.service.StorageClusterService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.alarm.impl.NodeCpuUsageHighAlarmMapper;
import com.huawei.rest.service.slottype.OceanStorPacific9540And9340Mapper;
import com.huawei.rest.service.slottype.OceanStorPacific9546And9346Mapper;
import com.huawei.rest.service.slottype.OceanStorPacific9550And9350Mapper;
import com.huawei.rest.service.slottype.OceanStorPacific9920And9520Mapper;
import com.huawei.rest.service.slottype.OceanStorPacific9950Mapper;
import com.huawei.rest.service.slottype.SlotTypeMapper;
import com.huawei.rest.util.CommonUtil;
import com.huawei.rest.util.VerifyUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiskQueryServiceImpl implements DiskQueryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiskQueryServiceImpl.class);

    @Autowired
    private StorageRestService storageRestService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private StorageClusterService storageClusterService;

    @Autowired
    private NodeCpuUsageHighAlarmMapper nodeCpuUsageHighAlarmMapper;

    @Autowired
    private OceanStorPacific9950Mapper oceanStorPacific9950Mapper;

    @Autowired
    private OceanStorPacific9550And9350Mapper oceanStorPacific9550And9350Mapper;

    @Autowired
    private OceanStorPacific9546And9346Mapper oceanStorPacific9546And9346Mapper;

    @Autowired
    private OceanStorPacific9540And9340Mapper oceanStorPacific9540And9340Mapper;

    @Autowired
    private OceanStorPacific9920And9520Mapper oceanStorPacific9920And9520Mapper;

    /** key: 硬件型号，value: slot 映射 */
    private final Map<String, SlotTypeMapper> slotTypeMapperMap = new HashMap<>();

    /**
     * Runs once after the mapper beans are injected. Each mapper is registered under every model
     * name it covers, so getSlotType needs an exact match of the model string the cluster reports.
     */
    @PostConstruct
    public void init() {
        LOGGER.info("begin init slotType mapper");
        slotTypeMapperMap.put("OceanStor Pacific 9950", oceanStorPacific9950Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9550", oceanStorPacific9550And9350Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9350", oceanStorPacific9550And9350Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9546", oceanStorPacific9546And9346Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9346", oceanStorPacific9546And9346Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9920", oceanStorPacific9920And9520Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9520", oceanStorPacific9920And9520Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9540", oceanStorPacific9540And9340Mapper);
        slotTypeMapperMap.put("OceanStor Pacific 9340", oceanStorPacific9540And9340Mapper);
        slotTypeMapperMap.forEach((key, value) -> LOGGER.info("slotType mapper {} -> {}", key, value.getClass()));
    }

    @Override
    public CommonResponse diskQuery(String cloudID, String dataUnitID) {
        LOGGER.info("[diskQuery]disk query start");

        //1.check request
        checkRequest(cloudID, dataUnitID);

        //2.get node by dataunitid
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitId(dataUnitID);
        // A missing node or a blank IP stops the query with code "-1", because the disk lookup is
        // keyed by IP.
        if (nodeConfig == null || StringUtils.isBlank(nodeConfig.getNodeIp())) {
            throw new RestException("-1", "dataunitid is invalid, can not get nodeIp.");
        }
        LOGGER.info("[diskQuery]start disk query,cloudID [{}], dataUnitID [{}], nodeConfig [{}]",
                cloudID, dataUnitID, nodeConfig);

        //3.get disk info by node
        JSONArray disksArray = queryDiskInfoByNodeIp(nodeConfig.getNodeIp());

        //4.encapsulation param
        JSONArray disk = new JSONArray();
        Map<String, Object> diskMap = new LinkedHashMap<>();
        ArrayList<String> slotNumberList = new ArrayList<>();

        long totalResultNum = 0;
        for (int j = 0; j < disksArray.size(); j++) {
            JSONObject jsonObject = disksArray.getJSONObject(j);
            JSONObject diskJson = new JSONObject(new LinkedHashMap());

            // Slots numbered 500 or higher are logged and dropped, so they count toward neither
            // disktotalnum nor the slot list. A disk with no slot passes through with a null
            // slotnumber. A non-numeric slot makes parseInt throw, which ends the whole query.
            if (jsonObject.getString("diskSlot") != null && Integer.parseInt(
                    jsonObject.getString("diskSlot")) >= 500) {
                LOGGER.error("[diskQuery] node:{}, diskSlot:{} is invalid.", nodeConfig.getNodeIp(),
                        jsonObject.getString("diskSlot"));
                continue;
            }
            diskJson.put("slotnumber", jsonObject.getString("diskSlot"));
            // Only a raw status of "0" maps to "1"; any other value, including a missing one, maps
            // to "2".
            diskJson.put("diskstatus", "0".equals(jsonObject.getString("diskStatus")) ? "1" : "2");
            // b 转换为 GB
            BigDecimal diskSize = CommonUtil.convertByteToGb(jsonObject.getLongValue("mediaCapacityForByte"));
            BigDecimal usedsize = CommonUtil.convertByteToGb(jsonObject.getLongValue("mediaUsedCapacityForByte"));
            // longValue drops the fraction, and available space is the difference of the two
            // truncated values. For example, 100.9 GB size and 40.5 GB used give 100, 40 and 60.
            diskJson.put("disksize", String.valueOf(diskSize.longValue()));
            diskJson.put("usedsize", String.valueOf(usedsize.longValue()));
            diskJson.put("diskavailableuse", String.valueOf(diskSize.longValue() - usedsize.longValue()));

            // The slot list keeps the order of the kept disks and is what getSlotType maps.
            slotNumberList.add(jsonObject.getString("diskSlot"));
            disk.add(diskJson);
            // The same array is put on every pass. If no disk is kept, diskMap stays empty and the
            // response's disks object has no "disk" key.
            diskMap.put("disk", disk);
            totalResultNum++;
        }

        //5.set response param
        DiskQueryResponse diskQueryResponse = new DiskQueryResponse();
        diskQueryResponse.setDisktotalnum(String.valueOf(totalResultNum));
        diskQueryResponse.setCloudid(cloudID);
        diskQueryResponse.setDataunitid(dataUnitID);
        diskQueryResponse.setDisks(new JSONObject(diskMap));
        // Runs after the loop because the mapper needs the full slot list; a blank result leaves
        // slottype unset.
        String slotType = getSlotType(nodeConfig, slotNumberList);
        if (StringUtils.isNotBlank(slotType)) {
            diskQueryResponse.setSlottype(slotType);
        }
        LOGGER.info("[diskQuery]diskQueryResponse [{}]", diskQueryResponse);

        return diskQueryResponse;
    }

    @Override
    public JSONArray queryDiskInfoByNodeIp(String nodeIp) {
        // The node IP is sent as the ip query parameter, and resultCheck validates the reply
        // before the disks array is read.
        JSONObject nodeDiskRes = storageRestService.get(
                "/dsware/service/resource/queryDiskInfo" + "?ip=" + nodeIp);
        VerifyUtil.resultCheck(nodeDiskRes);
        LOGGER.info("query disk result: {}", nodeDiskRes);
        return nodeDiskRes.getJSONArray("disks");
    }

    /**
     * A stored slot type wins, so the lookup and the save below run only until a value has been
     * stored for the node. Otherwise the node is matched to a cluster server by management_ip.
     * With no match, the model stays empty. With no match or an unmapped model, an empty string is
     * returned and nothing is saved.
     */
    private String getSlotType(NodeConfig nodeConfig, ArrayList<String> slotNumberList) {
        if (!StringUtils.isBlank(nodeConfig.getSlotType())) {
            return nodeConfig.getSlotType();
        }
        JSONArray servers = storageClusterService.getClusterServers();
        String productModel = "";
        for (int i = 0; i < servers.size(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (nodeConfig.getNodeIp().equals(server.getString("management_ip"))) {
                productModel = server.getString("model");
                break;
            }
        }
        LOGGER.info("query product model {}", productModel);
        String slotType = "";
        if (slotTypeMapperMap.containsKey(productModel)) {
            SlotTypeMapper slotTypeMapper = slotTypeMapperMap.get(productModel);
            // Saving the computed type into the node config is what lets the early return above
            // serve later queries.
            slotType = slotTypeMapper.doMap(slotNumberList);
            // 保存到节点配置
            configService.updateNodeConfig(nodeConfig.getNodeId(), Constant.NodeProperty.SLOT_TYPE.getName(), slotType);
        }
        return slotType;
    }

    /**
     * Both IDs must be non-blank; the check runs before any lookup or remote call.
     */
    private void checkRequest(String cloudID, String dataUnitID) {
        if (StringUtils.isBlank(cloudID) || StringUtils.isBlank(dataUnitID)) {
            LOGGER.error("[diskQuery]Param cloudID and dataUnitID is must not be empty.");
            throw new RestException("Param cloudID and dataUnitID is must not be empty.");
        }
    }
}
