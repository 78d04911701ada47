/*
 * Packs a result code, a message and a JSONObject of clouds into one reply; the constructor sets
 * the inherited code and message through their setters before it stores clouds.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;

public class ClusterResponse extends CommonResponse {

    private JSONObject clouds;

    public ClusterResponse(String code, String message, JSONObject clouds) {
        setCode(code);
        setMessage(message);
        setClouds(clouds);
    }

    public JSONObject getClouds() {
        return clouds;
    }

    public void setClouds(JSONObject clouds) {
        this.clouds = clouds;
    }
    
}
