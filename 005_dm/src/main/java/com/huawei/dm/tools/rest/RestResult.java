/*
 * Holds the outcome of a REST call: a numeric error code, where 0 is treated as success, an
 * optional description and suggestion, and a payload. convert copies fields from a
 * RestfulRespBuilder.Result.
 */
package com.huawei.dm.tools.rest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**********************************************************
 * Represents the result of http rest api.
 *
 * <p/>
 *
 *
 ***********************************************************/
public class RestResult
{
	private long errorCode = 0;
	private String errorDescription = null;
	private String suggestion = null;

	/**
	 * Any payload: a plain string, a fastjson JSONObject or JSONArray, or another object; every
	 * setter overwrites the same field.
	 */
	private Object data;


	public long getErrorCode()
	{
		return errorCode;
	}
	public void setErrorCode(long errorCode)
	{
		this.errorCode = errorCode;
	}
	public Object getData()
	{
		return data;
	}
	public void setData(String data)
	{
		this.data = data;
	}
	public void setData(Object data)
	{
		this.data = data;
	}
	public void setJson(JSONObject json)
	{
		this.data = json;
	}
	public void setJson(JSONArray json)
	{
		this.data = json;
	}
	public String getErrorDescription()
	{
		return errorDescription;
	}
	public void setErrorDescription(String errorMsg)
	{
		this.errorDescription = errorMsg;
	}


    public String getSuggestion()
    {
        return suggestion;
    }
    public void setSuggestion(String suggestion)
    {
        this.suggestion = suggestion;
    }

    /**
     * Only non-null fields are copied, so values already set are kept when the source leaves them
     * null. The code is turned into a long through Long.valueOf.
     */
    public void convert(RestfulRespBuilder.Result result)
    {
        if(result!=null)
        {
            if(result.getCode()!=null)
                errorCode = Long.valueOf(result.getCode());
            if(result.getDescription() != null)
                errorDescription = result.getDescription();
            if(result.getSuggestion()!=null)
                suggestion = result.getSuggestion();
        }
    }



}
