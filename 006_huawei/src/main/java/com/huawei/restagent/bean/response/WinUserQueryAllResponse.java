/*
 * Jackson target for a reply listing Windows users, with one WinUserInfoBean under "data" and
 * several under "resultList"; keys that match no field are skipped rather than raising an error.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.WinUserInfoBean;

import java.util.List;

/**
 * @ClassName: WinUserQueryAllResponse
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WinUserQueryAllResponse extends CommonResponse {
    @JsonProperty("data")
    WinUserInfoBean data;
    /**
     * Stays null, not empty, when the reply has no "resultList" key, so callers must check for
     * null before iterating.
     */
    @JsonProperty("resultList")
    List<WinUserInfoBean> resultList;

    public WinUserInfoBean getData() {
        return data;
    }

    public void setData(WinUserInfoBean data) {
        this.data = data;
    }

    public List<WinUserInfoBean> getResultList() {
        return resultList;
    }

    public void setResultList(List<WinUserInfoBean> resultList) {
        this.resultList = resultList;
    }
}
