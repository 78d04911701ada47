/*
 * Holds a deployment status report, with snake_case JSON names mapped onto fields through
 * fastjson's JSONField. Overall state (status, phase, percent) sits beside a list of per-step
 * Detail entries, and getDetailByStep picks one of them by step name.
 */
package com.huawei.dm.tools.bean.deploymanager;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 部署状态
 */
public class DeployStatus {

    /**
     * Fastjson reads and writes this field as "lld_name"; the other JSONField names work the same
     * way, and fields without one use their own names.
     */
    @JSONField(name = "lld_name")
    private String lldName;

    @JSONField(name = "float_ip")
    private String floatIp;

    @JSONField(name = "cluster_name")
    private String clusterName;

    @JSONField(name = "total_status")
    private String totalStatus;

    private String phase;

    /**
     * A primitive int, so it reads 0 when the JSON does not supply it.
     */
    @JSONField(name = "total_percent")
    private int totalPercent;

    private List<Detail> details;

    public void setLldName(String lldName) {
        this.lldName = lldName;
    }

    public String getLldName() {
        return lldName;
    }

    public void setFloatIp(String floatIp) {
        this.floatIp = floatIp;
    }

    public String getFloatIp() {
        return floatIp;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public String getTotalStatus() {
        return totalStatus;
    }

    public void setTotalStatus(String totalStatus) {
        this.totalStatus = totalStatus;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public int getTotalPercent() {
        return totalPercent;
    }

    public void setTotalPercent(int totalPercent) {
        this.totalPercent = totalPercent;
    }

    /**
     * Scans details in order and returns the first entry whose step equals the argument, or null
     * if none does. details must already be set, because a null list throws NullPointerException,
     * and equals is called on each entry's step, so an entry with a null step also throws.
     */
    public Detail getDetailByStep(String step) {
        return details.stream().filter(detail -> detail.getStep().equals(step)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        // Prints only the LLD name, float IP, cluster name and total status, one per line after a
        // header line; phase, percent and details are left out.
        return "DeployStatus " + System.lineSeparator()
                + " lld_name=" + lldName + System.lineSeparator()
                + " float_ip=" + floatIp + System.lineSeparator()
                + " cluster_name=" + clusterName + System.lineSeparator()
                + " total_status=" + totalStatus;
    }
}
