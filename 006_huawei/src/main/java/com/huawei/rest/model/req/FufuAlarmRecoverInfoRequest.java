/*
 * Alarm recovery body sent as alarmid, time, describe; with no name attribute, each JSON key is
 * the field name, and describe keeps insertion order.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 告警恢复信息.
 */
@Data
public class FufuAlarmRecoverInfoRequest {

    @JSONField(ordinal = 1)
    private String alarmid;

    @JSONField(ordinal = 2)
    private String time;

    @JSONField(ordinal = 3)
    private Map<String, Object> describe = new LinkedHashMap<>();
}
