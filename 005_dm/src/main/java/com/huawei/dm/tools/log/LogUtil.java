/*
 * Writes an exception's stack frames, one per line, then a "cause:" header and the frames of its
 * direct cause, to the given logger as one error entry.
 */
package com.huawei.dm.tools.log;

import org.apache.logging.log4j.Logger;

public abstract class LogUtil {
    public static void logException(Logger logger, Exception ex) {
        StackTraceElement[] elments = ex.getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elments.length; i++) {
            sb.append(elments[i]);
            sb.append(System.lineSeparator());
        }
        sb.append("cause:");
        sb.append(System.lineSeparator());
        // Only the immediate cause is walked; the exception message and deeper causes are not
        // written.
        if (ex.getCause() != null) {
            StackTraceElement[] cause = ex.getCause().getStackTrace();
            for (int i = 0; i < cause.length; i++) {
                sb.append(cause[i]);
                sb.append(System.lineSeparator());
            }
        }
        logger.error(sb.toString());
    }
}
