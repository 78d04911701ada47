/*
 * Jackson target for a reply holding one CountBean under "data" and a list under "resultList";
 * unknown keys are skipped instead of failing the read.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.CountBean;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CountResponse extends CommonResponse {
    @JsonProperty("data")
    CountBean data;
    /**
     * Either field stays null when its key is absent from the reply, so check both before use.
     */
    @JsonProperty("resultList")
    List<CountBean> resultList;

    public List<CountBean> getResultList() {
        return resultList;
    }

    public void setResultList(List<CountBean> resultList) {
        this.resultList = resultList;
    }

    public CountBean getData() {
        return data;
    }

    public void setData(CountBean data) {
        this.data = data;
    }
}
