/*
 * Holds one control cluster's description: its name, its server nodes and its arbitration
 * settings. The third-party arbitration address is kept twice, once as the single arbServer string
 * and once as separate arbIp and arbPort fields. Jackson reading drops unknown JSON keys because
 * of the class annotation, and fastjson writing leaves out arbIp and arbPort. Nodes can be set as
 * a whole list or appended one at a time through addServerList.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Jackson by default throws on a JSON key that matches no property; this annotation makes it skip
 * such keys instead.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ControlCluster {

    /**
     * 控制集群集群名
     */
    private String clusterName;

    /**
     * 控制集群节点
     */
    private List<ServerNode> serverList;

    /**
     * 仲裁方式
     */
    private String arbType;

    /**
     * 第三方仲裁IP
     */
    private String arbServer;

    /**
     * 第三方仲裁IP
     */
    @JSONField(serialize = false)
    private String arbIp;

    /**
     * 第三方仲裁PORT
     */
    @JSONField(serialize = false)
    private String arbPort;

    @Override
    public String toString() {
        return "ControlCluster{" +
                "clusterName='" + clusterName + '\'' +
                ", serverList=" + serverList +
                ", arbType='" + arbType + '\'' +
                ", arbServer='" + arbServer + '\'' +
                '}';
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public List<ServerNode> getServerList() {
        return serverList;
    }

    public void setServerList(List<ServerNode> serverList) {
        this.serverList = serverList;
    }

    public String getArbType() {
        return arbType;
    }

    public void setArbType(String arbType) {
        this.arbType = arbType;
    }

    public String getArbServer() {
        return arbServer;
    }

    public void setArbServer(String arbServer) {
        this.arbServer = arbServer;
    }

    public String getArbIp() {
        return arbIp;
    }

    public void setArbIp(String arbIp) {
        this.arbIp = arbIp;
    }

    public String getArbPort() {
        return arbPort;
    }

    public void setArbPort(String arbPort) {
        this.arbPort = arbPort;
    }

    /**
     * A new list is created when the current one is null or empty. An empty list passed in through
     * setServerList is therefore replaced rather than filled, and a caller still holding that list
     * won't see the added node.
     */
    public void addServerList(ServerNode serverNode) {
        if (CollectionUtils.isEmpty(this.serverList)) {
            this.serverList = new ArrayList<>();
        }
        this.serverList.add(serverNode);
    }
}
