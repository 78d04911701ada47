/*
 * Jackson target for a reply with one AuthDataBean under "data" and a list under "resultList";
 * keys that match no field are skipped rather than raising an error.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.AuthDataBean;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GenerateTokenResponse extends CommonResponse {
    /**
     * Only this field is private; resultList is package-private. Both stay null when their key is
     * absent.
     */
    @JsonProperty("data")
    private AuthDataBean data;
    @JsonProperty("resultList")
    List<AuthDataBean> resultList;

    public List<AuthDataBean> getResultList() {
        return resultList;
    }

    public void setResultList(List<AuthDataBean> resultList) {
        this.resultList = resultList;
    }

    public AuthDataBean getData() {
        return data;
    }

    public void setData(AuthDataBean data) {
        this.data = data;
    }
}
