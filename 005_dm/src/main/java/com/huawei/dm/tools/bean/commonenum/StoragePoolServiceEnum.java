/*
 * Maps storage pool service labels to service codes "1" through "5" through a label-to-code map
 * built on the first lookup. Several labels can share one code, and an unknown label gives an
 * empty string.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

public enum StoragePoolServiceEnum {
    // 中文枚举
    BLOCK_SERVICE("块", "1"),
    // 大写英文枚举
    BLOCK_SERVICE_EN("Block", "1"),
    /**
     * 小写英文枚举
     */
    BLOCK_SERVICE_EN_LOW("block","1"),
    FILE_SERVICE("文件", "2"),
    OBJECT_SERVICE("对象", "3"),
    HDFS_SERVICE("大数据", "4"),
    //中文枚举
    CONVERGE_SERVICE("融合", "5"),
    //大写英文枚举
    CONVERGE_SERVICE_EN("Converged", "5"),
    /**
     * 小写英文枚举
     */
    CONVERGE_SERVICE_EN_LOW("converged", "5");

    private String name;
    private String value;
    private static Map<String, String> standardNameMap;

    public String getName() {
        return name;
    }

    /**
     * The map copies names when it is built, so renaming a constant after the first lookup does
     * not change getValueByName results.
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

    StoragePoolServiceEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Exact match only. Block and converged each have a capitalized and a lowercase English
     * constant, while file, object and big data exist only as Chinese labels, so "File" returns an
     * empty string, as any unknown name does.
     */
    public static String getValueByName(String name) {
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (StoragePoolServiceEnum storagePoolServiceEnum : values()) {
                standardNameMap.put(storagePoolServiceEnum.getName(), storagePoolServiceEnum.getValue());
            }
        }
        return standardNameMap.getOrDefault(name, "");
    }
}
