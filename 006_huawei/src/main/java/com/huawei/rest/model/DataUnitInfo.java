/*
 * Mutable bean for a single data unit, keyed by cloudID and dataUnitID, carrying its address,
 * type, capacity, disk counts, name, start time and live load figures. Every value except the two
 * disk counts is a String, so space, traffic, CPU and memory readings pass through unparsed. The
 * getters and setters copy fields straight in and out with no validation or derivation.
 */
package com.huawei.rest.model;

public class DataUnitInfo{
    /**
     * The cloudID and dataUnitID strings are stored as given; nothing here checks their format or
     * that they are unique.
     */
    private String cloudID;
    private String dataUnitID;
    private String dataUnitIp;
    /**
     * Starts as the string "2" and keeps it unless setDataUnitType replaces it; a null passed to
     * the setter is accepted.
     */
    private String dataUnitType = "2";
    /**
     * Space figures are strings, and nothing here checks that used and available add up to total,
     * so callers must keep them consistent.
     */
    private String totalSpace;
    private String availableSpace;
    private String usedSpace;

    /**
     * Disk counts are ints that default to 0, and nothing keeps brokenDowndiskNum at or below
     * diskNumber.
     */
    private int diskNumber;
    private int brokenDowndiskNum;
    private String dataUnitName;
    private String dataUnitStartTime;
    /**
     * Traffic, CPU and memory readings are stored exactly as supplied. memoryTotal and memoryFree
     * are kept separately, so any usage ratio must be computed by the caller.
     */
    private String bytesIn;
    private String bytesOut;
    private String cpuUsage;
    private String memoryTotal;
    private String memoryFree;

    public String getCloudID() {
        return cloudID;
    }

    public String getDataUnitID() {
        return dataUnitID;
    }

    public String getDataUnitIp() {
        return dataUnitIp;
    }

    public String getDataUnitType() {
        return dataUnitType;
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

    public int getDiskNumber() {
        return diskNumber;
    }

    public int getBrokenDowndiskNum() {
        return brokenDowndiskNum;
    }

    public String getDataUnitName() {
        return dataUnitName;
    }

    public String getDataUnitStartTime() {
        return dataUnitStartTime;
    }

    public String getBytesIn() {
        return bytesIn;
    }

    public String getBytesOut() {
        return bytesOut;
    }

    public String getCpuUsage() {
        return cpuUsage;
    }

    public String getMemoryTotal() {
        return memoryTotal;
    }

    public String getMemoryFree() {
        return memoryFree;
    }

    public void setCloudID(String cloudID) {
        this.cloudID = cloudID;
    }

    public void setDataUnitID(String dataUnitID) {
        this.dataUnitID = dataUnitID;
    }

    public void setDataUnitIp(String dataUnitIp) {
        this.dataUnitIp = dataUnitIp;
    }

    public void setDataUnitType(String dataUnitType) {
        this.dataUnitType = dataUnitType;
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

    public void setDiskNumber(int diskNumber) {
        this.diskNumber = diskNumber;
    }

    public void setBrokenDowndiskNum(int brokenDowndiskNum) {
        this.brokenDowndiskNum = brokenDowndiskNum;
    }

    public void setDataUnitName(String dataUnitName) {
        this.dataUnitName = dataUnitName;
    }

    public void setDataUnitStartTime(String dataUnitStartTime) {
        this.dataUnitStartTime = dataUnitStartTime;
    }

    public void setBytesIn(String bytesIn) {
        this.bytesIn = bytesIn;
    }

    public void setBytesOut(String bytesOut) {
        this.bytesOut = bytesOut;
    }

    public void setCpuUsage(String cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setMemoryTotal(String memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public void setMemoryFree(String memoryFree) {
        this.memoryFree = memoryFree;
    }
}
