package com.huawei.dm.tools.bean.oamu;

/**
 * NTP servers (comma separated) and time zone that the NTP step configures on the cluster.
 */
public class NTPConfig {
    /**
     * One string holding all servers, separated by commas. Callers split it.
     */
    private String ip;

    private String timeZone;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
