/*
 * Models a virtual storage pool on the FSM side: its name, service type, security and encryption
 * settings, redundancy layout (replica count, or data, parity and fault-tolerance units), media
 * types, OSD limit and a map of named sub-pools. Sub-pools are added one at a time through
 * addDiskPoolMap, which builds the map on first use, so the map stays null until then. Most fields
 * are set and read through plain accessors, with no cross-checks between them.
 */
package com.huawei.dm.tools.bean.fsm;

import java.util.HashMap;
import java.util.Map;

/**
 * FSM端的虚拟池
 */
public class VirtualStoragePool {
    /**
     * 存储池名
     */
    private String storagePoolName;

    /**
     * 服务类型
     */
    private String serviceType;

    /**
     * 安全级别
     */
    private String securityLevel;
    /**
     * Starts at a fixed source label, and no method of this class changes it.
     */
    private String createSource = "DeviceManager";
    /**
     * 冗余策略（例如 STRIPE）
     */
    private String redundancyPolicy;

    /**
     * 副本数
     */
    private int replicaNum;
    /**
     * Starts at -1 instead of the int default 0, so a pool whose data-unit count was never set can
     * be told apart from one set to 0.
     */
    private int numDataUnits = -1;
    /**
     * The parity and fault-tolerance counts have no such marker and read 0 when never set.
     */
    private int numParityUnits;
    private int numFaultTolerance;

    /**
     * 压缩算法Algorithm
     */
    private String compressionAlgorithm;
    /**
     * 加密算法
     */
    private String encryptType;
    /**
     * 缓存加速设置
     */
    private int smartCacheSwitch;

    /**
     * Sub-pools keyed by disk pool name; the map is null until the first addDiskPoolMap call.
     */
    private Map<String, StoragePool> diskPoolMap;

    // 获取子池信息 StoragePool
    public Map<String, StoragePool> getDiskPoolMap() {
        // Returns the live map rather than a copy, or null if nothing was added. Callers must
        // check for null, and any change they make alters this pool.
        return diskPoolMap;
    }
    /**
     * Creates a HashMap on the first call. Adding a name that is already present replaces the
     * earlier pool, and HashMap also accepts a null name or a null pool.
     */
    public void addDiskPoolMap(String diskPoolName, StoragePool diskPool) {
        if (this.getDiskPoolMap() == null) {
            this.diskPoolMap = new HashMap<String,StoragePool>();
        }
        this.diskPoolMap.put(diskPoolName, diskPool);
    }
    /**
     * 用于唯一存储池存储的磁盘的类型（例如SSD）
     */
    private String storageMediaType;
    /**
     * Cache池存储的磁盘类型
     */
    private String cacheMediaType;
    /**
     * OSD的最大数量
     */
    private int maxOsd;

    public String getStoragePoolName() {
        return storagePoolName;
    }

    public void setStoragePoolName(String storagePoolName) {
        this.storagePoolName = storagePoolName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }
    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getRedundancyPolicy() {
        return redundancyPolicy;
    }

    public void setRedundancyPolicy(String redundancyPolicy) {
        this.redundancyPolicy = redundancyPolicy;
    }

    public int getReplicaNum() {
        return replicaNum;
    }

    public void setReplicaNum(int replicaNum) {
        this.replicaNum = replicaNum;
    }

    public int getNumDataUnits() {
        return numDataUnits;
    }

    public void setNumDataUnits(int numDataUnits) {
        this.numDataUnits = numDataUnits;
    }

    public int getNumParityUnits() {
        return numParityUnits;
    }

    public void setNumParityUnits(int numParityUnits) {
        this.numParityUnits = numParityUnits;
    }

    public String getStorageMediaType() {
        return storageMediaType;
    }

    public void setStorageMediaType(String storageMediaType) {
        this.storageMediaType = storageMediaType;
    }

    public String getCacheMediaType() {
        return cacheMediaType;
    }

    public void setCacheMediaType(String cacheMediaType) {
        this.cacheMediaType = cacheMediaType;
    }

    public int getMaxOsd() {
        return maxOsd;
    }

    public void setMaxOsd(int maxOsd) {
        this.maxOsd = maxOsd;
    }

    public int getNumFaultTolerance() {
        return numFaultTolerance;
    }

    public void setNumFaultTolerance(int numFaultTolerance) {
        this.numFaultTolerance = numFaultTolerance;
    }

    /**
     * Lists sub-pools in HashMap order, which is not fixed. The create source, compression
     * algorithm and cache switch are left out.
     */
    @Override
    public String toString() {
        return "VirtualStoragePool{" +
                "storagePoolName='" + storagePoolName + '\'' +
                ", serviceType='" + serviceType + '\'' +
                ", securityLevel='" + securityLevel + '\'' +
                ", encryptType=" + encryptType +
                ", redundancyPolicy='" + redundancyPolicy + '\'' +
                ", replicaNum=" + replicaNum +
                ", numDataUnits=" + numDataUnits +
                ", numParityUnits=" + numParityUnits +
                ", maxOsd=" + maxOsd +
                ", numFaultTolerance=" + numFaultTolerance +
                ", DiskPoolMap=" + diskPoolMap +
                ", storageMediaType='" + storageMediaType + '\'' +
                ", cacheMediaType='" + cacheMediaType + '\'' +
                '}';
    }
}
