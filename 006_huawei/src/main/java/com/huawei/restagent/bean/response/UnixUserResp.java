/*
 * Holds one UnixUserInfoBean under data; with no @JsonIgnoreProperties here, whether unknown keys
 * fail depends on the mapper's settings.
 */
package com.huawei.restagent.bean.response;

import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.domain.UnixUserInfoBean;

public class UnixUserResp extends CommonResponse {
    private UnixUserInfoBean data;

    public UnixUserInfoBean getData() {
        return data;
    }

    public void setData(UnixUserInfoBean data) {
        this.data = data;
    }
}
