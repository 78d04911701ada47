/*
 * Sends HTTPS REST calls to a device on port 8088 through a pooled Apache HttpClient and turns the
 * JSON replies into JSONObject or RestfulRespBuilder values. The login methods post a user name
 * and password as JSON, check result.code in the reply and keep the returned token in the
 * instance; the simple put(ip, url, params) later sends that token. The session-based get, post,
 * put and delete methods instead read their tokens from a DeploySession. Each request follows one
 * pattern: buildEntity sets headers and body, the client executes, the body is read and parsed,
 * and a finally block resets the request and closes the response. getInstance() reuses one lazily
 * built instance, while getInstance(CookieStore) builds a new one on every call; both overwrite
 * the static restConnect field.
 */
package com.huawei.dm.tools.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * rest链接服务对象.
 *
 */
public final class RestConnect {
    /**
     * rest请求返回错误码-404.
     */
    public static final int ERR404 = -404;
    /**
     * rest请求返回错误码-401.
     */
    public static final int ERR401 = -401;
    /**
     * rest请求失败错误码.
     */
    public static final int ERR500 = 48322214;
    /**
     * rest请求返回错误码-500.
     */
    public static final int ERR500CODE = -500;
    /**
     * 链接属于Content-Type.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * 链接属于Accept-Language.
     */
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * json utf8编码.
     */
    public static final String CONTENT_TYPE_VALUE = "application/json;charset=utf-8";
    /**
     * logger.
     */
    private static final Logger LOGGER = LogManager.getLogger(RestConnect.class);
    /**
     * port.
     */
    private static final int PORT = 8088;
    /**
     * 登录url.
     */
    private static final String LOGIN_URL = "/api/v2/aa/sessions";
    /**
     * 登录url1.
     */
    private static final String LOGIN_URL_1 = "/api/v2/console/ticket";

    /**
     * token存储key.
     */
    private static final String TOKEN_KEY = "X-Auth-Token";
    /**
     * token存储key.
     */
    private static final String X_CSRF_TOKEN = "X-CSRF-Token";

    /**
     * cookie存储key.
     */
    private static final String COOKIE = "Cookie";

    /**
     * 连接设备服务对象.
     */
    private static RestConnect restConnect;

    /**
     * Names the same class logger as LOGGER; the session-based request methods write their URL and
     * response-body info lines through this one.
     */
    private static final Logger logger = LogManager.getLogger(RestConnect.class);

    /**
     * 默认配置的Rest服务对象.
     */
    private static RestConnect defaultConnect;


    /**
     * 连接管理器.
     */
    PoolingHttpClientConnectionManager connectManager = createConnectionManager();

    /**
     * Http请求客户端.
     */
    private CloseableHttpClient httpClient;

    /**
     * 令牌内容.
     */
    private String toekn;

    /**
     * cookie存储.
     */
    private CookieStore cookieStore;

    /**
     * 构造方法重写.
     */
    private RestConnect() {
        // Field initializers run before this body, so connectManager already holds the pool built
        // by createConnectionManager. The three timeouts come from TimeoutConfigUtil in
        // milliseconds, and redirects are disabled, so a 3xx reply is returned as-is and its body
        // is parsed like any other.
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(
                        Timeout.ofMilliseconds(TimeoutConfigUtil.getInstance().getConnectionRequestTimeout()))
                .setConnectTimeout(Timeout.ofMilliseconds(TimeoutConfigUtil.getInstance().getConnectTimeout()))
                .setResponseTimeout(Timeout.ofMilliseconds(TimeoutConfigUtil.getInstance().getSocketTimeout()))
                .setRedirectsEnabled(false).build();
        // Marking the connection manager as shared means closing this client does not shut down
        // connectManager; the failed-login paths call httpClient.close().
        this.httpClient = HttpClients.custom().setConnectionManager(connectManager).setConnectionManagerShared(true)
            .setDefaultRequestConfig(requestConfig).build();
    }


    /**
     * 构造方法重写.
     */
    private RestConnect(CookieStore cookieStore) {
        // Uses a fixed 365000 ms (365 s) for the connection-request, connect and response
        // timeouts, follows redirects, and uses the relaxed cookie spec so that cookies from the
        // device are accepted.
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(Timeout.ofMilliseconds(365000)).
                setConnectTimeout(Timeout.ofMilliseconds(365000)).setResponseTimeout((Timeout.ofMilliseconds(365000)))
                .setRedirectsEnabled(true).setCookieSpec("relaxed").build();
        // The given store is the default cookie store, so cookies set by replies are kept there
        // and sent on later requests through this client. The manager is not marked as shared
        // here, so closing this client also shuts down its pool.
        this.httpClient = HttpClients.custom().setConnectionManager(connectManager).setDefaultRequestConfig(requestConfig)
                .setDefaultCookieStore(cookieStore).build();
    }

