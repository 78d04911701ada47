/*
 * Answers GET on the delivery-method path with a fixed JSON object whose delivery_method is always
 * "sds", whatever the request holds. The modify, delete and create handlers return null instead of
 * a result object.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;

@Restful(url = "/deployment/product_delivery_method")
public class DeliveryModelResourceOperator implements ResourceOperator {
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult restult = new RestResult();
        JSONObject object = new JSONObject();
        // The value is a constant, so every GET returns the same body whatever the deployment
        // state.
        object.put("delivery_method", "sds");
        restult.setJson(object);
        return restult;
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
        return null;
    }
}
