package com.huawei.rest.util;

/**
 * String checks of the converter, and the camel-case to snake-case naming that gives BaseDao its
 * table and column names.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmptyStr(String str) {
        return isBlank(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * True when any of the values is null or blank.
     */
    public static boolean hasNULLStr(String... strs) {
        if (strs == null) {
            return true;
        }
        for (String str : strs) {
            if (isBlank(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number as text; null stays null.
     */
    public static String getNumberString(Number number) {
        return number == null ? null : number.toString();
    }

    /**
     * e.g. SystemConfig gives system_config, storageKeyId gives storage_key_id.
     */
    public static String convertToUnderScoreCase(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isUpperCase(ch)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
