/*
 * Body for adding a data unit to a cloud: eight String fields with plain accessors, which fastjson
 * writes under lowercase keys, cloudid through availablespace, in ordinal order 1 to 8.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 添加节点.
 */
public class FufuAddNodeRequest {

    @JSONField(ordinal = 1, name = "cloudid")
    private String cloudId;

    @JSONField(ordinal = 2, name = "dataunitip")
    private String dataUnitIP;

    /**
     * Sizes and counts such as totalspace, disknumber and dataunitcount are Strings, so they are
     * sent as JSON strings and any number formatting is left to the caller.
     */
    @JSONField(ordinal = 3, name = "totalspace")
    private String totalSpace;

    @JSONField(ordinal = 4, name = "disknumber")
    private String diskNumber;

    @JSONField(ordinal = 5, name = "dataunitname")
    private String dataunitName;

    @JSONField(ordinal = 6, name = "dataunitcount")
    private String dataunitCount;

    /**
     * The dataunittype key is the same text as Constant.DATA_UNIT_TYPE.
     */
    @JSONField(ordinal = 7, name = "dataunittype")
    private String dataUnitType;

    @JSONField(ordinal = 8, name = "availablespace")
    private String availableSpace;

    public String getCloudId() {
        return cloudId;
    }

    public String getDataUnitIP() {
        return dataUnitIP;
    }

    public String getTotalSpace() {
        return totalSpace;
    }

    public String getDiskNumber() {
        return diskNumber;
    }

    public String getDataunitName() {
        return dataunitName;
    }

    public String getDataunitCount() {
        return dataunitCount;
    }

    public String getDataUnitType() {
        return dataUnitType;
    }

    public String getAvailableSpace() {
        return availableSpace;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setDataUnitIP(String dataUnitIP) {
        this.dataUnitIP = dataUnitIP;
    }

    public void setTotalSpace(String totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setDiskNumber(String diskNumber) {
        this.diskNumber = diskNumber;
    }

    public void setDataunitName(String dataunitName) {
        this.dataunitName = dataunitName;
    }

    public void setDataunitCount(String dataunitCount) {
        this.dataunitCount = dataunitCount;
    }

    public void setDataUnitType(String dataUnitType) {
        this.dataUnitType = dataUnitType;
    }

    public void setAvailableSpace(String availableSpace) {
        this.availableSpace = availableSpace;
    }
}
