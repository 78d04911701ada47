/*
 * Declares disk lookups: one named disk on a node as a CommonResponse, or the raw disk data for a
 * node IP as a JSONArray.
 */
package com.huawei.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.huawei.rest.model.CommonResponse;

public interface DiskQueryService {

    CommonResponse diskQuery(String nodeId, String diskName);

    JSONArray queryDiskInfoByNodeIp(String nodeIp);
}
