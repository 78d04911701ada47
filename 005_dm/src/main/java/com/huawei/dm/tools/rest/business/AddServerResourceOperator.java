/*
 * Handles POST on the server-connection URL by passing the request and its JSON body to a new
 * AddServerService, while the other verbs do nothing.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.AddServerService;

/**
 * add Nodes
 *
 * TestConnectionResourceOperator claims the same URL; the higher priority makes this one serve it
 * whatever order the classes are found in.
 */
@Restful(url = "/deployment/server_connection", pri = 1)
public class AddServerResourceOperator implements ResourceOperator {
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        // GET, PUT and DELETE return null rather than an empty RestResult.
        return null;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        // The returned RestResult carries no data, and nothing from addServer is copied into it.
        RestResult result = new RestResult();
        JSONObject paramObject = requestInfo.getRequestJsonObject();
        AddServerService addServerService = new AddServerService();
        //调用接口
        addServerService.addServer(requestInfo,paramObject);
        return result;
    }
}
