/*
 * Holds one network port's IP, name and netmask, each starting as an empty string, and reports
 * whether all three have been filled in.
 */
package com.huawei.dm.tools.bean;

/**
 * Ip地址信息
 */
public class Port {

    private String ip = "";

    private String portName = "";

    private String netmask = "";

    public void setIp(String ipAdress) {
        this.ip = ipAdress;
    }

    public void setPort(String name) {
        this.portName = name;
    }

    public void setNetmask(String ipAdress) {
        this.netmask = ipAdress;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return portName;
    }

    public String getNetmask() {
        return netmask;
    }

    /**
     * 端口是否完成
     *
     * @return IP、端口名和掩码是否都已填写
     */
    public boolean isCompleted() {
        // A null passed to any setter makes this throw NullPointerException rather than return
        // false.
        return !ip.equals("") && !portName.equals("") && !netmask.equals("");
    }

}
