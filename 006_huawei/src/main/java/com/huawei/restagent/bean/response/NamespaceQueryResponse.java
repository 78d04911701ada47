/*
 * Jackson target for a reply with one NamespaceBean under "data" and a list under "resultList";
 * keys that match no field are skipped rather than raising an error.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.NamespaceBean;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NamespaceQueryResponse extends CommonResponse {
    @JsonProperty("data")
    NamespaceBean data;
    /**
     * Stays null, not empty, when the reply has no "resultList" key, so callers must check for
     * null before iterating.
     */
    @JsonProperty("resultList")
    List<NamespaceBean> resultList;

    public NamespaceBean getData() {
        return data;
    }

    public void setData(NamespaceBean data) {
        this.data = data;
    }

    public List<NamespaceBean> getResultList() {
        return resultList;
    }

    public void setResultList(List<NamespaceBean> resultList) {
        this.resultList = resultList;
    }
}
