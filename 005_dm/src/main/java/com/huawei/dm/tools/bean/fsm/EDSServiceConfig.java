/*
 * Groups an action code, a storage pool id, a list of server IPs and a list of service type codes.
 * Its fastjson keys are snake_case except action, which keeps its field name. The IP list has no
 * setter and is built only through addServerIpList, while the service type list is set whole.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class EDSServiceConfig {

    /**
     * Held as Integer, so it is null until set rather than 0; no meaning for its values is defined
     * in this class.
     */
    private Integer action;

    /**
     * 存储池ID
     */
    @JSONField(name = "storage_pool_id")
    private Integer storagePoolId;

    /**
     * ip数组
     */
    @JSONField(name = "server_ip_list")
    private List<String> serverIpList;

    /**
     * 业务类型
     */
    @JSONField(name = "service_type_list")
    private List<Integer> serviceTypeList;

    public Integer getAction() {
        return action;
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public Integer getStoragePoolId() {
        return storagePoolId;
    }

    public void setStoragePoolId(Integer storagePoolId) {
        this.storagePoolId = storagePoolId;
    }

    public List<String> getServerIpList() {
        return serverIpList;
    }

    /**
     * The list is created only on the first call, while it is still null. Duplicates are kept, so
     * an IP added twice appears twice.
     */
    public void addServerIpList(String ip) {
        if (this.serverIpList == null) {
            this.serverIpList = new ArrayList<>();
        }
        this.serverIpList.add(ip);
    }

    public List<Integer> getServiceTypeList() {
        return serviceTypeList;
    }

    public void setServiceTypeList(List<Integer> serviceTypeList) {
        this.serviceTypeList = serviceTypeList;
    }

    @Override
    public String toString() {
        return "EDSServiceConfig{" +
                "action='" + action + '\'' +
                ", storagePoolId='" + storagePoolId + '\'' +
                ", serverIpList=" + serverIpList +
                ", serviceTypeList=" + serviceTypeList +
                '}';
    }
}
