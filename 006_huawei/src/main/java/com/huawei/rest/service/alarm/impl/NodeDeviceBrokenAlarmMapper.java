/*
 * Maps a node hardware alarm into an outgoing alarm request or a recovery request, taking the node
 * IP from field 2 of the comma-separated alarmParams instead of field 0. doMap requires a node
 * config and a platform flag of "1". It then records the data unit id and a nested detail map
 * whose power and fan entries depend on the alarm ID. doMapRecover needs only the config and adds
 * the description and the recovery time text from CommonUtil.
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

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NodeDeviceBrokenAlarmMapper implements AlarmMapper {
    private static final Logger log = LoggerFactory.getLogger(NodeDeviceBrokenAlarmMapper.class);

    @Autowired
    private ConfigService configService;

    @Override
    public boolean doMap(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmInfoRequest fufuAlarmInfoRequest) {
        String alarmParams = alarmInfoQueryResponse.getAlarmParams();
        log.info("start map alarm {}", alarmParams);
        String[] alarmParamsArray = alarmParams.split(",");
        // Only field 2 is read, so at least three fields are needed. Fewer throws
        // ArrayIndexOutOfBoundsException.
        String nodeIp = alarmParamsArray[2];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        if (!"1".equals(nodeConfig.getIsExitPlatform())) {
            log.error("node not register {}", nodeIp);
            return false;
        }
        fufuAlarmInfoRequest.getParamter().put("dataunitid", nodeConfig.getDataUnitId());
        fufuAlarmInfoRequest.getParamter().put("dataunittype","2");
        fufuAlarmInfoRequest.getParamter().put("alarmtype","2");
        //设备状态详情，故障的电源或风扇取值为"2"，其余为"1"
        LinkedHashMap<String,Object> detail = new LinkedHashMap<>();
        // The map is stored before it is filled. Because the request holds the same reference, the
        // later puts still appear in it, and LinkedHashMap keeps the insertion order
        // controlstatus, power, fan, cpu.
        fufuAlarmInfoRequest.getParamter().put("detail",detail);
        // controlstatus holds the Integer 1, while the other detail entries hold strings.
        detail.put("controlstatus",1);
        // At most one of power and fan becomes "2", since the two IDs differ. Any other alarm ID
        // leaves both at "1".
        detail.put("power","0x1E0090003".equals(alarmInfoQueryResponse.getAlarmId()) ? "2" : "1");
        detail.put("fan","0x1E0090004".equals(alarmInfoQueryResponse.getAlarmId()) ? "2" : "1");
        detail.put("cpu","1");
        return true;
    }

    @Override
    public boolean doMapRecover(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmRecoverInfoRequest fufuAlarmRecoverInfoRequest) {
        String alarmParams = alarmInfoQueryResponse.getAlarmParams();
        log.info("start map recover alarm {}", alarmParams);
        String[] alarmParamsArray = alarmParams.split(",");
        String nodeIp = alarmParamsArray[2];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        String recoverTimeStr = CommonUtil.getRecoverTimeString(alarmInfoQueryResponse);
        fufuAlarmRecoverInfoRequest.getDescribe().put("dataunitid",nodeConfig.getDataUnitId());
        fufuAlarmRecoverInfoRequest.getDescribe().put("dataunittype","2");
        fufuAlarmRecoverInfoRequest.getDescribe().put("message",alarmInfoQueryResponse.getDescription());
        fufuAlarmRecoverInfoRequest.getDescribe().put("time",recoverTimeStr);
        return true;
    }

    @Override
    public String getType() {
        return Constant.AlarmType.NODE_ALARM.getValue();
    }
}
