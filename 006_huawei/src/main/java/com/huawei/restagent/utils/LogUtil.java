/*
 * Builds a "[host][who]" log prefix: for an HttpServletRequest the remote host and the Admin
 * header, for a UserBean the remote host and user name; null or any other object gives "".
 */
package com.huawei.restagent.utils;

import com.huawei.restagent.bean.domain.UserBean;

import javax.servlet.http.HttpServletRequest;

public class LogUtil {
    public static String getLogPrefix(Object request) {
        if (request == null) {
            return "";
        }

        if (request instanceof HttpServletRequest) {
            HttpServletRequest tmpRequest = (HttpServletRequest) request;
            StringBuilder sbr = new StringBuilder();
            // A missing Admin header is appended as the text "null".
            sbr.append("[").append(tmpRequest.getRemoteHost()).append("][").append(tmpRequest.getHeader("Admin")).append("]");
            return sbr.toString();
        }

        if (request instanceof UserBean) {
            UserBean tmpRequest = (UserBean) request;
            StringBuilder sbr = new StringBuilder();
            sbr.append("[").append(tmpRequest.getRemoteHost()).append("][").append(tmpRequest.getUsername()).append("]");
            return sbr.toString();
        }

        return "";
    }
}
