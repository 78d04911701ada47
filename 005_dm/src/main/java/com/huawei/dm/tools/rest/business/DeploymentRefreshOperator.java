/*
 * Lists, for GET on the add-management-servers path, each Host among InstallServers' install
 * servers as a JSON object with serial number, login user, management IP and cabinet. Entries that
 * are not Host instances are skipped. Modify, delete and create return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONArray;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;

import java.util.List;

import org.json.JSONObject;

/**
 * the class DeploymentRefreshOperator
 */
@Restful(url = "/deployment/add_management_servers")
public class DeploymentRefreshOperator implements ResourceOperator {
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult restult = new RestResult();
        JSONArray array = new JSONArray();
        List<Object> installServers = InstallServers.getInstallServers();
        // The install-server list holds plain Objects, so the instanceof check keeps only hosts
        // and preserves their order.
        for (Object object : installServers) {
            if (object instanceof Host) {
                array.add(hostInfo((Host) object));
            }
        }
        restult.setJson(array);
        return restult;
    }

    private JSONObject hostInfo(Host host) {
        JSONObject object = new JSONObject();
        object.put("serial_number", host.getSn());
        object.put("user_name", host.getLoginUsername());
        object.put("management_ip", host.getNodeMgrIp());
        object.put("cabinet", host.getCabinetNumber());
        // Every host gets the same mode: "production_preinstall" only when HA info exists and is
        // flagged preinstall, otherwise "password".
        if (InstallServers.getHaInfo() != null && InstallServers.getHaInfo().isPreinstall()) {
            object.put("authentication_mode", "production_preinstall");
        } else {
            object.put("authentication_mode", "password");
        }
        // Role is always sent empty from this endpoint.
        object.put("role", "");
        return object;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Returns null; this endpoint only lists servers.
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
