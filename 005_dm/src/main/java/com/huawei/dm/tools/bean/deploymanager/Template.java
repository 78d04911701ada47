/*
 * Groups a named template, its path and SHA value with the FusionStorage cluster configs that
 * belong to it. The list is created on first use by either add method.
 */
package com.huawei.dm.tools.bean.deploymanager;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板
 */
public class Template {
    private String name;

    private String path;

    private String shaNum;

    private List<FusionStorage> fusionStorage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getShaNum() {
        return shaNum;
    }

    public void setShaNum(String shaNum) {
        this.shaNum = shaNum;
    }

    /**
     * Returns null if neither setFusionStorages nor addFusionStorages has been called.
     */
    public List<FusionStorage> getFusionStorage() {
        return fusionStorage;
    }

    /**
     * Appends to any existing entries instead of replacing them, so calling it twice with the same
     * list stores each cluster twice. A null argument makes addAll throw.
     */
    public void setFusionStorages(List<FusionStorage> fusionStorage) {
        if (this.fusionStorage == null) {
            this.fusionStorage = new ArrayList<>();
        }
        this.fusionStorage.addAll(fusionStorage);
    }

    public void addFusionStorages(FusionStorage fusionStorages) {
        if (this.fusionStorage == null) {
            this.fusionStorage = new ArrayList<>();
        }
        this.fusionStorage.add(fusionStorages);
    }
}
