/*
 * Carries a user listing for a sub-space: a total count and the users as a fastjson JSONObject,
 * bound to the keys "totalnum" and "users" on top of the CommonResponse fields.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.rest.model.CommonResponse;

public class SubSpaceUserResponse extends CommonResponse {

    @JsonProperty("totalnum")
    private String totalNum;

    /**
     * JSONObject is a Map, so Jackson fills it with the nested object's key-value pairs rather
     * than with typed user objects.
     */
    @JsonProperty("users")
    private JSONObject users;

    public String getTotalNum() {
        return totalNum;
    }

    public JSONObject getUsers() {
        return users;
    }

    @JsonProperty("totalnum")
    public void setTotalNum(String totalNum) {
        this.totalNum = totalNum;
    }

    @JsonProperty("users")
    public void setUsers(JSONObject users) {
        this.users = users;
    }

    @Override
    public String toString() {
        // Reads through the getters, so an unset field prints as "null".
        return "SubSpaceUserResponse(" +
                "totalNum=" + getTotalNum() +
                ", users=" + getUsers() +
                ")";
    }
}
