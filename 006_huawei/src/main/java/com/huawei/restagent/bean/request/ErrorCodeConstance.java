/*
 * Error codes held as String constants, so they are compared with equals against codes read as
 * text, never with ==.
 */
package com.huawei.restagent.bean.request;

public class ErrorCodeConstance {
    public static final String USER_OFFLINE         = "1077949069";
    public static final String PASSWORD_ERROR_NUM   = "1077987870";
    public static final String PASSWORD_ERROR_LOCK  = "1077987871";
    public static final String PASSWORD_ERROR       = "1077949061";
    public static final String SAME_PASSWORD_ERROR  = "37749700";
    public static final String INTER_ERROR          = "205001";
    public static final String USER_NO_PREMISSION   = "1077949058";
}
