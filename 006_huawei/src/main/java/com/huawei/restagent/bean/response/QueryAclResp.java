/*
 * Holds the reply to an ACL query: the list of ACL entries and an error code. Jackson drops null
 * fields when this is written, so a reply that carries only an error has no aclList key.
 */
package com.huawei.restagent.bean.response;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.bean.domain.QueryAclBean;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of GET /acl.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class QueryAclResp implements Serializable
{
    private static final long serialVersionUID = 1079831539165927571L;

    private List<QueryAclBean> aclList;

    /**
     * Stays null on success, so with NON_NULL the error key appears only when something failed.
     */
    private ErrorCode error;

    public List<QueryAclBean> getAclList()
    {
        return aclList;
    }

    public void setAclList(List<QueryAclBean> aclList)
    {
        this.aclList = aclList;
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
        // Builds on each field's own toString, so the text is only as detailed as QueryAclBean and
        // ErrorCode make it.
        return "QueryAclResp [aclList=" + aclList + ", error=" + error + "]";
    }
}
