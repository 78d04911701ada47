package com.huawei.restagent.common;

/**
 * Unchecked error of the rest agent, carrying the error code that the replies and tasks report.
 */
public class CommonException extends RuntimeException
{
    private static final long serialVersionUID = -4405329224813346734L;

    /**
     * Final, and set only by the constructors. Nothing checks it, so a null code is kept as given.
     */
    private final String errorCode;

    public CommonException(String errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public CommonException(String errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
