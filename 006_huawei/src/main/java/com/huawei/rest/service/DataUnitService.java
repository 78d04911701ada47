/*
 * Declares data unit operations: add by IP and area id, delete and get by id, plus helpers that
 * fill in space figures and check node switches.
 */
package com.huawei.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.DataUnitInfo;

public interface DataUnitService {

    CommonResponse addDataUnit(String dataUnitIp, String disAreaId);

    CommonResponse deleteDataUnit(String dataUnitId);

    CommonResponse getDataUnit(String dataUnitId);

    /**
     * Returns nothing, so any result has to be written into the DataUnitInfo passed in.
     */
    void getDataUnitSpaceInfos(JSONArray clusterNodeInfos, DataUnitInfo dataUnitInfo);

    /**
     * addChange selects between the add case and the delete case of the check.
     */
    void addOrDeleteNodeSwitchCheck(String nodeIp, boolean addChange);
}
