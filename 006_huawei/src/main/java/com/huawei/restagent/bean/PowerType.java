/*
 * JsonProperty maps the snake_case keys power_type, ipmi_username and ipmi_password onto camelCase
 * fields. Any other key in the body is ignored rather than rejected.
 */
package com.huawei.restagent.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body of PUT /storage_power: the power command (ON or OFF) and the IPMI credentials.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PowerType
{
    /**
     * Kept as free text; nothing in the class limits it to ON or OFF, so any other value passes
     * through unchanged.
     */
    @JsonProperty("power_type")
    private String powerType;

    @JsonProperty("ipmi_username")
    private String ipmiUsername;

    /**
     * Bound straight from the body and returned as received by its getter.
     */
    @JsonProperty("ipmi_password")
    private String ipmiPassword;

    public String getPowerType()
    {
        return powerType;
    }

    public void setPowerType(String powerType)
    {
        this.powerType = powerType;
    }

    public String getIpmiUsername()
    {
        return ipmiUsername;
    }

    public void setIpmiUsername(String ipmiUsername)
    {
        this.ipmiUsername = ipmiUsername;
    }

    public String getIpmiPassword()
    {
        return ipmiPassword;
    }

    public void setIpmiPassword(String ipmiPassword)
    {
        this.ipmiPassword = ipmiPassword;
    }
}
