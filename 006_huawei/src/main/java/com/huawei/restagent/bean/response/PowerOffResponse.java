package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.huawei.restagent.bean.CommonResponse;

/**
 * Reply of the storage to the cluster power-off request; only its error is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PowerOffResponse extends CommonResponse {
}
