/*
 * Lombok data holder for one node's identity, slot details, start time, usage and fault counts,
 * and load figures, tagged for table node_config.
 */
package com.huawei.rest.model;

import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "node_config")
public class NodeConfig {
    //结点名称
    private String nodeId;
    //结点ip
    private String nodeIp;
    //行方名称
    private String name;
    //槽位型号
    private String slotModel;
    //槽位类型
    private String slotType;
    //启动时间
    private String startTime;
    //空间使用率
    private Integer totalUsed;
    //磁盘踢出故障数
    private Integer totalKicked;
    //活动存储集数
    private String dataUnitCount;
    //是否属于该平台
    private String isExitPlatform;

    private String dataUnitId;
    private String cpuUsage;
    private String totalMemory;
    private String freeMemory;
    private String bytesIn;
    private String bytesOut;
}
