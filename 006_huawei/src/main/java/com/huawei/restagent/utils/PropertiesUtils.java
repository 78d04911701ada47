/*
 * Loads config.properties from the classpath on first use and serves values from it. Both getters
 * call loadProperties while prop is null, and the synchronized method checks prop again so
 * concurrent first calls load only once.
 */
package com.huawei.restagent.utils;

import com.huawei.restagent.common.CommonException;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Read all config.properties attributes
 *
 */
public final class PropertiesUtils {

    private static Properties prop = null;

    private static final String RESOURCE_NAME = "config.properties";


    /**
     * private Constructor
     */
    private PropertiesUtils() {

    }

    public static String getProperty(String key) {
        if (prop == null) {
            loadProperties();
        }
        // A key absent from the file throws CommonException rather than returning null.
        if (null == prop.getProperty(key)) {
            throw new CommonException("xxxxx", "Config key: " + key + " does not exist");
        }
        return prop.getProperty(key);
    }

    public static int getProperty(String key, int defaultValue) {
        if (prop == null) {
            loadProperties();
        }
        int value = 0;
        try {
            // A missing key hands null to parseInt, which throws NumberFormatException, so absent
            // and non-numeric values both yield defaultValue.
            value = Integer.parseInt(prop.getProperty(key));
        } catch (NumberFormatException e) {
            value = defaultValue;
        }

        return value;
    }


    private synchronized static void loadProperties() {
        if (prop != null) {
            return;
        }
        try {
            prop = PropertiesLoaderUtils.loadAllProperties(RESOURCE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
