/*
 * Manages the deployment's management servers through shared InstallServers state. GET returns its
 * connected hosts as they stand. PUT passes the request JSON to
 * DeploymentServerService.configDeployment and returns its result. DELETE removes one install
 * server by management IP or, without an IP, by serial number. POST checks the submitted server
 * with AddServerService and maps JSON parse errors to error 48322128.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.AddServerService;
import com.huawei.dm.tools.rest.service.DeploymentServerService;
import com.huawei.dm.tools.utils.StringUtils;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

@Restful(url = "/deployment/management_servers")
public class DeploymentServerResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(DeploymentServerResourceOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult restult = new RestResult();
        JSONArray hosts = InstallServers.getConnectHosts();
        restult.setJson(hosts);
        return restult;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        JSONObject json = requestInfo.getRequestJsonObject();
        DeploymentServerService deploymentServerService = new DeploymentServerService();
        return deploymentServerService.configDeployment(requestInfo, json);
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        JSONObject json = requestInfo.getRequestJsonObject();
        JSONArray hosts = json.getJSONArray("server_list");
        // Each entry is cast to a JSON object and null entries are skipped. The loop overwrites ip
        // and sn with each non-empty value, so only the last ones survive. For example, entries
        // with IPs A then B delete only B.
        Iterator<Object> it = hosts.iterator();
        String ip = null;
        String sn = null;
        while (it.hasNext()) {
            JSONObject obj = (JSONObject) it.next();
            if (obj == null) {
                continue;
            }
            if (!StringUtils.isNULLStr(obj.getString("management_ip"))) {
                ip = obj.getString("management_ip");
            }
            if (!StringUtils.isNULLStr(obj.getString("serial_number"))) {
                sn = obj.getString("serial_number");
            }
        }
        // IP takes precedence over serial number. Deleting by IP also clears the HA product
        // series, while deleting by serial number leaves it. sn may still be null when no entry
        // carried one.
        if (!StringUtils.isNULLStr(ip)) {
            InstallServers.deleteInstallServerByNodeIp(ip);
            if (InstallServers.getHaInfo() != null) {
                InstallServers.getHaInfo().setProductSeries("");
            }
        } else {
            InstallServers.deleteInstallServerByNodeSn(sn);
        }
        return new RestResult();
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        try {
            JSONObject json = requestInfo.getRequestJsonObject();
            AddServerService addServerService = new AddServerService();
            // Any return value of checkServer is not used; on success the response is an empty
            // RestResult.
            addServerService.checkServer(requestInfo, json);
        } catch (JSONException e) {
            LogUtil.logException(LOGGER, e);
            // The parse error is wrapped as the cause of error 48322128 after logging.
            throw new CustomException(48322128L, e);
        }
        return result;
    }
}
