/*
 * Sends one request with any method and an optional JSON body, and returns the raw reply bytes.
 * The pooled client is built lazily on the first execute by getClient, from the SSL context of
 * initSSLContext and the followRedirects flag. Both must therefore be set before the first
 * request, because later changes never reach the client already built. Concurrent callers share
 * that single client.
 */
package com.huawei.rest.util.net;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContexts;

/**
 * HTTP(S) client of the converter: any method may carry a body, the reply body is returned whatever
 * the status, and any server certificate is accepted.
 */
public class HttpClient {

    private SSLContext sslContext;

    private boolean followRedirects;

    /**
     * Built once under double-checked locking; volatile so other threads see only a fully built
     * client.
     */
    private volatile CloseableHttpClient client;

    /**
     * Trusts every certificate and host name (the storage's own certificate is self-signed); done
     * on first use when not called before.
     */
    public void initSSLContext() throws SSLException {
        try {
            sslContext = SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
        } catch (GeneralSecurityException e) {
            throw new SSLException("init ssl context failed", e);
        }
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public byte[] execute(String method, String url, Map<String, String> headers, String body) throws IOException {
        // URI.create throws IllegalArgumentException for a malformed url before anything is sent.
        HttpUriRequestBase request = new HttpUriRequestBase(method, URI.create(url));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null value are skipped, not sent as empty; setHeader replaces any
                // earlier header of the same name.
                if (header.getValue() != null) {
                    request.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        if (body != null) {
            // The body is always labelled application/json, whatever the method.
            request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        // Try-with-resources closes the response after the entity is read, which releases the
        // connection back to the pool. A reply without an entity yields an empty array, not null.
        try (CloseableHttpResponse response = getClient().execute(request)) {
            HttpEntity entity = response.getEntity();
            return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
        }
    }

    private CloseableHttpClient getClient() throws SSLException {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    // Checked inside the lock, so a context set by an earlier initSSLContext call
                    // is kept; otherwise one is made here on first use.
                    if (sslContext == null) {
                        initSSLContext();
                    }
                    HttpClientBuilder builder = HttpClients.custom();
                    builder.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                            .setSslContext(sslContext)
                            .setHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                            .build())
                        .build());
                    // Redirects are handled by the client only after setFollowRedirects(true); by
                    // default a 3xx reply is returned as it stands.
                    if (!followRedirects) {
                        builder.disableRedirectHandling();
                    }
                    client = builder.build();
                }
            }
        }
        return client;
    }
}
