/*
 * Holds the seven values of a file privilege request for a sub space, which fastjson writes in
 * ordinal order 1 to 7, from subspaceid to type. Every field is a String, including the read and
 * write privileges and the type, so whatever text the caller sets is sent unchanged.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

public class SubSpaceAddFilePrivilegeRequest {
    @JSONField(ordinal = 1, name = "subspaceid")
    private String subSpaceID;
    /**
     * The JSON keys come from the annotations and not from these short field names, so rPrivilege
     * and wPrivilege go out as "readprivilege" and "writeprivilege", and their accessors keep the
     * lowercase first letter, as in getrPrivilege.
     */
    @JSONField(ordinal = 2, name = "readprivilege")
    private String rPrivilege;
    @JSONField(ordinal = 3, name = "writeprivilege")
    private String wPrivilege;
    @JSONField(ordinal = 4, name = "whitelist")
    private String whiteList;
    @JSONField(ordinal = 5, name = "cifsusergroupname")
    private String cifsUserGroupName;
    @JSONField(ordinal = 6, name = "cifsusername")
    private String cifsUserName;
    @JSONField(ordinal = 7, name = "type")
    private String type;

	public String getSubSpaceID() {
		return subSpaceID;
	}

	public void setSubSpaceID(String subSpaceID) {
		this.subSpaceID = subSpaceID;
	}

	public String getrPrivilege() {
		return rPrivilege;
	}

	public void setrPrivilege(String rPrivilege) {
		this.rPrivilege = rPrivilege;
	}

	public String getwPrivilege() {
		return wPrivilege;
	}

	public void setwPrivilege(String wPrivilege) {
		this.wPrivilege = wPrivilege;
	}

	public String getWhiteList() {
		return whiteList;
	}

	public void setWhiteList(String whiteList) {
		this.whiteList = whiteList;
	}

	public String getCifsUserGroupName() {
		return cifsUserGroupName;
	}

	public void setCifsUserGroupName(String cifsUserGroupName) {
		this.cifsUserGroupName = cifsUserGroupName;
	}

	public String getCifsUserName() {
		return cifsUserName;
	}

	public void setCifsUserName(String cifsUserName) {
		this.cifsUserName = cifsUserName;
	}

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
