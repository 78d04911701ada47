/*
 * Holds one user's name, password and uid together with the list of AuthorityBean permissions to
 * apply for that user. NON_NULL serialization omits members that are null.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

/**
 * One user of a PUT /acl request and the directory permissions to set for it.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AclSettingBean implements Serializable
{
    private static final long serialVersionUID = -4306287884910330143L;

    private String username;

    private String password;

    private String uid;

    /**
     * One entry per directory permission for this user; it stays null when the request omits it.
     */
    private List<AuthorityBean> accessList;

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

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public List<AuthorityBean> getAccessList()
    {
        return accessList;
    }

    public void setAccessList(List<AuthorityBean> accessList)
    {
        this.accessList = accessList;
    }

    @Override
    public String toString()
    {
        // The password is left out of toString, so logging this bean does not print it.
        return "AclSettingBean [username=" + username + ", uid=" + uid + ", accessList=" + accessList + "]";
    }
}
