/*
 * Describes four service package kinds, each with a numeric type, a port suffix, a temporary path
 * name and a file index. Type numbers do not follow declaration order (OBS is 3, DATA_PILOT is 2),
 * while fileIndex runs 0 to 3 in declaration order. BASIC and OBS carry an empty port suffix.
 */
package com.huawei.dm.tools.bean.commonenum;

public enum ServicePackageEnum {
    BASIC(1, "", "temp", 0),
    OBS(3, "", "temp_obs", 1),
    DATA_PILOT(2, "99", "dataPilot_temp", 2),
    HOT_PATCH(4, "100", "hot_patch_temp", 3);

    private int type;
    private String portSuffix;
    private String tempPath;
    private int fileIndex;

    ServicePackageEnum(int type, String portSuffix, String tempPath, int fileIndex) {
        this.type = type;
        this.portSuffix = portSuffix;
        this.tempPath = tempPath;
        this.fileIndex = fileIndex;
    }

    public int getType() {
        return type;
    }

    /**
     * Setters change the shared constant for all of its users in the running program.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getPortSuffix() {
        return portSuffix;
    }

    public void setPortSuffix(String portSuffix) {
        this.portSuffix = portSuffix;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }
}
