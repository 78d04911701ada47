/*
 * Mutable bean describing one storage cluster: its name, model, maker, capacity figures and counts
 * of data units, broken data units and sub-spaces. The getters and setters copy each field in or
 * out directly, with no checking or derived values, so callers must fill every figure themselves.
 * Four fields start with preset strings, and these hold until a setter replaces them.
 */
package com.huawei.rest.model;

public class ClusterInfo {
    private String cloudName;
    private String productModel;
    private String manufacturer = "Huawei";
    /**
     * Capacity figures are plain strings, and nothing here parses them or checks that used plus
     * available equals total.
     */
    private String totalSpace;
    private String availableSpace;
    private String usedSpace;
    /**
     * The counts are primitive ints, so an unset count reads 0 rather than null.
     */
    private int dataUnitNum;
    private int dataUnitBrokenNum;
    private int subSpaceNum;
    /**
     * raid, duplicate and metaDataType start with fixed string values; any setter call, including
     * one with null, overwrites them.
     */
    private String raid = "EC";
    private String duplicate = "0";
    private String metaDataType = "1";

    public String getCloudName() {
        return cloudName;
    }

    public String getProductModel() {
        return productModel;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getTotalSpace() {
        return totalSpace;
    }

    public String getAvailableSpace() {
        return availableSpace;
    }

    public String getUsedSpace() {
        return usedSpace;
    }

    public int getDataUnitNum() {
        return dataUnitNum;
    }

    public int getDataUnitBrokenNum() {
        return dataUnitBrokenNum;
    }

    public int getSubSpaceNum() {
        return subSpaceNum;
    }

    public String getRaid() {
        return raid;
    }

    public String getDuplicate() {
        return duplicate;
    }

    public String getMetaDataType() {
        return metaDataType;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setTotalSpace(String totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setAvailableSpace(String availableSpace) {
        this.availableSpace = availableSpace;
    }

    public void setUsedSpace(String usedSpace) {
        this.usedSpace = usedSpace;
    }

    public void setDataUnitNum(int dataUnitNum) {
        this.dataUnitNum = dataUnitNum;
    }

    public void setDataUnitBrokenNum(int dataUnitBrokenNum) {
        this.dataUnitBrokenNum = dataUnitBrokenNum;
    }

    public void setSubSpaceNum(int subSpaceNum) {
        this.subSpaceNum = subSpaceNum;
    }

    public void setRaid(String raid) {
        this.raid = raid;
    }

    public void setDuplicate(String duplicate) {
        this.duplicate = duplicate;
    }

    public void setMetaDataType(String metaDataType) {
        this.metaDataType = metaDataType;
    }
}
