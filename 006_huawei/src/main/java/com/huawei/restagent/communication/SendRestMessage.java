/*
 * Sends REST requests to a host and port taken from properties and turns the reply into a typed
 * CommonResponse. Every public verb goes through postRequest, which builds an https URL, validates
 * it, and adds the shared static token and cookie as headers. It passes the request to SyncService
 * and parses the body with str2Object. An authentication failure, either from the transport error
 * code or from the parsed error, makes it regenerate a token and try again, up to retryTimes + 1
 * passes. post and put also wrap postRequest in retryPostRequest, which repeats the whole call
 * when a CommonException is thrown.
 */
package com.huawei.restagent.communication;

import com.huawei.restagent.bean.CommonRequest;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.common.CommonException;
import com.huawei.restagent.utils.JSONConverter;
import com.huawei.restagent.utils.JsonUtils;
import com.huawei.restagent.utils.PropertiesUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;

public class SendRestMessage {
    private static final Logger logger = LogManager.getLogger(SendRestMessage.class);

    /**
     * One shared instance: retryTimes and the static token, cookie and device id fields affect
     * every caller.
     */
    private static SendRestMessage instance = new SendRestMessage();

    /**
     * Copied into the headers on every pass of postRequest, so a value set through setiBaseToken
     * between passes is sent on the next one.
     */
    private static String iBaseToken = "";

    private static String cookieId = "";

    /**
     * Substituted for each "${deviceId}" placeholder in request URIs by getBaseUrl.
     */
    private static String deviceId = "SmallFiles-3P251461599125517";

    /**
     * Both retry loops run from 0 to retryTimes inclusive, so the default 3 allows 4 attempts.
     */
    private int retryTimes = 3;

    public static SendRestMessage getInstance(){
        return instance;
    }

    /**
     * 发送REST消息请求接口
     *
     * @param requestUri 请求uri
     * @param method get/post/put/delete/patch
     * @param request 请求对象
     * @param responseClass 返回对象类
     * @param <T> 返回类型
     * @return 返回返回对象
     * @throws CommonException 公共异常
     */
    private <T extends CommonResponse> T postRequest(String requestUri, String method,
                                                     CommonRequest request,
                                                     Class<T> responseClass) throws CommonException {
        // Only the request is checked here; a null responseClass is handled by newInstance.
        if (null == request) {
            throw new CommonException("500", "paramter is null.");
        }
        String requestUrl = getBaseUrl(requestUri);
        T resultResponse = newInstance(responseClass);
        // 校验URI的合法性
        String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@*#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        // A URL that does not match returns the fresh, empty response object without sending
        // anything or throwing.
        Pattern patt = Pattern.compile(regex);
        Matcher matcher = patt.matcher(requestUrl);
        boolean isMatch = matcher.matches();
        if (!isMatch) {
            logger.error("URL is error.requestUrl={}", requestUrl);
            return resultResponse;
        }
        SynResult rspResult = null;
        // Also a plain loop for token refresh: when no pass breaks, the last parsed response is
        // returned as it stands.
        for (int i = 0; i <= retryTimes; i++) {
            // Headers are set again on every pass, so values changed during the token regeneration
            // below are used on the retry.
            request.getHeaders().put("iBaseToken", iBaseToken);
            request.getHeaders().put("X-Auth-Token", iBaseToken);
            request.getHeaders().put("cookie", cookieId);

            rspResult = SyncService.getInstance().synRestfulMsgToServer(requestUrl, method, request);
            // A reply with no error code is treated as an unknown failure: result code "400", with
            // the raw content kept, and no retry.
            if (null == rspResult.getErrorCode()) {
                resultResponse.setResultCode("400");
                resultResponse.setDetail("Unknown Error!");
                resultResponse.setRspContent(rspResult.getRspContent());
                break;
            }
            String resultCode = rspResult.getErrorCode().getCode();
            // On an authentication code, a failed regeneration ends the loop with a 401 error in
            // the response; a successful one rebuilds the URL and sends again without parsing this
            // reply.
            if (isAuthenFailed(resultCode)) {
                if (generateTokenInner(request, resultResponse)) {
                    break;
                }
                requestUrl = getBaseUrl(requestUri);
                continue;
            }
            resultResponse = str2Object(responseClass, resultResponse, rspResult, resultCode);
            // No error, or one of the three listed codes, ends the loop; the response returned
            // then carries the parsed error, if any.
            if (null == resultResponse.getError() || "1077949061".equals(resultResponse.getError().getCode())
                    || "1077987870".equals(resultResponse.getError().getCode())
                    || "1077987871".equals(resultResponse.getError().getCode())) {
                break;
            }
            // An authentication code found only in the parsed body gets the same
            // regenerate-and-retry treatment; any other error ends the loop.
            if (isAuthenFailed(resultResponse.getError().getCode())) {
                if (generateTokenInner(request, resultResponse)) {
                    break;
                }
                // Token重新生成成功，重新生成请求URL后重试
                requestUrl = getBaseUrl(requestUri);
            } else {
                break;
            }
        }
        return resultResponse;
    }

