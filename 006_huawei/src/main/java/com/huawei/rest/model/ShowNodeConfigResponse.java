/*
 * Response holding a list of node configuration entries as a fastjson array, inheriting its status
 * code from the common response.
 */
package com.huawei.rest.model;

import com.alibaba.fastjson.JSONArray;

/**
 * @title: ShowNodeConfigResponse
 * @Description: 节点信息列表
 */
public class ShowNodeConfigResponse extends CommonResponse{

    private JSONArray nodeConfigArray;

    /**
     * Presets the inherited code to "0", so every new response starts with that code until a
     * caller overwrites it.
     */
    public ShowNodeConfigResponse(){
        this.setCode("0");
    }

    public JSONArray getNodeConfigArray() {
        return nodeConfigArray;
    }

    public void setNodeConfigArray(JSONArray nodeConfigArray) {
        this.nodeConfigArray = nodeConfigArray;
    }
}
