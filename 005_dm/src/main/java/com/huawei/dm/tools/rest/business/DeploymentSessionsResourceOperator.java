/*
 * Handles GET on the sessions path. It first has PackageService delete a package according to the
 * request, then asks DeploySessionService to modify and return the session, and responds with that
 * result's "data" object. The deletion runs before the session is read, so the returned session
 * reflects it. The other verbs return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DeploySessionService;
import com.huawei.dm.tools.rest.service.PackageService;

@Restful(url = "/deployment/sessions")
public class DeploymentSessionsResourceOperator implements ResourceOperator {
    private static final String DATA = "data";

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        PackageService packageService = new PackageService();
        // Runs before the session query, so any package removal is done before the session is
        // modified and returned.
        packageService.delPackageByRequest(requestInfo);
        DeploySessionService deploySessionService = new DeploySessionService();
        JSONObject resultJSON = deploySessionService.modifyAndGetSession();
        // A null session result leaves the response without JSON rather than failing; a missing
        // "data" key sets null.
        if (resultJSON != null) {
            result.setJson(resultJSON.getJSONObject(DATA));
        }
        return result;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Returns null; sessions are only read through getResource.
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
