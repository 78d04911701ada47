/*
 * Answers GET on /cluster/servers with the JSON array obtained from the TaskService singleton.
 * POST, PUT and DELETE return an empty RestResult.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONArray;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.TaskService;

/**
 * get clusters ip
 *
 */
@Restful(url = "/cluster/servers")
public class ClusterServers implements ResourceOperator {
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        // The array is fetched anew on every request and set as the response body unchanged.
        JSONArray jsonArray = TaskService.getInstance().getClusterServers();
        result.setJson(jsonArray);
        return result;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }
}
