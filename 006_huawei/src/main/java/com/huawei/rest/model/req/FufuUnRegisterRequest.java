/*
 * Request body holding only a cloud id.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 注销集群.
 */
public class FufuUnRegisterRequest {

    /**
     * Serialised under the lowercase key "cloudid".
     */
    @JSONField(ordinal = 1, name = "cloudid")
    private String cloudId;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
