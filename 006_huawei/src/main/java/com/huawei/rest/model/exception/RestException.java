package com.huawei.rest.model.exception;

/**
 * A refused request; ControllerErrorHandler answers with its code and message.
 */
public class RestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * Code "-1" when none is given, so this constructor never leaves the code null.
     */
    public RestException(String message) {
        this("-1", message);
    }

    public RestException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
