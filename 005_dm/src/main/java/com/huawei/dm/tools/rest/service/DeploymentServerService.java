/*
 * Turns a deployment request into an HaInfo for one or two management servers, checks those
 * servers and writes the settings to the primary node. configDeployment validates server_list,
 * takes each server's Host from the InstallServers pool, fills the platform addresses and runs the
 * pre-check handlers over shells on the nodes. It then creates one key, writes the HA properties
 * and the encrypted account file to the primary node, and only then stores the HaInfo in
 * InstallServers. Any failing step throws a CustomException, so a failed request leaves the stored
 * HaInfo as it was; the deploy mode, though, is set before the checks.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.AccountSetting;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.NetworkPlatform;
import com.huawei.dm.tools.bean.Port;
import com.huawei.dm.tools.common.DeployEncry;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.handler.AbstractJobHandler;
import com.huawei.dm.tools.rest.handler.checkhandle.HardwareCheckHandler;
import com.huawei.dm.tools.rest.handler.checkhandle.LanguageCheckHandler;
import com.huawei.dm.tools.rest.handler.checkhandle.NormalInstallCheckHandler;
import com.huawei.dm.tools.rest.handler.checkhandle.PlatformCheckHandler;
import com.huawei.dm.tools.rest.handler.checkhandle.ProductPreinstallCheckHandler;
import com.huawei.dm.tools.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configures the deployment on the management servers: pre-checks and account settings.
 */
public class DeploymentServerService {
    private static final Logger LOGGER = LogManager.getLogger(DeploymentServerService.class);

    /**
     * Both files are written only to the primary node, and each write replaces the whole file.
     */
    private static final String HA_INFO_FILE = "/home/HAInfoFromInstallTool.properties";

    private static final String ACCOUNT_SETTING_FILE = "/home/AccountSetting.ini";

    /**
     * configure the deployment (servers, product, scenario, accounts) on the management servers.
     *
     * @param requestInfo request info
     * @param requestParams deployment parameters
     * @return result of the configuration
     */
    public RestResult configDeployment(RequestInfo requestInfo, JSONObject requestParams) {
        // The same code is thrown for a null body, a bad server_list and an incomplete account
        // setting.
        if (requestParams == null) {
            throw new CustomException(48322128L);
        }
        JSONArray servers = requestParams.getJSONArray("server_list");
        // Only one or two servers are accepted: the first is primary, the second standby.
        if (servers == null || servers.isEmpty() || servers.size() > 2) {
            LOGGER.error("server_list must hold one or two management servers");
            throw new CustomException(48322128L);
        }
        HaInfo haInfo = new HaInfo();
        haInfo.setHaMode(servers.size() == 2 ? "double" : "single");
        // Network mode is double when any entry of any server has ip_usage management_internal;
        // for example, a single server with an internal address gives ha_mode single with
        // network_mode double.
        haInfo.setNetworkMode(hasUsage(servers, "management_internal") ? "double" : "single");
        // A missing product_name becomes an empty string, while a missing solution_scenario leaves
        // the HaInfo value as it was.
        haInfo.setProductSeries(StringUtils.isNULLStr(requestParams.getString("product_name"))
            ? "" : requestParams.getString("product_name"));
        if (!StringUtils.isNULLStr(requestParams.getString("solution_scenario"))) {
            haInfo.setSolutionScenes(requestParams.getString("solution_scenario"));
        }
        // getBooleanValue gives false when preinstall is absent.
        haInfo.setPreinstall(requestParams.getBooleanValue("preinstall"));
        // Hosts must already be in the pool. The primary's addresses are filled before the
        // standby's, so a float IP or gateway given by both servers ends up as the standby's.
        haInfo.setHostPrimary(getPooledHost(servers.getJSONObject(0), requestInfo));
        fillNetwork(haInfo, servers.getJSONObject(0), true);
        if (servers.size() == 2) {
            haInfo.setHostStandby(getPooledHost(servers.getJSONObject(1), requestInfo));
            fillNetwork(haInfo, servers.getJSONObject(1), false);
        }
        haInfo.setCurrentHost(haInfo.getHostPrimary());
        // Set before the checks because buildHaInfoProperties reads the deploy mode back from
        // InstallServers.
        InstallServers.setDeployMode(StringUtils.isNULLStr(requestParams.getString("deploy_mode"))
            ? "" : requestParams.getString("deploy_mode"));
        String accounts = requestParams.getString("account_settings");
        // account_settings is a JSON array in string form; if it is empty or absent there are no
        // accounts, and the account file is still written, empty.
        List<AccountSetting> accountSettings = StringUtils.isNULLStr(accounts)
            ? new ArrayList<>() : JSON.parseArray(accounts, AccountSetting.class);

        // Pre-checks run before anything is written, so a failing check leaves both node files
        // untouched.
        preCheck(haInfo, requestInfo);

        String pkb;
        try {
            // One key per request: it encrypts every password and is also written to the HA file
            // as pk_b.
            pkb = DeployEncry.firstEncriptInfo(DeployEncry.createPkg());
        } catch (GeneralSecurityException e) {
            LOGGER.error("create key of the account settings error", e);
            throw new CustomException(48322127L);
        }
        writeNodeFile(haInfo.getHostPrimary(), requestInfo, HA_INFO_FILE, buildHaInfoProperties(haInfo, pkb));
        reGeneralAccountSetting(haInfo, requestInfo, accountSettings, pkb);
        // Stored only after both files are written.
        InstallServers.setHaInfo(haInfo);
        LOGGER.info("deployment configured on {} node(s), primary {}", servers.size(),
            haInfo.getHostPrimary().getNodeMgrIp());
        return new RestResult();
    }

