/*
 * Carries the reply to a sub space creation: its subspaceid, mountpath, the two access tokens,
 * httproute, sharename and the ak and sk values, all as Strings next to the inherited code and
 * message. Jackson writes only non-null values, so a field left null is omitted, while an empty
 * string, as in the sample, is still written as "". The keys follow the lowercase accessor names,
 * for example getMountpath gives "mountpath", so renaming an accessor changes the JSON key.
 */
package com.huawei.rest.model.resp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.huawei.rest.model.CommonResponse;

/**
 * {"subspaceid":"88ec7e4d-9ada-45bc-b213-df9aa4a0ed1f","mountpath":"\\\\\\\\203.0.113.10\\\\share01","writeaccesstoken":"88ec7e4d-9ada-45bc-b213-df9aa4a0ed1f","readaccesstoken":"","httproute":"","ak":"","sk":"","sharename":""}
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubSpaceAddResponse extends CommonResponse {

    /**
     * No constructor is declared, so the class keeps the default no-argument one and every value
     * is filled through its setter.
     */
    private String subspaceid;

    private String mountpath;

    private String writeaccesstoken;

    private String readaccesstoken;

    private String httproute;

    private String ak;

    private String sk;

    private String sharename;

    public String getSubspaceid() {
        return subspaceid;
    }

    public String getMountpath() {
        return mountpath;
    }

    public String getWriteaccesstoken() {
        return writeaccesstoken;
    }

    public String getReadaccesstoken() {
        return readaccesstoken;
    }

    public String getHttproute() {
        return httproute;
    }

    public String getAk() {
        return ak;
    }

    public String getSk() {
        return sk;
    }

    public String getSharename() {
        return sharename;
    }

    public void setSubspaceid(String subspaceid) {
        this.subspaceid = subspaceid;
    }

    public void setMountpath(String mountpath) {
        this.mountpath = mountpath;
    }

    public void setWriteaccesstoken(String writeaccesstoken) {
        this.writeaccesstoken = writeaccesstoken;
    }

    public void setReadaccesstoken(String readaccesstoken) {
        this.readaccesstoken = readaccesstoken;
    }

    public void setHttproute(String httproute) {
        this.httproute = httproute;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public void setSharename(String sharename) {
        this.sharename = sharename;
    }
}
