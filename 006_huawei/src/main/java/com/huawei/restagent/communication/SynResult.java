/*
 * Carries the result of one synchronous REST exchange: an error code, which postRequest reads as
 * "unknown error" when it is null, the raw body, and the response headers as one string.
 */
package com.huawei.restagent.communication;

import com.huawei.restagent.bean.ErrorCode;

public class SynResult {
    /**
     * 错误码
     */
    private ErrorCode errorCode = null;
    /**
     * 返回消息体
     */
    private String rspContent = null;

    /**
     * Headers kept as a single string and copied as-is into the CommonResponse by str2Object.
     */
    private String headers;

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getRspContent() {
        return rspContent;
    }

    public void setRspContent(String rspContent) {
        this.rspContent = rspContent;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }
}
