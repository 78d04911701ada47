/*
 * Ends a deployment. POST asks DeployFinishService whether every cluster has finished, then
 * completes the deployment and clears all ApplicationContext memory. It rejects the request with
 * error 48322169 unless the clusters are all finished or the body sets force to true. PUT skips
 * that check: it removes the stored deploy mode and resets memory through initMemForNext.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DeployFinishService;
import com.huawei.dm.tools.rest.service.DeployModeService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Restful(url = "/deployment/finish")
public class DeployFinishOperator extends DeployCommonOperator implements ResourceOperator {
    private static final Logger logger = LogManager.getLogger(DeployFinishOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        requestInfo.getRequestJsonObject();
        DeployModeService deployModeService = new DeployModeService();
        deployModeService.removeMode();
        ApplicationContext.initMemForNext();
        return result;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        JSONObject body = requestInfo.getRequestJsonObject();
        boolean isForce = false;
        // An empty body means no force, and Boolean.TRUE.equals turns a missing or null force
        // value into false.
        if (!body.isEmpty()) {
            isForce = Boolean.TRUE.equals(body.getBoolean("force"));
        }
        DeployFinishService deployFinishService = new DeployFinishService();
        Boolean isAllFinished = deployFinishService.isAllFinished();
        // Example: if isAllFinished is false and force is absent, the request fails; the same
        // state with force true goes on. A null from the service counts as not finished.
        if (!Boolean.TRUE.equals(isAllFinished) && !isForce) {
            logger.error("deployFinish error, not all cluster finished");
            throw new CustomException(48322169L);
        }
        // initMemAll runs only after doFinish returns, so if doFinish throws, the in-memory state
        // is kept.
        deployFinishService.doFinish();
        ApplicationContext.initMemAll();
        return new RestResult();
    }
}
