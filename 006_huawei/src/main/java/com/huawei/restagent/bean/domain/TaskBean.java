/*
 * A mutable record of one task: its id, status, description, progress and time, plus an error code
 * and message. It is Serializable, and toString prints every field for logging.
 */
package com.huawei.restagent.bean.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A permission setting task, a row of the task table.
 */
public class TaskBean implements Serializable
{
    private static final long serialVersionUID = 776773311671575071L;

    private String id;

    private String status;

    private String description;

    /**
     * Progress is text, not a number, so whatever format the writer uses is stored unchanged.
     */
    private String progress;

    /**
     * Date is mutable and is stored and returned by reference, so changing the returned object
     * changes this task's time.
     */
    private Date time;

    /**
     * errorCode and errorMessage are set independently of status; nothing in this class ties them
     * together.
     */
    private String errorCode;

    private String errorMessage;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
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

    public Date getTime()
    {
        return time;
    }

    public void setTime(Date time)
    {
        this.time = time;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString()
    {
        return "TaskBean [id=" + id + ", status=" + status + ", description=" + description + ", progress=" + progress + ", time=" + time + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
    }
}
