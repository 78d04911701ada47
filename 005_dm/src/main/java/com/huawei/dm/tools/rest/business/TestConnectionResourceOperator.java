/*
 * Handles a POST that tests SSH connectivity to a host described in a JSON body, without keeping
 * any connection open afterwards. newResource reads the management IP and authentication mode,
 * checks them in checkParams, builds a Host in getHost and tries a socket connection through
 * HostConnent. If the connection result code is positive, the error message template for that code
 * is filled in with the node management IP and thrown as a CustomException. The host's sockets are
 * disconnected whether the connection fails or succeeds.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.common.HostConnent;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * connection host
 */
@Restful(url = "/deployment/server_connection")
public class TestConnectionResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(TestConnectionResourceOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        // Return null, not supported
        return null;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Return null, not supported
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        // Return null, not supported
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        JSONObject paramObject = requestInfo.getRequestJsonObject();
        String ip = paramObject.getString("management_ip");
        String automode = paramObject.getString("authentication_mode");

        checkParams(ip, automode);

        Host deHost = getHost(paramObject, ip, automode);

        long code = HostConnent.connectSshSocket(deHost);
        // A positive code means failure. Zero or a negative value counts as success.
        if (code > 0) {
            deHost.disconnectAllSocket();
            String reason = ErrorMessageManager.getInstance().getErrorMessage(code, requestInfo).getReason();
            String nodeMgrIp = deHost.getNodeMgrIp();
            String string = reason.replace("{0}", deHost.getNodeMgrIp());
            throw new CustomException(nodeMgrIp, string, code);
        }
        deHost.disconnectAllSocket();

        return new RestResult();
    }

    private void checkParams(String ip, String automode) {
        // The mode is checked before the IP, so a request missing both fields gets 48322142.
        if (StringUtils.isNULLStr(automode)) {
            LOGGER.error("authentication_mode param is null");
            throw new CustomException(48322142L);
        }
        if (StringUtils.isNULLStr(ip)) {
            LOGGER.error("management_ip param is null");
            throw new CustomException(48322143L);
        }
    }

    private Host getHost(JSONObject paramObject, String ip, String automode) {
        Host deHost = new Host();
        // production_preinstall uses the same method 0 as password. Any other mode, including a
        // different case, is rejected with 48322144.
        if ("password".equals(automode) || "production_preinstall".equals(automode)) {
            deHost.setMethod(0);
        } else if ("public_key".equals(automode)) {
            deHost.setMethod(1);
        } else {
            LOGGER.error("authentication_mode(password, public_key) param is: [{}]", automode);
            throw new CustomException(48322144L);
        }

        // password mode requires a user name
        String username = paramObject.getString("user_name");
        // Public-key hosts (method 1) may omit user_name, but method 0 hosts must provide it or
        // get error 100006.
        if (deHost.getMethod() == 0 && StringUtils.isNULLStr(username)) {
            LOGGER.error("username param is null");
            throw new CustomException(100006L);
        }

        String sn = paramObject.getString("serial_number");
        String rootpassword = paramObject.getString("root_password");
        deHost.setSn(sn);
        deHost.setLoginPassword(paramObject.getString("password"));
        deHost.setLoginUsername(username);
        deHost.setRootPassword(rootpassword);
        Utils.checkAndSetIp(ip, deHost);
        return deHost;
    }
}
