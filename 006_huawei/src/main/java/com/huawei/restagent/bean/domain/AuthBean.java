/*
 * The username and password bound from the authorize body. It is Serializable so that it can be
 * stored as a session attribute, and it has no toString, so its text form shows no credentials.
 */
package com.huawei.restagent.bean.domain;

import java.io.Serializable;

/**
 * Request body of POST /authorize, kept in the session.
 */
public class AuthBean implements Serializable
{
    private static final long serialVersionUID = 2603025409282021881L;

    private String username;

    private String password;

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
}
