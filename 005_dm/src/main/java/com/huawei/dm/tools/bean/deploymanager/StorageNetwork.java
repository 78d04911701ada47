/*
 * Describes one network port used by the storage cluster, giving its network plane, IP address,
 * port name, subnet mask and gateway. FusionStorage keeps a list of these.
 */
package com.huawei.dm.tools.bean.deploymanager;

/**
 * 网卡配置
 */
public class StorageNetwork {

    private String netPlaneName;

    private String ip;

    private String portName;

    private String serviceMask;

    private String serviceGateway;

    @Override
    public String toString() {
        // Prints only ip, serviceMask and serviceGateway, each in single quotes, such as
        // StorageNetwork{ip='x', serviceMask='y', serviceGateway='z'}; netPlaneName and portName
        // are left out.
        return "StorageNetwork{"
                + "ip='"
                + ip + '\''
                + ", serviceMask='"
                + serviceMask + '\''
                + ", serviceGateway='"
                + serviceGateway + '\''
                + '}';
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getServiceMask() {
        return serviceMask;
    }

    public void setServiceMask(String serviceMask) {
        this.serviceMask = serviceMask;
    }

    public String getServiceGateway() {
        return serviceGateway;
    }

    public void setServiceGateway(String serviceGateway) {
        this.serviceGateway = serviceGateway;
    }

    public String getNetPlaneName() {
        return netPlaneName;
    }

    public void setNetPlaneName(String netPlaneName) {
        this.netPlaneName = netPlaneName;
    }
}
