/*
 * Alarm report body; Lombok @Data supplies the accessors, and fastjson writes cloudid, time, type
 * and paramter in that order.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 故障信息.
 */
@Data
public class FufuAlarmInfoRequest {

    @JSONField(ordinal = 1, name = "cloudid")
    private String cloudID;

    @JSONField(ordinal = 2, name = "time")
    private String time;

    @JSONField(ordinal = 3, name = "type")
    private String type;

    /**
     * The LinkedHashMap and OrderedField keep paramter keys in insertion or parse order.
     */
    @JSONField(ordinal = 4, name = "paramter", parseFeatures = Feature.OrderedField)
    private Map<String, Object> paramter = new LinkedHashMap<>();
}
