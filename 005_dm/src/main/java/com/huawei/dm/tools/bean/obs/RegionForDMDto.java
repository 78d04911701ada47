/*
 * Carries one region as a JSON object for fastjson, with each field bound by @JSONField to its
 * key. The getters and setters only store and return the field, so an unset string is null, an
 * unset flag false and an unset regionType 0.
 */
package com.huawei.dm.tools.bean.obs;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A region as /gui/dfv/service/LS/regionForDM takes it; callers fill it in double-brace subclasses.
 */
public class RegionForDMDto {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "endpoint")
    private String endpoint;

    /**
     * The keys keep the "b" prefix of the field names, and the accessors follow it as isbDefault
     * and setbDefault; bPrivateRegion works the same way.
     */
    @JSONField(name = "bDefault")
    private boolean bDefault;

    @JSONField(name = "bPrivateRegion")
    private boolean bPrivateRegion;

    @JSONField(name = "regionType")
    private int regionType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isbDefault() {
        return bDefault;
    }

    public void setbDefault(boolean bDefault) {
        this.bDefault = bDefault;
    }

    public boolean isbPrivateRegion() {
        return bPrivateRegion;
    }

    public void setbPrivateRegion(boolean bPrivateRegion) {
        this.bPrivateRegion = bPrivateRegion;
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}
