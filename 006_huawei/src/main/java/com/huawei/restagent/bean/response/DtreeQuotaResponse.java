/*
 * Jackson target for a reply with one DtreeQuotaBean under "data" and several under "resultList";
 * keys no field matches are skipped.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.DtreeQuotaBean;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DtreeQuotaResponse extends CommonResponse {
    /**
     * Package-private fields, readable in this package without getters; a key absent from the
     * reply leaves its field null.
     */
    @JsonProperty("data")
    DtreeQuotaBean data;
    @JsonProperty("resultList")
    List<DtreeQuotaBean> resultList;

    public List<DtreeQuotaBean> getResultList() {
        return resultList;
    }

    public void setResultList(List<DtreeQuotaBean> resultList) {
        this.resultList = resultList;
    }

    public DtreeQuotaBean getData() {
        return data;
    }

    public void setData(DtreeQuotaBean data) {
        this.data = data;
    }
}
