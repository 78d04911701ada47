/*
 * Holds the servers of a VBS client as a list that is set and read whole; each server has a bus IP
 * and an int node type.
 */
package com.huawei.dm.tools.bean.fsm;

import java.util.List;

public class VbsClient {
    private List<Servers> servers;
    
    public void setServers(List<Servers> servers) {
          this.servers = servers;
    }
    
    public List<Servers> getServers() {
          return this.servers;
    }
    
    /**
     * Servers is a non-static inner class, so each instance is tied to a VbsClient and is built as
     * client.new Servers().
     */
    public class Servers {
        private String nodeMgrIp;
        private int nodeType;
    
        public void setNodeMgrIp(String nodeMgrIp) {
             this.nodeMgrIp = nodeMgrIp;
        }
    
        public String getNodeMgrIp() {
             return this.nodeMgrIp;
        }
    
        public void setNodeType(int nodeType) {
             this.nodeType = nodeType;
        }
    
        public int getNodeType() {
             return this.nodeType;
        }
    }
}
