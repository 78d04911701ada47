package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A UNIX user of the storage; id is its uid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnixUserInfoBean extends UserInfoBean
{
    /**
     * Bound to the reply's "id" key. The name and the rule that unknown keys are skipped come from
     * UserInfoBean.
     */
    @JsonProperty("id")
    private String id;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
