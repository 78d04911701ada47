/*
 * Pairs an iSCSI IP and port with a list of node management IPs. The @JSONField names repeat the
 * field names, so the JSON keys stay camelCase, unlike the snake_case keys of the sibling beans.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class IscsiPortDto {

    @JSONField(name = "iscsiIp")
    private String iscsiIp;

    /**
     * The port is held as text, so it is neither parsed nor range-checked here.
     */
    @JSONField(name = "iscsiPort")
    private String iscsiPort;

    @JSONField(name = "nodeMgrIps")
    private List<String> nodeMgrIps;

    public String getIscsiIp() {
        return iscsiIp;
    }

    public void setIscsiIp(String iscsiIp) {
        this.iscsiIp = iscsiIp;
    }

    public String getIscsiPort() {
        return iscsiPort;
    }

    public void setIscsiPort(String iscsiPort) {
        this.iscsiPort = iscsiPort;
    }

    public List<String> getNodeMgrIps() {
        return nodeMgrIps;
    }

    /**
     * Stores the given list reference as is; there is no append helper.
     */
    public void setNodeMgrIps(List<String> nodeMgrIps) {
        this.nodeMgrIps = nodeMgrIps;
    }

    @Override
    public String toString() {
        return "IscsiPortDto{" +
                "iscsiIp='" + iscsiIp + '\'' +
                ", iscsiPort=" + iscsiPort +
                ", nodeMgrIps=" + nodeMgrIps +
                '}';
    }
}
