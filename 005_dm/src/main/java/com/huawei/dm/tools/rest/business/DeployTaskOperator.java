package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns the stored status of one phase for the cluster named by float_ip and cluster_name in the
 * request.
 */
@Restful(url = "/deployment/task")
public class DeployTaskOperator extends DeployCommonOperator implements ResourceOperator {
    private static final Logger logger = LogManager.getLogger(DeployTaskOperator.class);

    /**
     * getResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        // The template check runs before the request fields are read, so a request without a
        // template fails there first.
        checkTemplate(jsonObject);
        String clusterName = jsonObject.getString("cluster_name");
        String floatIp = jsonObject.getString("float_ip");
        String phase = jsonObject.getString("phase");

        logger.info("JSONObject is {clusterName = {}, floatIp= {} ,phase= {}}", clusterName, floatIp, phase);

        // A missing or unknown phase is rejected, because the phase is part of the status key and
        // would otherwise look up nothing.
        if (StringUtils.isEmpty(phase) || !PhaseEnum.contains(phase)) {
            throw new CustomException(48322128L);
        }

        // The key must be built the same way the status is stored: the float IP and cluster name
        // file name, followed by the phase value.
        String name = Utils.contactFileName(floatIp, clusterName) + phase;
        // Serializing and reparsing gives a separate copy, so filterDisplayed can prune it without
        // changing the stored status. If no entry exists, an empty object is returned.
        JSONObject resp = JSONObject.parseObject(JSONObject.toJSONString(ApplicationContext.getDeployStatus().get(name)));
        if (resp == null) {
            resp = new JSONObject();
        }
        if (PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue().equals(resp.getString("phase"))) {
            filterDisplayed(resp);
        }

        RestResult result = new RestResult();
        result.setJson(resp);
        return result;
    }

    /**
     * modifyResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * deleteResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * newResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        return null;
    }
}
