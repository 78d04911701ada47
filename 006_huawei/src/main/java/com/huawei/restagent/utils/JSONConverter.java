/*
 * Converts objects to JSON text and back with a new Jackson ObjectMapper per call; both directions
 * log any IOException and return null, so callers must check for null.
 */
package com.huawei.restagent.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JSONConverter, converter between json and java bean or object
 *
 */
public final class JSONConverter {
    private static final Logger logger = LogManager.getLogger(JSONConverter.class);

    private JSONConverter() {

    }

    public static String object2Str(Object object) {
        ObjectMapper mapper = new ObjectMapper();
        String string = null;
        try {
            string = mapper.writeValueAsString(object);
        } catch (IOException ex) {
            logger.error(ex.toString(), ex);
        }
        return string;
    }
    
    /**
     * The mapper keeps Jackson's defaults, so a JSON field that cls lacks makes the read fail and
     * return null.
     */
    public static <T> T str2Object(Class<T> cls, String string) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(string, cls);
        } catch (IOException ex) {
            logger.error(ex.toString(), ex);
        }
        return null;
    }
}
