/*
 * A begin and end IP pair that IpList uses for an address range, under the fastjson keys begin_ip
 * and end_ip.
 */
package com.huawei.dm.tools.bean.fsm;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Both ends are plain strings, with no check that they share an IP version or that beginIp comes
 * before endIp.
 */
public class IpSegment {

    /**
     * 起始IP
     */
    @JSONField(name = "begin_ip")
    private String beginIp;

    /**
     *结束IP
     */
    @JSONField(name = "end_ip")
    private String endIp;

    public void setBeginIp(String beginIp) {
        this.beginIp = beginIp;
    }

    public String getBeginIp() {
        return beginIp;
    }

    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }

    public String getEndIp() {
        return endIp;
    }

    @Override
    public String toString() {
        return "IpSegment{" +
                "beginIp='" + beginIp + '\'' +
                ", endIp='" + endIp + '\'' +
                '}';
    }
}
