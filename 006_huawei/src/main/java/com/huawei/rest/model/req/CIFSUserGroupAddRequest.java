/*
 * Holds a single CIFS user group name, read and written by fastjson under the lowercase key
 * cifsusergroupname.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

public class CIFSUserGroupAddRequest {

    @JSONField(ordinal = 1, name = "cifsusergroupname")
    private String cifsUserGroupName;

    public String getCifsUserGroupName() {
        return cifsUserGroupName;
    }

    public void setCifsUserGroupName(String cifsUserGroupName) {
        this.cifsUserGroupName = cifsUserGroupName;
    }
}
