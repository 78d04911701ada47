package com.huawei.dm.tools.bean;

/**
 * An account of a component (see AccountSettingEnum) with the password it is to be set to; sent
 * in the "account_settings" list of the deployment configuration.
 */
public class AccountSetting {
    /**
     * Plain bean: every field is null until its setter runs, and nothing is validated here.
     */
    private String type;

    private String name;

    private String password;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
