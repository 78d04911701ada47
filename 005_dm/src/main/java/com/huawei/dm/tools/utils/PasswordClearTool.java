/*
 * Overwrites, in place and through reflection, the character array behind a String with spaces.
 * Reflection lookup or access failures are logged and not rethrown.
 */
package com.huawei.dm.tools.utils;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordClearTool {
    private static final Logger LOGGER = LogManager.getLogger(PasswordClearTool.class);

    /**
     * pwdStr must be non-null. The NullPointerException from getClass is not caught, and every
     * holder of this same String object sees the spaces afterwards.
     */
    public static void clearMemoryPassword(String pwdStr) {
        try {
            Class<? extends String> clazz = pwdStr.getClass();
            Field value = clazz.getDeclaredField("value");
            value.setAccessible(true);
            char[] temp = (char[]) value.get(pwdStr);
            Arrays.fill(temp, ' ');
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LOGGER.error(e.getMessage());
        }
    }
}
