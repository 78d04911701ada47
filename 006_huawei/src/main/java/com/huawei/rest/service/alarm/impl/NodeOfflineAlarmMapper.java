/*
 * Turns a node alarm record into an outgoing alarm request or recovery request, and reports
 * through its boolean result whether the record could be mapped. Both mapping methods take the
 * first comma-separated field of the record's alarm params as a data-unit IP and look up the node
 * through ConfigService. They then write into the request's parameter or describe map. A failed
 * lookup returns false before anything is written, so the request is left unchanged. getType
 * returns the node alarm type value this mapper is keyed by.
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
public class NodeOfflineAlarmMapper implements AlarmMapper {
    private static final Logger log = LoggerFactory.getLogger(NodeOfflineAlarmMapper.class);

    @Autowired
    private ConfigService configService;

    @Override
    public boolean doMap(AlarmInfoQueryResponse alarmRecord, FufuAlarmInfoRequest alarmInfoRequest) {
        String params = alarmRecord.getAlarmParams();
        log.info("start map alarm {}", params);
        // With no comma the whole params string is used as the IP; for "a,b" the IP is "a" and the
        // remaining fields are ignored.
        String[] paramsArray = params.split(",");
        String nodeIp = paramsArray[0];
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        // Only a node whose flag is exactly "1" passes; a null or any other value rejects it
        // before the request is touched.
        if (!"1".equals(nodeConfig.getIsExitPlatform())) {
            log.error("node not register {}", nodeIp);
            return false;
        }
        // Puts go into the map returned by getParamter, so the caller sees them in the same
        // request object it passed in.
        alarmInfoRequest.getParamter().put("dataunitid", nodeConfig.getDataUnitId());
        alarmInfoRequest.getParamter().put("dataunittype", "2");
        alarmInfoRequest.getParamter().put("alarmtype", "1");
        LinkedHashMap<String, Object> detailMap = new LinkedHashMap<>();
        // The detail map is attached before it is filled; it is the same reference, so the entries
        // added next still reach the request.
        alarmInfoRequest.getParamter().put("detail", detailMap);
        detailMap.put("controlstatus", "2");
        detailMap.put("power", "1");
        detailMap.put("fan", "1");
        detailMap.put("cpu", "1");
        return true;
    }

    @Override
    public boolean doMapRecover(AlarmInfoQueryResponse alarmRecord, FufuAlarmRecoverInfoRequest alarmInfoRequest) {
        String params = alarmRecord.getAlarmParams();
        log.info("start map recover alarm {}", params);
        String[] paramsArray = params.split(",");
        String nodeIp = paramsArray[0];
        // Unlike doMap, recovery needs only an existing node and does not check the registration
        // flag.
        NodeConfig nodeConfig = configService.getNodeConfigByDataUnitIp(nodeIp);
        if (nodeConfig == null) {
            log.error("node not exists {}", nodeIp);
            return false;
        }
        // The time string is derived from the record by CommonUtil and is written alongside the
        // record's description.
        String time = CommonUtil.getRecoverTimeString(alarmRecord);
        alarmInfoRequest.getDescribe().put("dataunitid", nodeConfig.getDataUnitId());
        alarmInfoRequest.getDescribe().put("dataunittype", "2");
        alarmInfoRequest.getDescribe().put("message", alarmRecord.getDescription());
        alarmInfoRequest.getDescribe().put("time", time);
        return true;
    }

    @Override
    public String getType() {
        return Constant.AlarmType.NODE_ALARM.getValue();
    }
}
