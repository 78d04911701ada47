/*
 * Normalizes disk type labels, in Chinese and English forms, to internal disk codes through a
 * label-to-code map built on the first lookup. Many labels share one code. BLANK maps the empty
 * label to "none", so a blank cell is not treated as unknown.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

/**
 * 磁盘类型版本差异枚举
 */
public enum DiskEnum {
    /**
     * 中文枚举数据
     */
    SAS_DISK("SAS盘", "sas_disk"),
    /**
     * 英文枚举数据
     */
    SAS_DISK_EN("SAS", "sas_disk"),
    SATA_DISK("SATA盘", "sata_disk"),
    SATA_DISK_EN("SATA", "sata_disk"),
    SSD_DISK("SSD盘", "ssd_disk"),
    SSD_DISK_EN("SSD", "ssd_disk"),
    SSD_CARD("SSD卡&NVMe SSD", "ssd_card"),
    SSD_CARD_EN("SSD Card&NVMe SSD", "ssd_card"),
    SSD_CARD_NVME_EN("NVMe SSD", "ssd_card"),
    SSD_CARD_NVME("NVMe SSD卡", "ssd_card"),
    SYS_DISK("SYS", "sys_disk"),
    /**
     * 英文
     */
    SYS_DISK_EN("SYS", "sys_disk"),
    SATA_HDD("SATA HDD", "sata_disk"),
    SAS_HDD("SAS HDD", "sas_disk"),
    SAS_SSD("SAS SSD", "ssd_disk"),
    M2_SSD("M2 SSD","m2_disk"),
    /**
     * 系统盘分区中文
     */
    SYS("系统盘", "sys_disk"),
    /**
     * 系统盘分区英文 首字母大写
     */
    SYS_EN("System disk partition", "sys_disk"),
    /**
     * 系统盘分区英文 首字母小写
     */
    SYS_EN_LOW("system disk partition", "sys_disk"),
    NONE("none", "none"),
    BLANK("", "none");

    /**
     * Filled once by getValueByName from values(); later calls reuse it while it is non-empty.
     */
    private static Map<String, String> standardNameMap;

    private String name;
    private String value;

    DiskEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * The map copies names when it is built, so a name or value changed after the first lookup is
     * not seen by getValueByName.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * SYS_DISK and SYS_DISK_EN share the label "SYS". The later put replaces the earlier one, but
     * both carry "sys_disk", so the result is the same. An empty name gives "none" through BLANK;
     * an unknown label gives an empty string.
     */
    public static String getValueByName(String name) {
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (DiskEnum diskEnum : values()) {
                standardNameMap.put(diskEnum.getName(), diskEnum.getValue());
            }
        }
        return standardNameMap.getOrDefault(name, "");
    }
}
