/*
 * Describes a management cluster as a name plus a list of per-node entries. Each entry holds a
 * node management IP, a zkType value, and the zkDiskEsn and zkDiskSlot of a disk.
 */
package com.huawei.dm.tools.bean.fsm;

import java.util.List;

public class ManagerCluster {
    private String clusterName;
    private List<ServerList> serverList;

    /**
     * A non-static inner class, so each entry must be created through an enclosing ManagerCluster
     * (cluster.new ServerList()). Inside this class the name means this nested type, not the
     * top-level ServerList of the same package.
     */
    public class ServerList {
        private String zkType; // ETCD
        private String zkDiskEsn;
        private String nodeMgrIp;
        /**
         * An int, so an entry whose slot was never set reads as slot 0.
         */
        private int zkDiskSlot;

        public void setZkType(String zkType) {
            this.zkType = zkType;
        }

        public String getZkType() {
            return this.zkType;
        }

        public void setZkDiskEsn(String zkDiskEsn) {
            this.zkDiskEsn = zkDiskEsn;
        }

        public String getZkDiskEsn() {
            return this.zkDiskEsn;
        }

        public void setNodeMgrIp(String nodeMgrIp) {
            this.nodeMgrIp = nodeMgrIp;
        }

        public String getNodeMgrIp() {
            return this.nodeMgrIp;
        }

        public void setZkDiskSlot(int zkDiskSlot) {
            this.zkDiskSlot = zkDiskSlot;
        }

        public int getZkDiskSlot() {
            return this.zkDiskSlot;
        }

    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return this.clusterName;
    }

    public void setServerList(List<ServerList> serverList) {
        this.serverList = serverList;
    }

    public List<ServerList> getServerList() {
        return this.serverList;
    }

}
