/*
 * A mutable holder of an error code and message. NON_NULL serialization leaves out whichever value
 * is null, so an error with only a code is written without a message key, and toString prints
 * both.
 */
package com.huawei.restagent.bean;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Error of a directory quota query reply.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ErrorInfo implements Serializable
{
    private static final long serialVersionUID = -1009981621365307367L;

    private String code;

    private String message;

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "ErrorInfo [code=" + code + ", message=" + message + "]";
    }
}
