/*
 * Record for one disk placed under storage management, linking its mount directory and type to the
 * share and quota identifiers created for it.
 */
package com.huawei.rest.model;

import javax.persistence.Table;
import lombok.Data;

@Data
@Table(name = "system_share_config")
public class SystemShareConfig {
    /**
     * 主键
     */
    private Integer id;

    /**
     * 需要进行存储管理的硬盘
     */
    private String name;

    /**
     * 挂载点目录
     */
    private String mntDir;

    /**
     * 硬盘类型
     */
    private String shareType;

    /**
     * 共享名称
     */
    private String shareName;

    /**
     * 共享id
     */
    private String shareId;

    /**
     * 配额id
     */
    private String quotaId;

    /**
     * Has no comment of its own but gets the same generated getter and setter as the other fields.
     */
    private String groupName;
}
