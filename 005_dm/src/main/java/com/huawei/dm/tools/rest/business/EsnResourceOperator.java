/*
 * Answers a GET for the storage serial number by forwarding it to the storage device's REST API at
 * the cluster's float IP. getResource validates the request template and the session through
 * inherited checks. It then looks up the stored session under the float IP and cluster name key
 * and copies whatever data and result the device returns into the response. The write operations
 * return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.utils.Utils;

/**
 * Get the storage esn
 *
 */
@Restful(url = "/deployment/esn")
public class EsnResourceOperator extends DeployCommonOperator implements ResourceOperator {
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        checkTemplate(jsonObject);
        String clusterName = jsonObject.getString("cluster_name");
        String floatIp = jsonObject.getString("float_ip");
        checkSession(floatIp, clusterName);
        String key = Utils.contactFileName(floatIp, clusterName);
        // Calls /api/v2/common/esn on the float IP with the session saved under this key;
        // checkSession has already run for the same float IP and cluster name.
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp, "/api/v2/common/esn",
            ApplicationContext.getDeploySession().get(key));

        // Data and result are each copied only when present, so a missing part leaves that field
        // of the new RestResult untouched.
        if (resp.getData() != null) {
            result.setData(resp.getData());
        }
        if (resp.getResult() != null) {
            result.convert(resp.getResult());
        }

        return result;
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
