/*
 * Contract for turning one queried storage alarm into an outgoing alarm request or a recovery
 * request. A false result means the alarm was not mapped. getType returns the alarm category
 * string that each implementation reports.
 */
package com.huawei.rest.service.alarm;

import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.resp.AlarmInfoQueryResponse;

public interface AlarmMapper {

    /***
     * 映射FufuAlarmInfoRequest
     */
    boolean doMap(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmInfoRequest fufuAlarmInfoRequest);

    /**
     * 映射FufuAlarmRecoverInfoRequest
     */
    default boolean doMapRecover(AlarmInfoQueryResponse alarmInfoQueryResponse, FufuAlarmRecoverInfoRequest fufuAlarmRecoverInfoRequest) {
        return false;
    }

    String getType();
}
