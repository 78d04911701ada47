/*
 * Handles GET on the servers path by handing the request's JSON parameters to a
 * CheckServersService, whose RestResult becomes the response unchanged. Modify, delete and create
 * return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.CheckServersService;

@Restful(url = "/deployment/servers")
public class DeploymentAutoDiscoverOperator implements ResourceOperator {

    /**
     * 自动发现服务器信息
     *
     * @param requestInfo 请求信息
     * @return RestResult
     * @throws RestException REST异常
     */
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject requestParams = requestInfo.getRequestJsonObject();
        // A new service instance is created per request, so no discovery state is kept in this
        // operator between calls.
        CheckServersService checkServersService = new CheckServersService();
        return checkServersService.getRestResult(requestParams);
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Returns null; discovery is offered only through getResource.
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        return null;
    }
}
