/*
 * Packs a result code, a message, a total count kept as text and a JSONObject of sub spaces into
 * one reply, and the constructor sets each of them through its setter.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;

public class ClusterSpacesQueryResponse extends CommonResponse {
    private String totalnum;

    private JSONObject subspaces;

    /**
     * code, message and totalNum are all Strings, so a wrong argument order still compiles; the
     * totalNum parameter lands in the field totalnum.
     */
    public ClusterSpacesQueryResponse(String code, String message, String totalNum, JSONObject subspaces) {
        setCode(code);
        setMessage(message);
        setTotalnum(totalNum);
        setSubspaces(subspaces);
    }

    public String getTotalnum() {
        return totalnum;
    }

    public JSONObject getSubspaces() {
        return subspaces;
    }

    public void setTotalnum(String totalnum) {
        this.totalnum = totalnum;
    }

    public void setSubspaces(JSONObject subspaces) {
        this.subspaces = subspaces;
    }
    
}
