package com.huawei.dm.tools.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**********************************************************
 * Used to carry information which will be used by
 * <tt>ResourceOperator</tt>.
 *
 ***********************************************************/
public class RequestInfo
{
	/**
	 * The uri will be used by ResourceOperator. Eg.
	 *
	 * Assume the request uri is
	 * /dm/restful/users/admin, then the dispatchUri is
	 * /users/admin
	 *
	 */
	private String dispatchUri = null;

	/**
	 * The resource ids (may be empty), if caller pass data as uri format.
	 *
	 * For example, if request uri is "/dm/restful/users/admin/groups/sys_admin",
	 * "/users" is the url pattern for resource "user", "/groups" is the url
	 * pattern for resource "group".
	 *
	 * The resourceIds will be a List, similiar as
	 * <code>resourceIds.add("admin"); // for user
	 * 	 resourceIds.add("sys_admin"); // for group
	 * </code>
	 */
	private List<String> resourceIds = new ArrayList<String>();

	/**
	 * Used by caller if he send data to us in request
	 */
	private String requestData = null;


	/** Http method. */
	private String method = null;

	/**
	 * Used by caller if he want to access session
	 */
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;

	/**
	 * A null argument leaves the current body unchanged. Any other value is stored trimmed, so
	 * getRequestStr returns the trimmed text.
	 */
	public void setRequestData(String str)
	{
		if(str!=null)
			requestData = str.trim();
	}
	public JSONObject getRequestJsonObject() throws RestException
	{
		try
		{
			// When no body has been set, callers get an empty object rather than null. Any parse
			// failure is rethrown as RestException.
			if(requestData == null)
				return new JSONObject();
			return JSON.parseObject(requestData);
		}
		catch(Exception e)
		{
			throw new RestException("Request data is not json",e);
		}
	}
	public String getRequestStr()
	{
		return requestData;
	}

	public String getDispatchUri()
	{
		return dispatchUri;
	}
	/**
	 * The argument must be non-null and non-empty, because charAt(0) is read. A leading slash is
	 * added when missing, so "users/admin" is stored as "/users/admin".
	 */
	public void setDispatchUri(String dispatchUri)
	{
		if(dispatchUri.charAt(0)!='/')
			this.dispatchUri =  '/'+dispatchUri;
		else
			this.dispatchUri =  dispatchUri;
	}
	public List<String> getResourceIds()
	{
		return resourceIds;
	}

	public void setResourceIds(List<String> ids)
	{
		this.resourceIds = ids;
	}

	/**
	 * An out-of-range index, or a null list, yields null instead of an exception.
	 */
	public String getResourceId(int index)
	{
		try
		{
			return resourceIds.get(index);
		}catch(Exception e)
		{
			return null;
		}
	}

	public HttpSession getSession()
	{
		// This creates a session when none exists. getAttributeFormSession does not create one.
		return request.getSession();
	}

	@SuppressWarnings("unchecked")
    public <T> T getAttributeFormSession(String key)
	{
	    HttpSession sess = getRequest().getSession(false);
	    if(sess==null)
	        return null;

	    return (T)sess.getAttribute(key);
	}

	public HttpServletRequest getRequest()
    {
        return request;
    }
    public void setRequest(HttpServletRequest request)
    {
        this.request = request;
    }
    public HttpServletResponse getResponse()
    {
        return response;
    }
    public void setResponse(HttpServletResponse response)
    {
        this.response = response;
    }
    /**
     * An explicitly set method takes precedence over the HTTP method of the wrapped request.
     */
    public String getMethod()
    {
        if(this.method==null)
        {
            return getRequest().getMethod();
        }
        return this.method;
    }
    public void setMethod(String method)
    {
        this.method = method;
    }

}