    /**
     * 重新生成Token，失败时在响应中设置401错误
     *
     * @return 生成失败返回true
     */
    private <T extends CommonResponse> boolean generateTokenInner(CommonRequest request, T resultResponse) {
        try {
            // Any exception, not only a rejected login, is turned into the 401 response below.
            SystemTokenManager.generateToken(request.getNameforAu(), request.getPasswordForAu());
        } catch (Exception e) {
            ErrorCode errorCode = new ErrorCode();
            errorCode.setCode("401");
            errorCode.setDescription("Not authorize!");
            resultResponse.setError(errorCode);
            return true;
        }
        return  false;
    }

    /**
     * 解析响应内容
     *
     * @param responseClass Response对象
     * @param resultResponse  Response对象实例
     * @param rspResult 内容
     * @param resultCode 结果码
     * @param <T> 范型
     * @return 解析后的Response对象
     */
    private <T extends CommonResponse> T str2Object(Class<T> responseClass,
                                                    T resultResponse, SynResult rspResult, String resultCode) {
        // Parsing is skipped when the body is empty or when the response came from newInstance
        // with a null class, since jsonContent is then false.
        if (resultResponse.isJsonContent() && StringUtils.isNotEmpty(rspResult.getRspContent())) {
            T response = null;
            logger.debug(rspResult.getRspContent());
            Object data = JsonUtils.stringToMap(rspResult.getRspContent()).get("data");
            Object result = JsonUtils.stringToMap(rspResult.getRspContent()).get("result");
            // A list under "data" is rewrapped, e.g. {"data":[1,2],"result":{"code":0}} becomes
            // {"resultList":[1,2],"result":{"code":0}} before conversion.
            if (data instanceof List) {
                response = JSONConverter.str2Object(responseClass, "{\"resultList\":" + JsonUtils.toJson(data)
                        + ",\"result\":" + JsonUtils.toJson(result) + "}");
            } else {
                response = JSONConverter.str2Object(responseClass, rspResult.getRspContent());
            }
            // A null result from the converter keeps the instance passed in, so a caller still
            // gets a non-null object.
            if (null != response) {
                resultResponse = response;
            }
        }
        // Set whether or not parsing happened, so the raw body, code and headers always reach the
        // caller.
        String rspContent = rspResult.getRspContent();
        resultResponse.setRspContent(rspContent);
        resultResponse.setResultCode(resultCode);
        resultResponse.setHeaders(rspResult.getHeaders());
        return resultResponse;
    }

    /**
     * 发送一个GET请求消息给RestServer
     *
     * @param requestUri 请求路径
     * @param request 无
     * @param responseClass 返回对象类
     * @param <T> 范型
     * @return 返回对象
     * @throws CommonException 公共异常
     */
    public <T extends CommonResponse> T get(String requestUri, CommonRequest request, Class<T> responseClass)
            throws CommonException {
        // get, head, delete and patch call postRequest directly and have only its token-refresh
        // loop; post and put also go through retryPostRequest.
        return postRequest(requestUri, HttpMethod.GET.name(), request, responseClass);
    }

    public <T extends CommonResponse> T head(String requestUri, CommonRequest request, Class<T> responseClass)
            throws CommonException {
        return postRequest(requestUri, HttpMethod.HEAD.name(), request, responseClass);
    }

    /**
     * 发送一个POST请求消息给RestServer
     *
     * @param requestUri 请求路径
     * @param request 参数对象
     * @param responseClass 返回对象类
     * @param <T> 范型
     * @return 返回对象
     * @throws CommonException 公共异常
     */
    public <T extends CommonResponse> T post(String requestUri, CommonRequest request, Class<T> responseClass)
            throws CommonException {
        return retryPostRequest(requestUri, HttpMethod.POST.name(), request, responseClass);
    }