    /**
     * 同步获取Rest服务对象方法.
     *
     * @return RestConnect rest服务对象
     */
    public static synchronized RestConnect getInstance() {
        // Built on the first call only; the method is synchronized, so concurrent first callers
        // still end up with one default instance.
        if (defaultConnect == null) {
            defaultConnect = new RestConnect();
        }
        // The static restConnect field is repointed at the default instance, even if a
        // cookie-store instance was stored there before.
        restConnect = defaultConnect;
        return restConnect;
    }

    /**
     * 获取Rest服务对象方法.
     *
     * @return RestConnect rest服务对象
     */
    public static synchronized RestConnect getInstance(CookieStore cookieStore) {
        // Every call builds a fresh instance with its own connection pool, because the
        // connectManager field initializer runs per instance. The result replaces restConnect,
        // while defaultConnect is left unchanged.
        restConnect = new RestConnect(cookieStore);
        return restConnect;
    }

    /**
     * 构建Http连接管理器.
     *
     * @return PoolingHttpClientConnectionManager
     */
    public PoolingHttpClientConnectionManager createConnectionManager() {
        // Stays null if building the context below throws; the exception is only logged and is not
        // rethrown.
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContexts.custom().loadTrustMaterial(null, new TrustAllStrategy()).build();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            LOGGER.error(e.getMessage());
        }
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, NoopHostnameVerifier.INSTANCE);
        // Maps URI schemes to socket factories: "http" uses plain sockets and "https" goes through
        // sslsf. Every HttpHost and URL built in this class uses "https", so requests take the
        // sslsf route.
        final Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create().register("http",
                PlainConnectionSocketFactory.getSocketFactory()).register("https", sslsf).build();
        // Create a new connection manager
        PoolingHttpClientConnectionManager mgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // Caps the pool at 200 open connections overall and 20 per route. For example, a 25th
        // concurrent request to one device IP waits for a free connection, bounded by the
        // connection-request timeout.
        mgr.setMaxTotal(200);
        mgr.setDefaultMaxPerRoute(20);
        // New pooled connections get a 300000 ms (300 s) socket timeout by default.
        final SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(Timeout.ofMilliseconds(300000)).build();
        mgr.setDefaultSocketConfig(socketConfig);
        return mgr;
    }

    /**
     * 登录设备并获取会话.
     *
     * @param ip       ip IP
     * @param userName username
     * @param password password
     * @return session
     * @throws HttpException handle
     * @throws IOException   handle
     */
    public DeploySession getSession(String ip, String userName, String password)
            throws HttpException, IOException {
        // Declared before the try so that the finally block can reset the request and close the
        // response even when execute throws.
        CloseableHttpResponse response = null;
        HttpPost httpPost = null;
        try {
            // Holds only the path; the target scheme, host and port go separately through
            // httpHostItem at execute time.
            StringBuilder loginUrl = new StringBuilder(LOGIN_URL);
            httpPost = new HttpPost(loginUrl.toString());
            HttpHost httpHostItem = new HttpHost("https", ip, PORT);

            //build get session params
            StringEntity sev = new StringEntity(buildGetSessionParam(userName, password), StandardCharsets.UTF_8);
            // The body is the JSON built by buildGetSessionParam, encoded as UTF-8.
            httpPost.setEntity(sev);

            // Executing with an explicit HttpHost lets the request carry just the relative path.
            // An IOException or HttpException here propagates to the caller after the finally
            // block runs.
            response = httpClient.execute(httpHostItem, httpPost);
            HttpEntity entity = response.getEntity();
            // Reads the whole reply body into a String, which also consumes the entity so that the
            // connection can be reused.
            String restultEntity = EntityUtils.toString(entity);
            JSONObject jsonObject = JSON.parseObject(restultEntity);
            // Expects a reply object with result.code; only code 0 counts as a successful login.
            int errorCode = jsonObject.getJSONObject("result").getInteger("code");
            // Any non-zero code is logged and makes the method return null instead of a session.
            if (errorCode != 0) {
                LOGGER.error("first login failed! error code:" + errorCode);
                httpClient.close();
                return null;
            }
            LOGGER.info("first login success.");
            // The session is filled from data.system_esn, data.x_auth_token and data.x_csrf_token.
            // The session-based buildEntity later sends these tokens as headers and as a cookie.
            DeploySession deploySession = new DeploySession();
            deploySession.setSn(jsonObject.getJSONObject("data").getString("system_esn"));
            deploySession.setToken(jsonObject.getJSONObject("data").getString("x_auth_token"));
            deploySession.setxCsrfToken(jsonObject.getJSONObject("data").getString("x_csrf_token"));
            // Copies this instance's cookieStore field into the session as it stands.
            deploySession.setCookieStore(cookieStore);
            return deploySession;
        } finally {
            // Runs on every exit, including exceptions. httpPost stays null only if constructing
            // the request itself failed.
            if (httpPost != null) {
                // 移除请求头部字段
                httpPost.reset();
            }
            try {
                // response is null when execute threw, so only an opened response is closed. A
                // close failure is logged and swallowed so that it cannot mask the method's
                // result.
                if (response != null) {
                    // 释放资源，关闭http连接池中连接
                    response.close();
                }
            } catch (IOException e) {
                LOGGER.error("response close error" + e.getMessage());
            }
        }
    }

    /**
     * 登录设备,超时重试,最多3次.
     *
     * @param ip       servce ip
     * @param userName 用户名
     * @param password 密码
     * @return 消息实体
     * @throws HttpException protocol exception
     * @throws IOException   socket exception
     */
    public JSONObject loginRetry(String ip, String userName, String password) throws HttpException, IOException {
        // Stays null if login returns null for a non-zero result code; that null is returned
        // without any retry.
        JSONObject response = null;
        int count = 0;
        // Allows up to three attempts. Trace of repeated timeouts: count 0 times out, sleeps 20 s
        // and becomes 1; count 1 times out, sleeps and becomes 2; count 2 times out and is
        // rethrown. In the worst case that means 40 s of waiting plus three attempt durations.
        while (count < 3) {
            try {
                response = login(ip, userName, password);
            } catch (IOException exception) {
                // A timeout is recognised only by the text "timed out" in the exception message;
                // any other IOException is rethrown at once. HttpException is not caught at all.
                if (!exception.getMessage().contains("timed out")) {
                    throw exception;
                }
                // On the third attempt (count 2) a timeout is rethrown instead of retried, so the
                // caller sees the last timeout.
                if (exception.getMessage().contains("timed out") && count >= 2) {
                    throw exception;
                }
                LOGGER.warn("login time out, current count: {}", count);
                try {
                    // Waits 20000 ms (20 s) before the next attempt. If the wait is interrupted,
                    // the interrupt is logged and the loop carries on.
                    Thread.sleep(20000);
                } catch (InterruptedException exception1) {
                    LOGGER.warn(exception1);
                }
                count++;
                continue;
            }
            // Reached after any attempt that returned, whether the result is JSON or null, so the
            // loop ends there.
            break;
        }
        return response;
    }

    /**
     * 登录设备,把第一次登录的用户名和密码登录.
     *
     * @param ip       servce ip
     * @param userName 用户名
     * @param password 密码
     * @return 消息实体
     * @throws HttpException protocol exception
     * @throws IOException   socket exception
     */
    public JSONObject login(String ip, String userName, String password) throws HttpException, IOException {
        // Follows the same request path as getSession, but returns the whole reply and keeps the
        // token in this instance instead of building a DeploySession.
        CloseableHttpResponse response = null;
        HttpPost httpPost = null;
        try {
            StringBuilder loginUrl = new StringBuilder(LOGIN_URL);
            httpPost = new HttpPost(loginUrl.toString());
            // The device is addressed over HTTPS on port 8088, with the path sent relative to this
            // host.
            HttpHost httpHostItem = new HttpHost("https", ip, PORT);

            //build get session params
            StringEntity sev = new StringEntity(buildGetSessionParam(userName, password), StandardCharsets.UTF_8);
            httpPost.setEntity(sev);

            // Transport failures propagate as IOException or HttpException; loginRetry relies on
            // this to detect timeouts.
            response = httpClient.execute(httpHostItem, httpPost);
            HttpEntity entity = response.getEntity();
            String restultEntity = EntityUtils.toString(entity);
            JSONObject jsonObject = JSON.parseObject(restultEntity);
            // Reads result.code from the reply; 0 means success, and anything else leads to the
            // null return below.
            int errorCode = jsonObject.getJSONObject("result").getInteger("code");
            if (errorCode != 0) {
                LOGGER.error("first login failed! error code:" + errorCode);
                httpClient.close();
                return null;
            }
            LOGGER.info("first login success.");
            // Stores data.x_auth_token in the instance; put(ip, url, params) sends it as the
            // X-Auth-Token header through buildEntity(String, HttpPut).
            this.toekn = jsonObject.getJSONObject("data").getString("x_auth_token");

            // Returns the full parsed reply, so callers can read other fields of data themselves.
            return jsonObject;
        } finally {
            if (httpPost != null) {
                // 移除请求头部字段
                httpPost.reset();
            }
            try {
                if (response != null) {
                    // 释放资源，关闭http连接池中连接
                    response.close();
                }
            } catch (IOException e) {
                LOGGER.error("response close error" + e.getMessage());
            }
        }
    }

    /**
     * 登录设备,把修改后的用户名和密码登录.
     * @param ip ip
     * @param userName userName
     * @param password password
     * @return  JSONObject
     * @throws HttpException HttpException
     * @throws IOException IOException
     */
    public JSONObject login1(String ip, String userName, String password) throws HttpException, IOException {
        // Posts the same user-name and password JSON as login, but to LOGIN_URL_1, and keeps a
        // ticket instead of an auth token.
        CloseableHttpResponse response = null;
        HttpPost httpPost = null;
        try {
            StringBuilder loginUrl = new StringBuilder(LOGIN_URL_1);
            httpPost = new HttpPost(loginUrl.toString());
            HttpHost httpHostItem = new HttpHost("https", ip, PORT);

            //build get session params
            StringEntity sev = new StringEntity(buildGetSessionParam(userName, password),
                    ContentType.APPLICATION_JSON, "utf-8", false);
            httpPost.setEntity(sev);

            // Exceptions from execute propagate to the caller after the finally block resets the
            // request and closes any response.
            response = httpClient.execute(httpHostItem, httpPost);
            HttpEntity entity = response.getEntity();
            String restultEntity = EntityUtils.toString(entity);
            JSONObject jsonObject = JSON.parseObject(restultEntity);
            // A non-zero result.code logs the failure and returns null; the stored token and the
            // InstallServers password are then left unchanged.
            int errorCode = jsonObject.getJSONObject("result").getInteger("code");
            if (errorCode != 0) {
                LOGGER.error("password had change and login failed! error code:" + errorCode);
                httpClient.close();
                return null;
            }
            LOGGER.info("password had change and login success.");
            //删除密码
            InstallServers.setPassword("");
            // Replaces any token stored by login with data.ticket, so a later put(ip, url, params)
            // sends the ticket as its X-Auth-Token header.
            this.toekn = jsonObject.getJSONObject("data").getString("ticket");
            return jsonObject;
        } finally {
            if (httpPost != null) {
                // 移除请求头部字段
                httpPost.reset();
            }
            try {
                if (response != null) {
                    // 释放资源，关闭http连接池中连接
                    response.close();
                }
            } catch (IOException e) {
                LOGGER.error("response close error" + e.getMessage());
            }
        }
    }

    /**
     * 发送put请求功能方法.
     *
     * @param ip     ip
     * @param url    url
     * @param params params
     * @return boolean
     */
    public boolean put(String ip, String url, String params) {
        // Returns false instead of throwing when no client exists, unlike the session-based
        // methods, which throw CustomException through checkHttpClient.
        if (httpClient == null) {
            LOGGER.warn("Http client is null, url: " + url);
            return false;
        }
        // Assigned only by isSuccess; every other path returns false early, so the value is always
        // set by the time it is returned.
        boolean success;
        // The ip is used as given here; the bracketing for non-IPv4 addresses is done only by the
        // session-based methods.
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpPut method = new HttpPut(url);
        CloseableHttpResponse response = null;
        try {
            // Sets the stored token, the language header, the JSON content type and the UTF-8 body
            // before sending.
            buildEntity(params, method);
            response = httpClient.execute(httpHostItem, method);
            HttpEntity entity = response.getEntity();
            String restultEntity = EntityUtils.toString(entity);
            // A null body is only logged; the method still goes on to parse it below.
            if (restultEntity == null) {
                LOGGER.warn("REST response is null, url: " + url);
            }
            try {
                // A body that is not valid JSON throws JSONException and makes the method return
                // false after the finally block runs.
                JSONObject jsonObj = JSON.parseObject(restultEntity);
                success = isSuccess(url, jsonObj);
            } catch (JSONException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
                LOGGER.warn("response is not a valid json string!", e);
                return false;
            }
        } catch (ParseException | IOException e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            LOGGER.error("Failed to execute REST command put, url: " + url, e);
            return false;
        } finally {
            // Runs on every path, including the early returns inside the try.
            method.reset();
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
                LOGGER.error("close response failed" + e);
            }
        }
        // True only when isSuccess found result.code equal to 0.
        return success;
    }

    /**
     * isSuccess rest请求是否成功方法.
     *
     * @param url     url
     * @param jsonObj jsonObj
     * @return boolean
     * @throws JSONException json异常
     */
    private boolean isSuccess(String url, JSONObject jsonObj) throws JSONException {
        // Decides only from result.code in the reply body, not from the HTTP status. For example,
        // a body with code -401 logs "not authenticate" and gives false, and code 0 gives true.
        int errorCode = jsonObj.getJSONObject("result").getInteger("code");
        // -404 and -500 share one log line; any code other than these, -401 and 0 falls through to
        // the generic failure branch below.
        if (errorCode == ERR404 || errorCode == ERR500CODE) {
            LOGGER.error("REST request failed, url: " + url);
            return false;
        } else if (errorCode == ERR401) {
            LOGGER.error("REST request not authenticate, url: " + url);
            return false;
        } else if (errorCode == 0) {
            LOGGER.info("password had changed success.");
            return true;
        } else {
            LOGGER.error("REST request failed, url is" + url + ", and  error code is  " + errorCode);
            return false;
        }
    }



    /**
     * 发送put请求功能方法.
     *
     * @param ip            ip
     * @param url           url
     * @param deploySession deploySession
     * @param params        params
     * @return RestfulRespBuilder
     */
    public RestfulRespBuilder put(String ip, String url, DeploySession deploySession, String params)
            throws CustomException {
        // Throws CustomException through checkHttpClient when no client exists; after that, every
        // failure comes back as an error RestfulRespBuilder instead of an exception.
        logger.info("PUT url is [{}]", url);
        checkHttpClient(url);
        // Any string that is not a valid IPv4 address gets square brackets. For example, "fe80::1"
        // becomes "[fe80::1]", so an IPv6 literal forms a usable host part.
        if (!Utils.isValidIPV4(ip)){
            ip = "[" + ip + "]";
        }
        // The port is always 8088, and the path in url stays relative to this host.
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpUriRequestBase method = new HttpPut(url);
        // Sends the session's tokens, the CSRF header and the JSON body, then maps the reply onto
        // RestfulRespBuilder.
        return getRestfulRespBuilder(deploySession, params, httpHostItem, method);
    }

    /**
     * 发送post请求功能方法.
     *
     * @param ip            IP
     * @param url           url
     * @param deploySession 用户deploySession
     * @param params        请求参数
     * @return RestfulRespBuilder返回json字符串
     */
    public RestfulRespBuilder post(String ip, String url, DeploySession deploySession, String params)
            throws CustomException {
        // Same flow as the session put, but with an HttpPost; the params string becomes the UTF-8
        // body because POST is not excluded from carrying an entity.
        logger.info("POST url is [{}]", url);
        checkHttpClient(url);
        if (!Utils.isValidIPV4(ip)){
            ip = "[" + ip + "]";
        }
        // Scheme, bracketed host and the fixed port form the target. The request line holds only
        // the relative url.
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpUriRequestBase method = new HttpPost(url);
        return getRestfulRespBuilder(deploySession, params, httpHostItem, method);
    }

    /**
     * delete 请求.
     *
     * @param ip            IP or IPV6
     * @param url           url
     * @param deploySession url
     * @return delete 请求
     * @throws CustomException Exception
     */
    public RestfulRespBuilder delete(String ip, String url, DeploySession deploySession)
            throws CustomException {
        // Unlike the other session methods, delete builds an absolute URL, because the delete
        // helpers execute without a separate HttpHost.
        logger.info("delete url [{}]", url);
        checkHttpClient(url);
        if (!Utils.isValidIPV4(ip)){
            ip = "[" + ip + "]";
        }
        String httpUrl = "https://" + ip + ":" + PORT + url;
        HttpDelete httpDelete = new HttpDelete(httpUrl);
        // params is "", and buildEntity attaches no body to a DELETE anyway.
        return getRestfulRespBuilder(deploySession, "", httpDelete);
    }

    /**
     * delete 请求.
     *
     * @param ip            IP or IPV6
     * @param url           url
     * @param deploySession url
     * @return delete 请求
     * @throws CustomException Exception
     */
    public JSONObject deleteJSONResp(String ip, String url, DeploySession deploySession)
            throws CustomException {
        // Same URL building as delete, but returns the raw JSON instead of a RestfulRespBuilder.
        checkHttpClient(url);
        if (!Utils.isValidIPV4(ip)) {
            ip = "[" + ip + "]";
        }
        String httpUrl = "https://" + ip + ":" + PORT + url;
        HttpDelete httpDelete = new HttpDelete(httpUrl);
        // On failure the result is a JSONObject whose result field holds ERR500, not the parsed
        // reply.
        return getJSONRespBuilder(deploySession, "", httpDelete);
    }

    /**
     * post 请求.
     *
     * @param ip            IP or IPV6
     * @param url           url
     * @param deploySession deploySession
     * @param requestInfo   json parame info
     * @return 请求响应
     * @throws CustomException  custom exception
     */
    public RestfulRespBuilder post(String ip, String url, DeploySession deploySession, RequestInfo requestInfo)
            throws CustomException {
        // Forwards the body and Content-Type of the incoming request held in requestInfo, instead
        // of a params string.
        checkHttpClient(url);
        if (!Utils.isValidIPV4(ip)) {
            ip = "[" + ip + "]";
        }
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpUriRequestBase method = new HttpPost(url);
        // The reply body is only logged; the outcome depends on the HTTP status, as set in the
        // RequestInfo helper.
        return getRestfulRespBuilder(deploySession, requestInfo, httpHostItem, method);
    }

    /**
     * get 请求.
     *
     * @param ip            IP or IPV6
     * @param url           url
     * @param deploySession deploySession
     * @return 请求响应
     * @throws CustomException  custom exception
     */
    public RestfulRespBuilder get(String ip, String url, DeploySession deploySession) throws CustomException {
        // The empty params string is built into an entity but not attached, because buildEntity
        // skips the body for GET.
        logger.info("GET [{}]", url);
        checkHttpClient(url);
        if (!Utils.isValidIPV4(ip)) {
            ip = "[" + ip + "]";
        }
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpUriRequestBase method = new HttpGet(url);
        // The reply JSON is mapped onto RestfulRespBuilder by field name.
        return getRestfulRespBuilder(deploySession,"", httpHostItem, method);
    }

    /**
     * post请求.
     *
     * @param ip            IP or IPV6
     * @param url           url
     * @param deploySession 用户deploySession
     * @param params        请求参数
     * @return JSONObject
     * @throws CustomException custom exception
     */
    public JSONObject postJSONResp(String ip, String url, DeploySession deploySession, String params)
            throws CustomException {
        // Same flow as the session post, but the caller gets the parsed JSON object without
        // mapping.
        logger.info("POST JSON RESP [{}]", url);
        checkHttpClient(url);
        if (!Utils.isValidIPV4(ip)) {
            ip = "[" + ip + "]";
        }
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpUriRequestBase method = new HttpPost(url);
        // On any failure the caller gets {"result": ERR500} instead of an exception.
        return getJSONObjectRespBuilder(deploySession, params, httpHostItem, method);
    }

    /**
     * put请求.
     *
     * @param ip            IP or IPV6
     * @param url           url
     * @param deploySession 用户deploySession
     * @param params        请求参数
     * @return JSONObject
     * @throws CustomException custom exception
     */
    public JSONObject putJSONResp(String ip, String url, DeploySession deploySession, String params)
            throws CustomException {
        // PUT counterpart of postJSONResp: the params string becomes the UTF-8 body and the parsed
        // reply is returned.
        logger.info("PUT url is [{}]", url);
        checkHttpClient(url);
        if (!Utils.isValidIPV4(ip)) {
            ip = "[" + ip + "]";
        }
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpUriRequestBase method = new HttpPut(url);
        // Shares its helper with postJSONResp and getJSONResp; only the request method differs.
        return getJSONObjectRespBuilder(deploySession, params, httpHostItem, method);
    }


    /**
     * get请求.
     *
     * @param ip            IP or IPV6
     * @param url           url
     * @param deploySession 用户deploySession
     * @return JSONObject
     * @throws CustomException custom exception
     */
    public JSONObject getJSONResp(String ip, String url, DeploySession deploySession) throws CustomException {
        // Like get, but returns the parsed JSON without mapping it onto RestfulRespBuilder.
        logger.info("GET JSON RESP [{}]", url);
        checkHttpClient(url);
        if(!Utils.isValidIPV4(ip)){
            ip = "[" + ip + "]";
        }
        HttpHost httpHostItem = new HttpHost("https", ip, PORT);
        HttpUriRequestBase method = new HttpGet(url);
        // No body is attached for GET, so the empty params string has no effect on the request.
        return getJSONObjectRespBuilder(deploySession, "", httpHostItem, method);
    }


    /**
     * check http client
     *
     * @param url request url
     */
    private void checkHttpClient(String url) {
        // Guards every session-based method before any request is built; the error code passed to
        // CustomException identifies the missing client.
        if (httpClient == null) {
            LOGGER.error("Http client is null, url: " + url);
            throw new CustomException(48322205L);
        }
    }

    /**
     * delete 请求.
     * @param deploySession deploySession
     * @param params params
     * @param httpDelete httpDelete
     * @return RestfulRespBuilder
     */
    private RestfulRespBuilder getRestfulRespBuilder(DeploySession deploySession,
                                                     String params, HttpDelete httpDelete) {
        // Used only by delete; it executes the absolute-URL request without an HttpHost.
        CloseableHttpResponse response = null;
        try {
            // Sets the session's token, CSRF and cookie headers. No entity is attached because the
            // method is DELETE.
            buildEntity(deploySession, params, httpDelete);
            response = httpClient.execute(httpDelete);
            HttpEntity entity = response.getEntity();
            String resultEntity = EntityUtils.toString(entity);
            logger.info("[{DELETE}] RESPONSE ENTITY [{}]", resultEntity);
            // fastjson maps the reply fields onto RestfulRespBuilder; a body that cannot be parsed
            // lands in the catch below.
            return JSON.parseObject(resultEntity, RestfulRespBuilder.class);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            // The error result carries ERR500 as a decimal string, which is
            // String.valueOf(48322214).
            return RestfulRespBuilder.error(String.valueOf(ERR500));
        } finally {
            // 移除请求头部字段
            httpDelete.reset();
            try {
                if (response != null) {
                    response.close();  // 释放资源，关闭http连接池中连接
                }
            } catch (IOException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * delete 请求.
     * @param deploySession deploySession
     * @param params params
     * @param httpDelete httpDelete
     * @return JSONObject
     */
    private JSONObject getJSONRespBuilder(DeploySession deploySession,
                                                     String params, HttpDelete httpDelete) {
        // Same steps as the RestfulRespBuilder delete helper, but returns the parsed JSONObject.
        CloseableHttpResponse response = null;
        try {
            buildEntity(deploySession, params, httpDelete);
            response = httpClient.execute(httpDelete);
            HttpEntity entity = response.getEntity();
            String resultEntity = EntityUtils.toString(entity);
            logger.info("[{DELETE}] RESPONSE ENTITY [{}]", resultEntity);
            return JSON.parseObject(resultEntity);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            JSONObject jsonObject = new JSONObject();
            // On failure, result holds ERR500 as a plain number rather than the object with a code
            // field that the device replies use.
            jsonObject.put("result", ERR500);
            return jsonObject;
        } finally {
            // 移除请求头部字段
            httpDelete.reset();
            try {
                if (response != null) {
                    response.close();  // 释放资源，关闭http连接池中连接
                }
            } catch (IOException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * post 方式返回.
     * @param deploySession deploySession
     * @param requestInfo requestInfo
     * @param httpHostItem hostUrl
     * @param method method
     * @return  restfulRespBuilder
     */
    private RestfulRespBuilder getRestfulRespBuilder(DeploySession deploySession, RequestInfo requestInfo,
                                                     HttpHost httpHostItem, HttpUriRequestBase method) {
        // Builds the reply without parsing the body: HTTP 200 gives result code "0", and any other
        // status or exception gives "500".
        CloseableHttpResponse response = null;
        RestfulRespBuilder restfulRespBuilder = new RestfulRespBuilder();
        try {
            // Copies headers from the incoming request and, for methods other than GET, streams
            // its body as the entity.
            buildEntity(deploySession, requestInfo, method);
            response = httpClient.execute(httpHostItem, method);
            HttpEntity entity = response.getEntity();
            String resultEntity = EntityUtils.toString(entity);
            // getUri can throw URISyntaxException; it is caught below like any other failure and
            // turns into a "500" result.
            logger.info("[{}] RESPONSE ENTITY [{}]", method.getUri(), resultEntity);
            // Only the HTTP status decides the result here; the body's own result.code is never
            // read.
            if (response.getCode() == 200) {
                RestfulRespBuilder.Result result = new RestfulRespBuilder.Result("0", "", "");
                restfulRespBuilder.setResult(result);
                return restfulRespBuilder;
            } else {
                RestfulRespBuilder.Result result = new RestfulRespBuilder.Result("500", "", "");
                restfulRespBuilder.setResult(result);
                return restfulRespBuilder;
            }
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            RestfulRespBuilder.Result result = new RestfulRespBuilder.Result("500", "", "");
            restfulRespBuilder.setResult(result);
            return restfulRespBuilder;
        } finally {
            // 移除请求头部字段
            method.reset();
            try {
                if (response != null) {
                    response.close();  // 释放资源，关闭http连接池中连接
                }
            } catch (IOException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * 发送请求并返回JSON.
     *
     * @param deploySession deploySession
     * @param params params
     * @param httpHostItem hostUrl
     * @param method method
     * @return JSONObject
     */
    private JSONObject getJSONObjectRespBuilder(DeploySession deploySession, String params,
                                      HttpHost httpHostItem, HttpUriRequestBase method) {
        // Shared by postJSONResp, putJSONResp and getJSONResp: it sets the session headers,
        // executes against the host, and returns the parsed body.
        CloseableHttpResponse response = null;
        try {
            buildEntity(deploySession, params, method);
            response = httpClient.execute(httpHostItem, method);
            HttpEntity entity = response.getEntity();
            String resultEntity = EntityUtils.toString(entity);
            logger.info("[{}] RESPONSE ENTITY [{}]", method.getUri(), resultEntity);
            // fastjson returns the parsed object, and malformed JSON throws into the catch below.
            return JSON.parseObject(resultEntity);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", ERR500);
            // Callers tell this fallback apart from a device reply by the numeric result value
            // ERR500.
            return jsonObject;
        } finally {
            // 移除请求头部字段
            method.reset();
            try {
                if (response != null) {
                    response.close();  // 释放资源，关闭http连接池中连接
                }
            } catch (IOException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * 发送请求并返回RestfulRespBuilder.
     * @param deploySession deploySession
     * @param params params
     * @param httpHostItem hostUrl
     * @param method method
     * @return  RestfulRespBuilder
     */
    private RestfulRespBuilder getRestfulRespBuilder(DeploySession deploySession, String params,
                                      HttpHost httpHostItem, HttpUriRequestBase method) {
        // Shared by the session get, put and post with a params string; the reply is mapped onto
        // RestfulRespBuilder.
        CloseableHttpResponse response = null;
        try {
            buildEntity(deploySession, params, method);
            response = httpClient.execute(httpHostItem, method);
            HttpEntity entity = response.getEntity();
            String resultEntity = EntityUtils.toString(entity);
            logger.info("[{}] RESPONSE ENTITY [{}]", method.getUri(), resultEntity);
            // Fields of the reply JSON are copied onto a new RestfulRespBuilder by name, and
            // fields without a match are ignored by fastjson.
            return JSON.parseObject(resultEntity, RestfulRespBuilder.class);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            // Any exception, from sending the request through mapping the reply, ends in this
            // error value instead of being thrown.
            return RestfulRespBuilder.error(String.valueOf(ERR500));
        } finally {
            // 移除请求头部字段
            method.reset();
            try {
                if (response != null) {
                    response.close();  // 释放资源，关闭http连接池中连接
                }
            } catch (IOException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * build entity method.
     *
     * @param deploySession deploySession
     * @param requestInfo requestInfo
     * @param method method
     * @throws CustomException custom exception
     */
    private void buildEntity(DeploySession deploySession,
                             RequestInfo requestInfo, HttpUriRequestBase method) throws CustomException {
        // Copies Content-Type from the incoming request, sets the language from
        // ApplicationContext, and sets the token from the session. No CSRF or cookie header is
        // added on this path.
        method.setHeader(RestConnect.CONTENT_TYPE, requestInfo.getRequest().getHeader(RestConnect.CONTENT_TYPE));
        method.setHeader(RestConnect.ACCEPT_LANGUAGE, ApplicationContext.getLanguage());
        method.setHeader(RestConnect.TOKEN_KEY, deploySession.getToken());
        // GET carries no body; every other method forwards the incoming request body.
        if (!method.getMethod().equals("GET")) {
            HttpEntity httpEntity = null;
            InputStreamEntity entity = null;
            try {
                // Streams the incoming body without buffering it, so the entity is not repeatable
                // and can be sent only once. The content type comes from a lookup of the incoming
                // MIME type.
                entity = new InputStreamEntity(requestInfo.getRequest().getInputStream(),
                        ContentType.getByMimeType(requestInfo.getRequest().getContentType()));
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.logException(LOGGER, e);
                LOGGER.error(e.getMessage());
                // A failure to open the incoming stream is turned into CustomException with its
                // own error code and stops the request before execute.
                throw new CustomException(48322169L);
            }
            method.setEntity(entity);
        }
    }

    /**
     * build entity method.
     *
     * @param params  params
     * @param method method
     */
    private void buildEntity(String params, HttpPut method) {
        // Sends the token kept by login or login1; it is null if neither has succeeded on this
        // instance.
        method.setHeader(TOKEN_KEY, toekn);
        method.setHeader(ACCEPT_LANGUAGE, ApplicationContext.getLanguage());
        // The params string is encoded as UTF-8, and the JSON Content-Type header is set next to
        // it.
        StringEntity sev = new StringEntity(params, StandardCharsets.UTF_8);
        method.setHeader(CONTENT_TYPE, CONTENT_TYPE_VALUE);
        method.setEntity(sev);
    }



    /**
     * build entity method.
     *
     * @param deploySession deploySession
     * @param params        params
     * @param request       request
     */
    private void buildEntity(DeploySession deploySession, String params, HttpUriRequestBase request) {
        // Built for every request but attached only below, for methods other than GET and DELETE.
        StringEntity sev = new StringEntity(params, StandardCharsets.UTF_8);
        request.setHeader(CONTENT_TYPE, CONTENT_TYPE_VALUE);
        request.setHeader(ACCEPT_LANGUAGE, ApplicationContext.getLanguage());
        // The session token goes out twice, as the X-Auth-Token header and as an X_Auth_Token
        // cookie, together with the CSRF token header.
        request.setHeader(TOKEN_KEY, deploySession.getToken());
        request.setHeader(X_CSRF_TOKEN, deploySession.getxCsrfToken());
        request.setHeader(COOKIE, "X_Auth_Token=" + deploySession.getToken());

        // Only methods other than GET and DELETE, such as POST and PUT, get the params body.
        if (!(request.getMethod().equals("GET") || request.getMethod().equals("DELETE"))) {  //GET和DELETE方法无实体
            request.setEntity(sev);
        }
    }


    /**
     * 构建登录参数
     *
     * @param userName userName
     * @param password password
     * @return String
     */
    private String buildGetSessionParam(String userName, String password) {
        // Produces the login body with user_name, password and scope 0. A null user name or
        // password is left out of the string, since fastjson skips null values by default.
        JSONObject requestParam = new JSONObject();
        requestParam.put("user_name", userName);
        requestParam.put("password", password);
        requestParam.put("scope", 0);
        // Serialized to a compact JSON string, which the login methods wrap in a UTF-8
        // StringEntity.
        return requestParam.toJSONString();
    }


}
