/*
 * Maps the name key of a storage user reply and ignores every other key. UnixUserInfoBean extends
 * it with the id.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user of the storage.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfoBean
{
    @JsonProperty("name")
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
