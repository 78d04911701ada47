/*
 * Jackson helpers that differ in how they fail: stringToObject turns parse errors into
 * CommonException, stringToMap logs them and returns null, and toJson returns an empty string.
 * Each call builds its own ObjectMapper, so no mapper settings are shared between calls.
 */
package com.huawei.restagent.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.restagent.common.CommonException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JsonUtils Tools.
 *
 */
public class JsonUtils {
    private static final Logger logger = LogManager.getLogger(JsonUtils.class);

    /**
     * Converting a json string to an object.
     *
     * @param content json string
     * @param clz target class
     * @param <T> Generic Type
     * @return java Bean
     */
    public static<T> T stringToObject(String content, Class<T> clz) {
        T result = null;

        // Null or "" returns null before any parsing, so callers get null rather than an exception
        // here.
        if(null == content || "".equals(content)) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        // JSON fields with no matching property in clz are skipped instead of failing the read.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            try {
                result = mapper.readValue(content, clz);
            } catch (Exception e) {
                logger.error("Parse json string error ", e);
                // Any read failure, not only IOException, is rethrown as CommonException with a
                // fixed message.
                throw new CommonException("xxxxx", "Failed to parse json");
            }
        return result;

    }

    /**
     * String convert to Map object
     *
     * @param jsonString json string
     * @return map object
     */
    public static Map<String, Object> stringToMap(String jsonString) {
        if(StringUtils.isEmpty(jsonString)){
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            return mapper.readValue(jsonString, Map.class);
        } catch (IOException e) {
            // The raw input is logged with the warning, and null is returned just as for empty
            // input.
            logger.warn("Parse json string error {}", jsonString, e);
        }
        return null;
    }


    public static <T> String toJson(T obj) {
        ObjectMapper mapper = new ObjectMapper();
        // NON_EMPTY drops null fields, empty strings and empty collections or maps, so an object
        // whose only fields are name "" and an empty list serializes as "{}".
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        try (StringWriter sw = new StringWriter()) {
            mapper.writeValue(sw, obj);
            return sw.toString();
        } catch (Exception e) {
            logger.error("parse json string error ", e);
        }
        return "";
    }


}
