/*
 * Serves GET on the deploy-service-task path by passing the request's "service_type" value to the
 * shared TaskService instance and returning the JSON it builds unchanged. The modify, delete and
 * create verbs do no work and return an empty RestResult.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.TaskService;

/**
 * the class DeployServiceTask
 *
 */
@Restful(url = "/deploy_manager/deploy_service_task")
public class DeployServiceTask implements ResourceOperator {

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();

        // The parameters arrive as a JSON object; a missing "service_type" reaches TaskService as
        // null.
        JSONObject paramObject = requestInfo.getRequestJsonObject();

        JSONObject jsonObject = TaskService.getInstance().getDeployServiceTask(
                paramObject.getString("service_type"));

        result.setJson(jsonObject);
        return result;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {

        // No change is made; an empty result is returned.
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
