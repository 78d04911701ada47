/*
 * Two optional filters of an ACL query, uid and dir. NON_NULL serialization omits whichever one is
 * null, and toString prints both.
 */
package com.huawei.restagent.bean.request;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * Conditions of GET /acl.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class QueryAclReq implements Serializable
{
    private static final long serialVersionUID = 877025457807385424L;

    /**
     * Either filter may be null; the class sets no default.
     */
    private String uid;

    private String dir;

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getDir()
    {
        return dir;
    }

    public void setDir(String dir)
    {
        this.dir = dir;
    }

    @Override
    public String toString()
    {
        return "QueryAclReq [uid=" + uid + ", dir=" + dir + "]";
    }
}
