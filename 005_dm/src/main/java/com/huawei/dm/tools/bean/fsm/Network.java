/*
 * Describes one network of a deployment: its scenario, network type, transfer protocol, bond mode,
 * roceFlowType, IP version, per-node IP count and a list of IpList entries. Its fastjson keys are
 * snake_case for all fields but scenario. Entries can be set as a whole list or appended one at a
 * time through addIpList.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * roceFlowType and ipNum start at 1 rather than 0, so a Network built in code without setting them
 * still carries flow type 1 and one IP per node. ipVersion starts at 0, which is neither of the
 * documented codes, 1 for IPv4 and 2 for IPv6.
 */
public class Network {

    /**
     * 部署场景
     */
    private String scenario;


    /**
     * 网络类型
     */
    @JSONField(name = "network_type")
    private String networkType;

    /**
     * 传输协议(_rdma _tcp)
     */
    @JSONField(name = "transfer_protocol")
    private String transferProtocol;

    /**
     * 网口绑定模式
     */
    @JSONField(name = "bond_mode")
    private String bondMode;

    /**
     * 网口是否扁平化部署
     */
    @JSONField(name = "roce_flow_type")
    private int roceFlowType = 1;
    /**
     * ip类型(1:ipv4, 2:ipv6)
     */
    @JSONField(name = "ip_version")
    private int ipVersion;

    /**
     * 每个节点的ip数量
     */
    @JSONField(name = "ip_num")
    private int ipNum = 1 ;

    /**
     * Each entry holds either a single address or a segment, together with its own prefix and
     * gateway.
     */
    @JSONField(name = "ip_list")
    private List<IpList> ipList;

    @Override
    public String toString() {
        return "Network{" +
                "scenario='" + scenario + '\'' +
                ", networkType='" + networkType + '\'' +
                ", transferProtocol='" + transferProtocol + '\'' +
                ", bondMode='" + bondMode + '\'' +
                ", ipVersion=" + ipVersion +
                ", ipList=" + ipList +
                '}';
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public String getScenario() {
        return scenario;
    }

    public int getRoceFlowType() {
        return roceFlowType;
    }

    public void setRoceFlowType(int roceFlowType) {
        this.roceFlowType = roceFlowType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setTransferProtocol(String transferProtocol) {
        this.transferProtocol = transferProtocol;
    }

    public String getTransferProtocol() {
        return transferProtocol;
    }

    public void setBondMode(String bondMode) {
        this.bondMode = bondMode;
    }

    public String getBondMode() {
        return bondMode;
    }

    public void setIpVersion(int ipVersion) {
        this.ipVersion = ipVersion;
    }

    public int getIpVersion() {
        return ipVersion;
    }

    public int getIpNum() {
        return ipNum;
    }

    public void setIpNum(int ipNum) {
        this.ipNum = ipNum;
    }

    public void setIpList(List<IpList> ipList) {
        this.ipList = ipList;
    }

    public List<IpList> getIpList() {
        return ipList;
    }

    /**
     * A null or empty list is replaced with a new ArrayList before adding, so an empty list handed
     * to setIpList is dropped rather than filled. Otherwise the entry is appended at the end.
     */
    public void addIpList(IpList ipList) {
        if (CollectionUtils.isEmpty(this.ipList)) {
            this.ipList = new ArrayList<>();
        }
        this.ipList.add(ipList);
    }
}
