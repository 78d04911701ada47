/*
 * The identity of a request's caller: an id, the credentials it brings and the remote host. It is
 * Serializable and has no toString, so its default text form shows no password.
 */
package com.huawei.restagent.bean.domain;

import java.io.Serializable;

/**
 * Who calls: the credentials that a request brings, and its remote host.
 */
public class UserBean implements Serializable
{
    private static final long serialVersionUID = -2987365022688759706L;

    private String id;

    private String username;

    private String password;

    /**
     * Kept as a plain string of the caller's host, not resolved or checked here.
     */
    private String remoteHost;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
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

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }
}
