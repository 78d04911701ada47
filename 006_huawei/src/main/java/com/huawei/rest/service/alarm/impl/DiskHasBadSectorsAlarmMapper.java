/*
 * Maps a bad-sector disk alarm into an outgoing alarm request or a recovery request. Both paths
 * split the comma-separated alarmParams, resolve the node config from the IP in field 0, and take
 * the position from field 1. The disk type is not in the params: it is fetched from the storage
 * REST service by matching field 2 against each disk's serial number. doMap also rejects nodes
 * whose platform flag is not "1", while doMapRecover adds the recovery time text from CommonUtil.
 */
package com.huawei.rest.service.alarm.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.resp.AlarmInfoQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.alarm.AlarmMapper;
import com.huawei.rest.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskHasBadSectorsAlarmMapper implements AlarmMapper {

    private static final Logger log = LoggerFactory.getLogger(DiskHasBadSectorsAlarmMapper.class);

    @Autowired
    private ConfigService configService;

    @Autowired
    private StorageRestService storageRestService;

    @Override
    public boolean doMap(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmInfoRequest fufuAlarmInfoRequest) {
        String alarmParams = alarmInfoQueryResponse.getAlarmParams();
        log.info("start map alarm {}", alarmParams);
        String[] alarmParamsArray = alarmParams.split(",");
        String nodeIp = alarmParamsArray[0];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        if (!"1".equals(nodeConfig.getIsExitPlatform())) {
            log.error("node not register {}", nodeIp);
            return false;
        }
        // Each call issues a REST request to the storage service, so mapping depends on that
        // service answering. The registration check runs first, so an unregistered node causes no
        // request.
        String diskType = getDiskType(nodeIp, alarmParamsArray[2]);
        fufuAlarmInfoRequest.getParamter().put("disktype", diskType);
        fufuAlarmInfoRequest.getParamter().put("position", alarmParamsArray[1]);
        fufuAlarmInfoRequest.getParamter().put("dataunitid", nodeConfig.getDataUnitId());
        fufuAlarmInfoRequest.getParamter().put("message", alarmInfoQueryResponse.getDescription());
        fufuAlarmInfoRequest.getParamter().put("alarmtype", "3");//硬盘坏道
        return true;
    }

    @Override
    public boolean doMapRecover(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmRecoverInfoRequest fufuAlarmRecoverInfoRequest) {
        String alarmParams = alarmInfoQueryResponse.getAlarmParams();
        log.info("start map recover alarm {}", alarmParams);
        String[] alarmParamsArray = alarmParams.split(",");
        String nodeIp = alarmParamsArray[0];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        // The recovery path does the same lookup without the registration check, so it queries the
        // storage service for any node that is present in the config.
        String diskType = getDiskType(nodeIp, alarmParamsArray[2]);
        String recoverTimeStr = CommonUtil.getRecoverTimeString(alarmInfoQueryResponse);
        fufuAlarmRecoverInfoRequest.getDescribe().put("disktype", diskType);
        fufuAlarmRecoverInfoRequest.getDescribe().put("position", alarmParamsArray[1]);
        fufuAlarmRecoverInfoRequest.getDescribe().put("dataunitid", nodeConfig.getDataUnitId());
        fufuAlarmRecoverInfoRequest.getDescribe().put("time", recoverTimeStr);
        fufuAlarmRecoverInfoRequest.getDescribe().put("message", alarmInfoQueryResponse.getDescription());
        return true;
    }

    @Override
    public String getType() {
        return Constant.AlarmType.DISK_ALARM.getValue();
    }

    /**
     * Returns the diskType of the first disk whose diskSn equals disEsn, or "disk" when the
     * response has no disks array or no serial matches. If the matching entry lacks a diskType
     * key, fastjson's getString yields null and that null is returned. For example, disks
     * [{diskSn:"A",diskType:"ssd"}] gives "ssd" for disEsn "A" and "disk" for "B".
     */
    private String getDiskType(String nodeIp, String disEsn) {
        String diskType = "disk";
        JSONObject nodeDiskRes = storageRestService.get("/dsware/service/resource/queryDiskInfo?ip=" + nodeIp);
        JSONArray disks = nodeDiskRes.getJSONArray("disks");
        if (disks == null) {
            return diskType;
        }
        for (int i = 0; i < disks.size(); i++) {
            JSONObject disk = disks.getJSONObject(i);
            // disEsn is the receiver of equals, so a disk entry without diskSn simply fails to
            // match instead of throwing.
            if (disEsn.equals(disk.getString("diskSn"))) {
                diskType = disk.getString("diskType");
                break;
            }
        }
        return diskType;
    }
}
