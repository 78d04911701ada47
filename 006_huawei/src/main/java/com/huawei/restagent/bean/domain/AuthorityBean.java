/*
 * Serializable pair of a directory and an ACL string. NON_NULL drops null properties from Jackson
 * output, and toString prints both values.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AuthorityBean implements Serializable 
{
    private static final long serialVersionUID = -1639390037286371933L;

    private String dir;
    
    private String acl;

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

    @Override
    public String toString() 
    {
        return "AuthorityBean [dir=" + dir + ", acl=" + acl + "]";
    }
}
