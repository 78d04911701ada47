/*
 * Relates deployment scene labels, in Chinese and English, to scene codes, with several labels
 * sharing one code. A static label-to-code map is built lazily by whichever of getValueSet or
 * getValueByName runs first, and the other then reuses it. getAllDeployScenes reads the constants
 * directly and does not touch the map.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 配置部署场景中文、英文及面向组件编码
 */
public enum DeployScenesEnum {
    /**
     * 部署场景
     */
    GENERIC("通用", "generic"),
    VIDEO_SCENES("智能视图", "video_scenes"),
    ARCHIVE_SCENES("备份归档", "archive_scenes"),
    MEDIA_SCENES("媒资", "media"),
    GENERIC_EN("General", "generic"),
    /**
     * 智能视图与智能图像
     */
    VIDEO_SCENES_EN("Intelligent video and image", "video_scenes"),
    ARCHIVE_SCENES_EN("Backup and archiving", "archive_scenes"),
    MEDIA_SCENES_EN("Media", "media"),
    UVP_SCENES("uvp", "uvp_scenes");

    String name;

    String deployScenes;

    private static Map<String, String> map;

    DeployScenesEnum(String name, String deployScenes) {
        this.name = name;
        this.deployScenes = deployScenes;
    }

    /**
     * Returns a new set of the map's values, so shared codes collapse: nine constants yield five
     * codes. Changing the returned set does not change the map.
     */
    public static Set<String> getValueSet() {
        if (map == null || map.size() == 0) {
            map = new HashMap<>();
            for (DeployScenesEnum deployScenesEnum : DeployScenesEnum.values()) {
                map.put(deployScenesEnum.name, deployScenesEnum.deployScenes);
            }
        }
        return new HashSet<>(map.values());
    }

    /**
     * Exact label lookup that returns an empty string, not null, when nothing matches; "Media"
     * gives "media", but "media" gives "" because it is only a code.
     */
    public static String getValueByName(String name) {
        if (map == null || map.size() == 0) {
            map = new HashMap<>();
            for (DeployScenesEnum deployScenesEnum : DeployScenesEnum.values()) {
                map.put(deployScenesEnum.name, deployScenesEnum.deployScenes);
            }
        }
        return map.getOrDefault(name, "");
    }

    /**
     * 通过该方法可获取所有该枚举返回值
     *
     * @return deployScenesList
     */
    public static List<String> getAllDeployScenes() {
        // The set removes repeated codes before they are copied into a list, so the list holds the
        // same five codes as getValueSet, in no fixed order.
        Set<String> resultSet = new HashSet<>();
        for (DeployScenesEnum deployScenesEnum : DeployScenesEnum.values()) {
            resultSet.add(deployScenesEnum.getValue());
        }
        return new ArrayList<>(resultSet);
    }

    public String getValue() {
        return deployScenes;
    }
}
