/*
 * Builds an HTTP request from a CommonRequest, sends it synchronously through Apache HttpClient
 * and returns the status, body and response headers as a SynResult. synRestfulMsgToServer appends
 * the request's filters to the URI as a query string, builds the header array (adding a JSON
 * Content-Type if none is given), picks the request class from the method name and attaches a body
 * for POST, PUT and PATCH. It then hands off to sendMethod, which runs getHttpMethod and turns
 * network failures into CommonException. The single shared instance holds no mutable fields, and
 * the client is fetched from HttpClientManager for each request.
 */
package com.huawei.restagent.communication;

import com.huawei.restagent.bean.CommonRequest;
import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.common.CommonException;
import com.huawei.restagent.constant.CommonChar;
import com.huawei.restagent.constant.ExceptionCode;
import com.huawei.restagent.utils.JSONConverter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;

/**
 * <同步发送REST请求处理类>
 */
public final class SyncService {
    private static final Logger logger = LogManager.getLogger(SyncService.class);

    /**
     * Used both to encode outgoing bodies and to decode response entities, so both directions use
     * UTF-8.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    private static SyncService instance = new SyncService();

    private SyncService() {

    }

    public static SyncService getInstance() {
        return instance;
    }

    /**
     * The method must exactly match an uppercase HttpMethod name such as "GET"; "get" reaches the
     * unsupported branch. The request must be non-null, because its filters and headers are read
     * before the method is checked.
     */
    public SynResult synRestfulMsgToServer(String requestUri, String method, CommonRequest request)
            throws CommonException {
        String msgBody = StringUtils.EMPTY;

        // Null or empty URIs are rejected before any work is done; the check runs on the untrimmed
        // value.
        if (StringUtils.isEmpty(requestUri)) {
            throw new CommonException(ExceptionCode.INTERNAL, "uri paramter is null.");
        }
        // The query string is built before the method is chosen, so every method type gets the
        // same filters.
        String httpRequestUri = addFilterToUri(requestUri.trim(), request);
        BasicHeader[] basicHeaders = setHttpRequestHeader(request.getHeaders());
        HttpUriRequestBase httpUriRequestBase = null;
        HttpUriRequestBase httpRequest;
        if (HttpMethod.GET.name().equals(method)) {
            httpRequest = new HttpGet(httpRequestUri);
        } else if (HttpMethod.DELETE.name().equals(method)) {
            httpRequest = new HttpDelete(httpRequestUri);
        } else if (HttpMethod.POST.name().equals(method)) {
            HttpPost httpMethod = new HttpPost(httpRequestUri);
            httpRequest = httpMethod;
            // Only POST, PUT and PATCH get an entity, and msgBody stays empty for GET, DELETE and
            // HEAD.
            msgBody = addBodyToHttp(httpMethod, request);
        } else if (HttpMethod.PUT.name().equals(method)) {
            HttpPut httpMethod = new HttpPut(httpRequestUri);
            httpRequest = httpMethod;
            msgBody = addBodyToHttp(httpMethod, request);
        } else if (HttpMethod.PATCH.name().equals(method)) {
            HttpPatch httpMethod = new HttpPatch(httpRequestUri);
            httpRequest = httpMethod;
            msgBody = addBodyToHttp(httpMethod, request);
        } else if (HttpMethod.HEAD.name().equals(method)) {
            httpRequest = new HttpHead(httpRequestUri);
        } else {
            // This path raises with an empty code, unlike the INTERNAL code used for a missing
            // URI.
            throw new CommonException(StringUtils.EMPTY, "Unsupported methods:" + method);
        }

        // setHeaders replaces any headers already on the request with the built array, including
        // the default Content-Type.
        httpRequest.setHeaders(basicHeaders);
        return sendMethod(httpRequestUri, httpRequest, msgBody);
    }

    /**
     * <发送请求>
     */
    private SynResult sendMethod(String httpRequestUri, HttpUriRequestBase httpUriRequestBase, String msgBody)
            throws CommonException {
        // The catch order is required because ConnectException is a SocketException and all three
        // are IOExceptions, so a subclass must be caught before its parent. All three constants
        // are "500", so the cases differ only in the log text.
        SynResult result = null;
        try {
            result = getHttpMethod(httpUriRequestBase);
            return result;
        } catch (SocketTimeoutException e) {
            logger.error("Send message error SocketTimeoutException");
            throw new CommonException(ExceptionCode.SEND_TIMEOUT_ERROR, StringUtils.EMPTY, e);
        } catch (ConnectException e) {
            logger.error("Send message error: ConnectException");
            throw new CommonException(ExceptionCode.SEND_REQUEST_ERROR, StringUtils.EMPTY, e);
        } catch (SocketException e) {
            logger.error("Send message error: SocketException");
            throw new CommonException(ExceptionCode.SEND_REQUEST_ERROR, StringUtils.EMPTY, e);
        } catch (IOException e) {
            logger.error("Send message error: IOException");
            throw new CommonException(ExceptionCode.SEND_REQUEST_ERROR, StringUtils.EMPTY, e);
        } catch (Exception e) {
            // 消息体可能包含口令，不写入日志
            logger.error("Send message error:url={}, method={}.", httpRequestUri,
                    httpUriRequestBase.getMethod());
            throw new CommonException(ExceptionCode.SEND_REQUEST_ERROR, StringUtils.EMPTY, e);
        }
    }

