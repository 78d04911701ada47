/*
 * Maps a disk alarm into an outgoing alarm request or a recovery request using fixed fields of the
 * comma-separated alarmParams. Field 0 is the IP used to find the node config, field 1 is the
 * position and field 3 is the disk type. doMap returns false when no config exists or the platform
 * flag is not "1", and it sets alarmtype "2". doMapRecover only requires the config and computes
 * the elapsed time itself rather than through CommonUtil.
 */
package com.huawei.rest.service.alarm.impl;

import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.resp.AlarmInfoQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.alarm.AlarmMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskNotReadyAlarmMapper implements AlarmMapper {
    private static final Logger log = LoggerFactory.getLogger(DiskNotReadyAlarmMapper.class);

    @Autowired
    private ConfigService configService;

    @Override
    public boolean doMap(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmInfoRequest fufuAlarmInfoRequest) {
        String alarmParams = alarmInfoQueryResponse.getAlarmParams();
        log.info("start map alarm {}", alarmParams);
        // At least four fields are required. A shorter string throws
        // ArrayIndexOutOfBoundsException once field 3 is read, which happens after the node checks
        // have passed.
        String[] alarmParamsArray = alarmParams.split(",");
        String nodeIp = alarmParamsArray[0];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        // A null flag fails this check without throwing, because equals is called on the literal.
        if (!"1".equals(nodeConfig.getIsExitPlatform())) {
            log.error("node not register {}", nodeIp);
            return false;
        }
        fufuAlarmInfoRequest.getParamter().put("disktype", alarmParamsArray[3]);
        fufuAlarmInfoRequest.getParamter().put("position", alarmParamsArray[1]);
        fufuAlarmInfoRequest.getParamter().put("dataunitid", nodeConfig.getDataUnitId());
        fufuAlarmInfoRequest.getParamter().put("message", alarmInfoQueryResponse.getDescription());
        fufuAlarmInfoRequest.getParamter().put("alarmtype", "2");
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
        // The difference is treated as seconds and split into hours, minutes and seconds without
        // zero padding. For example, 3725 gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, written
        // as "1:2:5". Hours are not capped at 24.
        long recovertTime = alarmInfoQueryResponse.getClearTime() - alarmInfoQueryResponse.getCreateTime();
        long hour = recovertTime / 3600;
        long minute = recovertTime / 60 % 60;
        long seconds = recovertTime % 60;
        fufuAlarmRecoverInfoRequest.getDescribe().put("disktype", alarmParamsArray[3]);
        fufuAlarmRecoverInfoRequest.getDescribe().put("position", alarmParamsArray[1]);
        fufuAlarmRecoverInfoRequest.getDescribe().put("dataunitid", nodeConfig.getDataUnitId());
        fufuAlarmRecoverInfoRequest.getDescribe().put("time", hour + ":" + minute + ":" + seconds);
        fufuAlarmRecoverInfoRequest.getDescribe().put("message", alarmInfoQueryResponse.getDescription());
        return true;
    }


    @Override
    public String getType() {
        return Constant.AlarmType.DISK_ALARM.getValue();
    }
}
