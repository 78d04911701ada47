/*
 * Lookup table that ties a resource type and indicator code pair to a set and a get parameter
 * name. Both finders scan values() in declaration order, return the first match, and fall back to
 * INVALID. BYTES_OUT and BYTES_IN share resType "57347", so only the indicator tells them apart.
 */
package com.huawei.rest.model;

public enum MonitorThreshold {
    BYTES_OUT("57347", "1235", "setbytesout", "getbytesout"),

    BYTES_IN("57347", "1236", "setbytesin", "getbytesin"),

    IO_WAIT("10", "430", "setiowait", "getiowait"),

    DISK_USAGE("10", "18", "setdiskusage", "getdiskusage"),

    INVALID("", "", "", "");

    String resType;
    String indicator;
    String paramSetName;
    String paramGetName;

    public static MonitorThreshold findByParamSetName(String paramSetName) {
        for (MonitorThreshold el : MonitorThreshold.values()) {
            if (el.paramSetName.equals(paramSetName)) {
                return el;
            }
        }
        // Returns INVALID rather than null when nothing matches, including for a null argument,
        // since equals on null is false; callers should compare against INVALID.
        return INVALID;
    }

    public static MonitorThreshold findByResAndIndicator(String resType, String indicator) {
        for (MonitorThreshold el : MonitorThreshold.values()) {
            // Both codes must match, so findByResAndIndicator("10", "18") yields DISK_USAGE, while
            // ("10", "1235") yields INVALID.
            if (el.resType.equals(resType) && el.indicator.equals(indicator)) {
                return el;
            }
        }
        return INVALID;
    }

    MonitorThreshold(String resType, String indicator, String paramSetName, String paramGetName) {
        this.resType = resType;
        this.indicator = indicator;
        this.paramSetName = paramSetName;
        this.paramGetName = paramGetName;
    }

    public String getResType() {
        return resType;
    }

    public String getIndicator() {
        return indicator;
    }

    public String getParamSetName() {
        return paramSetName;
    }

    public String getParamGetName() {
        return paramGetName;
    }
}
