/*
 * Packs a result code, a message and a JSONObject of data units into one reply through its only
 * constructor, which sets each value through its setter.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;

public class DataUnitResponse extends CommonResponse {
    private JSONObject dataunits;

    public DataUnitResponse(String code, String message, JSONObject dataunits) {
        setCode(code);
        setMessage(message);
        setDataunits(dataunits);
    }

    public JSONObject getDataunits() {
        return dataunits;
    }

    public void setDataunits(JSONObject dataunits) {
        this.dataunits = dataunits;
    }
    
}
