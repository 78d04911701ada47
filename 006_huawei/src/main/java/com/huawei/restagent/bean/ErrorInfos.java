/*
 * Wraps the list of ErrorData entries. Under NON_NULL serialization a null list drops the errors
 * key entirely, while an empty list is written as an empty array.
 */
package com.huawei.restagent.bean;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * Body of a 400 answer: every error collected for the request.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ErrorInfos implements Serializable
{
    private static final long serialVersionUID = -1505673155332762803L;

    private List<ErrorData> errors;

    public List<ErrorData> getErrors()
    {
        return errors;
    }

    public void setErrors(List<ErrorData> errors)
    {
        this.errors = errors;
    }

    @Override
    public String toString()
    {
        return "ErrorInfos [errors=" + errors + "]";
    }
}
