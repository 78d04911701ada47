/*
 * Response holding the system configuration as one fastjson object, built on the common response
 * type.
 */
package com.huawei.rest.model;

import com.alibaba.fastjson.JSONObject;

public class ShowSystemConfigResponse extends CommonResponse{

    private JSONObject systemConfig;

    /**
     * Sets the inherited code to "0" on construction, the same default the node configuration
     * response uses.
     */
    public ShowSystemConfigResponse(){
        this.setCode("0");
    }

    public JSONObject getSystemConfig() {
        return systemConfig;
    }

    public void setSystemConfig(JSONObject systemConfig) {
        this.systemConfig = systemConfig;
    }
}
