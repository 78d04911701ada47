/*
 * Holds one cluster's system configuration: switches, callback and management addresses, the
 * floating IP, cloud and area identifiers, storage credentials, and the default file system name
 * and id.
 */
package com.huawei.rest.model;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

@Data
public class SystemConfig {

    /**
     * 主键
     */
    @JSONField(serialize = false)
    private Long id = 0l;

    /**
     * 集群id
     */
    private String clusterId;

    /**
     * 系统管理开关
     */
    private String systemSwitch;

    /**
     * 返回告警信息开关
     */
    private String alarmOn;

    /**
     * 存储告警推送云中心地址
     */
    private String dsmpUrl;

    /**
     * 三方云平台接收存储告警地址
     */
    private String alarmUrl;

    /**
     * 存储集群名称
     */
    private String clusterName;

    /**
     * 边缘节点唯一标识分区号+id
     */
    private String areaCode;

    /**
     * 存储管理平台clientUrl
     */
    private String storageUrl;

    /**
     * 外接第三方分布式存储平台开关
     */
    private String thirdPartySwitch;

    /**
     * 浮动ip
     */
    private String floatIp;

    /**
     * 三方云id
     */
    private String cloudId;

    /**
     * 认证accesskeyid
     */
    private String storageKeyId;

    /**
     * 认证秘钥accesskey
     */
    private String storageKey;

    /**
     * 用户名
     */
    private String storageUsername;

    /**
     * 用户密码
     */
    private String storagePassword;

    /**
     * 存储默认文件系统名称
     */
    private String fileSystemName;

    /**
     * 存储默认文件系统id
     */
    private String fileSystemId;
}
