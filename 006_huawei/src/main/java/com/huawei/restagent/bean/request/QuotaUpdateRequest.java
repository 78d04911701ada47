/*
 * Builds the JSON body that changes an existing quota, picked by the "id" key, with new space
 * limits, unit type and soft grace time; the interface name goes to CommonRequest.
 */
package com.huawei.restagent.bean.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.restagent.bean.CommonRequest;

public class QuotaUpdateRequest extends CommonRequest {
    @JsonProperty("id")
    private String id;
    @JsonProperty("space_advisory_quota")
    private String advisoryQuota;
    @JsonProperty("space_soft_quota")
    private String softQuota;
    @JsonProperty("space_hard_quota")
    private String hardQuota;
    /**
     * Here the unit type is an int and the grace time a long, while QuotaCreateRequest uses a
     * String and an int, so the same keys carry different JSON types.
     */
    @JsonProperty("space_unit_type")
    private int unitType;
    @JsonProperty("soft_grace_time")
    private long softGraceTime;

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public long getSoftGraceTime() {
        return softGraceTime;
    }

    public void setSoftGraceTime(long softGraceTime) {
        this.softGraceTime = softGraceTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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


    /**
     * This is the only constructor and it takes an argument, so Jackson needs extra setup to read
     * this class from JSON.
     */
    public QuotaUpdateRequest(String interfaceName) {
        super(interfaceName);
    }
}
