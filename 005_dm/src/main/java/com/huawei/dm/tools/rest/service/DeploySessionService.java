/*
 * Obtains REST sessions from storage devices and caches them. modifyAndGetSession works out a
 * device address from the HA info of InstallServers and logs in. When InstallServers reports no
 * earlier login, it first sets the user password with a REST PUT. It then logs in through
 * loginAfterChPwd, which retries and returns the login response. getSession logs in for one
 * FusionStorage, and writeToMem stores the resulting DeploySession in the ApplicationContext map
 * under a key built from the unbracketed float IP and the cluster name.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.io.IOException;

import org.apache.hc.core5.http.HttpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploySessionService {

    private static final Logger LOGGER = LogManager.getLogger(DeploySessionService.class);

    /**
     * Key of the object that holds device data in the login response.
     */
    private static final String DATA = "data";

    /**
     * Modified a session
     *
     * @return JSONObject
     */
    public JSONObject modifyAndGetSession() throws CustomException {
        // A missing HA info ends the call before any network access happens.
        HaInfo hainfo = InstallServers.getHaInfo();
        if (hainfo == null) {
            throw new CustomException(48322141L);
        }
        // getFloatIp throws its own CustomException when neither address is configured.
        String floatip = getFloatIp(hainfo);
        try {
            String userName = InstallServers.getUserName();
            String oldpassword = "";
            RestConnect connect = RestConnect.getInstance();
            // The password from InstallServers is used both as the new password in the modify
            // request and for every follow-up login.
            final String decryPwd = InstallServers.getPassword();
            LOGGER.info("Finished to decrypt.");

            // Once the password change has been recorded, the modify step is skipped and only the
            // retried login runs. The flag is set below after a successful PUT, so later calls go
            // straight to login.
            if (InstallServers.isIsLogin()) {
                return loginAfterChPwd(connect, floatip, userName, decryPwd);
            }
            // A null reply from this first login is treated as a failed authentication.
            JSONObject response = connect.loginRetry(floatip, userName, oldpassword);
            if (response == null) {
                LOGGER.info("auth response is null.");
                throw new CustomException(1077949183L);
            }
            // The device serial number from the login reply becomes part of the user resource
            // path. For example, serial ABC and user admin give
            // /deviceManager/rest/ABC/user/admin.
            String sn = response.getJSONObject(DATA).getString("system_esn");
            JSONObject requestParam = new JSONObject();
            requestParam.put("ID", userName);
            requestParam.put("PASSWORD", decryPwd);
            requestParam.put("OLDPASSWORD", oldpassword);
            String params = requestParam.toJSONString();
            // When the PUT reports failure, control leaves the try block and reaches the final
            // throw at the end of the method.
            if (connect.put(
                floatip,
                "/deviceManager/rest/" + sn + "/user/" + userName,
                params)) {
                InstallServers.setIsLogin(true);
                return loginAfterChPwd(connect, floatip, userName, decryPwd);
            }
        } catch (JSONException e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            throw new CustomException(1077949183L);
        } catch (HttpException e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
        } catch (IOException e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            // A message containing "timed out" gets its own error code, while every other I/O
            // error gets the generic one.
            if (e.getMessage().contains("timed out")) {
                throw new CustomException(1000083L);
            }
            throw new CustomException(1077949183L);
        }
        throw new CustomException(1077949183L);
    }

    /**
     * Prefers the external float IP and falls back to the primary port IP. Any address that is not
     * valid IPv4 is wrapped in square brackets, so fe80::1 becomes [fe80::1], the form an IPv6
     * literal takes as a URL host.
     */
    private String getFloatIp(HaInfo hainfo) {
        String floatip = hainfo.getNetworkPlatformExternal().getFloatIp();
        if (StringUtils.isNULLStr(floatip)) {
            floatip = hainfo.getNetworkPlatformExternal().getPortPrimary().getIp();
        }
        if (StringUtils.isNULLStr(floatip)) {
            LOGGER.info("floatIp is null.");
            throw new CustomException(48322151L);
        }
        if (!Utils.isValidIPV4(floatip)) {
            floatip = "[".concat(floatip).concat("]");
        }
        return floatip;
    }

    /**
     * Calls login1 up to three times, pausing 5 seconds after every null or throwing attempt,
     * including the third. A full failure therefore takes at least about 15 seconds before the
     * exception. On the first non-null reply it calls InstallService.removeShellScript and returns
     * that reply.
     */
    private JSONObject loginAfterChPwd(RestConnect connect, String floatip, String userName, String pwd) {
        LOGGER.info("password has been changed.");
        JSONObject resp = null;
        int count = 0;
        while (count < 3) {
            try {
                count++;
                resp = connect.login1(floatip, userName, pwd);
                if (resp == null) {
                    LOGGER.error("loginAfterChPwd failed count [{}]", count);
                    Thread.sleep(5000);
                    continue;
                }

                InstallService installService = new InstallService();
                installService.removeShellScript();
                LOGGER.info("loginAfterChPwd Success count [{}]", count);
                return resp;
            } catch (Exception e) {
                LOGGER.error("loginAfterChPwd ERROR [{}]", e.getMessage());
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    LOGGER.error("InterruptedException ERROR [{}]", ex.getMessage());
                }
            }
        }
        throw new CustomException(1077949183L);
    }

    /**
     * get session and write to memory
     *
     * @param fusionStorage fusionStorage
     * @throws CustomException CustomException
     */
    public void getSession(FusionStorage fusionStorage) throws CustomException {
        try {
            RestConnect connect = RestConnect.getInstance();
            String floatIp = fusionStorage.getFloatIp();
            String clusterName = fusionStorage.getClusterName();
            // Only the connection address gets brackets. writeToMem is given the raw float IP, so
            // the map key matches the one DockingService builds for its token check.
            if (!Utils.isValidIPV4(floatIp)) {
                floatIp = "[".concat(floatIp).concat("]");
            }
            DeploySession deploySession = connect.getSession(
                floatIp, fusionStorage.getDeviceLoginName(), fusionStorage.getDeviceLoginPwd());
            writeToMem(fusionStorage.getFloatIp(), clusterName, deploySession);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            throw new CustomException(1077949183L);
        }
    }

    /**
     * write session to memory
     *
     * @param floatIp floatIp
     * @param clusterName clusterName
     * @param deploySession deploySession
     */
    public void writeToMem(String floatIp, String clusterName, DeploySession deploySession) {
        // Utils.contactFileName combines the IP and cluster name into the key; a later put for the
        // same pair replaces the cached session.
        String key = Utils.contactFileName(floatIp, clusterName);
        ApplicationContext.getDeploySession().put(key, deploySession);
    }

}