    /**
     * A URI that already contains '?' is returned unchanged and its filters are ignored. Otherwise
     * map entries come first and list entries after, so a repeated key appears twice. For example,
     * "/api/x/" with map {a=1} and list [b=2] becomes "/api/x?a=1&b=2".
     */
    private String addFilterToUri(String uri, CommonRequest request) {
        int markIndex = uri.indexOf(CommonChar.QUESTION_MARK);
        StringBuilder filterSb = new StringBuilder(uri);
        if (-1 == markIndex) {
            List<Map.Entry<String, String>> filterList = new ArrayList<>();
            Map<String, String> filterMap = request.getFilterMap();
            List<HeaderEntry> multiFilterList = request.getFilterList();
            filterList.addAll(filterMap.entrySet());
            filterList.addAll(multiFilterList);
            if (!filterList.isEmpty()) {
                if (CommonChar.SLASH.equals(uri.substring(uri.length() - 1))) {
                    filterSb.deleteCharAt(filterSb.length() - 1);
                }
                filterSb.append(CommonChar.QUESTION_MARK);
                for (Map.Entry<String, String> entry : filterList) {
                    // Entries with a null value are left out; keys and values are appended exactly
                    // as given.
                    if (null == entry.getValue()) {
                        continue;
                    }
                    filterSb.append(entry.getKey());
                    filterSb.append(CommonChar.EQUAL_SIGN);
                    filterSb.append(entry.getValue());
                    filterSb.append(CommonChar.SEPARATOR);
                }
                // Removes the trailing '&'. If every value was null, it removes the lone '?'
                // instead, so "/api/x/" ends as "/api/x".
                filterSb.deleteCharAt(filterSb.length() - 1);
            }
        }
        return filterSb.toString();
    }

    /**
     * A non-empty reqBody wins. Otherwise, if hasBody is set, the whole CommonRequest is
     * serialized to JSON. If neither holds, no entity is set and the unchanged reqBody value is
     * returned.
     */
    private String addBodyToHttp(HttpUriRequestBase httpReq, CommonRequest request) {
        String jsonBody = request.getReqBody();
        if (StringUtils.isNotEmpty(jsonBody)) {
            httpReq.setEntity(new StringEntity(jsonBody, CHARSET));
        } else if (request.isHasBody()) {
            jsonBody = JSONConverter.object2Str(request);
            httpReq.setEntity(new StringEntity(jsonBody, CHARSET));
        }
        return jsonBody;
    }

    /**
     * putIfAbsent changes the map passed in, so the caller's header map keeps the default
     * afterwards. A caller can suppress Content-Type by mapping it to "": putIfAbsent leaves that
     * value alone and the empty-value filter then drops it.
     */
    private BasicHeader[] setHttpRequestHeader(Map<String, String> parameters) {
        // 如果不存在使用缺省的header
        parameters.putIfAbsent("Content-Type", "application/json;charset=utf-8");
        List<BasicHeader> basicHeaders = new ArrayList<>();
        for (Map.Entry<String, String> kvpair : parameters.entrySet()) {
            if (StringUtils.isNotEmpty(kvpair.getValue())) {
                BasicHeader basicHeader = new BasicHeader(kvpair.getKey(), kvpair.getValue());
                basicHeaders.add(basicHeader);
            }
        }
        return basicHeaders.toArray(new BasicHeader[] {});
    }

    /**
     * 获取返回结果
     */
    private SynResult getHttpMethod(HttpUriRequestBase httpMethod) throws IOException {
        // IOException propagates to sendMethod for mapping. ParseException and URISyntaxException
        // are only logged, and a SynResult with nothing set is returned, as it is when the
        // response is null.
        String resultObj = StringUtils.EMPTY;
        ErrorCode errorCode = new ErrorCode();
        SynResult synResult = new SynResult();
        try {
            // 获取HttpClient对象
            HttpClient httpclient = HttpClientManager.getInstance().getHttpClient(httpMethod);
            // 使用HttpClient发送请求，获取响应
            CloseableHttpResponse responseInfo = (CloseableHttpResponse) httpclient.execute(httpMethod);
            // 将响应内容转换为字符串
            if (null != responseInfo) {
                HttpEntity entity = responseInfo.getEntity();
                if (null != entity) {
                    resultObj = EntityUtils.toString(entity, CHARSET);
                } else {
                    resultObj = StringUtils.EMPTY;
                }
                int code = responseInfo.getCode();
                // The numeric status is stored as text, so 404 becomes "404", and the reason
                // phrase becomes the description.
                errorCode.setCode(Integer.toString(code));
                errorCode.setDescription(responseInfo.getReasonPhrase());
                synResult.setRspContent(resultObj);
                // 获取返回的所有head字段
                Header[] headers = responseInfo.getHeaders();
                Map<String, String> headMap = new HashMap<>();
                for (int i = 0; i < headers.length; i++) {
                    // Repeated header names keep only their last value, because put overwrites
                    // earlier entries.
                    headMap.put(headers[i].getName(), headers[i].getValue());
                }
                // Headers are passed on as a JSON string; SystemTokenManager parses it back to
                // read Set-Cookie.
                synResult.setHeaders(JSONConverter.object2Str(headMap));
                synResult.setErrorCode(errorCode);
            }
        } catch (ParseException | URISyntaxException e) {
            logger.error("get response error.");
        } finally {
            // 释放连接
            httpMethod.abort();
        }
        return synResult;
    }

}
