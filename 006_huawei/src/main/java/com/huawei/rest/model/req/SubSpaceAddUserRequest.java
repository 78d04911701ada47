/*
 * Request body of user name, password and CIFS user group name, serialised with lowercase keys in
 * a fixed order.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Body for adding a windows user to a CIFS user group.
 */
public class SubSpaceAddUserRequest {

    /**
     * The ordinal values 1 to 3 set the order of the keys in the written JSON.
     */
    @JSONField(ordinal = 1, name = "username")
    private String userName;

    /**
     * Serialised as "password"; the getter and setter keep the spelling passWord.
     */
    @JSONField(ordinal = 2, name = "password")
    private String passWord;

    /**
     * The group the user is added to, sent as "cifsusergroupname".
     */
    @JSONField(ordinal = 3, name = "cifsusergroupname")
    private String cifsUserGroupName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getCifsUserGroupName() {
        return cifsUserGroupName;
    }

    public void setCifsUserGroupName(String cifsUserGroupName) {
        this.cifsUserGroupName = cifsUserGroupName;
    }
}
