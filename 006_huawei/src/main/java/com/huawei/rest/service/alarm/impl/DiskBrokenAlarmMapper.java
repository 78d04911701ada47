/*
 * Fills the parameter map of an outgoing alarm request, or the describe map of a recovery request,
 * from one disk alarm whose alarmParams are comma-separated fields. Both paths split the string,
 * look up the node config through ConfigService by the IP in field 0, and return false if no
 * config is found. They then copy the position from field 1, the disk type from field 3 or 4
 * depending on the alarm ID, the node's data unit id and the alarm description. Only doMap also
 * requires the node's platform flag to be "1" and sets alarmtype.
 */
package com.huawei.rest.service.alarm.impl;

import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.resp.AlarmInfoQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.alarm.AlarmMapper;
import com.huawei.rest.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskBrokenAlarmMapper implements AlarmMapper {

    private static final Logger log = LoggerFactory.getLogger(DiskBrokenAlarmMapper.class);

    @Autowired
    private ConfigService configService;


    @Override
    public boolean doMap(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmInfoRequest fufuAlarmInfoRequest) {
        String alarmParams = alarmInfoQueryResponse.getAlarmParams();
        log.info("start map alarm {}", alarmParams);
        // Indexes are fixed: the matching alarm ID needs at least four fields and any other ID
        // needs five. A shorter string throws ArrayIndexOutOfBoundsException instead of returning
        // false.
        String[] alarmParamsArray = alarmParams.split(",");
        String nodeIp = alarmParamsArray[0];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        // Any value other than the exact string "1" rejects the alarm, including null. Because
        // equals is called on the literal, a null flag does not throw.
        if (!"1".equals(nodeConfig.getIsExitPlatform())) {
            log.error("node not register {}", nodeIp);
            return false;
        }
        String diskType = "";
        // For example, with params "ip,slot,a,b,c", the matching ID takes "b" from field 3 and
        // every other ID takes "c" from field 4, while position is "slot".
        if (alarmInfoQueryResponse.getAlarmId().equals("0xF000A028D")) {
            diskType = alarmParamsArray[3];//硬盘故障
        } else {
            diskType = alarmParamsArray[4];
        }
        fufuAlarmInfoRequest.getParamter().put("disktype", diskType);
        fufuAlarmInfoRequest.getParamter().put("position", alarmParamsArray[1]);
        fufuAlarmInfoRequest.getParamter().put("dataunitid", nodeConfig.getDataUnitId());
        fufuAlarmInfoRequest.getParamter().put("message", alarmInfoQueryResponse.getDescription());
        fufuAlarmInfoRequest.getParamter().put("alarmtype", "1");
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
        String diskType = "";
        if (alarmInfoQueryResponse.getAlarmId().equals("0xF000A028D")) {
            diskType = alarmParamsArray[3];//硬盘故障
        } else {
            diskType = alarmParamsArray[4];
        }
        // The recovery time text comes from CommonUtil. The registration flag is not checked on
        // this path, so an unregistered node still yields a filled recovery request.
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
}