    private <T extends CommonResponse> T retryPostRequest(String requestUri, String httpMethodName,
                                                          CommonRequest request,
                                                          Class<T> responseClass) throws CommonException {
        T postRequest = null;
        for (int i = 0; i <= retryTimes; i++) {
            try {
                postRequest = postRequest(requestUri, httpMethodName, request, responseClass);
                break;
            } catch (CommonException e) {
                // Earlier failures are logged and retried at once; the exception from the last
                // allowed attempt is rethrown unchanged.
                if (i == retryTimes) {
                    logger.error("Failed to re-send message, now throw exception and stop try again.", e);
                    throw e;
                }
                logger.error("Failed to send message, will start retry immediately.", e);
            }
        }
        // Reached only if no attempt ran, e.g. a negative retryTimes leaves the loop body skipped
        // and yields a "500" CommonException.
        if (null == postRequest) {
            logger.error("Send request error.");
            throw new CommonException("500","");
        }
        return postRequest;
    }

    /**
     * 发送一个PUT请求消息给RestServer
     *
     * @param requestUri 请求URI
     * @param request 请求对象
     * @param responseClass 返回对象类
     * @param <T> 范型
     * @return 返回对象
     * @throws CommonException 公共异常
     */
    public <T extends CommonResponse> T put(String requestUri, CommonRequest request, Class<T> responseClass)
            throws CommonException {
        return retryPostRequest(requestUri, HttpMethod.PUT.name(), request, responseClass);
    }

    /**
     * 发送一个DELETE请求消息给RestServer
     *
     * @param requestUri 请求URI
     * @param request 参数对象
     * @param responseClass 返回对象类
     * @param <T> 范型
     * @return 返回对象
     * @throws CommonException 公共异常
     */
    public <T extends CommonResponse> T delete(String requestUri, CommonRequest request, Class<T> responseClass)
            throws CommonException {
        return postRequest(requestUri, HttpMethod.DELETE.name(), request, responseClass);
    }

    /**
     * PATCH方法请求
     *
     * @param requestUri 请求URI
     * @param request 参数对象
     * @param responseClass 返回内容类
     * @param <T> 返回范型
     * @return 返回内容类
     * @throws CommonException 公共异常
     */
    public <T extends CommonResponse> T patch(String requestUri, CommonRequest request, Class<T> responseClass)
            throws CommonException {
        return postRequest(requestUri, HttpMethod.PATCH.name(), request, responseClass);
    }

    /**
     * Generate instance
     *
     * @param responseClass 返回对象类
     * @param <T> 范型
     * @return 对象类
     * @throws CommonException 公共异常
     */
    private <T extends CommonResponse> T newInstance (Class<T> responseClass) throws CommonException {
        try {
            T instanceObj = null;
            if (null == responseClass) {
                // Without a class a plain CommonResponse is used, with jsonContent false so
                // str2Object stores only the raw body.
                instanceObj = (T)new CommonResponse();
                instanceObj.setJsonContent(false);
            } else {
                // Requires an accessible no-argument constructor; otherwise the reflection error
                // becomes a "500" CommonException.
                instanceObj = responseClass.newInstance();
            }
            return instanceObj;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new CommonException("500", "Unknown Error!", e);
        }
    }

    /**
     * 判断是否是401返回值
     *
     * @param result  返回值
     * @return 是否
     */
    private boolean isAuthenFailed(String result) {
        // Three codes count as an authentication failure: "401", "-401" and "1077949069".
        if (("-401".equals(result)) || ("401".equals(result))
                || ("1077949069".equals(result))) {
            return true;
        }
        return false;
    }

    private String getBaseUrl(String uri) {
        String host = PropertiesUtils.getProperty("OceanStorRestIp");
        String port = PropertiesUtils.getProperty("OceanStorRestPort");
        // replaceAll treats deviceId as a replacement string, so a "$" or "\" in it is read as a
        // group reference or an escape rather than taken literally.
        uri = uri.replaceAll("\\$\\{deviceId\\}", deviceId);
        // Always https, whatever scheme the caller had in mind; a missing property ends up as text
        // in the URL, which the pattern check may then reject.
        return "https://" + host + ":" + port + uri;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        // Changes the limit for every caller of the shared instance; a negative value makes
        // postRequest skip sending and return an empty response.
        this.retryTimes = retryTimes;
    }

    public static void setiBaseToken(String iBaseToken) {
        SendRestMessage.iBaseToken = iBaseToken;
    }

    public static void setCookieId(String cookieId) {
        SendRestMessage.cookieId = cookieId;
    }

    public static void setDeviceId(String deviceId) {
        SendRestMessage.deviceId = deviceId;
    }
}
