/*
 * Keeps a single process-wide record of the last install error, reached only through getInstance
 * because the constructor is private. Every text field starts empty and the language starts as
 * "zh", so reading before any error is set gives empty strings, not null. Each setter changes the
 * one shared record for every caller.
 */
package com.huawei.dm.tools.bean;

/**
 * The error of the last install step, in the request's language and in the other language, and
 * the language of the request that started the install.
 */
public final class InstallErrorInfo {
    /**
     * The instance is created when the class loads, so getInstance needs no check.
     */
    private static final InstallErrorInfo INSTANCE = new InstallErrorInfo();

    /**
     * An empty code here means no error has been set since startup.
     */
    private String errorCode = "";

    private String reason = "";

    private String suggestion = "";

    private String diffLanReason = "";

    private String diffLanSuggestion = "";

    /**
     * "zh" stays in effect until a request sets another language.
     */
    private String languageString = "zh";

    private InstallErrorInfo() {
    }

    public static InstallErrorInfo getInstance() {
        return INSTANCE;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getDiffLanReason() {
        return diffLanReason;
    }

    public void setDiffLanReason(String diffLanReason) {
        this.diffLanReason = diffLanReason;
    }

    public String getDiffLanSuggestion() {
        return diffLanSuggestion;
    }

    public void setDiffLanSuggestion(String diffLanSuggestion) {
        this.diffLanSuggestion = diffLanSuggestion;
    }

    public String getLanguageString() {
        return languageString;
    }

    public void setLanguageString(String languageString) {
        this.languageString = languageString;
    }
}
