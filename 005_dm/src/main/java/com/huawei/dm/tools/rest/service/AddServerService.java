/*
 * Validates host connection parameters from JSON and proves each host reachable over SSH before
 * use. addServer checks a single host and closes the session right after a successful login.
 * checkServer walks a server_list and opens a session per host through getHostInfo. It hands the
 * connected hosts to InstallServers only if every host succeeds and the pool stays within two
 * hosts. Both paths retry the timeout code for up to three attempts and turn any other failure
 * code into a CustomException whose message carries the host's management IP.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.common.HostConnent;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AddServerService
 *
 */
public class AddServerService {
    private static final Logger LOGGER = LogManager.getLogger(AddServerService.class);

    /**
     * 添加服务器
     *
     * @param requestInfo             requestInfo
     * @param singleInstallServerJson singleInstallServerJson
     * @throws CustomException 非法参数异常
     */
    public void addServer(RequestInfo requestInfo, JSONObject singleInstallServerJson) throws CustomException {
        Host deHost = new Host();
        String ip = singleInstallServerJson.getString("management_ip");
        // Validation in setDeHost throws before any connection is tried, so a malformed request
        // never opens a socket.
        this.setDeHost(singleInstallServerJson, deHost, ip);

        LOGGER.info("Start add node, node info is : {ip= {} ,user= {}}", ip, deHost.getLoginUsername());
        // Trace of the timeout code: attempts 1 and 2 time out and continue, and attempt 3 times
        // out and throws. So at most three attempts are made, and the loop otherwise ends by the
        // success break or by throwing.
        int count = 0;
        while (count <= 3) {
            count++;
            long code = HostConnent.connectSshSocket(deHost);
            if (code != 0) {
                // 连接超时或者SSH握手超时-重试
                if (code == 48322215L) {
                    LOGGER.error("login error , get Host Info timeout! count=" + count);
                    if (count >= 3) {
                        deHost.disconnectAllSocket();
                        // The reason text comes from message 1000059 and has its "{0}" placeholder
                        // filled with the management IP. The exception still carries the timeout
                        // code itself.
                        String reason =
                            ErrorMessageManager.getInstance().getErrorMessage(1000059L, requestInfo).getReason();
                        throw new CustomException(deHost.getNodeMgrIp(),
                            reason.replace("{0}", deHost.getNodeMgrIp()), code);
                    }
                    deHost.disconnectAllSocket();
                    continue;
                }
                // Any non-zero code other than the timeout, such as a login rejection, fails at
                // once without retry and uses that code's own message.
                LOGGER.error("login error , please check name and password");
                deHost.disconnectAllSocket();
                String reason = ErrorMessageManager.getInstance().getErrorMessage(code, requestInfo).getReason();
                throw new CustomException(deHost.getNodeMgrIp(),
                    reason.replace("{0}", deHost.getNodeMgrIp()), code);
            }
            LOGGER.info("connect Ssh Socket hostInfo Success [{}].", deHost.getNodeMgrIp());
            // addServer only proves reachability: the session is closed and the Host is not kept
            // anywhere.
            deHost.disconnectAllSocket();
            break;
        }
    }

