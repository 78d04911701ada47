package com.huawei.restagent.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the storage REST API. The storage sends its error as the "result" object, also when
 * SendRestMessage rebuilds a list reply as {"resultList", "result"}; unknown keys are ignored.
 * The other fields are filled by SendRestMessage from the HTTP exchange, not from the body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonResponse
{
    /**
     * The JSON key "result" fills this field, which holds the storage's error object.
     */
    @JsonProperty("result")
    private ErrorCode error;

    /**
     * This field and the ones below are not read from or written to JSON. SendRestMessage fills
     * them from the HTTP exchange.
     */
    @JsonIgnore
    private String resultCode;

    @JsonIgnore
    private String detail;

    @JsonIgnore
    private String rspContent;

    @JsonIgnore
    private String headers;

    /**
     * False when no response class was given: the body is then kept only as text.
     */
    @JsonIgnore
    private boolean jsonContent = true;

    public ErrorCode getError()
    {
        return error;
    }

    public void setError(ErrorCode error)
    {
        this.error = error;
    }

    public String getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(String resultCode)
    {
        this.resultCode = resultCode;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public String getRspContent()
    {
        return rspContent;
    }

    public void setRspContent(String rspContent)
    {
        this.rspContent = rspContent;
    }

    public String getHeaders()
    {
        return headers;
    }

    public void setHeaders(String headers)
    {
        this.headers = headers;
    }

    public boolean isJsonContent()
    {
        return jsonContent;
    }

    public void setJsonContent(boolean jsonContent)
    {
        this.jsonContent = jsonContent;
    }
}
