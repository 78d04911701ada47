/*
 * Serves GET on the deploy-service-task log path by passing the request's "management_internal_ip"
 * to the shared TaskService instance and returning its JSON as the response. The other three verbs
 * return an empty RestResult without doing anything.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.TaskService;

@Restful(url = "/deploy_manager/deploy_service_task_log")
public class DeployServiceTaskLog implements ResourceOperator {

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();

        JSONObject paramObject = requestInfo.getRequestJsonObject();

        // The log is selected by node management IP; a missing parameter is passed on as null.
        JSONObject jsonObject = TaskService.getInstance().getDeployServiceTaskLog(
                paramObject.getString("management_internal_ip"));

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
