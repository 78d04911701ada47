/*
 * Carries one landing zone as a JSON object for fastjson. Each field is bound by @JSONField to the
 * key it is written and read under. The getters and setters only store and return the field, with
 * no checks or defaults beyond Java's own: null for the strings and false for the flag.
 */
package com.huawei.dm.tools.bean.obs;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A landing zone as /gui/dfv/service/LS/lz/ takes it; callers fill it in double-brace subclasses
 * and may leave "azId" out with a property filter.
 */
public class LzDto {
    @JSONField(name = "id")
    private String id;

    @JSONField(name = "name")
    private String name;

    @JSONField(name = "cname")
    private String cname;

    @JSONField(name = "monitorEndpoint")
    private String monitorEndpoint;

    @JSONField(name = "mgmtEndpoint")
    private String mgmtEndpoint;

    @JSONField(name = "lanEndpoint")
    private String lanEndpoint;

    /**
     * The key is "default", which is a Java keyword, so the field takes another name and the
     * annotation binds it back to that key; unset, it is false.
     */
    @JSONField(name = "default")
    private boolean isDefault;

    /**
     * Stays null until setAzId is called.
     */
    @JSONField(name = "azId")
    private String azId;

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

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getMonitorEndpoint() {
        return monitorEndpoint;
    }

    public void setMonitorEndpoint(String monitorEndpoint) {
        this.monitorEndpoint = monitorEndpoint;
    }

    public String getMgmtEndpoint() {
        return mgmtEndpoint;
    }

    public void setMgmtEndpoint(String mgmtEndpoint) {
        this.mgmtEndpoint = mgmtEndpoint;
    }

    public String getLanEndpoint() {
        return lanEndpoint;
    }

    public void setLanEndpoint(String lanEndpoint) {
        this.lanEndpoint = lanEndpoint;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getAzId() {
        return azId;
    }

    public void setAzId(String azId) {
        this.azId = azId;
    }
}
