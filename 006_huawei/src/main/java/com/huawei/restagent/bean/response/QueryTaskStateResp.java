/*
 * Holds the state of one task as read back by id: its id, description, progress, status and an
 * error code. Every value is kept as the text that was received, and nothing here checks or
 * converts it. Because of NON_NULL, a reply that carries only an error leaves out the other four
 * keys.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.huawei.restagent.bean.ErrorCode;

import java.io.Serializable;

/**
 * Reply of GET /tasks/{id}.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class QueryTaskStateResp implements Serializable
{
    private static final long serialVersionUID = -3812203732266261438L;

    private String id;

    private String description;

    /**
     * Progress is a String, not a number, so callers that compare or add to it must parse it
     * themselves.
     */
    private String progress;

    /**
     * Status is free text here; this class does not check it against any fixed set of states.
     */
    private String status;

    private ErrorCode error;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getProgress()
    {
        return progress;
    }

    public void setProgress(String progress)
    {
        this.progress = progress;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public ErrorCode getError()
    {
        return error;
    }

    public void setError(ErrorCode error)
    {
        this.error = error;
    }

    @Override
    public String toString()
    {
        // Prints all five fields, with null for unset ones.
        return "QueryTaskStateResp [id=" + id + ", description=" + description + ", progress=" + progress + ", status=" + status + ", error=" + error + "]";
    }
}
