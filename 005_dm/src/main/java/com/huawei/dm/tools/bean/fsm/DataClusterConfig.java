package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A data cluster module of the template's data cluster sheet (IP in column 4, user name and
 * password in columns 7 and 8), posted to /api/v2/hwm/direct_planes.
 */
public class DataClusterConfig {
    private String ip;

    @JSONField(name = "user_name")
    private String userName;

    private String password;

    /**
     * Takes the sheet's column 4, 7 and 8 values. There are no setters, so values are fixed here.
     */
    public DataClusterConfig(String ip, String userName, String password) {
        this.ip = ip;
        this.userName = userName;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
