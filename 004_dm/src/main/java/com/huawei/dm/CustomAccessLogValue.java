package com.huawei.dm;

import java.io.CharArrayWriter;

import org.apache.catalina.valves.AccessLogValve;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Implementation of class for custom access logging
 *
 */
public class CustomAccessLogValue extends AccessLogValve {

    private static final Logger LOGGER = LogManager.getLogger((CustomAccessLogValue.class).getClass());

    /**
     * Overriding the default implementation so that each access log entry is written
     * through the Log4j logger at error level.
     */
    @Override
    public void log(CharArrayWriter message) {
        // Every access entry goes out at error level whatever the response status, so Log4j config
        // must enable error for this logger to keep entries.
        LOGGER.error(message.toString());
    }
}
