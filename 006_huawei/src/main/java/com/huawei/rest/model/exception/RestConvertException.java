package com.huawei.rest.model.exception;

/**
 * A failed conversion; without a message ControllerErrorHandler looks the code up in the message
 * source.
 */
public class RestConvertException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * With no message, getMessage() is null, which is what sends ControllerErrorHandler to the
     * message source.
     */
    public RestConvertException(String code) {
        this.code = code;
    }

    public RestConvertException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
