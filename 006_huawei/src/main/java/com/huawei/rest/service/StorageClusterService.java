/*
 * Declares reads of storage cluster state as fastjson values or counts, cluster setup through
 * initCluster, and writes of alarm and monitoring thresholds from one request type. Methods such
 * as assembleNodeConfig and refreshNodeInfo return nothing, so they act on state held by the
 * implementation.
 */
package com.huawei.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.ClusterInfo;
import com.huawei.rest.model.Product;
import com.huawei.rest.model.req.AlarmThresholdSetRequest;

public interface StorageClusterService {

    ClusterInfo initCluster();

    Product getProduct();

    JSONObject getCapacity();

    JSONArray getClusterServers();

    int getCIFSShareCount();

    int getNFSShareCount();

    int getNameSpaceNum();

    JSONArray getNameSpace();

    /**
     * Paged form of getNameSpace that takes an offset and a limit.
     */
    JSONArray getNameSpace(int offset, int limit);

    void assembleNodeConfig();

    String getClusterStatus();

    String transferStatus(String status);

    JSONObject getAllDisk();

    JSONArray getAgentNodeInfo();

    JSONArray getNodeInfo();

    void setAlarmThreshold(AlarmThresholdSetRequest alarmThresholdSetRequest);

    void setMonitoringThreshold(AlarmThresholdSetRequest alarmThresholdSetRequest);

    void refreshNodeInfo();

    /**
     * Tests a single JSON object for the storage role.
     */
    boolean isStorageRole(JSONObject object);

}
