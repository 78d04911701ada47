/*
 * Describes one sub-pool: the name of the pool above it, its PoolPara settings and the server
 * lists it draws on. The server lists are gathered either all at once through setServerList or one
 * entry at a time through addServerList.
 */
package com.huawei.dm.tools.bean.fsm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 特定子池（例如 SSD，SATA）
 */
public class StoragePool {
    /**
     * 上一层父池
     */
    private String parentPoolName;
    /**
     *  对应类别存储池的基本参数
     */
    private PoolPara poolPara;
    /**
     * 服务器资源列表
     */
    private List<ServerList> serverList;

    public PoolPara getPoolPara() {
        return poolPara;
    }

    public void setPoolPara(PoolPara poolPara) {
        this.poolPara = poolPara;
    }

    public List<ServerList> getServerList() {
        return serverList;
    }

    public void setServerList(List<ServerList> serverList) {
        this.serverList = serverList;
    }

    /**
     * Creates a fresh ArrayList when the list is null or empty, so an empty list handed in through
     * setServerList is dropped rather than filled. A non-empty list is appended to in place, and
     * whoever holds it sees the new entry.
     */
    public void addServerList(ServerList server) {
        if (CollectionUtils.isEmpty(this.serverList)){
            this.serverList = new ArrayList<>();
        }
        this.serverList.add(server);
    }

    public String getParentPoolName() {
        return parentPoolName;
    }

    public void setParentPoolName(String parentPoolName) {
        this.parentPoolName = parentPoolName;
    }

    @Override
    public String toString() {
        return "StoragePool{" +
                "parentPoolName='" + parentPoolName + '\'' +
                ", poolPara=" + poolPara +
                ", serverList=" + serverList +
                '}';
    }
}
