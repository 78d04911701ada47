package com.huawei.dm.tools.rest.service;

import com.huawei.dm.tools.rest.ApplicationContext;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ManagementService
 */
public class ManagementService {
    private static final Logger logger = LogManager.getLogger(ManagementService.class);

    /**
     * The only accepted sandbox status values.
     */
    private static final String[] SANDBOX_ENUM = {"0", "1"};

    /**
     * Reads a properties file.
     *
     * @param file path of the properties file
     * @return the loaded properties, or null if reading fails
     */
    public Properties readProperties(String file) {
        // Every failure, including a missing file, returns null rather than throwing, so callers
        // must check for null.
        Properties prop;
        try (
                InputStream in = new FileInputStream(file)) {
            prop = new Properties();
            prop.load(in);
            return prop;
        } catch (Exception e) {
            logger.error("Check Mode ERROR");
            return null;
        }
    }

    /**
     * Writes properties to a file.
     *
     * @param file       path of the properties file
     * @param properties properties to store
     */
    public void writeProperties(String file, Properties properties) {
        try (
                OutputStream output = new FileOutputStream(file)) {
            // The store comment carries a timestamp. Existing comments and key order in the file
            // are not preserved.
            properties.store(output, "modify" + new Date().toString());
        } catch (IOException io) {
            logger.error("Write properties ERROR [{}]", io);
        }
    }

    /**
     * Checks whether the "management" property is "success".
     *
     * @return true if the management status is success, otherwise false
     */
    public boolean managementSuccess() {
        ManagementService managementService = new ManagementService();
        Properties prop = managementService.readProperties(ApplicationContext.getApplicationPath());
        if (prop == null || prop.size() == 0) {
            return false;
        }
        // Throws NullPointerException if the file loads but has no "management" key. The
        // comparison ignores case.
        return prop.getProperty("management").trim().equalsIgnoreCase("success");
    }

    /**
     * Reads the "management" property.
     *
     * @return the management status, or an empty string if the properties cannot be read
     */
    public String managementStatus() {
        ManagementService managementService = new ManagementService();
        Properties prop = managementService.readProperties(ApplicationContext.getApplicationPath());
        if (prop != null) {
            // An empty but readable file still reaches getProperty and throws, unlike
            // managementSuccess, which checks size.
            return prop.getProperty("management").trim();
        }
        return "";
    }

    /**
     * Reads the sandbox operation status for the given key.
     *
     * @param key sandbox key
     * @return the stored value 0 or 1, or 0 if it is missing or invalid
     */
    public int getSandboxOperationStatus(String key) {
        ManagementService managementService = new ManagementService();
        Properties properties = managementService.readProperties(ApplicationContext.getApplicationPath());
        if (properties != null) {
            String status = properties.getProperty(key);
            // Values outside "0" and "1", including surrounding whitespace, fall back to 0, so
            // parseInt never sees bad input.
            if (!StringUtils.isEmpty(status) && Arrays.asList(SANDBOX_ENUM).contains(status)) {
                return Integer.parseInt(status);
            } else {
                logger.error("get target key from properties failed, key : [{}], value : [{}]", key, status);
                return 0;
            }
        }
        return 0;
    }
}
