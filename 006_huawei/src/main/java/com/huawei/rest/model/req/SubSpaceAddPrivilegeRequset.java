/*
 * Models a sub space privilege request, whose four values fastjson writes in ordinal order under
 * subspaceid, sourceip, cidr and privilege.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

public class SubSpaceAddPrivilegeRequset {
    @JSONField(ordinal = 1, name = "subspaceid")
    private String subSpaceID;
    @JSONField(ordinal = 2, name = "sourceip")
    private String sourceIP;
    /**
     * cidr and privilege are Integer rather than String, so they are written as JSON numbers and
     * can stay null when unset; their accessors for cidr are named getCIDR and setCIDR, not after
     * the field.
     */
    @JSONField(ordinal = 3, name = "cidr")
    private Integer cidr;
    @JSONField(ordinal = 4, name = "privilege")
    private Integer privilege;

	public String getSubSpaceID() {
		return subSpaceID;
	}

	public void setSubSpaceID(String subSpaceID) {
		this.subSpaceID = subSpaceID;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public Integer getCIDR() {
		return cidr;
	}

	public void setCIDR(Integer cIDR) {
		cidr = cIDR;
	}

	public Integer getPrivilege() {
		return privilege;
	}

	public void setPrivilege(Integer privilege) {
		this.privilege = privilege;
	}

}
