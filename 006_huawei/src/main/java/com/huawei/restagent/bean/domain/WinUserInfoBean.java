/*
 * Extends UserInfoBean with fields read from a Windows user payload: an id, an enabled flag, group
 * names and a password validity period. ignoreUnknown skips any other keys.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Windows用户信息
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class WinUserInfoBean extends UserInfoBean
{
    /**
     * id is filled from the rid key.
     */
    @JsonProperty("rid")
    private String id;
    
    /**
     * statusEnable is a primitive boolean, so a missing status_enable key leaves it false.
     */
    @JsonProperty("status_enable")
    private boolean statusEnable;
    
    /**
     * group_names arrives as one String, and no splitting into separate names happens here.
     */
    @JsonProperty("group_names")
    private String groupNames;
    
    @JsonProperty("password_valid_period")
    private String passValidPeriod;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public boolean isStatusEnable()
    {
        return statusEnable;
    }

    public void setStatusEnable(boolean statusEnable)
    {
        this.statusEnable = statusEnable;
    }

    public String getGroupNames()
    {
        return groupNames;
    }

    public void setGroupNames(String groupNames)
    {
        this.groupNames = groupNames;
    }

    public String getPassValidPeriod()
    {
        return passValidPeriod;
    }

    public void setPassValidPeriod(String passValidPeriod)
    {
        this.passValidPeriod = passValidPeriod;
    }
    
}
