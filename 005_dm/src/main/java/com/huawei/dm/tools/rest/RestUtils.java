/*
 * Routes a request to a ResourceOperator method chosen by HTTP verb, reads text request bodies
 * into RequestInfo, and logs failed results. readContent has to run before dispatch for operators
 * to see a body, and logFailedResult prints a shortened body unless it looks like it holds a
 * password.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.exception.RestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**********************************************************
 * Helpers to dispatch rest requests to resource operators
 * and to read and log request content.
 *
 ***********************************************************/

public class RestUtils
{
    /** debug logger */
    private static final Logger LOGGER = LogManager.getLogger(RestUtils.class);
    private static final int NEGATIVE_ONE = -1;

    /**
     * Parse the rest api and routed to the proper processor to process.
     *
     * @param resourceOperator the processor
     * @param method Http method
     * @param requestInfo the request related information
     * @return dispatch result
     * @throws RestException
     */
    public RestResult dispatch(ResourceOperator resourceOperator, String method, RequestInfo requestInfo)
        throws RestException
    {
        RestResult result = null;

        // Verbs are compared case-insensitively: GET goes to getResource, POST to newResource,
        // DELETE to deleteResource and PUT to modifyResource.
        if ("Get".equalsIgnoreCase(method))
        {
            result = resourceOperator.getResource(requestInfo);
        }
        else if ("Post".equalsIgnoreCase(method))
        {
            result = resourceOperator.newResource(requestInfo);
        }
        else if ("Delete".equalsIgnoreCase(method))
        {
            result = resourceOperator.deleteResource(requestInfo);
        }
        else if ("Put".equalsIgnoreCase(method))
        {
            result = resourceOperator.modifyResource(requestInfo);
        }
        else
        {
            // Any other verb leaves the result null, which the caller receives.
            LOGGER.warn("rest request failed, cause the method is not supported");
        }

        return result;
    }

    public static String getRequestBody(RequestInfo req)
    {
        String request = req.getRequestStr();
        // Bodies that may carry a password are not returned for logging
        if (request != null && !request.matches("(?s).*([pP][aA][sS][sS][wW]([oO][rR]){0,1}[dD]|[pP][wW][dD]).*"))
        {
            if (request.indexOf("Pwd") != NEGATIVE_ONE)
            {
                return "";
            }
            else
            {
                // Long bodies are cut to 256 chars: a 300-char body logs its first 256.
                return request.length()>256?request.substring(0,256):request;
            }
        }
        return "";
    }

    public static void logFailedResult(RequestInfo req, RestResult result)
    {
        // Results with error code 0 are not logged.
        if (result.getErrorCode() != 0)
        {
            String erroStr =
                "Rest request from " + req.getRequest().getRemoteAddr() +
                            " failed. ErrorCode:" + result.getErrorCode() +
                            " Request body:" + getRequestBody(req);
            LOGGER.warn(erroStr);
        }
    }

	public void readContent(RequestInfo requestInfo) throws IOException
	{
	    HttpServletRequest req = requestInfo.getRequest();
		String contentType = req.getContentType();
		// Accepted types are checked by substring, so "text/plain" and "application/json;
		// charset=UTF-8" pass; for other types the request data stays unchanged.
		if(isTextContent(contentType))
		{
		    String content = readTextContent(req);
		    requestInfo.setRequestData(content);
		}
	}

	private boolean isTextContent(String contentType)
	{
		if(contentType==null)
			return false;
		return contentType.contains("text")||contentType.contains("application/json");
	}

	private String readTextContent(HttpServletRequest req) throws IOException
	{
        int cntlen = req.getContentLength();
        // An unknown length (-1) or an empty body gives null.
        if(cntlen>0)
        {
            byte [] temp = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(cntlen, temp.length));
            InputStream is = req.getInputStream();
            int length = 0;
            int remaining = cntlen;
            // The loop reads at most Content-Length bytes in chunks of up to 1024 and stops early
            // at end of stream: 2500 bytes arrive as 1024, 1024 and 452.
            while(remaining > 0 && (length= is.read(temp, 0, Math.min(temp.length, remaining)))!=-1)
            {
                baos.write(temp,0,length);
                remaining -= length;
            }
            // The bytes are always decoded as UTF-8, whatever charset the request declares.
            return baos.toString("UTF-8");
        }
        return null;
	}
}
