/*
 * Describes one disk medium: its role, size and type, its phyDevEsn, its physical slot and its
 * vNodeId. ServerList keeps a list of these per server.
 */
package com.huawei.dm.tools.bean.fsm;

/**
 * With no JSON annotations, the keys follow the getter and setter names rather than a snake_case
 * scheme.
 */
public class Media {

    /**
     * 取值为Tier  Data  Log ,在分层存储场景下，相同disk_spec下的媒体角色可以允许相同
     */
    private String mediaRole;

    /**
     * mediaSize, phySlotId and vNodeId are ints that start at 0, so an unset value can't be told
     * apart from a real 0 such as slot 0. No unit for mediaSize is fixed in this class.
     */
    private int mediaSize;

    /**
     * 磁盘介质类型(CACHE,SAS,SATA,NVME_SSD)
     */
    private String mediaType;

    private String phyDevEsn;

    private int phySlotId;

    private int vNodeId;

    public String getMediaRole() {
        return mediaRole;
    }

    public void setMediaRole(String mediaRole) {
        this.mediaRole = mediaRole;
    }

    public int getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(int mediaSize) {
        this.mediaSize = mediaSize;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getPhyDevEsn() {
        return phyDevEsn;
    }

    public void setPhyDevEsn(String phyDevEsn) {
        this.phyDevEsn = phyDevEsn;
    }

    public int getPhySlotId() {
        return phySlotId;
    }

    public void setPhySlotId(int phySlotId) {
        this.phySlotId = phySlotId;
    }

    public int getVNodeId() {
        return vNodeId;
    }

    public void setVNodeId(int vNodeId) {
        this.vNodeId = vNodeId;
    }

    @Override
    public String toString() {
        return "Media{" +
                "mediaRole='" + mediaRole + '\'' +
                ", mediaSize=" + mediaSize +
                ", mediaType='" + mediaType + '\'' +
                ", phyDevEsn='" + phyDevEsn + '\'' +
                ", phySlotId=" + phySlotId + '\'' +
                ", vNodeId=" + vNodeId + '\'' +
                '}';
    }
}