    /**
     * write the account settings of the management servers again.
     *
     * @param haInfo management servers
     * @param requestInfo request info
     * @param accountSettings accounts and their passwords
     * @param pkb key the passwords are protected with
     */
    public void reGeneralAccountSetting(HaInfo haInfo, RequestInfo requestInfo, List<AccountSetting> accountSettings,
        String pkb) {
        // A LinkedHashMap keeps the sections in the order their type first appears.
        Map<String, StringBuilder> sections = new LinkedHashMap<>();
        for (AccountSetting accountSetting : accountSettings) {
            // Any incomplete entry throws before the file is written, so the file gets all the
            // accounts or none.
            if (accountSetting == null || StringUtils.isNULLStr(accountSetting.getType())
                || StringUtils.isNULLStr(accountSetting.getName())
                || StringUtils.isNULLStr(accountSetting.getPassword())) {
                LOGGER.error("account setting without type, name or password");
                throw new CustomException(48322128L);
            }
            String cipher;
            try {
                cipher = DeployEncry.encry(pkb, accountSetting.getPassword());
            } catch (GeneralSecurityException e) {
                LOGGER.error("encrypt password of account {} error", accountSetting.getName(), e);
                throw new CustomException(48322127L);
            }
            // Accounts (a, x), (b, y), (a, z) give the lines "[a]", "x=<cipher>", "z=<cipher>",
            // "[b]", "y=<cipher>"; a name repeated within a type is written twice.
            sections.computeIfAbsent(accountSetting.getType(), type -> new StringBuilder())
                .append(accountSetting.getName()).append('=').append(cipher).append('\n');
        }
        StringBuilder content = new StringBuilder();
        sections.forEach((type, lines) -> content.append('[').append(type).append("]\n").append(lines));
        writeNodeFile(haInfo.getHostPrimary(), requestInfo, ACCOUNT_SETTING_FILE, content.toString());
    }

    private void preCheck(HaInfo haInfo, RequestInfo requestInfo) {
        // Shells are opened inside the try so that the finally closes whichever were opened before
        // a failure.
        Shell primaryShell = null;
        Shell standbyShell = null;
        try {
            primaryShell = openShell(haInfo.getHostPrimary());
            // In single mode the handlers get the primary shell twice, once as primary and once as
            // standby.
            standbyShell = "double".equals(haInfo.getHaMode()) ? openShell(haInfo.getHostStandby()) : primaryShell;
            List<AbstractJobHandler> handlers = new ArrayList<>();
            handlers.add(new LanguageCheckHandler(haInfo, primaryShell, standbyShell, requestInfo));
            handlers.add(new PlatformCheckHandler(haInfo, primaryShell, standbyShell, requestInfo));
            handlers.add(new HardwareCheckHandler(haInfo, primaryShell, standbyShell, requestInfo,
                haInfo.getSolutionScenes()));
            handlers.add(new NormalInstallCheckHandler(haInfo, primaryShell, standbyShell, requestInfo));
            handlers.add(new ProductPreinstallCheckHandler(haInfo, primaryShell, standbyShell, requestInfo));
            // Handlers run in list order, and the first that throws stops the rest; its exception
            // goes on to configDeployment.
            for (AbstractJobHandler handler : handlers) {
                handler.doJob();
            }
        } finally {
            // The standby shell is closed only when it is a distinct object, so the shared shell
            // of single mode is closed once.
            if (standbyShell != null && standbyShell != primaryShell) {
                standbyShell.close();
            }
            if (primaryShell != null) {
                primaryShell.close();
            }
        }
    }

