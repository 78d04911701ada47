/*
 * Jackson target for a reply listing Unix users, with one UnixUserInfoBean under "data" and
 * several under "resultList"; keys that match no field are skipped rather than raising an error.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.UnixUserInfoBean;

import java.util.List;

/**
 * @ClassName: UnixUserQueryAllResponse
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnixUserQueryAllResponse extends CommonResponse {
    @JsonProperty("data")
    UnixUserInfoBean data;
    /**
     * Stays null, not empty, when the reply has no "resultList" key, so callers must check for
     * null before iterating.
     */
    @JsonProperty("resultList")
    List<UnixUserInfoBean> resultList;

    public UnixUserInfoBean getData() {
        return data;
    }

    public void setData(UnixUserInfoBean data) {
        this.data = data;
    }

    public List<UnixUserInfoBean> getResultList() {
        return resultList;
    }

    public void setResultList(List<UnixUserInfoBean> resultList) {
        this.resultList = resultList;
    }
}
