/*
 * Serializable holder that pairs one directory with a list of UserAclBean entries. NON_NULL leaves
 * a null dir or list out of Jackson output.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class MergeAclSettingBean implements Serializable 
{
    private static final long serialVersionUID = -992908930226819421L;

    private String dir;
    
    private List<UserAclBean> userAclList;

    public String getDir() 
    {
        return dir;
    }

    public void setDir(String dir) 
    {
        this.dir = dir;
    }

    public List<UserAclBean> getUserAclList() 
    {
        return userAclList;
    }

    public void setUserAclList(List<UserAclBean> userAclList) 
    {
        this.userAclList = userAclList;
    }

    /**
     * The list is printed through its own toString, so output length grows with the number of
     * entries and depends on UserAclBean's toString.
     */
    @Override
    public String toString() 
    {
        return "MergeAclSettingBean [dir=" + dir + ", userAclList=" + userAclList + "]";
    }
}
