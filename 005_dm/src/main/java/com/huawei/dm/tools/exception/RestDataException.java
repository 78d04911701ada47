package com.huawei.dm.tools.exception;

/**
 * A REST request whose data is wrong; answered with its own error code and message.
 */
public class RestDataException extends RestException {
    private static final long serialVersionUID = -3319436150924512704L;

    private final long errorId;

    private final String errorMessage;

    /**
     * The message serves as both the exception message and the answered error message, so
     * getMessage() and getErrorMessage() always agree.
     */
    public RestDataException(long errorId, String errorMessage) {
        super(errorMessage);
        this.errorId = errorId;
        this.errorMessage = errorMessage;
    }

    public long getErrorId() {
        return errorId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
