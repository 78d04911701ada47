/*
 * Maps a threshold alarm record into the parameter map of an outgoing alarm request, returning
 * false when the record is skipped. The params are comma-separated: field 0 is a source code,
 * field 1 an indicator, field 2 a source id and field 4 the value. The source code and indicator
 * pair must resolve to a MonitorThreshold other than INVALID. For every source code except
 * "57347", the node behind the source id must exist and be registered; its data-unit id is then
 * used.
 */
package com.huawei.rest.service.alarm.impl;

import com.huawei.rest.model.MonitorThreshold;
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
public class NodeThresholdAlarmMapper implements AlarmMapper {
    private static final Logger log = LoggerFactory.getLogger(NodeThresholdAlarmMapper.class);

    @Autowired
    private ConfigService configService;

    @Override
    public boolean doMap(AlarmInfoQueryResponse alarmRecord, FufuAlarmInfoRequest alarmInfoRequest) {
        String params = alarmRecord.getAlarmParams();
        log.info("[alarmMapper]start map alarm {}", params);
        String[] paramsArray = params.split(",");
        // Nine fields are required although only indices 0, 1, 2 and 4 are read; String.split
        // drops trailing empty strings, so a line ending in empty fields can fall under nine and
        // be rejected.
        if (paramsArray.length < 9) {
            log.warn("alarm params error {}", params);
            return false;
        }

        String sourceCode = paramsArray[0];
        String indicator = paramsArray[1];
        MonitorThreshold threshold = MonitorThreshold.findByResAndIndicator(sourceCode, indicator);
        if (threshold == MonitorThreshold.INVALID) {
            log.info("ignore resourceType {} indicator {}", sourceCode, indicator);
            return false;
        }

        String nodeId;
        // Kept as "--" only when the source code is "57347", which skips the node lookup entirely.
        String dataUnitId = "--";
        if (!"57347".equals(sourceCode)) {
            String sourceId = paramsArray[2];
            // The node id is the part before the first colon, so "n1:disk0" gives "n1"; with no
            // colon the whole source id is used.
            nodeId = sourceId.split(":")[0];
            NodeConfig nodeConfig = configService.getNodeConfig(nodeId);
            if (nodeConfig == null) {
                log.error("node id not exists {}", nodeId);
                return false;
            }
            if (!"1".equals(nodeConfig.getIsExitPlatform())) {
                log.error("node {} {} is not register", nodeConfig.getNodeId(), nodeConfig.getNodeIp());
                return false;
            }
            dataUnitId = nodeConfig.getDataUnitId();
        }

        // The parameter name comes from the threshold entry, not from the record, and the value is
        // copied from field 4 as an unparsed string.
        alarmInfoRequest.getParamter().put("paramtername", threshold.getParamSetName());
        alarmInfoRequest.getParamter().put("value", paramsArray[4]);
        alarmInfoRequest.getParamter().put("dataunitid", dataUnitId);
        return true;
    }

    @Override
    public String getType() {
        return Constant.AlarmType.THRESHOLD_ALARM.getValue();
    }
}
