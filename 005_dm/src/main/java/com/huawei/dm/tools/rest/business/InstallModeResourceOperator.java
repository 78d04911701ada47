/*
 * Serves GET /deployment/mode by reading the "mode" key from an application.properties file in a
 * "mode" folder three directory levels above the classpath root, and returns it as {"mode":
 * value}. The file path is worked out once when the class loads. Each request then reads the file
 * again through readProperties. A value outside single/double/both is only logged and is still
 * returned. Modify, delete and new are not handled and return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Restful(url = "/deployment/mode")
public class InstallModeResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(InstallModeResourceOperator.class);

    private static final String DOT_DOT = "..";

    private static final String MODE = "mode";

    private static final String[] MODE_LIST = {"single","double","both"};

    private static String applicationPath;

    static {
        try{
             // If the classpath root cannot be turned into a path, applicationPath stays null. The
             // FileInputStream in readProperties then throws, and the call falls back to "double".
             applicationPath = InstallModeResourceOperator.class.getResource("/").toURI().getPath()
                 +DOT_DOT+File.separator+DOT_DOT+File.separator+DOT_DOT+File.separator+"mode"+File.separator+"application.properties";
        }catch (Exception e){
            LOGGER.error("get path error {}", e);
        }
    }

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject object = new JSONObject();
        String mode = readProperties(applicationPath);
        // An empty or unknown mode is only logged; the response below still carries it unchanged.
        if(StringUtils.isEmpty(mode) || !Arrays.asList(MODE_LIST).contains(mode)){
            LOGGER.error("MODE illegal");
        }
        LOGGER.info("begin to check mode: [{}]", mode);
        object.put("mode",mode);
        RestResult result = new RestResult();
        result.setJson(object);
        return result;
    }

    private String readProperties(String file) {
        // "double" is returned whenever the file cannot be opened or loaded. It is also returned
        // when the key is absent, because getProperty then yields null and trim throws into the
        // catch.
        String mode = "double";
        Properties prop = null;
        InputStream in = null;
        try {
            prop = new Properties();
            in = new FileInputStream(file);
            prop.load(in);
            // The value is trimmed and lower-cased with a fixed English locale so it compares
            // against MODE_LIST; for example " Single " becomes "single".
            mode = prop.getProperty(MODE).trim().toLowerCase(Locale.ENGLISH);
            return mode;
        } catch (Exception e) {
            LOGGER.error("Check Mode ERROR");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (prop != null) {
                    prop.clear();
                }
            } catch (IOException e) {
                LOGGER.error("Check Mode ERROR");
            }
        }
        return mode;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Only GET is supported here, as are deleteResource and newResource below.
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

}
