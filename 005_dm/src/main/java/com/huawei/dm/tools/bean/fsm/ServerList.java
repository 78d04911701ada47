/*
 * Describes one server's disks: its management IP, the slot ranges and counts of its main and
 * cache disks, the cache media type, a pool name and a list of Media entries. The slot ranges, the
 * counts and the media list are independent fields, and nothing here derives one from another or
 * checks that they agree.
 */
package com.huawei.dm.tools.bean.fsm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A separate type from the nested ManagerCluster.ServerList; inside ManagerCluster the name
 * resolves to the nested one.
 */
public class ServerList {
    private String nodeMgrIp;
    // cache tier盘类型(NVME_SSD, SAS_SSD, SATA_SSD)
    private String cacheMediaType;
    /**
     * The four slot fields are ints that start at 0 and are stored as given. No check keeps start
     * at or below end, so startSlot 5 with endSlot 2 is kept exactly as set.
     */
    private int startSlot;
    private int endSlot;
    private int startCacheSlot;
    private int endCacheSlot;
    private List<Media> mediaList;
    private String poolName;
    /**
     * diskNum and cacheDiskNum are set directly rather than counted from the slot ranges or from
     * mediaList.
     */
    private int diskNum;
    private int cacheDiskNum;

    public String getCacheMediaType() { return cacheMediaType; }

    public void setCacheMediaType(String cacheMediaType) {
        this.cacheMediaType = cacheMediaType;
    }

    public String getNodeMgrIp() {
        return nodeMgrIp;
    }

    public void setNodeMgrIp(String nodeMgrIp) {
        this.nodeMgrIp = nodeMgrIp;
    }

    public int getStartSlot() {
        return startSlot;
    }

    public void setStartSlot(int startSlot) {
        this.startSlot = startSlot;
    }

    public int getEndSlot() {
        return endSlot;
    }

    public void setEndSlot(int endSlot) {
        this.endSlot = endSlot;
    }

    public List<Media> getMediaList() {
        return mediaList;
    }

    public void setMediaList(List<Media> mediaList) {
        this.mediaList = mediaList;
    }

    /**
     * A new list is started when the current one is null or empty, so an empty list set through
     * setMediaList is replaced rather than filled. Otherwise the medium is appended at the end.
     */
    public void addMediaList(Media media) {
        if (CollectionUtils.isEmpty(this.mediaList)) {
            this.mediaList = new ArrayList<>();
        }
        this.mediaList.add(media);
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public int getDiskNum() {
        return diskNum;
    }

    public void setDiskNum(int diskNum) {
        this.diskNum = diskNum;
    }

    public int getStartCacheSlot() {
        return startCacheSlot;
    }

    public void setStartCacheSlot(int startCacheSlot) {
        this.startCacheSlot = startCacheSlot;
    }

    public int getEndCacheSlot() {
        return endCacheSlot;
    }

    public void setEndCacheSlot(int endCacheSlot) {
        this.endCacheSlot = endCacheSlot;
    }

    public int getCacheDiskNum() {
        return cacheDiskNum;
    }

    public void setCacheDiskNum(int cacheDiskNum) {
        this.cacheDiskNum = cacheDiskNum;
    }

    @Override
    public String toString() {
        return "ServerList{" +
                "nodeMgrIp='" + nodeMgrIp + '\'' +
                ", cacheMediaType='" + cacheMediaType + '\'' +
                ", startSlot=" + startSlot +
                ", endSlot=" + endSlot +
                ", startCacheSlot=" + startCacheSlot +
                ", endCacheSlot=" + endCacheSlot +
                ", mediaList=" + mediaList +
                ", poolName='" + poolName + '\'' +
                ", diskNum=" + diskNum +
                ", cacheDiskNum=" + cacheDiskNum +
                '}';
    }
}
