/*
 * Holds where one server node's zk disk sits: the node's bus IP, plus the disk's ESN, type, slot
 * and partition. Each value is set and read through plain accessors, with no checks on any of
 * them.
 */
package com.huawei.dm.tools.bean.fsm;

/**
 * 资源池中的服务器节点
 */
public class ServerNode {
    /**
     * IP of node manager(总线ip)
     */
    private String nodeMgrIp;
    /**
     * esn
     */
    private String zkDiskEsn;
    /**
     * zk盘的类型
     */
    private String zkType;
    /**
     * 槽位号
     */
    private int zkDiskSlot;
    /**
     * 磁盘分区
     */
    private String zkPartition;

    /**
     * Prints every field for logging. Unset strings appear as null. The slot is an int and shows 0
     * until it is set, so an unset slot looks the same as slot 0.
     */
    @Override
    public String toString() {
        return "ServerNode{" +
                "nodeMgrIp='" + nodeMgrIp + '\'' +
                ", zkDiskEsn='" + zkDiskEsn + '\'' +
                ", zkType='" + zkType + '\'' +
                ", zkDiskSlot=" + zkDiskSlot +
                ", zkPartition='" + zkPartition + '\'' +
                '}';
    }

    public String getNodeMgrIp() {
        return nodeMgrIp;
    }

    public void setNodeMgrIp(String nodeMgrIp) {
        this.nodeMgrIp = nodeMgrIp;
    }

    public String getZkDiskEsn() {
        return zkDiskEsn;
    }

    public void setZkDiskEsn(String zkDiskEsn) {
        this.zkDiskEsn = zkDiskEsn;
    }

    public String getZkType() {
        return zkType;
    }

    public void setZkType(String zkType) {
        this.zkType = zkType;
    }

    public int getZkDiskSlot() {
        return zkDiskSlot;
    }

    public void setZkDiskSlot(int zkDiskSlot) {
        this.zkDiskSlot = zkDiskSlot;
    }

    public String getZkPartition() {
        return zkPartition;
    }

    public void setZkPartition(String zkPartition) {
        this.zkPartition = zkPartition;
    }
}
