/*
 * Holds the result of a sub-space query as a Jackson-bound response that adds ten string fields to
 * the fields inherited from CommonResponse. Each field is read from and written to the lowercase
 * JSON key named in its @JsonProperty, so the Java names never appear in the JSON. Each setter
 * carries the same key as its field, so the setter binds to that key whatever name Jackson would
 * otherwise derive from the setter's own name, as with setWAccessToken.
 */
package com.huawei.rest.model.resp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.rest.model.CommonResponse;

/**
 * With NON_NULL, any field left null is left out when the object is serialized instead of being
 * written as null, so a response that fills only some fields produces a shorter JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubSpaceQueryResponse extends CommonResponse {

    /**
     * The key here and the key on setSubSpaceID must stay identical; changing only one binds the
     * field and the setter under two different names.
     */
    @JsonProperty("subspaceid")
    private String subSpaceID;

    @JsonProperty("mountpath")
    private String mountPath;

    @JsonProperty("writeaccesstoken")
    private String wAccessToken;

    @JsonProperty("readaccesstoken")
    private String rAccessToken;

    @JsonProperty("httproute")
    private String httpRoute;

    @JsonProperty("ak")
    private String ak;

    @JsonProperty("sk")
    private String sk;

    @JsonProperty("sharename")
    private String shareName;

    /**
     * Held as a String, so whatever value arrives under "usedspace" is kept as text, and callers
     * must parse it themselves before doing any arithmetic.
     */
    @JsonProperty("usedspace")
    private String usedSpace;

    @JsonProperty("cifsusergroupname")
    private String cifsUserGroupName;

    @JsonProperty("subspaceid")
    public void setSubSpaceID(String subSpaceID) {
        this.subSpaceID = subSpaceID;
    }

    @JsonProperty("mountpath")
    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    @JsonProperty("writeaccesstoken")
    public void setWAccessToken(String wAccessToken) {
        this.wAccessToken = wAccessToken;
    }

    @JsonProperty("readaccesstoken")
    public void setRAccessToken(String rAccessToken) {
        this.rAccessToken = rAccessToken;
    }

    @JsonProperty("httproute")
    public void setHttpRoute(String httpRoute) {
        this.httpRoute = httpRoute;
    }

    @JsonProperty("ak")
    public void setAk(String ak) {
        this.ak = ak;
    }

    @JsonProperty("sk")
    public void setSk(String sk) {
        this.sk = sk;
    }

    @JsonProperty("sharename")
    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    @JsonProperty("usedspace")
    public void setUsedSpace(String usedSpace) {
        this.usedSpace = usedSpace;
    }

    @JsonProperty("cifsusergroupname")
    public void setCifsUserGroupName(String cifsUserGroupName) {
        this.cifsUserGroupName = cifsUserGroupName;
    }

    public String getSubSpaceID() {
        return subSpaceID;
    }

    public String getMountPath() {
        return mountPath;
    }

    public String getWAccessToken() {
        return wAccessToken;
    }

    public String getRAccessToken() {
        return rAccessToken;
    }

    public String getHttpRoute() {
        return httpRoute;
    }

    public String getAk() {
        return ak;
    }

    public String getSk() {
        return sk;
    }

    public String getShareName() {
        return shareName;
    }

    public String getUsedSpace() {
        return usedSpace;
    }

    public String getCifsUserGroupName() {
        return cifsUserGroupName;
    }
}
