/*
 * Keeps one shared instance that lazily builds and caches Apache HttpClient 5 clients, one for
 * plain HTTP and one for every other scheme. getHttpClient reads the scheme from the request's URI
 * and returns the matching client, building it on first use under the instance lock. The HTTPS
 * client uses a pooling connection manager built by createConnectionManager from an SSLContext
 * initialised with truseAllManager and a no-op hostname verifier. Both clients share the timeouts
 * from getRequestConfig, which come from properties, and the same retry strategy.
 */
package com.huawei.restagent.communication;

import com.huawei.restagent.utils.PropertiesUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HttpClientManager {
    /**
     * HttpClientManager logger.
     */
    private static final Logger logger = LogManager.getLogger(HttpClientManager.class);

    /**
     * http connection pool max connect
     */
    private static final int MAX_TOTAL_CONNECTIONS = 100;
    /**
     * http connection pool max connect for one route
     */
    private static final int DEFAULT_MAX_PER_ROUTE = 50;
    /**
     * default connectionTimeout
     */
    private static final int CONNECTION_TIMEOUT = 60 * 1000;
    /**
     * default socketTimeout
     */
    private static final int SOCKET_TIMEOUT = 60 * 1000;


    /**
     * ConnectionManage for Http
     */
    private static final PoolingHttpClientConnectionManager CONNMANAGER_HTTP =
            new PoolingHttpClientConnectionManager();

    private static final PoolingHttpClientConnectionManager CONNMANAGER_HTTPS_STRICT_CHECK =
            new PoolingHttpClientConnectionManager();
    /**
     * ConnectionManage for Https
     */
    private static final PoolingHttpClientConnectionManager CONNMANAGER_HTTPS_IGNOREHOST =
            new PoolingHttpClientConnectionManager();
    /**
     * ConnectionManage for Https
     * ignore certficate and cnn host
     */
    private static final PoolingHttpClientConnectionManager CONNMANAGER_HTTPS_IGNORE_CERT =
            new PoolingHttpClientConnectionManager();

    /**
     * Eagerly created; it is declared after the four static connection managers, so they exist
     * when the constructor runs, but before truseAllManager, which is still null at that moment
     * and must not be used by the constructor.
     */
    private static HttpClientManager instance = new HttpClientManager();
    /**
     * Both check methods return without throwing for any chain, and the accepted issuer list is
     * empty.
     */
    private static TrustManager truseAllManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };


    /**
     * http客户端
     */
    private HttpClient httpClientForHttp = null;

    /**
     * https客户端
     */
    private HttpClient httpClientForHttpsStrictCheck = null;

    /**
     * https客户端
     */
    private HttpClient httpClientForHttpsIgnoreHost = null;

    /**
     * https客户端
     */
    private HttpClient httpClientForHttpsIgnoreCert = null;

    /**
     * constructor function
     * set  CONNMANAGER  property
     */
    private HttpClientManager() {
        // Applies 100 total and 50 per route to the static managers; only CONNMANAGER_HTTP is then
        // handed to a client, since the HTTPS client gets a fresh manager.
        CONNMANAGER_HTTP.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        CONNMANAGER_HTTP.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);

        CONNMANAGER_HTTPS_IGNORE_CERT.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        CONNMANAGER_HTTPS_IGNORE_CERT.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);

        CONNMANAGER_HTTPS_IGNOREHOST.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        CONNMANAGER_HTTPS_IGNOREHOST.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);

        CONNMANAGER_HTTPS_STRICT_CHECK.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        CONNMANAGER_HTTPS_STRICT_CHECK.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);

    }

    public static HttpClientManager getInstance() {
        return instance;
    }

    /**
     * get http client in the same HttpClient
     *
     * @return httpClient http Client
     * @throws URISyntaxException URISyntaxException
     */
    public synchronized HttpClient getHttpClient(HttpUriRequestBase httpMethod)
            throws URISyntaxException {
        // A missing request or URI falls back to the plain HTTP client instead of failing.
        if (null == httpMethod || null == httpMethod.getUri()) {
            //httpMethod为null不处理
            logger.warn("getHttpClient param is invalid, return default httpclient");
            return getHttpClientForHttp();
        }

        URI uri = httpMethod.getUri();
        String scheme = uri.getScheme();
        HttpClient httpClient = null;
        // Case-insensitive match; every other scheme, including "https" or anything unexpected,
        // takes the else branch.
        if ("http".equalsIgnoreCase(scheme)) {
            httpClient = getHttpClientForHttp();
        } else {
            //https
            int port = uri.getPort();
            if (-1 == port) {
                port = 443;
            }

            // Whatever the port, every non-"http" request shares this single cached client.
            httpClient = getHttpClientForHttpsIgnoreCert();
        }
        return httpClient;
    }

    /**
     * getHttpClientForHttp
     *
     * @return HttpClient
     */
    private synchronized HttpClient getHttpClientForHttp() {
        // Built once and cached; the synchronized modifier keeps two threads from building two
        // clients with separate pools.
        if (null == httpClientForHttp) {
            RequestConfig requestConfig = getRequestConfig();
            // Up to 3 retries, with 60 seconds as the default wait between them when the response
            // gives no retry delay.
            HttpRequestRetryStrategy retryStrategy = new DefaultHttpRequestRetryStrategy(
                    3, TimeValue.ofSeconds(60L));
            httpClientForHttp = HttpClients.custom().setConnectionManager(CONNMANAGER_HTTP)
                    .setRetryStrategy(retryStrategy)
                    .setDefaultRequestConfig(requestConfig)
                    .build();

        }

        return httpClientForHttp;
    }

    /**
     * read http client for https ignore certificate and connect host config
     *
     * @return HttpClient
     */
    private synchronized HttpClient getHttpClientForHttpsIgnoreCert() {
        if (null == httpClientForHttpsIgnoreCert) {
            RequestConfig requestConfig = getRequestConfig();
            HttpRequestRetryStrategy retryStrategy = new DefaultHttpRequestRetryStrategy(
                    3, TimeValue.ofSeconds(60L));

            // Uses a new connection manager from createConnectionManager, not one of the static
            // managers configured in the constructor.
            httpClientForHttpsIgnoreCert = HttpClients.custom()
                    .setConnectionManager(createConnectionManager(new TrustManager[] {truseAllManager}))
                    .setRetryStrategy(retryStrategy)
                    .setDefaultRequestConfig(requestConfig)
                    .build();
        }

        return httpClientForHttpsIgnoreCert;
    }
    private static PoolingHttpClientConnectionManager createConnectionManager(TrustManager[] trustManagers){
        try {
            SSLContext sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, trustManagers, null);

            // 跳过证书校验和hostname校验

            SSLConnectionSocketFactory sf =
                    new SSLConnectionSocketFactory(sslcontext, NoopHostnameVerifier.INSTANCE);
            // Only "http" and "https" socket factories are registered, so a URI with another
            // scheme cannot be connected through this manager.
            Registry<ConnectionSocketFactory> socketFactoryRegistry
                    = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sf).build();
            PoolingHttpClientConnectionManager connManager =
                    new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            // 50 / 5 gives 10 connections per route, with 100 in total.
            connManager.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE/5);
            connManager. setMaxTotal(MAX_TOTAL_CONNECTIONS);
            return connManager;
        } catch (NoSuchAlgorithmException e) {
            logger.error("NoSuchAlgorithm",e);
        } catch (KeyManagementException e) {
            logger.error("KeyManagementException",e);
        }
        // Reached only after an SSLContext failure; this fallback uses the library's default TLS
        // setup and keeps the library's default pool limits.
        return new PoolingHttpClientConnectionManager();
    }

    /**
     * get request config, timeouts read from properties with defaults
     *
     * @return RequestConfig
     */
    private static RequestConfig getRequestConfig() {
        // Millisecond values read from properties, each falling back to 60000 when absent.
        int connectionTimeout = PropertiesUtils.getProperty("Agent.connectionTimeout",
                CONNECTION_TIMEOUT);
        int socketTimeoutTmp = PropertiesUtils.getProperty("Agent.socketTimeout", SOCKET_TIMEOUT);
        // The same connectionTimeout bounds both waiting for a pooled connection and the TCP
        // connect; the socket value bounds waiting for response data.
        RequestConfig requestConfig = RequestConfig
                .custom()
                .setConnectionRequestTimeout(Timeout.of(connectionTimeout, TimeUnit.MILLISECONDS))
                .setConnectTimeout(Timeout.of(connectionTimeout, TimeUnit.MILLISECONDS))
                .setResponseTimeout(Timeout.of(socketTimeoutTmp, TimeUnit.MILLISECONDS))
                .setRedirectsEnabled(true)
                .build();
        return requestConfig;
    }

}
