/*
 * Static helpers for building paths and query strings, computing a percentage limit, and measuring
 * and checking user names.
 */
package com.huawei.restagent.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AgentUtils {
    private static final int CHINESE_NUM = 3;
    private static final int CHINESE_START = 19968;
    private static final int CHINESE_END = 40869;

    private static final String REGEX = "^[a-z0-9A-Z_\\-.$]+$";

    /**
     * "/fs1/dtree" splits to "", "fs1", "dtree" and returns "fs1"; input with no "/" returns null.
     */
    public static String convertDir2Dtree(String dir) {
        String[] dirArr = dir.split("/");
        if (dirArr.length >= 2) {
            return dirArr[1];
        }
        return null;
    }

    /**
     * Values are URL-encoded but keys are not, so {a="x y"} gives "uri?a=x+y"; each value must be
     * non-null, and an empty map leaves a bare trailing "?".
     */
    public static String constructQueryUri(String uri, Map<String, Object> paramMap) {
        StringBuilder paramSbr = new StringBuilder();
        paramMap.forEach((key, value) -> paramSbr.append(key).append('=').
                append(getEncodeStr(value.toString())).append('&'));
        // drop the trailing '&'
        if (paramSbr.length() > 0) {
            paramSbr.delete(paramSbr.length() - 1, paramSbr.length());
        }
        return uri + "?" + paramSbr.toString();
    }

    private static String getEncodeStr(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * The cast truncates toward zero: "33" percent of "10" is 3.3, returned as "3".
     */
    public static String getAdviseLimit(String percent, String totle) throws NumberFormatException {
        try {
            double adviseLimit = Double.parseDouble(percent) / 100
                    * Double.parseDouble(totle);
            return String.valueOf((long) adviseLimit);
        } catch (NumberFormatException ex) {
            throw ex;
        }
    }

    /**
     * Characters coded from 19968 up to but not including 40869 weigh three and others one, so
     * "ab" plus one such character gives 1*3 + 2 = 5.
     */
    public static int getUsernameLen(String name) {
        int count = 0;
        for (int i = 0; i < name.length(); i++) {
            int charCode = name.charAt(i);
            if (CHINESE_START <= charCode && charCode < CHINESE_END) {
                count++;
            }
        }
        return count * CHINESE_NUM + (name.length() - count);
    }

    /**
     * Only letters, digits, "_", "-", "." and "$" pass, and a name may not end in "." or start
     * with "-" or "$".
     */
    public static boolean checkUsername(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        if (!name.matches(REGEX)) {
            return false;
        }
        if (name.endsWith(".") || name.startsWith("-") || name.startsWith("$")) {
            return false;
        }
        return true;
    }

}
