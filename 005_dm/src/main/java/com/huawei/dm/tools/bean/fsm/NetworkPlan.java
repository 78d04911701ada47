/*
 * Records the storage network choices: whether the storage network is isolated, plus the protocol
 * and the mode for the front end and for the back end.
 */
package com.huawei.dm.tools.bean.fsm;

public class NetworkPlan {
    // 存储网络是否隔离
    private boolean isStorageNetworkIsolation;
    // 前端协议
    private String storageFrontProtocol;
    // 前端网络模式
    private String storageFrontMode;
    // 后端协议
    private String storageBackendProtocol;
    // 后端网络模式
    private String storageBackendMode;

    /**
     * The getter is isStorageNetworkIsolation and the setter is setStorageNetworkIsolation, so the
     * bean property is storageNetworkIsolation, not the field name with its "is" prefix. JSON
     * mapping through these accessors uses that shorter name, and an unset flag reads false.
     */
    public boolean isStorageNetworkIsolation() {
        return isStorageNetworkIsolation;
    }

    public void setStorageNetworkIsolation(boolean isStorageNetworkIsolation) {
        this.isStorageNetworkIsolation = isStorageNetworkIsolation;
    }

    public String getStorageFrontProtocol() {
        return storageFrontProtocol;
    }

    public void setStorageFrontProtocol(String storageFrontProtocol) {
        this.storageFrontProtocol = storageFrontProtocol;
    }

    public String getStorageFrontMode() {
        return storageFrontMode;
    }

    public void setStorageFrontMode(String storageFrontMode) {
        this.storageFrontMode = storageFrontMode;
    }

    public String getStorageBackendProtocol() {
        return storageBackendProtocol;
    }

    public void setStorageBackendProtocol(String storageBackendProtocol) {
        this.storageBackendProtocol = storageBackendProtocol;
    }

    public String getStorageBackendMode() {
        return storageBackendMode;
    }

    public void setStorageBackendMode(String storageBackendMode) {
        this.storageBackendMode = storageBackendMode;
    }
}
