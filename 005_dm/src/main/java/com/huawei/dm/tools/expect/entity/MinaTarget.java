/*
 * Holds the settings for one SSH target: host and port, login and root credentials, the su user
 * with its prompt and password, a login prompt, extra properties, three automation flags and a
 * command timeout. Every setter stores its argument and returns this same instance, so a target
 * can be built in one chained expression. No setter validates its input, so unset strings stay
 * null, the port stays 0 and properties stays null until set.
 */
package com.huawei.dm.tools.expect.entity;

import java.util.Properties;

public class MinaTarget {
    /**命令超时时间
     * 默认300
     **/
    private int defaultCommandTimeout = 300;
    private String host;
    private int port;
    private String loginName;
    private String loginPassword;
    private String rootPassword;
    private String suName;
    private String suPrompt;
    private String suPassword;
    private String loginPrompt;
    /**
     * Stays null until setProperties is called, and getProperties then returns null.
     */
    private Properties properties = null;
    /**
     * @param isAutoLogin 是否自动登录
     * @param isAutoSu    是否自动切换用户
     * @param isInitialCr 是否连接成功后发送换行符
     *
     **/

    private boolean isAutoLogin = false;
    private boolean isAutoSu = false;
    private boolean isInitialCr = false;

    // 是否以登录shell方式切换用户
    private boolean isSuWithLoginShell = false;

    public String getHost() {
        return host;
    }

    public MinaTarget setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public MinaTarget setPort(int port) {
        this.port = port;
        return this;
    }

    public String getLoginName() {
        return loginName;
    }

    public MinaTarget setLoginName(String loginName) {
        this.loginName = loginName;
        return this;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public MinaTarget setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
        return this;
    }

    public String getRootPassword() {
        return rootPassword;
    }

    public MinaTarget setRootPassword(String rootPassword) {
        this.rootPassword = rootPassword;
        return this;
    }

    public boolean isAutoLogin() {
        return isAutoLogin;
    }

    public MinaTarget setAutoLogin(boolean isAutoLogin) {
        this.isAutoLogin = isAutoLogin;
        return this;
    }

    public boolean isAutoSu() {
        return isAutoSu;
    }

    public MinaTarget setAutoSu(boolean isAutoSu) {
        this.isAutoSu = isAutoSu;
        return this;
    }

    public String getLoginPrompt() {
        return loginPrompt;
    }

    public MinaTarget setLoginPrompt(String loginPrompt) {
        this.loginPrompt = loginPrompt;
        return this;
    }

    public String getSuName() {
        return suName;
    }

    public MinaTarget setSuName(String suName) {
        this.suName = suName;
        return this;
    }

    public String getSuPrompt() {
        return suPrompt;
    }

    public MinaTarget setSuPrompt(String suPrompt) {
        this.suPrompt = suPrompt;
        return this;
    }

    public String getSuPassword() {
        return suPassword;
    }

    public MinaTarget setSuPassword(String suPassword) {
        this.suPassword = suPassword;
        return this;
    }

    public boolean isSuWithLoginShell() {
        return isSuWithLoginShell;
    }

    public MinaTarget setSuWithLoginShell(boolean isSuWithLoginShell) {
        this.isSuWithLoginShell = isSuWithLoginShell;
        return this;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Stores the given reference rather than a copy, so later changes to that Properties object
     * are visible through getProperties.
     */
    public MinaTarget setProperties(Properties properties) {
        this.properties = properties;
        return this;
    }

    public boolean isInitialCr() {
        return isInitialCr;
    }

    public MinaTarget setInitialCr(boolean isInitialCr) {
        this.isInitialCr = isInitialCr;
        return this;
    }

    public int getDefaultCommandTimeout() {
        return defaultCommandTimeout;
    }

    /**
     * No range check: zero or negative values are stored and returned as given.
     */
    public MinaTarget setDefaultCommandTimeout(int defaultCommandTimeout) {
        this.defaultCommandTimeout = defaultCommandTimeout;
        return this;
    }
}
