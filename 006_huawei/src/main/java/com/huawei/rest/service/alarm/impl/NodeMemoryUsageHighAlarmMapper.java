/*
 * Turns a threshold alarm into an alarm request naming the getmemoryusage parameter. The value is
 * copied from field 1 of the comma-separated alarmParams, and the data unit id comes from the node
 * found by the IP in field 0. doMap returns false when no config exists or the platform flag is
 * not "1". Recoveries fall back to the interface default, which returns false.
 */
package com.huawei.rest.service.alarm.impl;

import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.resp.AlarmInfoQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.alarm.AlarmMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NodeMemoryUsageHighAlarmMapper implements AlarmMapper {

    private static final Logger log = LoggerFactory.getLogger(NodeMemoryUsageHighAlarmMapper.class);
    @Autowired
    private ConfigService configService;


    @Override
    public boolean doMap(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmInfoRequest fufuAlarmInfoRequest) {
        String alarmParams = alarmInfoQueryResponse.getAlarmParams();
        log.info("start map alarm {}", alarmParams);
        // Two fields are needed. A string without a comma throws ArrayIndexOutOfBoundsException
        // when field 1 is read, after the node checks.
        String[] alarmParamsArray = alarmParams.split(",");
        String nodeIp = alarmParamsArray[0];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }

        if (!"1".equals(nodeConfig.getIsExitPlatform())) {
            log.error("node {} {} is not register", nodeConfig.getNodeId(), nodeConfig.getNodeIp());
            return false;
        }
        fufuAlarmInfoRequest.getParamter().put("paramtername", "getmemoryusage");
        fufuAlarmInfoRequest.getParamter().put("value", alarmParamsArray[1]);
        fufuAlarmInfoRequest.getParamter().put("dataunitid",nodeConfig.getDataUnitId());
        return true;
    }

    @Override
    public String getType() {
        return Constant.AlarmType.THRESHOLD_ALARM.getValue();
    }
}
