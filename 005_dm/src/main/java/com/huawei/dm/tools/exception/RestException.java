package com.huawei.dm.tools.exception;

/**
 * A REST request that cannot be served: unsupported uri, unreadable parameters or body.
 */
public class RestException extends Exception {
    private static final long serialVersionUID = 2853172096153012845L;

    public RestException(String message) {
        super(message);
    }

    /**
     * This keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
