/*
 * An immutable error entry: the constructor fixes all three values and only getters expose them.
 * NON_NULL serialization drops any null value, so an error with no field is written with just code
 * and message.
 */
package com.huawei.restagent.bean;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * One error of a 400 answer: its code, the request fields it concerns and its message.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ErrorData implements Serializable
{
    private static final long serialVersionUID = 2811587044563373581L;

    private String code;

    private String field;

    private String message;

    public ErrorData(String code, String field, String message)
    {
        this.code = code;
        this.field = field;
        this.message = message;
    }

    public String getCode()
    {
        return code;
    }

    public String getField()
    {
        return field;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "ErrorData [code=" + code + ", field=" + field + ", message=" + message + "]";
    }
}