    private Shell openShell(Host host) {
        // Connects the host's SSH socket on first use and reuses it afterwards; every call opens a
        // new shell on that connection, which the caller must close.
        if (!host.isConnectted()) {
            host.connectSshSocket();
        }
        return host.getSshDriver().open();
    }

    /**
     * the node the management servers were added with (POST /deployment/management_servers).
     */
    private Host getPooledHost(JSONObject server, RequestInfo requestInfo) {
        // A null server gives a null IP, which is looked up like any other.
        String ip = server == null ? null : server.getString("management_ip");
        Object pooled = InstallServers.getInstallServerByNodeIp(ip);
        // Anything but a Host, null included, throws through throwErrorCode, which never returns,
        // so the cast below only sees a Host.
        if (!(pooled instanceof Host)) {
            LOGGER.error("management server {} has not been added", ip);
            ExceptionHandleUtil.throwErrorCode(ip, requestInfo, 1088509442L);
        }
        return (Host) pooled;
    }

    private boolean hasUsage(JSONArray servers, String usage) {
        for (int i = 0; i < servers.size(); i++) {
            // Servers without ip_address_list are skipped; the first match in any server returns
            // true.
            JSONArray ips = servers.getJSONObject(i).getJSONArray("ip_address_list");
            for (int j = 0; ips != null && j < ips.size(); j++) {
                if (usage.equals(ips.getJSONObject(j).getString("ip_usage"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * fill the platform addresses of a node from its ip_address_list (ip_usage management_external,
     * management_internal and their _float, secondary_management_external_float); without a list,
     * the node's management IP is its external address.
     */
    private void fillNetwork(HaInfo haInfo, JSONObject server, boolean isPrimary) {
        JSONArray ips = server.getJSONArray("ip_address_list");
        if (ips == null || ips.isEmpty()) {
            // Without a list, management_ip becomes the external address with empty port and
            // netmask, and the default gateway is left unchanged.
            setPort(haInfo.getNetworkPlatformExternal(), isPrimary, server.getString("management_ip"), "", "", "");
            return;
        }
        for (int i = 0; i < ips.size(); i++) {
            JSONObject ip = ips.getJSONObject(i);
            String usage = ip.getString("ip_usage");
            String address = ip.getString("ip_address");
            String prefix = ip.getString("subnet_prefix");
            String gateway = ip.getString("default_gateway");
            String port = ip.getString("port_name");
            // Fixed addresses go to the primary or standby port of the platform. Each platform has
            // one float IP slot shared by both nodes, so a later entry overwrites an earlier one.
            if ("management_external".equals(usage)) {
                setPort(haInfo.getNetworkPlatformExternal(), isPrimary, address, port, prefix, gateway);
            } else if ("management_internal".equals(usage)) {
                setPort(haInfo.getNetworkPlatformInternal(), isPrimary, address, port, prefix, gateway);
            } else if ("management_external_float".equals(usage)) {
                haInfo.getNetworkPlatformExternal().setFloatIp(address);
            } else if ("management_internal_float".equals(usage)) {
                haInfo.getNetworkPlatformInternal().setFloatIp(address);
            } else if ("secondary_management_external_float".equals(usage)) {
                haInfo.getSecondaryNetworkPlatformExternal().setFloatIp(address);
            } else {
                // Unknown usages are only logged and otherwise ignored.
                LOGGER.warn("unknown ip usage {}", usage);
            }
        }
    }

    private void setPort(NetworkPlatform platform, boolean isPrimary, String ip, String port, String netmask,
        String gateway) {
        // A null IP, port or netmask is stored as an empty string.
        Port target = isPrimary ? platform.getPortPrimary() : platform.getPortStandby();
        target.setIp(ip == null ? "" : ip);
        target.setPort(port == null ? "" : port);
        target.setNetmask(netmask == null ? "" : netmask);
        // An empty or null gateway leaves the platform's default gateway as it was; when both
        // nodes give one, the standby's wins because it is filled last.
        if (!StringUtils.isNULLStr(gateway)) {
            platform.setDefaultGateway(gateway);
        }
    }

    private String buildHaInfoProperties(HaInfo haInfo, String pkb) {
        NetworkPlatform external = haInfo.getNetworkPlatformExternal();
        NetworkPlatform internal = haInfo.getNetworkPlatformInternal();
        StringBuilder properties = new StringBuilder();
        // Writes one key=value line per setting in a fixed order, with pk_b last. Values are
        // appended as they are, and StringBuilder writes a null String as the text null.
        properties.append("ha_mode=").append(haInfo.getHaMode()).append('\n')
            .append("network_mode=").append(haInfo.getNetworkMode()).append('\n')
            .append("product_series=").append(haInfo.getProductSeries()).append('\n')
            .append("solution_scenario=").append(haInfo.getSolutionScenes()).append('\n')
            .append("preinstall=").append(haInfo.isPreinstall()).append('\n')
            .append("deploy_mode=").append(InstallServers.getDeployMode()).append('\n')
            .append("primary_ip=").append(haInfo.getHostPrimary().getNodeMgrIp()).append('\n')
            .append("standby_ip=").append(haInfo.getHostStandby().getNodeMgrIp()).append('\n')
            .append("external_float_ip=").append(external.getFloatIp()).append('\n')
            .append("external_gateway=").append(external.getDefaultGateway()).append('\n')
            .append("external_primary_ip=").append(external.getPortPrimary().getIp()).append('\n')
            .append("external_primary_port=").append(external.getPortPrimary().getPort()).append('\n')
            .append("external_primary_netmask=").append(external.getPortPrimary().getNetmask()).append('\n')
            .append("external_standby_ip=").append(external.getPortStandby().getIp()).append('\n')
            .append("external_standby_port=").append(external.getPortStandby().getPort()).append('\n')
            .append("external_standby_netmask=").append(external.getPortStandby().getNetmask()).append('\n')
            .append("internal_float_ip=").append(internal.getFloatIp()).append('\n')
            .append("internal_gateway=").append(internal.getDefaultGateway()).append('\n')
            .append("internal_primary_ip=").append(internal.getPortPrimary().getIp()).append('\n')
            .append("internal_primary_port=").append(internal.getPortPrimary().getPort()).append('\n')
            .append("internal_primary_netmask=").append(internal.getPortPrimary().getNetmask()).append('\n')
            .append("internal_standby_ip=").append(internal.getPortStandby().getIp()).append('\n')
            .append("internal_standby_port=").append(internal.getPortStandby().getPort()).append('\n')
            .append("internal_standby_netmask=").append(internal.getPortStandby().getNetmask()).append('\n')
            .append("secondary_external_float_ip=")
            .append(haInfo.getSecondaryNetworkPlatformExternal().getFloatIp()).append('\n')
            .append("pk_b=").append(pkb).append('\n');
        return properties.toString();
    }

    /**
     * write a file (mode 600) on the node as root, through the node's shell.
     */
    private void writeNodeFile(Host host, RequestInfo requestInfo, String path, String content) {
        // Base64 lets any content, quotes and newlines included, travel inside the single-quoted
        // echo as one line; the node decodes it back.
        String encoded = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        Shell shell = null;
        try {
            shell = openShell(host);
            // umask 077 makes the new file readable by its owner only from the moment it is
            // created. chmod runs only if the write succeeded, and ">" replaces an existing file.
            CommandResult result = shell.execute("umask 077;echo '" + encoded + "' | base64 -d > " + path
                + " && chmod 600 " + path);
            // A non-zero exit code from either step throws; the finally still closes the shell.
            if (result.getExitCode() != 0) {
                LOGGER.error("{} write {} failed. Detail: {}", host.getNodeMgrIp(), path, result.getCommandResult());
                ExceptionHandleUtil.throwErrorCode(host.getNodeMgrIp(), requestInfo, 48322159L);
            }
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }
}
