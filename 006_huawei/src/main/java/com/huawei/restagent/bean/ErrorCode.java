package com.huawei.restagent.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Error of a storage reply (its "result" object) and of the agent's own replies. The code is text, so the storage's numeric codes compare as strings such as "0".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ErrorCode implements Serializable
{
    /**
     * Changing this value makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 323300925340589815L;

    /**
     * Null fields are left out when written (NON_NULL), so a reply with only a code shows just
     * that key.
     */
    private String code;

    private String description;

    private String suggestion;

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getSuggestion()
    {
        return suggestion;
    }

    public void setSuggestion(String suggestion)
    {
        this.suggestion = suggestion;
    }

    @Override
    public String toString()
    {
        return "ErrorCode [code=" + code + ", description=" + description + ", suggestion=" + suggestion + "]";
    }
}
