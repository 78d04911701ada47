/*
 * One user's permission on a merged directory, held as uid, username, password and acl. NON_NULL
 * serialization omits members that are null.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

/**
 * The permission of one user on a merged directory.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserAclBean implements Serializable
{
    private static final long serialVersionUID = -1845858830058010578L;

    private String uid;

    private String username;

    private String password;

    /**
     * The permission is a plain string, with no check on its form.
     */
    private String acl;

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

    public String getAcl()
    {
        return acl;
    }

    public void setAcl(String acl)
    {
        this.acl = acl;
    }

    @Override
    public String toString()
    {
        // The password is left out, so logging this bean does not print it.
        return "UserAclBean [uid=" + uid + ", username=" + username + ", acl=" + acl + "]";
    }
}
