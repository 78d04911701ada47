package com.huawei.dm.tools.bean.deploymanager;

import org.apache.hc.client5.http.cookie.CookieStore;

/**
 * A logged-in session on a storage cluster: its ESN, the token and CSRF token that requests carry,
 * and the cookies of the session.
 */
public class DeploySession {
    private String sn;

    private String token;

    private String xCsrfToken;

    /**
     * The cookies of this session. Requests made for the session must reuse this store to stay
     * logged in.
     */
    private CookieStore cookieStore;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The lowercase x keeps the JavaBeans property name "xCsrfToken". A getXCsrfToken getter would
     * instead give the property "XCsrfToken".
     */
    public String getxCsrfToken() {
        return xCsrfToken;
    }

    public void setxCsrfToken(String xCsrfToken) {
        this.xCsrfToken = xCsrfToken;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }
}
