/*
 * Holds the five values of a request to create a sub space, which fastjson writes in ordinal order
 * under cloudid, subspacename, subspacesize, type and cifsusergroupname.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

public class SubSpaceAddRequest {
    @JSONField(ordinal = 1, name = "cloudid")
    private String cloudID;
    @JSONField(ordinal = 2, name = "subspacename")
    private String subSpaceName;
    /**
     * subSpaceSize and type are Integer, so they are sent as JSON numbers while the other three
     * values are strings, and either one stays null if the caller never sets it. No unit is
     * attached to the size here; the number passes through as given.
     */
    @JSONField(ordinal = 3, name = "subspacesize")
    private Integer subSpaceSize;
    @JSONField(ordinal = 4, name = "type")
    private Integer type;
    @JSONField(ordinal = 5, name = "cifsusergroupname")
    private String cifsUserGroupName;

    public String getCloudID() {
        return cloudID;
    }

    public String getSubSpaceName() {
        return subSpaceName;
    }

    public Integer getSubSpaceSize() {
        return subSpaceSize;
    }

    public Integer getType() {
        return type;
    }

    public String getCifsUserGroupName() {
        return cifsUserGroupName;
    }

    public void setCloudID(String cloudID) {
        this.cloudID = cloudID;
    }

    public void setSubSpaceName(String subSpaceName) {
        this.subSpaceName = subSpaceName;
    }

    public void setSubSpaceSize(Integer subSpaceSize) {
        this.subSpaceSize = subSpaceSize;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setCifsUserGroupName(String cifsUserGroupName) {
        this.cifsUserGroupName = cifsUserGroupName;
    }
    
}
