/*
 * Dispatches REST requests under /api/v2/ to registered resource operators and writes a JSON
 * reply. Every HTTP verb runs through processRestRequest, which sets the language and UTF-8
 * decoding before parseResp turns the URI into a dispatch path plus trailing resource ids and
 * packs the query or form parameters into a JSON string. The operator for that path and method is
 * looked up in RestResourceManager, whose resource package is set once in init, and RestUtils
 * reads the body and invokes it. Results and caught exceptions both end as
 * {"result":{code,description,suggestion},"data":...}, with texts from ErrorMessageManager and
 * some negative codes mapped onto HTTP status codes.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.ErrorCodeConstants;
import com.huawei.dm.tools.exception.RestDataException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.annotator.LoginResource;
import com.huawei.dm.tools.utils.StringEscapeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

public class RestfulAPIServlet extends HttpServlet {
    private static final Logger LOGGER = LogManager.getLogger(RestfulAPIServlet.class);

    /**
     * Top-level JSON key that holds the code/description/suggestion object, despite the constant's
     * name.
     */
    private static final String ERROR = "result";

    private static final String DATA = "data";

    /**
     * Name of the servlet init parameter that holds the package RestResourceManager scans for
     * operators.
     */
    private static final String RESOURCE_CONFIG = "resources";

    // -1
    private static final int NEGATIVE_ONE = -1;

    private static final long serialVersionUID = -6290215728798837191L;

    private static int pwdErrCount = 0;

    /**
     * The resource package must be registered here before any request arrives, since every lookup
     * in process and parserUri goes through the same RestResourceManager singleton.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Load the operator(controller)
        loadResourceOperator(config);
    }

    private void loadResourceOperator(ServletConfig config) {
        String value = config.getInitParameter(RESOURCE_CONFIG);
        RestResourceManager.getInstance().setResourcePackage(value);
    }

    /**
     * Anything that escapes processRestRequest, such as an IOException from writing the error
     * reply, is only logged, so the client may get an empty body; the other three verbs behave the
     * same way.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            processRestRequest(req, resp);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
        }
    }

    public void doPut(HttpServletRequest req, HttpServletResponse resp) {
        try {
            processRestRequest(req, resp);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
        }
    }

    public void doDelete(HttpServletRequest req, HttpServletResponse resp) {
        try {
            processRestRequest(req, resp);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        try {
            processRestRequest(req, resp);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
        }
    }

    /**
     * Maps each failure to a reply: CustomException keeps its placeholder parameters and node IP,
     * RestDataException keeps its own code and text, RestException yields HTTP 400 with code -400,
     * IOException is only logged with no body, and anything else gets Constants.DEFALT_CODE.
     */
    private void processRestRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestInfo requestInfo = new RequestInfo();
        // Only an existing session is fetched; a request without one gets null here instead of a
        // newly created session.
        HttpSession sess = req.getSession(false);
        // Setting language.
        checkLanguage(req);
        // Setting character set.
        req.setCharacterEncoding("UTF-8");

        requestInfo.setRequest(req);
        requestInfo.setResponse(resp);
        try {
            parseResp(req, resp, requestInfo, sess);
        } catch (CustomException e) {
            RestResult result = new RestResult();
            result.setErrorCode(e.getErrorId());
            result.setErrorDescription(e.getErrorMessage());
            result.setSuggestion(e.getSuggestion());
            sendResponse1(resp, requestInfo, result, e.getNodeMgrIp(), e.getErrorParams());
            LOGGER.error("CustomException result: [{}]", e.getErrorId());
            LogUtil.logException(LOGGER, e);
        } catch (RestDataException e) {
            RestResult result = new RestResult();
            result.setErrorCode(e.getErrorId());
            result.setErrorDescription(e.getErrorMessage());
            sendResponse(resp, requestInfo, result);
            LOGGER.error("RestDataException result: [{}]", e.getErrorId());
            LogUtil.logException(LOGGER, e);
        } catch (RestException e) {
            long errorCode = -400;
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            sendResponse(resp, requestInfo, errorCode);
            LOGGER.error("RestException result: [{}]", errorCode);
            LogUtil.logException(LOGGER, e);
        } catch (IOException e) {
            LOGGER.error("io exception:");
            LogUtil.logException(LOGGER, e);
        } catch (Exception e) { // NOPMD
            long errorCode = Constants.DEFALT_CODE;
            sendResponse(resp, requestInfo, errorCode);
            LOGGER.error("result: [{}]", errorCode);
            LogUtil.logException(LOGGER, e);
        }
    }

    /**
     * A null result from process means nothing is written here, so the response stays untouched.
     */
    private void parseResp(HttpServletRequest req, HttpServletResponse resp, RequestInfo requestInfo, HttpSession sess)
            throws RestException, IOException {
        parseRequestInfo(req, requestInfo);
        RestResult result = process(requestInfo, sess);
        if (result == null) {
            return;
        }
        // set language..
        String language = req.getHeader("language");
        if (StringUtils.isEmpty(language)) {
            language = req.getHeader("Accept-Language");
        }
        if (StringUtils.isNotEmpty(language)) {
            ApplicationContext.setLanguage(language);
        }
        sendResponse(resp, requestInfo, result);
        // Failed result should log.
        RestUtils.logFailedResult(requestInfo, result);
    }

    /**
     * A present but empty "language" header is used as it is, because only null triggers the
     * Accept-Language fallback.
     */
    private void checkLanguage(HttpServletRequest req) {
        String languageString = req.getHeader("language");
        if (languageString == null) {
            languageString = req.getHeader("Accept-Language");
        }
        if (languageString != null) {
            ApplicationContext.setLanguage(languageString);
        }
    }

    /**
     * Returns a -404 result without reading the request body when no operator matches the dispatch
     * path and method; otherwise the body is read into requestInfo first, and then the operator's
     * result is returned as is.
     */
    private RestResult process(RequestInfo requestInfo, HttpSession sess) throws RestException, IOException {
        RestResult result = null;
        // getting resource uri/operator and dispatch method get/put/post/delete..
        String dispatchUri = requestInfo.getDispatchUri();
        ResourceOperator resource = getRestResource(dispatchUri, requestInfo.getMethod());
        if (resource == null) {
            long errorCode = -404;
            result = new RestResult();
            result.setErrorCode(errorCode);

            LOGGER.warn("Rest request failed, Cann't no find resource opeartor.");
            RestUtils.logFailedResult(requestInfo, result);
            return result;
        }

        // check for @LoginResource; the result is not used
        resource.getClass().isAnnotationPresent(LoginResource.class);
        // read restful request content.
        new RestUtils().readContent(requestInfo);
        // invoke operator
        String method = requestInfo.getMethod();
        result = new RestUtils().dispatch(resource, method, requestInfo);
        return result;
    }

    /**
     * Failures while collecting parameters become a RestException, which processRestRequest
     * answers with HTTP 400.
     */
    private void parseRequestInfo(HttpServletRequest req, RequestInfo requestInfo) throws RestException, IOException {
        requestInfo.setRequest(req);
        // strip the context path from the request uri
        String requestUri = req.getRequestURI();
        // Percent-escapes are decoded before matching, so "/api/v2/a%2Fb" becomes "/api/v2/a/b"
        // and is split as two segments.
        requestUri = URLDecoder.decode(requestUri, "UTF-8");
        String contextPath = req.getContextPath();
        // The context path is removed so that parserUri always sees a path starting at "/api/v2/".
        if (requestUri.startsWith(contextPath)) {
            requestUri = requestUri.replaceFirst(contextPath, "");
        }

        parserUri(requestInfo, requestUri);
        // get parameters
        Map<String, String> paraMap = new HashMap<String, String>();
        try {
            Enumeration<String> enu = req.getParameterNames();
            while (enu.hasMoreElements()) {
                String key = enu.nextElement();
                String value = req.getParameter(key);
                paraMap.put(key, value);
            }
            requestInfo.setRequestData(new JSONObject(paraMap).toString());
        } catch (Exception e) {
            throw new RestException(e.getMessage(), e);
        }
    }

    /**
     * Walks from the right, stripping segments into ids until "/"+path matches a registered
     * operator. Example: "/api/v2/hosts/7/disks/3" with only "/hosts" registered gives ids
     * ["3","disks","7"] and dispatch URI "hosts", while a registered "/hosts/7/disks" gives ids
     * ["3"] and dispatch URI "hosts/7/disks". A path with no "/" is used as the dispatch URI with
     * no ids set.
     */
    private void parserUri(RequestInfo returnInfo, String requestUri) throws RestException {
        if (!requestUri.startsWith("/api/v2/")) {
            throw new RestException("The uri is not supported :" + requestUri);
        }
        try {
            String tmp = this.parseUrl(requestUri, returnInfo);
            if (!tmp.contains("/")) {
                returnInfo.setDispatchUri(tmp);
                return;
            }
            String dispatchUri = tmp;
            List<String> ids = new ArrayList<String>(1);

            // Stops as soon as the remaining path has no "/", so the first segment is never added
            // to ids even when nothing matched.
            while (tmp.contains("/") && tmp.length() > 0) {
                if (haveResourceOperator("/" + tmp, returnInfo.getMethod())) {
                    break;
                }

                String id = tmp.substring(tmp.lastIndexOf("/") + 1);
                ids.add(id);
                tmp = tmp.substring(0, tmp.lastIndexOf("/"));
                dispatchUri = tmp;
            }
            returnInfo.setDispatchUri(dispatchUri);
            returnInfo.setResourceIds(ids);
        } catch (Exception e) {
            throw new RestException("The uri error :" + requestUri, e);
        }
    }

    /**
     * Drops the version prefix and anything after "?", so "/api/v2/hosts?x=1" yields "hosts".
     */
    private String parseUrl(String requestUri, RequestInfo returnInfo) {
        String tmp = requestUri.replaceFirst("/api/v2/", "");
        if (tmp.contains("?")) {
            tmp = tmp.substring(0, tmp.indexOf("?"));
        }

        return tmp;
    }

    /**
     * Send response by client.
     * 
     * @param resp
     * @param result
     *            result obj
     * @throws IOException
     *             when error
     */
    private void sendResponse(HttpServletResponse resp, RequestInfo requestInfo, RestResult result) throws IOException {
        String responseContent = null;
        try {
            responseContent = changeResultToResponseData(resp, requestInfo, result).toString();
        } catch (JSONException e) {
            resp.sendError(500);
            LOGGER.info("Create Rest response json error..");
            return;
        }
        // sending response msg
        sendResonseInfo(resp, responseContent);
    }

    /**
     * send response client.
     * 
     * @param resp
     *            -
     * @param errorCode
     *            -
     * @throws IOException
     *             -
     */
    private void sendResponse(HttpServletResponse resp, RequestInfo requestInfo, long errorCode) throws IOException {
        RestResult restResult = new RestResult();
        restResult.setErrorCode(errorCode);
        sendResponse(resp, requestInfo, restResult);
    }

    /**
     * A content type set earlier, for example by an operator, is kept; only a missing or blank one
     * defaults to JSON.
     */
    private void sendResonseInfo(HttpServletResponse resp, String responseContent) throws IOException {
        String contentType = resp.getContentType();
        if (contentType == null || contentType.trim().equals("")) {
            resp.setContentType("application/json; charset=utf-8");
        }
        // Setting character set.
        resp.setCharacterEncoding("utf-8");
        // The three headers together tell HTTP/1.1 and HTTP/1.0 clients and proxies not to cache
        // API replies.
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);
        // sending response msg
        PrintWriter pw = resp.getWriter();
        pw.write(responseContent);
    }

    /**
     * Variant of sendResponse for CustomException that also fills message placeholders from the
     * node IP and the exception's error parameters.
     */
    private void sendResponse1(HttpServletResponse resp, RequestInfo requestInfo, RestResult result, String nodeMgrIp,
            List<String> errorParams) throws IOException {
        String responseContent = null;
        try {
            responseContent = changeResultToResponseData1(resp, requestInfo, result, nodeMgrIp, errorParams)
                    .toString();
        } catch (JSONException e) {
            resp.sendError(500);
            LOGGER.info("Create Rest response json error.");
            return;
        }
        // sending response msg
        sendResonseInfo(resp, responseContent);
    }

    /**
     * The description is HTML-escaped here, and beforResponse sets the HTTP status before anything
     * is written to the body.
     */
    private JSONObject changeResultToResponseData(HttpServletResponse resp, RequestInfo requestInfo, RestResult result)
            throws IOException, JSONException {
        JSONObject errorJsonObject = null;
        JSONObject returnJson = new JSONObject();
        errorJsonObject = new JSONObject();
        String desc = getErrorInfo(requestInfo, result, errorJsonObject, null);
        errorJsonObject.put("description", StringEscapeUtil.strEscape(desc));
        // result format json
        returnJson.put(ERROR, errorJsonObject);
        Object outObject = result.getData();
        returnJson.put(DATA, outObject);
        beforResponse(resp, requestInfo, result);
        LOGGER.info("request uri [{}], with response: [{}], port: [{}], error code: [{}]",
                requestInfo.getDispatchUri(), requestInfo.getRequest().getRemoteAddr(),
            requestInfo.getRequest().getRemotePort(), errorJsonObject);
        return returnJson;
    }

    /**
     * Always puts "code"; description and suggestion are only filled for a non-zero code with a
     * registered message, so a success reply has a null description. A description carried by the
     * result wins over the message's reason, and a result suggestion wins over the escaped message
     * suggestion.
     */
    private String getErrorInfo(RequestInfo requestInfo, RestResult result, JSONObject errorJsonObject,
            List<String> errorParams) {
        errorJsonObject.put("code", result.getErrorCode());
        String desc = null;
        ErrorMessage message = ErrorMessageManager.getInstance().getErrorMessage(result.getErrorCode(), requestInfo);
        if (result.getErrorCode() != 0 && message != null) {
            String reason = message.getReason(); // NOPMD
            desc = getDesc(reason, result.getErrorDescription());
            String suggestion = StringUtils.isEmpty(result.getSuggestion())
                    ? StringEscapeUtil.strEscape(message.getSuggestion()) : result.getSuggestion();
            // The suggestion gets an empty node IP, so "{0}" in a suggestion becomes an empty
            // string while "{1}" still becomes the standby IP.
            suggestion = placeholderReplace(suggestion, "", errorParams);
            errorJsonObject.put("suggestion", suggestion);
        }
        return desc;
    }

    private String getDesc(String reason, String desc) {
        if (!StringUtils.isEmpty(desc)) {
            return desc;
        } else if (!StringUtils.isEmpty(reason)) {
            return reason;
        } else {
            return null;
        }
    }

    private JSONObject changeResultToResponseData1(HttpServletResponse resp, RequestInfo requestInfo,
            RestResult result, String nodeMgrIp, List<String> errorParams) throws IOException, JSONException {
        JSONObject errorJsonObject = null;
        errorJsonObject = new JSONObject();
        JSONObject returnJson = fillJsonObject(requestInfo, result, nodeMgrIp, errorJsonObject, errorParams);
        Object outObject = result.getData();
        returnJson.put(DATA, outObject);
        beforResponse(resp, requestInfo, result);
        LOGGER.error("errorcode is: [{}]", result.getErrorCode());
        return returnJson;
    }

    /**
     * Codes listed in ErrorCodeConstants.errorCodeReplaceParam that carry their own description
     * are sent raw, skipping both escaping and placeholder replacement.
     */
    private JSONObject fillJsonObject(RequestInfo requestInfo, RestResult result, String nodeMgrIp,
            JSONObject errorJsonObject, List<String> errorParams) {
        String desc = getErrorInfo(requestInfo, result, errorJsonObject, errorParams);
        String strEscape = StringEscapeUtil.strEscape(desc);
        String string = placeholderReplace(strEscape, nodeMgrIp, errorParams);
        if (ErrorCodeConstants.errorCodeReplaceParam.contains(result.getErrorCode())
                && StringUtils.isNotEmpty(result.getErrorDescription())) {
            errorJsonObject.put("description", result.getErrorDescription());
        } else {
            errorJsonObject.put("description", string);
        }
        // result format json
        JSONObject returnJson = new JSONObject();
        returnJson.put(ERROR, errorJsonObject);
        return returnJson;
    }

    /**
     * Positions are fixed: {0} is the node IP, {1} the standby IP, and {2} onward are the extra
     * parameters. For example "Node {0} down, standby {1}, disk {2}" with "n1", standby "s1" and
     * ["d1"] gives "Node n1 down, standby s1, disk d1". MessageFormat treats a single quote as
     * quoting, so a lone apostrophe in the text hides the placeholders after it.
     */
    private String placeholderReplace(String srcString, String nodeMgrIp, List<String> replaceParams) {
        if (StringUtils.isEmpty(srcString)) {
            return srcString;
        }
        List<String> replaceParamsCovert = new ArrayList<>();
        replaceParamsCovert.add(nodeMgrIp);
        replaceParamsCovert.add(InstallServers.getStandbyIp());
        if (!CollectionUtils.isEmpty(replaceParams)) {
            replaceParamsCovert.addAll(replaceParams);
        }
        return MessageFormat.format(srcString, replaceParamsCovert.toArray());
    }

    /**
     * Only -404 and -401 change the status, to 404 and 401; any other code leaves the status
     * already set, such as the 400 from a RestException or the default 200.
     */
    protected void beforResponse(HttpServletResponse resp, RequestInfo requestInfo, RestResult result) {
        // map negative error codes to http status
        if (result.getErrorCode() * NEGATIVE_ONE == 404) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } else if (result.getErrorCode() * NEGATIVE_ONE == 401) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            LOGGER.info("other error code.");
        }

    }

    /**
     * @param uri
     *            - uri
     * @param method
     *            - method
     * @return boolean
     */
    private boolean haveResourceOperator(String uri, String method) {
        return RestResourceManager.getInstance().canProcessResource(uri, method);
    }

    /**
     * Returns null when no operator is registered for the path and method, which process turns
     * into a -404 result.
     */
    private ResourceOperator getRestResource(String uri, String method) {
        String resourceUri = uri;
        return RestResourceManager.getInstance().getResourceOperatorObject(resourceUri, method);
    }

}
