/*
 * Maps a reply's totalnum and usergroups keys onto a count kept as text and a fastjson JSONObject,
 * next to what CommonResponse supplies. Jackson @JsonProperty sits on both the fields and the
 * setters, so Jackson reads the lowercase keys into these camelCase properties.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.rest.model.CommonResponse;

public class CIFSUserGroupsResponse extends CommonResponse {
    @JsonProperty("totalnum")
    private String totalNum;
    @JsonProperty("usergroups")
    private JSONObject userGroups;
	public String getTotalNum() {
		return totalNum;
	}
	public JSONObject getUserGroups() {
		return userGroups;
	}
	@JsonProperty("totalnum")
	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}
	@JsonProperty("usergroups")
	public void setUserGroups(JSONObject userGroups) {
		this.userGroups = userGroups;
	}
    
}
