package com.huawei.dm.tools.bean.commonenum;

/**
 * The "type" of a license request, compared ignoring case: activate a license, deactivate it, read
 * the deactivation status, read the licensed features.
 */
public enum LicenseTypeEnum {
    ACTIVE("active"),
    INACTIVE("inactive"),
    INACTIVE_STATUS("inactive_status"),
    FEATURE("feature");

    private String value;

    LicenseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
