/*
 * Carries registration values that are sent as a JSON request body, with each field bound by a
 * fastjson @JSONField that fixes its JSON key and its place in the output. All fourteen values are
 * Strings, so sizes and counts such as totalspace or dataunitnum go out as JSON strings, and
 * nothing here checks them. Callers fill the object through the setters before it is serialized;
 * no setter depends on another, so call order does not matter.
 */
package com.huawei.rest.model.req;

import com.alibaba.fastjson.annotation.JSONField;

public class FufuRegisterRequest {
    /**
     * The ordinal fixes the order in which fastjson writes the keys: cloudip comes first and
     * protocol, at ordinal 14, comes last. A new field needs the next ordinal to keep that order.
     * The name attribute maps the camelCase field to an all-lowercase key, so renaming a field
     * leaves the key that is sent unchanged.
     */
    @JSONField(ordinal = 1, name = "cloudip")
    private String cloudIp;
    @JSONField(ordinal = 2, name = "cloudname")
    private String cloudName;
    @JSONField(ordinal = 3, name = "totalspace")
    private String totalSpace;
    @JSONField(ordinal = 4, name = "availablespace")
    private String availableSpace;
    @JSONField(ordinal = 5, name = "dataunitnum")
    private String dataunitNum;
    @JSONField(ordinal = 6, name = "subspacenum")
    private String subSpaceNum;
    @JSONField(ordinal = 7, name = "raid")
    private String raid;
    @JSONField(ordinal = 8, name = "duplicate")
    private String duplicate;
    @JSONField(ordinal = 9, name = "manufacturer")
    private String manufacturer;
    @JSONField(ordinal = 10, name = "productmodel")
    private String productModel;
    /**
     * metaDataType and metadataIp are capitalized differently, but both are written with lowercase
     * keys, "metadatatype" and "metadataip".
     */
    @JSONField(ordinal = 11, name = "metadatatype")
    private String metaDataType;
    @JSONField(ordinal = 12, name = "metadataip")
    private String metadataIp;
    @JSONField(ordinal = 13, name = "areacode")
    private String areaCode;
    @JSONField(ordinal = 14, name = "protocol")
    private String protocol;

    public String getCloudIp() {
        return cloudIp;
    }

    public String getCloudName() {
        return cloudName;
    }

    public String getTotalSpace() {
        return totalSpace;
    }

    public String getAvailableSpace() {
        return availableSpace;
    }

    public String getDataunitNum() {
        return dataunitNum;
    }

    public String getSubSpaceNum() {
        return subSpaceNum;
    }

    public String getRaid() {
        return raid;
    }

    public String getDuplicate() {
        return duplicate;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProductModel() {
        return productModel;
    }

    public String getMetaDataType() {
        return metaDataType;
    }

    public String getMetadataIp() {
        return metadataIp;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setCloudIp(String cloudIp) {
        this.cloudIp = cloudIp;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public void setTotalSpace(String totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setAvailableSpace(String availableSpace) {
        this.availableSpace = availableSpace;
    }

    public void setDataunitNum(String dataunitNum) {
        this.dataunitNum = dataunitNum;
    }

    public void setSubSpaceNum(String subSpaceNum) {
        this.subSpaceNum = subSpaceNum;
    }

    public void setRaid(String raid) {
        this.raid = raid;
    }

    public void setDuplicate(String duplicate) {
        this.duplicate = duplicate;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public void setMetaDataType(String metaDataType) {
        this.metaDataType = metaDataType;
    }

    public void setMetadataIp(String metadataIp) {
        this.metadataIp = metadataIp;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
    

}
