/*
 * Builds the JSON body for creating a quota. @JsonProperty renames each field to a snake_case key,
 * and the interface name goes to CommonRequest's constructor. Callers fill the fields through
 * setters.
 */
package com.huawei.restagent.bean.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonRequest;

public class QuotaCreateRequest extends CommonRequest {
    @JsonProperty("parent_type")
    private String parentType;
    @JsonProperty("parent_id")
    private String parentId;
    @JsonProperty("quota_type")
    private String quotaType;
    /**
     * The three space limits are Strings, so a value longer than the long range, such as
     * INVALUD_CAPACITY, can be passed through unchanged.
     */
    @JsonProperty("space_advisory_quota")
    private String advisoryQuota;
    @JsonProperty("space_soft_quota")
    private String softQuota;
    @JsonProperty("space_hard_quota")
    private String hardQuota;
    /**
     * space_unit_type is a String here but an int in QuotaUpdateRequest, so the two requests write
     * it as a JSON string and as a JSON number.
     */
    @JsonProperty("space_unit_type")
    private String unitType;
    /**
     * The int fields cannot be null: one that is never set holds 0, and with Jackson's default
     * settings it is written as 0 rather than left out.
     */
    @JsonProperty("usr_grp_type")
    private int usrgrpType;
    @JsonProperty("usr_grp_owner_name")
    private String usrgrpOwnerName;
    @JsonProperty("soft_grace_time")
    private int softGraceTime;
    @JsonProperty("domain_type")
    private int domainType;

    public QuotaCreateRequest(String interfaceName) {
        super(interfaceName);
    }

    public int getDomainType() {
        return domainType;
    }

    public void setDomainType(int domainType) {
        this.domainType = domainType;
    }

    public int getSoftGraceTime() {
        return softGraceTime;
    }

    public void setSoftGraceTime(int softGraceTime) {
        this.softGraceTime = softGraceTime;
    }

    public String getParentType() {
        return parentType;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public String getAdvisoryQuota() {
        return advisoryQuota;
    }

    public void setAdvisoryQuota(String advisoryQuota) {
        this.advisoryQuota = advisoryQuota;
    }

    public String getSoftQuota() {
        return softQuota;
    }

    public void setSoftQuota(String softQuota) {
        this.softQuota = softQuota;
    }

    public String getHardQuota() {
        return hardQuota;
    }

    public void setHardQuota(String hardQuota) {
        this.hardQuota = hardQuota;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public int getUsrgrpType() {
        return usrgrpType;
    }

    public void setUsrgrpType(int usrgrpType) {
        this.usrgrpType = usrgrpType;
    }

    public String getUsrgrpOwnerName() {
        return usrgrpOwnerName;
    }

    public void setUsrgrpOwnerName(String usrgrpOwnerName) {
        this.usrgrpOwnerName = usrgrpOwnerName;
    }
}
