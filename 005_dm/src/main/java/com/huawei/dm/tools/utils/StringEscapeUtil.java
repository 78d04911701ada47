package com.huawei.dm.tools.utils;

/**
 * Escapes text that goes back to the browser in a response.
 */
public final class StringEscapeUtil {
    private StringEscapeUtil() {
    }

    /**
     * Escapes the HTML special characters of a string.
     *
     * @param str text, may be null
     * @return the escaped text, null for null
     */
    public static String strEscape(String str) {
        if (str == null) {
            return null;
        }
        // Sized to the input. Each escape adds characters, so the builder grows past this whenever
        // one is found.
        StringBuilder sb = new StringBuilder(str.length());
        for (char ch : str.toCharArray()) {
            switch (ch) {
                // '&' is escaped too, so text that already holds an entity is escaped again:
                // "&lt;" becomes "&amp;lt;".
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Both quote kinds are escaped, so the result can also sit inside a quoted
                // attribute.
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }
}
