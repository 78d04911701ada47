package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * BMC account of a storage node from the LLD template, sent in the "server_list" of
 * /api/v2/hwm/bmc_users.
 */
public class BmcServer {
    /**
     * The field is named managementIp, but it is sent as management_internal_ip.
     */
    @JSONField(name = "management_internal_ip")
    private String managementIp;

    @JSONField(name = "user_name")
    private String userName;

    /**
     * Sent in the request body under "password".
     */
    private String password;

    /**
     * There are no setters, so values are fixed at construction.
     */
    public BmcServer(String managementIp, String userName, String password) {
        this.managementIp = managementIp;
        this.userName = userName;
        this.password = password;
    }

    public String getManagementIp() {
        return managementIp;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
