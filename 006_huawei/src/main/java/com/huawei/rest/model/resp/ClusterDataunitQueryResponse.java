/*
 * Wraps a result code, a message, a data unit count kept as a String and a JSONObject of data
 * units into one reply, built by a single constructor call. Jackson's NON_NULL setting leaves out
 * any of these values that is null when the object is written.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.huawei.rest.model.CommonResponse;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterDataunitQueryResponse extends CommonResponse {

    private JSONObject dataunitlist;

    private String dataunitnum;

    /**
     * The first three parameters are all Strings, so passing code, message and dataunitnum in the
     * wrong order still compiles; there is no no-argument constructor.
     */
    public ClusterDataunitQueryResponse(String code, String message, String dataunitnum, JSONObject dataunitlist) {
        setCode(code);
        setMessage(message);
        setDataunitnum(dataunitnum);
        setDataunitlist(dataunitlist);
    }

    public JSONObject getDataunitlist() {
        return dataunitlist;
    }

    public String getDataunitnum() {
        return dataunitnum;
    }

    public void setDataunitlist(JSONObject dataunitlist) {
        this.dataunitlist = dataunitlist;
    }

    public void setDataunitnum(String dataunitnum) {
        this.dataunitnum = dataunitnum;
    }

}
