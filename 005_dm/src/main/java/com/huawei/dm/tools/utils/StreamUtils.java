/*
 * Closes any number of Closeable objects in argument order and skips nulls. Each close runs in its
 * own try, so when one stream fails it is logged and the rest are still closed.
 */
package com.huawei.dm.tools.utils;

import com.huawei.dm.tools.log.LogUtil;

import java.io.Closeable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Quietly closes streams, logging any failure
 */
public class StreamUtils {
    private static final Logger LOGGER = LogManager.getLogger(StreamUtils.class);

    private StreamUtils(){

    }

    public static void closeStreams(Closeable... streams) {
        for (Closeable stream : streams) {
            closeResource(stream);
        }
    }

    private static void closeResource(Closeable closed) {
        if (closed != null) {
            // Exception is caught here, not just IOException, so no close failure reaches the
            // caller.
            try {
                closed.close();
            }
            catch (Exception e) {
                LOGGER.error("An error occurred when close the stream:");
                LogUtil.logException(LOGGER, e);
            }
        }
    }
}
