/*
 * Request body of a user name and a password, serialised as "username" then "password".
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Body for changing a windows user's password.
 */
public class SubSpaceUserRequest {

    @JSONField(ordinal = 1, name = "username")
    private String userName;

    /**
     * The ordinal places this key after the user name in the written JSON.
     */
    @JSONField(ordinal = 2, name = "password")
    private String passWord;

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
}
