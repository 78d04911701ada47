/*
 * Answers GET with a JSON object built from the shared install-server HA information: the product
 * series and the solution scenario. The modify, delete and create handlers do nothing and return
 * an empty result.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;

/**
 * DataPilot product name obtaining operator
 *
 */
@Restful(url = "/deployment/dataPilot_product_name")
public class DataPilotProductiName implements ResourceOperator {
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        JSONObject resultObj = new JSONObject();
        // Before any HA information exists, product_name is an empty string and solution_scenario
        // is left out entirely, so a client must treat that key as optional.
        if (InstallServers.getHaInfo() == null) {
            resultObj.put("product_name", "");
        } else {
            // The product series is the same value the upload operator compares against "pacific"
            // before it accepts a package.
            resultObj.put("product_name", InstallServers.getHaInfo().getProductSeries());
            resultObj.put("solution_scenario", InstallServers.getHaInfo().getSolutionScenes());
        }
        result.setJson(resultObj);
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
