/*
 * Holds one WinUserInfoBean under data; with no @JsonIgnoreProperties here, unknown keys are
 * handled as the mapper's settings decide.
 */
package com.huawei.restagent.bean.response;

import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.WinUserInfoBean;

public class WinUserResp extends CommonResponse {
    private WinUserInfoBean data;

    public WinUserInfoBean getData() {
        return data;
    }

    public void setData(WinUserInfoBean data) {
        this.data = data;
    }
}
