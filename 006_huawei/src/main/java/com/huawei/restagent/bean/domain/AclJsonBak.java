/*
 * Serializable holder that pairs a version string with a list of QueryAclBean entries. The
 * class-level NON_NULL setting makes Jackson leave out either property when it is null.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AclJsonBak implements Serializable 
{
    /**
     * Fixed so that Java-serialized instances stay readable as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 7117250677311963061L;

    private String jsonBakVersion;
    
    private List<QueryAclBean> aclList;

    public String getJsonBakVersion() 
    {
        return jsonBakVersion;
    }

    public void setJsonBakVersion(String jsonBakVersion) 
    {
        this.jsonBakVersion = jsonBakVersion;
    }


    public List<QueryAclBean> getAclList() 
    {
        return aclList;
    }

    public void setAclList(List<QueryAclBean> aclList) 
    {
        this.aclList = aclList;
    }
    
}
