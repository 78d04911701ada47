/*
 * Gathers high-availability settings: the HA and network modes, the primary, standby and current
 * hosts, hardware info by key, and the external, internal and secondary external network
 * platforms. The two mode strings decide what the getters return and which platform checks
 * isHaInfoCompleted runs. The value "single" folds the standby host onto the primary and the
 * internal platform onto the external one. setHaMode pushes the HA mode into the external and
 * internal platforms to keep them in step with this object.
 */
package com.huawei.dm.tools.bean;

import java.util.HashMap;
import java.util.Map;

public class HaInfo {
    private String haMode = "";
    private String networkMode = "";
    private String productSeries = "";

    private String solutionScenes="generic";
    /**
     * whether be preinstalled
     */
    private boolean isPreinstall = false;

    private Host hostPrimary = new Host();
    private Host hostStandby = new Host();
    private Host currentHost = new Host();


    private Map<String, HardwareInfo> hardwareInfoMap = new HashMap<>();

    private NetworkPlatform networkPlatformExternal = new NetworkPlatform();
    private NetworkPlatform networkPlatformInternal = new NetworkPlatform();

    private NetworkPlatform secondaryNetworkPlatformExternal = new NetworkPlatform();

    private boolean isNewFusionBlockScene=true;
    public boolean isNewFusionBlockScene() {
        return isNewFusionBlockScene;
    }

    public void setNewFusionBlockScene(boolean isBlock) {
        this.isNewFusionBlockScene = isBlock;
    }

    public boolean isPreinstall() {
        return isPreinstall;
    }

    public void setPreinstall(boolean isPreinstall) {
        this.isPreinstall = isPreinstall;
    }

    public String getHaMode() {
        return haMode;
    }

    public String getNetworkMode() {
        return networkMode;
    }

    public String getSolutionScenes() {
        return solutionScenes;
    }


    public void setSolutionScenes(String solutionScenes) {
        this.solutionScenes = solutionScenes;
    }



    /**
     * The secondary external platform is not given the mode here.
     */
    public void setHaMode(String haMode) {
        this.haMode = haMode;
        networkPlatformExternal.setHaMode(haMode);
        networkPlatformInternal.setHaMode(haMode);
    }

    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }


    public Host getHostPrimary() {
        return hostPrimary;
    }

    public Host getHostStandby() {
        // With the default empty haMode the separate standby host is returned, and only "single"
        // maps it to the primary; haMode must be non-null.
        if (haMode.equals("single")) {
            return hostPrimary;
        }
        return hostStandby;
    }

    public NetworkPlatform getNetworkPlatformExternal() {
        return networkPlatformExternal;
    }

    public NetworkPlatform getSecondaryNetworkPlatformExternal() {
        return secondaryNetworkPlatformExternal;
    }

    public void setSecondaryNetworkPlatformExternal(NetworkPlatform secondaryNetworkPlatformExternal) {
        this.secondaryNetworkPlatformExternal = secondaryNetworkPlatformExternal;
    }

    public NetworkPlatform getNetworkPlatformInternal() {
        // In single network mode callers get the external platform, so changes made through this
        // getter land on that platform.
        if (networkMode.equals("single")) {
            return networkPlatformExternal;
        }
        return networkPlatformInternal;
    }

    public String getProductSeries() {
        return productSeries;
    }

    public void setProductSeries(String productSeries) {
        this.productSeries = productSeries;
    }

    /**
     * For example, networkMode single with haMode double needs the external primary and standby,
     * while single with any other haMode falls through and needs only the external primary. The
     * default empty networkMode returns false, and so does double with an haMode other than single
     * or double.
     */
    public boolean isHaInfoCompleted() {
        if (networkMode.equals("double") && haMode.equals("double")) {
            return (networkPlatformExternal.isPrimaryCompleted() && networkPlatformExternal.isStandbyCompleted()
                    && networkPlatformInternal.isPrimaryCompleted()
                    && networkPlatformInternal.isStandbyCompleted()
            );
        }

        if (networkMode.equals("double") && haMode.equals("single")) {
            return (networkPlatformExternal.isPrimaryCompleted() && networkPlatformInternal.isPrimaryCompleted());
        }

        if (networkMode.equals("single") && haMode.equals("double")) {
            return (networkPlatformExternal.isPrimaryCompleted() && networkPlatformExternal.isStandbyCompleted());
        }

        if (networkMode.equals("single")) {
            return networkPlatformExternal.isPrimaryCompleted();
        }
        return false;
    }


    public void setHostPrimary(Host hostPrimary) {
        this.hostPrimary = hostPrimary;
    }

    public void setHostStandby(Host hostStandby) {
        this.hostStandby = hostStandby;
    }


    /**
     * Returns the live map, so a caller's puts and removes change this object's contents.
     */
    public Map<String, HardwareInfo> getHardwareInfoMap() {
        return hardwareInfoMap;
    }

    public void setHardwareInfoMap(Map<String, HardwareInfo> hardwareInfoMap) {
        this.hardwareInfoMap = hardwareInfoMap;
    }

    public Host getCurrentHost() {
        return currentHost;
    }

    public void setCurrentHost(Host currentHost) {
        this.currentHost = currentHost;
    }


}
