/*
 * Jackson target for a reply with one DtreeInfoBean under "data" and a list under "resultList";
 * keys that match no field are skipped rather than raising an error.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.DtreeInfoBean;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DtreeResponse extends CommonResponse {
    @JsonProperty("data")
    DtreeInfoBean data;
    /**
     * Stays null, not empty, when the reply has no "resultList" key, so callers must check for
     * null.
     */
    @JsonProperty("resultList")
    List<DtreeInfoBean> resultList;

    public List<DtreeInfoBean> getResultList() {
        return resultList;
    }

    public void setResultList(List<DtreeInfoBean> resultList) {
        this.resultList = resultList;
    }

    public DtreeInfoBean getData() {
        return data;
    }

    public void setData(DtreeInfoBean data) {
        this.data = data;
    }
}