    /**
     * 设置主机信息类
     *
     * @param singleInstallServerJson
     * @param deHost
     * @param ip
     */
    private void setDeHost(JSONObject singleInstallServerJson, Host deHost, String ip) {
        // Overload used by addServer. It maps authentication_mode to login method 0 for password
        // or production_preinstall and 1 for public_key; any other value throws 48322144.
        String automode = singleInstallServerJson.getString("authentication_mode");
        if (StringUtils.isNULLStr(automode)) {
            LOGGER.error("authentication_mode param is null");
            throw new CustomException(48322142L);
        }
        if (StringUtils.isNULLStr(ip)) {
            LOGGER.error("management_ip param is null");
            throw new CustomException(48322143L);
        }
        if ("password".equals(automode) || "production_preinstall".equals(automode)) {
            deHost.setMethod(0);
        } else if ("public_key".equals(automode)) {
            deHost.setMethod(1);
        } else if ("production_preinstall".equals(automode)) {
            deHost.setMethod(0);
        } else {
            LOGGER.error("authentication_mode(password, public_key) param is " + automode);
            throw new CustomException(48322144L);
        }
        String username = singleInstallServerJson.getString("user_name");
        // Only method 0 requires a user name here, so a public_key host may omit user_name.
        if (deHost.getMethod() == 0 && StringUtils.isNULLStr(username)) {
            LOGGER.error("username param is null");
            throw new CustomException(100006L);
        }
        // A missing "password" or "root_password" is taken as an empty value.
        char[] pwdArray =
            org.apache.commons.lang3.StringUtils.defaultString(singleInstallServerJson.getString("password"))
                .toCharArray();
        char[] rootPwdArray =
            org.apache.commons.lang3.StringUtils.defaultString(singleInstallServerJson.getString("root_password"))
                .toCharArray();
        deHost.setSn(singleInstallServerJson.getString("serial_number"));
        deHost.setLoginPassword(pwdArray);
        deHost.setLoginUsername(username);
        deHost.setRootPassword(rootPwdArray);
        // The local char arrays are overwritten with '\0' right after being handed to the Host.
        Arrays.fill(pwdArray, '\0');
        Arrays.fill(rootPwdArray, '\0');
        // Validation and storage of the management IP on the host is done by Utils.checkAndSetIp.
        Utils.checkAndSetIp(ip, deHost);
    }

    /**
     * 连接服务器
     *
     * @param requestInfo
     * @param servers
     */
    public void checkServer(RequestInfo requestInfo, JSONObject servers) {
        // 检查参数的合法性
        JSONArray arrays = servers.getJSONArray("server_list");
        if ((arrays == null) || (arrays.size() <= 0)) {
            throw new CustomException(48322128L);
        }
        // The raw server_list is recorded before any entry is validated or connected, so it is set
        // even when the batch fails later.
        InstallServers.setConnectHosts(arrays);
        List<Host> addDevices = new ArrayList<>();
        Iterator<Object> installServer = arrays.iterator();
        while (installServer.hasNext()) {
            // Each entry is cast to JSONObject; a null entry aborts the batch with the generic
            // parameter error.
            JSONObject singleInstallServerJson = (JSONObject) installServer.next();
            if (singleInstallServerJson == null) {
                LOGGER.error("JSONObject is null.");
                throw new CustomException(48322128L);
            }
            // Any host that fails here throws and aborts the whole batch. Hosts connected earlier
            // are not added to the pool and are disconnected.
            Host amServerHost;
            try {
                amServerHost = this.getHostInfo(singleInstallServerJson, requestInfo);
            } catch (RuntimeException e) {
                for (Host host : addDevices) {
                    host.disconnectAllSocket();
                }
                throw e;
            }
            addDevices.add(amServerHost);
        }
        // 添加到连接池去
        if (!addDevices.isEmpty()) {
            // The pool holds at most two hosts in total. For example, one pooled host plus two new
            // ones gives 3 > 2, so every new session is closed, 48322153 is thrown and the pool is
            // left unchanged.
            int existSize = InstallServers.getServersPool().size();
            if (addDevices.size() + existSize > 2) {
                for (Host host : addDevices) {
                    host.disconnectAllSocket();
                }
                throw new CustomException(48322153L);
            }
            for (Host host : addDevices) {
                // A host that InstallServers refuses is disconnected so its session does not stay
                // open, while the other hosts are still added.
                boolean isAddHostSuccess = InstallServers.addInstallServer(host);
                if (!isAddHostSuccess) {
                    host.disconnectAllSocket();
                }
            }
        }
    }

