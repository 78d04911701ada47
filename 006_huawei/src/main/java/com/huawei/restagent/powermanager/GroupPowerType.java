/*
 * Combined power states of all blades, each carrying the lowercase string that the checks compare
 * against.
 */
package com.huawei.restagent.powermanager;

enum GroupPowerType {
	ON("on"), OFF("off"), UNKNOW("unknow"), IPMIPASSWORDERROR("ipmipassworderror");

	String type;

	GroupPowerType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}
}
