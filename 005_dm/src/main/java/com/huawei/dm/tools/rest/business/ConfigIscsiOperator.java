/*
 * Handles POST by reading float_ip and cluster_name from the JSON body and passing them to
 * DockingService.configIscsi. The other verbs return an empty RestResult.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DockingService;
import com.huawei.dm.tools.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Restful(url = "/deployment/config_iscsi")
public class ConfigIscsiOperator implements ResourceOperator {
    private static final Logger logger = LogManager.getLogger(ConfigIscsiOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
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
        JSONObject param = requestInfo.getRequestJsonObject();
        // The service is created before validation, so it is built even for requests that are
        // later refused.
        DockingService dockingService = new DockingService();

        // The body must be non-null, because isEmpty is called on it directly. An empty object is
        // refused with 50331651.
        if (param.isEmpty()) {
            logger.error("The input parameter is empty.");
            throw new CustomException(50331651L);
        }
        String floatIp = param.getString("float_ip");
        String clusterName = param.getString("cluster_name");

        // Both fields must pass the isNULLStr check. If either fails, configIscsi is not called
        // and 50331651 is thrown, so a body holding only float_ip is refused.
        if (!StringUtils.isNULLStr(floatIp) && !StringUtils.isNULLStr(clusterName)) {
            dockingService.configIscsi(floatIp, clusterName);
            return new RestResult();
        } else {
            logger.error("The floating IP address or cluster name are empty.");
            throw new CustomException(50331651L);
        }
    }
}
