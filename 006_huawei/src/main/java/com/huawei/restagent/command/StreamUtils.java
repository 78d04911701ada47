/*
 * Flushes and closes streams, logging and swallowing any exception so cleanup never throws to the
 * caller.
 */
package com.huawei.restagent.command;

import java.io.Closeable;
import java.io.Flushable;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamUtils {

    private static final Logger LOGGER = LogManager.getLogger(StreamUtils.class);

    public static void closeStream(OutputStream out, InputStream input) {
        // The output stream is passed as both the Flushable and the Closeable, so it is flushed
        // before it is closed; a null argument is skipped.
        closeResource(out, out);
        closeResource(null, input);
    }

    /**
     * close IO
     *
     * @param flushed flushed
     * @param closed  closed
     */
    public static void closeResource(Flushable flushed, Closeable closed) {
        // Flush and close sit in separate try blocks, so a failing flush still lets close run.
        try {
            if (null != flushed) {
                flushed.flush();
            }
        } catch (Exception e) {
            LOGGER.error("Close output stream error...");
        }
        try {
            if (null != closed) {
                closed.close();
            }
        } catch (Exception e) {
            LOGGER.error("Close output stream error...");
        }
    }
}
