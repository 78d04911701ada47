/*
 * The outcome of a permission setting request: a task id when the task starts, or an ErrorCode,
 * plus a result code and detail. NON_NULL serialization writes only the members that are set, so a
 * successful reply can carry just taskID.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.huawei.restagent.bean.ErrorCode;

import java.io.Serializable;

/**
 * Reply of PUT /acl: the id of the started task, or the error.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AclSettingResp implements Serializable
{
    private static final long serialVersionUID = 1654422539589249425L;

    private String taskID;

    /**
     * The same ErrorCode type that CommonResponse reads from the storage, so a storage error can
     * be passed on as it is.
     */
    private ErrorCode error;

    /**
     * resultCode and detail mirror the CommonResponse fields of the same names, which are filled
     * from the HTTP exchange.
     */
    private String resultCode;

    private String detail;

    public String getTaskID()
    {
        return taskID;
    }

    public void setTaskID(String taskID)
    {
        this.taskID = taskID;
    }

    public ErrorCode getError()
    {
        return error;
    }

    public void setError(ErrorCode error)
    {
        this.error = error;
    }

    public String getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(String resultCode)
    {
        this.resultCode = resultCode;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    @Override
    public String toString()
    {
        // Includes the nested ErrorCode through its own toString.
        return "AclSettingResp [taskID=" + taskID + ", error=" + error + ", resultCode=" + resultCode + ", detail=" + detail + "]";
    }
}
