/*
 * Both fields are static, so the setters on any instance overwrite one process-wide IP and code
 * that every instance reads.
 */
package com.huawei.dm.tools.bean;

public class ErrorCodeAndIP {
    private static String ip = "";
    private static long code = 0;

    public static String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        ErrorCodeAndIP.ip = ip;
    }

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        ErrorCodeAndIP.code = code;
    }

}
