/*
 * Gathers the settings for one storage pool: its name, encryption type, storage and cache media
 * types, compression algorithm, redundancy policy with its replica, data, parity and
 * fault-tolerance counts, security level, disk pool tier and maxOsd. The class only holds these
 * values and checks none of them.
 */
package com.huawei.dm.tools.bean.fsm;

/**
 * With no JSON annotations, the keys follow the getter and setter names. The tier is therefore
 * exposed as tierOfDiskPool, even though its setter parameter is named tier and toString labels it
 * tier.
 */
public class PoolPara {
    /** 存储池名称 */
    private String poolName;
    /** 加密方式 */
    private int encryptType;
    /** 存储媒介类型，取值为:SAS* , SATA*, NVME* */
    private String storageMediaType;

    /** cache tier盘类型(NVME_SSD, SAS_SSD, SATA_SSD) */
    private String cacheMediaType;

    /** 压缩算法(LZ4) */
    private String compressionAlgorithm;

    /** 存储池数据保护策略，取值为：Replicated和Sharding */
    private String redundancyPolicy;

    /** 存储池数据副本数 */
    private int replicaNum;

    /** 安全级别，取值为：Partition Level, Host Level 和Rack Level */
    private String securityLevel;

    /** 数据块数 */
    private int numDataUnits;

    /** 冗余数 */
    private int numParityUnits;

    /**
     * 容错数
     */
    private int numFaultTolerance;

    /**
     * Held as text rather than a boolean, so whatever string is stored is returned unchanged, and
     * it is null when unset.
     */
    private String enableAdvanceVolume;

    /**
     * hdd/ssd
     */
    private String tierOfDiskPool;
    // 存储池管理服务进程最大值
    private int maxOsd;

    public String getTierOfDiskPool() {
        return tierOfDiskPool;
    }

    public void setTierOfDiskPool(String tier) {
        this.tierOfDiskPool = tier;
    }

    public int getMaxOsd() {
        return maxOsd;
    }

    /**
     * Stores any int unchanged, including 0 or a negative value.
     */
    public void setMaxOsd(int maxOsd) {
        this.maxOsd = maxOsd;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    /**
     * An int code whose values this class doesn't define; a pool whose encryption type was never
     * set reports 0.
     */
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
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

    public String getCompressionAlgorithm() {
        return compressionAlgorithm;
    }

    public void setCompressionAlgorithm(String compressionAlgorithm) {
        this.compressionAlgorithm = compressionAlgorithm;
    }

    public String getRedundancyPolicy() {
        return redundancyPolicy;
    }

    public void setRedundancyPolicy(String redundancyPolicy) {
        this.redundancyPolicy = redundancyPolicy;
    }

    /**
     * All int counts here start at 0, so a pool built without setting replicaNum, numDataUnits,
     * numParityUnits or numFaultTolerance reports 0 for each. Nothing ties these counts to
     * redundancyPolicy or to each other.
     */
    public int getReplicaNum() {
        return replicaNum;
    }

    public void setReplicaNum(int replicaNum) {
        this.replicaNum = replicaNum;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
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

    public int getNumFaultTolerance() {
        return numFaultTolerance;
    }

    public void setNumFaultTolerance(int numFaultTolerance) {
        this.numFaultTolerance = numFaultTolerance;
    }

    public String getEnableAdvanceVolume() {
        return enableAdvanceVolume;
    }

    public void setEnableAdvanceVolume(String enableAdvanceVolume) {
        this.enableAdvanceVolume = enableAdvanceVolume;
    }

    /**
     * Lists all fourteen fields in declaration order and prints tierOfDiskPool under the label
     * tier.
     */
    @Override
    public String toString() {
        return "PoolPara{" +
                "poolName='" + poolName + '\'' +
                ", encryptType=" + encryptType +
                ", storageMediaType='" + storageMediaType + '\'' +
                ", cacheMediaType='" + cacheMediaType + '\'' +
                ", compressionAlgorithm='" + compressionAlgorithm + '\'' +
                ", redundancyPolicy='" + redundancyPolicy + '\'' +
                ", replicaNum=" + replicaNum +
                ", securityLevel='" + securityLevel + '\'' +
                ", numDataUnits=" + numDataUnits +
                ", numParityUnits=" + numParityUnits +
                ", numFaultTolerance=" + numFaultTolerance +
                ", enableAdvanceVolume='" + enableAdvanceVolume + '\'' +
                ", tier='" + tierOfDiskPool + '\'' +
                ", maxOsd=" + maxOsd +
                '}';
    }
}
