package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

/**
 * Security level of a storage pool: the Chinese and English labels of the template map to the
 * English level, which is also the name of the English constant.
 */
public enum SecurityEnum {
    // 中文枚举
    SERVER("服务器级", "server"),
    // 英文枚举
    SERVER_EN("server", "server"),
    CABINET("机柜级", "cabinet"),
    CABINET_EN("cabinet", "cabinet"),
    /**
     * Each level has a Chinese label and an English one. The English label equals the level
     * itself, so an English level also looks up to itself.
     */
    VNODE("vnode级", "vnode"),
    VNODE_EN("vnode", "vnode");

    private final String name;

    private final String level;

    private static Map<String, String> standardNameMap;

    SecurityEnum(String name, String level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Matching is exact; an unknown label returns an empty string.
     */
    public static String getLevel(String name) {
        // Built on the first call. Because values() is never empty, it is built only once. There
        // is no locking: concurrent builds produce equal content.
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (SecurityEnum securityEnum : values()) {
                standardNameMap.put(securityEnum.getName(), securityEnum.getLevel());
            }
        }
        return standardNameMap.getOrDefault(name, "");
    }
}