    /**
     * 获取主机信息
     *
     * @param singleInstallServerJson 单台主机的连接信息
     * @return Host
     */
    private Host getHostInfo(JSONObject singleInstallServerJson, RequestInfo requestInfo) {
        // Unlike addServer, a successful connection is left open because the returned Host is
        // meant to join the pool. Every failure path disconnects before throwing, and the retry
        // rule matches addServer.
        Host deHost = new Host();
        this.setDeHost(singleInstallServerJson, deHost);
        int count = 0;
        while (count <= 3) {
            count++;
            long code = HostConnent.connectSshSocket(deHost);
            if (code != 0) {
                // 连接超时或者SSH握手超时-重试
                if (code == 48322215L) {
                    LOGGER.error("login error , get Host Info timeout! count=" + count);
                    if (count >= 3) {
                        deHost.disconnectAllSocket();
                        String reason =
                            ErrorMessageManager.getInstance().getErrorMessage(1000059L, requestInfo).getReason();
                        throw new CustomException(deHost.getNodeMgrIp(),
                            reason.replace("{0}", deHost.getNodeMgrIp()), code);
                    }
                    deHost.disconnectAllSocket();
                    continue;
                }
                LOGGER.error("login error , please check name and password");
                deHost.disconnectAllSocket();
                String reason = ErrorMessageManager.getInstance().getErrorMessage(code, requestInfo).getReason();
                throw new CustomException(deHost.getNodeMgrIp(),
                    reason.replace("{0}", deHost.getNodeMgrIp()), code);
            }
            LOGGER.info("get hostInfo Success[{}].", deHost.getNodeMgrIp());
            break;
        }
        return deHost;
    }

    /**
     * 设置主机
     *
     * @param singleInstallServerJson 单台主机的连接信息
     * @param deHost deHost
     */
    private void setDeHost(JSONObject singleInstallServerJson, Host deHost) {
        // Overload used by checkServer. It requires user_name for every method, validates cabinet
        // and IP type itself, and clears the private key and passphrase.
        deHost.setSn(singleInstallServerJson.getString("serial_number"));
        deHost.setHostName("");
        String cabinet = singleInstallServerJson.getString("cabinet");
        // Cabinet is optional. When present, it must be 1 to 256 characters from the CJK unified
        // ideograph range, ASCII letters, digits, underscore or hyphen.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cabinet)
            && !cabinet.matches("^[\\u4e00-\\u9fa5A-Za-z0-9_-]{1,256}$")) {
            LOGGER.error("cabinet param is illegal");
            throw new CustomException(48322160L);
        }
        deHost.setCabinetNumber(singleInstallServerJson.getString("cabinet"));
        String automode = singleInstallServerJson.getString("authentication_mode");
        if (StringUtils.isNULLStr(automode)) {
            LOGGER.error("authentication_mode param is null");
            throw new CustomException(48322142L);
        }
        if ("password".equals(automode)) {
            deHost.setMethod(0);
        } else if ("public_key".equals(automode)) {
            deHost.setMethod(1);
        } else if ("production_preinstall".equals(automode)) {
            deHost.setMethod(0);
        } else {
            LOGGER.error("authentication_mode(password, public_key) param is " + automode);
            throw new CustomException(48322144L);
        }
        String username = singleInstallServerJson.getString("user_name");
        if (StringUtils.isNULLStr(username)) {
            LOGGER.error("user_name param is null");
            throw new CustomException(100006L);
        }
        deHost.setLoginUsername(username);
        deHost.setLoginPassword(singleInstallServerJson.getString("password"));
        deHost.setRootPassword(singleInstallServerJson.getString("root_password"));
        deHost.setNodeMgrIp(singleInstallServerJson.getString("management_ip"));
        deHost.setPrivateKey("");
        deHost.setPassPhrase("");
        // Only the check uses the trimmed IP; setNodeMgrIp above stores the string as received.
        // IPv4 is tested first, then IPv6, and the matching type "v4" or "v6" is stored.
        if (Utils.isValidIPV4(singleInstallServerJson.getString("management_ip").trim())) {
            LOGGER.info("this ia ip v4");
            deHost.setType("v4");
        } else if (Utils.isValidIPV6(singleInstallServerJson.getString("management_ip").trim())) {
            LOGGER.info("this ia ip v6");
            deHost.setType("v6");
        } else {
            LOGGER.error("management_ip param is illegal");
            throw new CustomException(48322161L);
        }
    }
}
