/*
 * A flat record that pairs a directory and its acl value with the user's uid, name and password.
 * NON_NULL serialization drops members left null, so a reply carries only the values that were
 * set.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * One directory permission of a user, as kept in acl.json and answered by GET /acl.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class QueryAclBean implements Serializable
{
    private static final long serialVersionUID = 2395202224825703449L;

    /**
     * dir and acl are plain strings; the class checks neither the path nor the permission value.
     */
    private String dir;

    private String acl;

    private String uid;

    private String username;

    private String password;

    public String getDir()
    {
        return dir;
    }

    public void setDir(String dir)
    {
        this.dir = dir;
    }

    public String getAcl()
    {
        return acl;
    }

    public void setAcl(String acl)
    {
        this.acl = acl;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public String toString()
    {
        // The password is left out, so log lines built from this bean do not show it.
        return "QueryAclBean [dir=" + dir + ", acl=" + acl + ", uid=" + uid + ", username=" + username + "]";
    }
}
