/*
 * Carries per-cloud thresholds for traffic in and out, CPU, memory, iowait and disk usage;
 * fastjson writes them in ordinal order, with cloudid first.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 阈值告警
 */
public class AlarmThresholdSetRequest {

    /**
     * The ordinals 1 to 7 fix the key order in the JSON, and the name attributes give lowercase
     * keys such as setcpuusage that differ from the field names.
     */
    @JSONField(ordinal = 1, name = "cloudid")
    private String cloudID;

    // 网络进流量阈值
    @JSONField(ordinal = 2, name = "setbytesin")
    private Integer setBytesIn;

    // 网络出流量阈值
    @JSONField(ordinal = 3, name = "setbytesout")
    private Integer setBytesOut;

    // CPU 使用率阈值
    @JSONField(ordinal = 4, name = "setcpuusage")
    private Integer setCpuUsage;

    // 内存使用率阈值
    @JSONField(ordinal = 5, name = "setmemoryusage")
    private Integer setMemoryUsage;

    // iowait 阈值
    @JSONField(ordinal = 6, name = "setiowait")
    private String setIOWait;

    // 磁盘使用率阈值
    @JSONField(ordinal = 7, name = "setdiskusage")
    private Integer setDiskUsage;

    public String getCloudID() {
        return cloudID;
    }

    /**
     * Thresholds are boxed Integers, so an unset value reads back as null, not 0.
     */
    public Integer getSetBytesIn() {
        return setBytesIn;
    }

    public Integer getSetBytesOut() {
        return setBytesOut;
    }

    public Integer getSetCpuUsage() {
        return setCpuUsage;
    }

    public Integer getSetMemoryUsage() {
        return setMemoryUsage;
    }

    /**
     * Unlike the other thresholds, iowait is a String and is sent as a JSON string.
     */
    public String getSetIOWait() {
        return setIOWait;
    }

    public Integer getSetDiskUsage() {
        return setDiskUsage;
    }

    public void setCloudID(String cloudID) {
        this.cloudID = cloudID;
    }

    public void setSetBytesIn(Integer setBytesIn) {
        this.setBytesIn = setBytesIn;
    }

    public void setSetBytesOut(Integer setBytesOut) {
        this.setBytesOut = setBytesOut;
    }

    public void setSetCpuUsage(Integer setCpuUsage) {
        this.setCpuUsage = setCpuUsage;
    }

    public void setSetMemoryUsage(Integer setMemoryUsage) {
        this.setMemoryUsage = setMemoryUsage;
    }

    public void setSetIOWait(String setIOWait) {
        this.setIOWait = setIOWait;
    }

    public void setSetDiskUsage(Integer setDiskUsage) {
        this.setDiskUsage = setDiskUsage;
    }
}
