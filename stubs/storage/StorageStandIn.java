/*
 * Stand-in for the storage cluster's management API (HTTPS, port 8088 by default), the outside
 * host that the deployment manager (005_dm, com.huawei.dm.tools.*), the REST converter
 * (com.huawei.rest) and the rest agent (com.huawei.restagent) call. Not the real cluster: a small
 * program written from those callers, keeping in memory what they create (sessions, passwords,
 * licences, deploy-service tasks...) and answering reads from that state; the hardware inventory
 * (system ESN, users, servers with IPs, models, serial numbers, disks, pools) comes from a seed
 * JSON file beside it.
 *
 * Start (JDK 17, no other jar): java [-D...] stubs/storage/StorageStandIn.java
 *   -Dstorage.host=127.0.0.1        loopback address to listen on
 *   -Dstorage.port=8088             port (the callers use 8088)
 *   -Dstorage.seed=stubs/storage/seed.json
 *   -Dstorage.session.timeout=1800  idle seconds before a token goes stale
 *   -Dstorage.task.millis=1000      time one node of a deploy-service task takes
 * It prints "storage stand-in listening on https://HOST:PORT" once ready. The key and certificate
 * are made at start with the JDK's keytool; callers accept any certificate.
 *
 * Replies are JSON envelopes {"data": ..., "result": {"code", "description", "suggestion"},
 * "error": {"code", "description"}}: the deployment manager and the REST converter read
 * result.code, the rest agent reads error.code; code 0 is success. They come with HTTP 200, except
 * the licence file upload, whose caller only looks at the HTTP status. A token is taken from the
 * X-Auth-Token header or the X_Auth_Token cookie.
 *
 * Routes are listed in routes(); a later route is one more line there and one handler method.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StorageStandIn {
    /** Token missing, unknown or stale (the deployment manager's RestConnect.ERR401). */
    static final long ERR_AUTH = -401;
    /** No such object (RestConnect.ERR404). */
    static final long ERR_NOT_FOUND = -404;
    /** A request the stand-in cannot take (missing or wrong field). */
    static final long ERR_BAD_REQUEST = -400;
    /** The object is busy (a task of that service type still runs). */
    static final long ERR_CONFLICT = -409;
    /** Wrong user name or password (the code the REST converter treats as a wrong password). */
    static final long ERR_PASSWORD = 1077987870L;

    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- state (guarded by this) ----
    private final Map<String, Object> system;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Inventory by management internal IP; "added" tells whether the deploy manager holds it. */
    private final Map<String, Map<String, Object>> servers = new LinkedHashMap<>();
    private final List<Object> pools;
    private final List<Object> licenseFeatures;
    private Map<String, Object> inactiveLicense;
    private Map<String, Object> activeLicense;
    /** Latest deploy-service task by service type. */
    private final Map<String, Map<String, Object>> deployTasks = new LinkedHashMap<>();
    /** Deploy-service log lines by management internal IP. */
    private final Map<String, List<Object>> nodeLogs = new LinkedHashMap<>();
    /** Namespaces (file systems) by id; the seed may list some as {id, name}. */
    private final Map<String, Map<String, Object>> namespaces = new LinkedHashMap<>();
    /** Dtrees (directories under a namespace's root) by id. */
    private final Map<String, Map<String, Object>> dtrees = new LinkedHashMap<>();
    /** Quotas by id; space limits in bytes, 0 for no limit. */
    private final Map<String, Map<String, Object>> quotas = new LinkedHashMap<>();
    /** UNIX groups and UNIX users (account 0) by name; Windows users (account 0) by rid. */
    private final Map<String, Map<String, Object>> unixGroups = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> unixUsers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> windowsUsers = new LinkedHashMap<>();
    /** NFS and CIFS shares of namespaces and their auth clients by id; Windows groups (account 0) by name. */
    private final Map<String, Map<String, Object>> nfsShares = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> nfsShareClients = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> cifsShares = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> cifsShareClients = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> windowsGroups = new LinkedHashMap<>();
    private long nextObjectId = 1;

    private final long sessionTimeoutMillis = Long.getLong("storage.session.timeout", 1800) * 1000;
    private final long taskMillis = Long.getLong("storage.task.millis", 1000);
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final List<Route> routes = new ArrayList<>();

    static final class Session {
        final String token = newToken();
        final String csrfToken = newToken();
        final String userName;
        final long loginTime = System.currentTimeMillis();
        volatile long lastUsed = loginTime;

        Session(String userName) {
            this.userName = userName;
        }
    }

    // ---- routes ----
    private void routes() {
        route("POST", "/api/v2/aa/sessions", false, this::login);
        route("DELETE", "/api/v2/aa/sessions", true, this::logout);
        route("GET", "/api/v2/aa/current_session", true, this::currentSession);
        route("POST", "/api/v2/console/ticket", false, this::ticket);
        route("PUT", "/deviceManager/rest/{esn}/user/{user}", true, this::changePassword);
        route("GET", "/api/v2/common/esn", true, this::esn);
        route("GET", "/deviceManager/rest/{esn}/license/activelicense", true, this::activeLicenses);
        route("GET", "/deviceManager/rest/{esn}/license/inactivelicense", true, this::inactiveLicenses);
        route("GET", "/deviceManager/rest/{esn}/license/getInActLicenseStatus", true, this::inactiveLicenseStatus);
        route("GET", "/deviceManager/rest/{esn}/license/feature", true, this::licenseFeatures);
        route("POST", "/deviceManager/rest/{esn}/file/license/Upload", true, this::uploadLicense);
        route("PUT", "/deviceManager/rest/{esn}/license", true, this::activateLicense);
        route("GET", "/api/v2/deploy_manager/servers", true, this::deployManagerServers);
        route("GET", "/api/v2/cluster/servers", true, this::clusterServers);
        route("GET", "/api/v2/cluster/product", true, this::product);
        route("GET", "/api/v2/system_capacity", true, this::systemCapacity);
        route("GET", "/api/v2/converged_service/namespaces_count", true, this::namespacesCount);
        route("GET", "/dsware/service/version/systemSummary", true, this::systemSummary);
        route("GET", "/dsware/service/v2.0/queryAgentNodeInfo", true, this::agentNodeInfo);
        route("GET", "/dsware/service/resource/queryAllDisk", true, this::allDisks);
        route("GET", "/dsware/service/resource/queryDiskInfo", true, this::diskInfo);
        route("GET", "/api/v2/data_service/alarm_threshold", true, this::alarmThresholds);
        route("PUT", "/api/v2/data_service/alarm_threshold", true, this::setAlarmThresholds);
        route("GET", "/api/v2/pms/threshold", true, this::monitorThresholds);
        route("PUT", "/api/v2/pms/threshold", true, this::setMonitorThresholds);
        route("POST", "/api/v2/deploy_manager/deploy_service", true, this::deployService);
        route("PUT", "/api/v2/deploy_manager/deploy_service/retry", true, this::retryDeployService);
        route("GET", "/api/v2/deploy_manager/deploy_service_task", true, this::deployServiceTask);
        route("GET", "/api/v2/deploy_manager/deploy_service_task_log", true, this::deployServiceTaskLog);
        route("POST", "/api/v2/deploy_manager/connection", true, this::connectServer);
        route("PUT", "/api/v2/deploy_manager/servers", true, this::addServers);
        route("POST", "/api/v2/deploy_manager/servers_async", true, this::addServersAsync);
        route("DELETE", "/api/v2/deploy_manager/servers", true, this::deleteServer);
        route("POST", "/api/v2/deploy_manager/nodes.restore_factory_settings()", true, this::restoreFactorySettings);
        route("PUT", "/api/v2/network_service/network_platform", true, this::configNetworkPlatform);
        route("POST", "/api/v2/network_service/servers", true, this::networkServers);
        route("POST", "/api/v2/network_service/validity", true, this::networkValidity);
        route("POST", "/dsware/service/cluster/createManageCluster", true, this::createManageCluster);
        route("GET", "/api/v2/converged_service/namespaces", true, this::namespaces);
        route("GET", "/api/v2/file_service/dtrees", true, this::dtree);
        route("POST", "/api/v2/file_service/dtrees", true, this::createDtree);
        route("GET", "/api/v2/file_service/fs_quota", true, this::quotas);
        route("POST", "/api/v2/file_service/fs_quota", true, this::createQuota);
        route("PUT", "/api/v2/file_service/fs_quota", true, this::updateQuota);
        route("GET", "/api/v2/nas_protocol/unix_group", true, this::unixGroup);
        route("POST", "/api/v2/nas_protocol/unix_group", true, this::createUnixGroup);
        route("GET", "/api/v2/nas_protocol/unix_user_count", true, this::unixUserCount);
        route("GET", "/api/v2/nas_protocol/unix_user", true, this::unixUsers);
        route("POST", "/api/v2/nas_protocol/unix_user", true, this::createUnixUser);
        route("DELETE", "/api/v2/nas_protocol/unix_user", true, this::deleteUnixUser);
        route("GET", "/api/v2/file_service/windows_user_count", true, this::windowsUserCount);
        route("GET", "/api/v2/file_service/windows_user", true, this::windowsUsers);
        route("POST", "/api/v2/file_service/windows_user", true, this::createWindowsUser);
        route("PUT", "/api/v2/file_service/windows_user", true, this::updateWindowsUser);
        route("DELETE", "/api/v2/file_service/windows_user", true, this::deleteWindowsUser);
        route("GET", "/dsware/service/resource/queryStoragePool", true, this::storagePools);
        route("POST", "/api/v2/converged_service/namespaces", true, this::createNamespace);
        route("DELETE", "/api/v2/converged_service/namespaces", true, this::deleteNamespace);
        route("GET", "/api/v2/converged_service/quota", true, this::namespaceQuotas);
        route("POST", "/api/v2/converged_service/quota", true, this::createNamespaceQuota);
        route("PUT", "/api/v2/converged_service/quota", true, this::updateQuota);
        route("DELETE", "/api/v2/converged_service/quota", true, this::deleteNamespaceQuota);
        route("POST", "/api/v2/nas_protocol/nfs_share", true, this::createNfsShare);
        route("DELETE", "/api/v2/nas_protocol/nfs_share", true, this::deleteNfsShare);
        route("GET", "/api/v2/nas_protocol/nfs_share_list", true, this::nfsShareList);
        route("POST", "/api/v2/nas_protocol/nfs_share_auth_client", true, this::createNfsShareClient);
        route("PUT", "/api/v2/nas_protocol/nfs_share_auth_client", true, this::updateNfsShareClient);
        route("DELETE", "/api/v2/nas_protocol/nfs_share_auth_client", true, this::deleteNfsShareClient);
        route("GET", "/api/v2/nas_protocol/nfs_share_auth_client_list", true, this::nfsShareClientList);
        route("POST", "/api/v2/file_service/cifs_share", true, this::createCifsShare);
        route("DELETE", "/api/v2/file_service/cifs_share", true, this::deleteCifsShare);
        route("GET", "/api/v2/file_service/cifs_share_list", true, this::cifsShareList);
        route("POST", "/api/v2/file_service/cifs_share_auth_client", true, this::createCifsShareClient);
        route("PUT", "/api/v2/file_service/cifs_share_auth_client", true, this::updateCifsShareClient);
        route("GET", "/api/v2/file_service/cifs_share_auth_client_list", true, this::cifsShareClientList);
        route("GET", "/api/v2/file_service/windows_groups", true, this::windowsGroupList);
        route("GET", "/api/v2/file_service/windows_group", true, this::windowsGroup);
        route("POST", "/api/v2/file_service/windows_group", true, this::createWindowsGroup);
        route("DELETE", "/api/v2/file_service/windows_group", true, this::deleteWindowsGroup);
        route("GET", "/api/v2/file_service/windows_user_group_map", true, this::windowsGroupMembers);
        route("POST", "/api/v2/file_service/windows_user_group_map", true, this::addWindowsGroupMember);
        route("GET", "/api/v2/cluster/system", true, this::clusterSystem);
        route("POST", "/api/v2/cluster/system", true, this::clusterSystemAction);
        route("GET", "/api/v2/common/alarms", true, this::alarms);
        route("POST", "/api/v2/common/alarms", true, this::raiseAlarm);
        route("POST", "/api/v2/common/alarms/clear", true, this::clearAlarm);
        route("POST", "/dsware/service/cluster/globalParametersOperation", true, this::globalParameters);
        route("POST", "/dsware/service/vsan/scanServerMedia", true, this::scanServerMedia);
        route("POST", "/api/v2/data_service/storagepool", true, this::createStoragePool);
        route("GET", "/dsware/service/task/queryTaskInfo", true, this::dswareTasks);
        route("GET", "/dsware/service/task/queryTaskLogInfo", true, this::dswareTaskLog);
        route("GET", "/dsware/service/cluster/storagepool/queryNodeDiskInfo", true, this::poolNodeDisks);
        route("GET", "/deviceManager/rest/{esn}/ntp_client_config", true, this::ntpConfig);
        route("PUT", "/deviceManager/rest/{esn}/ntp_client_config", true, this::setNtpConfig);
        route("GET", "/api/v2/common/time_config", true, this::timeConfig);
        route("PUT", "/api/v2/common/time_config", true, this::setTimeConfig);
        route("GET", "/api/v2/hwm/direct_planes", true, this::directPlanes);
        route("POST", "/api/v2/hwm/direct_planes", true, this::addDirectPlane);
        route("POST", "/api/v2/cluster_service/converged_eds_service", true, this::convergedEdsService);
        route("POST", "/gui/dfv/service/LS/initCluster", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/LS/resolveLzCnameMode", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/obsCommonCfg/isPOEServer/", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/obsCommonCfg/changePOE/", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/obsCommonCfg/regionCommonSet/", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/LS/regionForDM", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/LS/lz/", true, this::objectServiceSetting);
        route("POST", "/gui/dfv/service/LS/region/enable/{region}", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/LS/lsDomain", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/LS/poeDomain", true, this::objectServiceSetting);
        route("PUT", "/gui/dfv/service/obsCommonCfg/initSystemOperationRecord", true, this::objectServiceSetting);
        route("POST", "/dsware/service/configIscsiSwitch", true, this::iscsiSwitch);
        route("POST", "/dsware/service/cluster/dswareclient/queryIscsiPortal", true, this::iscsiPortals);
        route("POST", "/dsware/service/cluster/dswareclient/addIscsiPortal", true, this::addIscsiPortal);
    }

    // ---- sessions and users ----
    private Object login(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> user = users.get(str(body.get("user_name")));
        if (user == null || !str(user.get("password")).equals(str(body.get("password")))) {
            throw new Fail(ERR_PASSWORD, "The user name or password is incorrect.");
        }
        Session s = newSession(str(user.get("user_name")));
        r.setCookie = "X_Auth_Token=" + s.token + "; Path=/; Secure; HttpOnly";
        Map<String, Object> data = userView(user, s);
        data.put("x_auth_token", s.token);
        data.put("x_csrf_token", s.csrfToken);
        data.put("system_esn", system.get("esn"));
        data.put("system_current_time", time(System.currentTimeMillis()));
        return data;
    }

    private Object ticket(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> user = users.get(str(body.get("user_name")));
        if (user == null || !str(user.get("password")).equals(str(body.get("password")))) {
            throw new Fail(ERR_PASSWORD, "The user name or password is incorrect.");
        }
        Session s = newSession(str(user.get("user_name")));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ticket", s.token);
        data.put("user_name", user.get("user_name"));
        data.put("system_esn", system.get("esn"));
        return data;
    }

    private Object logout(Req r) {
        sessions.remove(r.session.token);
        return new LinkedHashMap<>();
    }

    private Object currentSession(Req r) {
        List<Object> data = new ArrayList<>();
        data.add(userView(users.get(r.session.userName), r.session));
        return data;
    }

    private Object changePassword(Req r) {
        checkEsn(r);
        Map<String, Object> user = users.get(r.var("user"));
        Map<String, Object> body = r.json();
        if (user == null || (body.get("ID") != null && !r.var("user").equals(str(body.get("ID"))))) {
            throw new Fail(ERR_NOT_FOUND, "The user does not exist.");
        }
        if (str(body.get("PASSWORD")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "The new password is empty.");
        }
        if (!str(user.get("password")).equals(str(body.get("OLDPASSWORD")))) {
            throw new Fail(ERR_PASSWORD, "The old password is incorrect.");
        }
        user.put("password", body.get("PASSWORD"));
        user.put("password_last_modified_time", time(System.currentTimeMillis()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ID", user.get("user_name"));
        return data;
    }

    private Session newSession(String userName) {
        Session s = new Session(userName);
        sessions.put(s.token, s);
        users.get(userName).put("last_login_time", time(s.loginTime));
        return s;
    }

    private Map<String, Object> userView(Map<String, Object> user, Session s) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("user_id", user.get("user_id"));
        v.put("user_name", user.get("user_name"));
        v.put("role_id", user.get("role_id"));
        v.put("scope", user.get("scope"));
        v.put("usergroup", user.get("usergroup"));
        v.put("password_status", "1");
        v.put("password_last_modified_time", user.get("password_last_modified_time"));
        v.put("last_login_time", time(s.loginTime));
        v.put("last_login_client_ip", "127.0.0.1");
        return v;
    }

    // ---- system and licences ----
    private Object esn(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("esn", system.get("esn"));
        return data;
    }

    private void checkEsn(Req r) {
        if (!system.get("esn").equals(r.var("esn"))) {
            throw new Fail(ERR_NOT_FOUND, "No system with ESN " + r.var("esn") + ".");
        }
    }

    private Object activeLicenses(Req r) {
        checkEsn(r);
        List<Object> data = new ArrayList<>();
        if (activeLicense != null) {
            data.add(activeLicense);
        }
        return data;
    }

    private Object inactiveLicenses(Req r) {
        checkEsn(r);
        List<Object> data = new ArrayList<>();
        if (inactiveLicense != null) {
            data.add(inactiveLicense);
        }
        return data;
    }

    private Object inactiveLicenseStatus(Req r) {
        checkEsn(r);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", inactiveLicense == null ? "none" : "uploaded");
        data.put("file_name", inactiveLicense == null ? null : inactiveLicense.get("file_name"));
        return data;
    }

    private Object licenseFeatures(Req r) {
        checkEsn(r);
        List<Object> data = new ArrayList<>();
        for (Object f : licenseFeatures) {
            Map<String, Object> feature = new LinkedHashMap<>(map(f));
            feature.put("status", activeLicense == null ? "inactive" : "active");
            data.add(feature);
        }
        return data;
    }

    private Object uploadLicense(Req r) throws Exception {
        checkEsn(r);
        String contentType = str(r.header("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !m.find()) {
            throw new Fail(ERR_BAD_REQUEST, "The request carries no file.", 400);
        }
        // ISO-8859-1 keeps one char per byte, so the part's bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + m.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            if (name.group(1).isEmpty() || content.isEmpty()) {
                throw new Fail(ERR_BAD_REQUEST, "The licence file is empty.", 400);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Object> license = new LinkedHashMap<>();
            license.put("file_name", name.group(1));
            license.put("size", (long) bytes.length);
            license.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            license.put("esn", system.get("esn"));
            license.put("upload_time", time(System.currentTimeMillis()));
            inactiveLicense = license;
            return license;
        }
        throw new Fail(ERR_BAD_REQUEST, "The request carries no file.", 400);
    }

    private Object activateLicense(Req r) {
        checkEsn(r);
        if (inactiveLicense == null) {
            throw new Fail(ERR_NOT_FOUND, "No licence file has been uploaded.");
        }
        activeLicense = inactiveLicense;
        activeLicense.put("activate_time", time(System.currentTimeMillis()));
        inactiveLicense = null;
        return activeLicense;
    }

    // ---- servers ----
    private Object deployManagerServers(Req r) {
        String ip = r.query("management_internal_ip");
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> s : servers.values()) {
            if (Boolean.TRUE.equals(s.get("added")) && (ip == null || ip.equals(s.get("management_internal_ip")))) {
                data.add(pick(s, "management_internal_ip", "management_ip", "name", "model", "serial_number",
                    "cabinet", "subrack", "slot_number", "role", "authentication_mode", "action_phase"));
            }
        }
        return data;
    }

    private Object clusterServers(Req r) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> s : servers.values()) {
            if (Boolean.TRUE.equals(s.get("added"))) {
                data.add(pick(s, "id", "name", "management_ip", "management_internal_ip", "model", "serial_number",
                    "role", "status", "in_cluster", "service_date"));
            }
        }
        return data;
    }

    // ---- deploy-service tasks ----
    private Object deployService(Req r) {
        return startDeployTask(r.json(), false);
    }

    private Object retryDeployService(Req r) {
        return startDeployTask(r.json(), true);
    }

    /**
     * Starts (or, for a retry, starts again) the task of a service type on the listed nodes. Each
     * node takes storage.task.millis; a node the deploy manager does not hold fails, and the task
     * fails with it. task_status (and each node's status): executing, then success or failure (the
     * values the deployment chain compares, its DeployStatusEnum EXECUTING, SUCCESS, FAILURE).
     */
    private Object startDeployTask(Map<String, Object> body, boolean retry) {
        String type = str(body.get("service_type"));
        List<Object> ips = body.get("node_ip_set") instanceof List ? list(body.get("node_ip_set")) : null;
        if (!"agent".equals(type) && !"all".equals(type) || ips == null || ips.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "service_type (agent or all) and node_ip_set are required.");
        }
        Map<String, Object> old = deployTasks.get(type);
        if (old != null && "executing".equals(old.get("task_status"))) {
            throw new Fail(ERR_CONFLICT, "A " + type + " deploy task is running.");
        }
        if (retry && old == null) {
            throw new Fail(ERR_NOT_FOUND, "No " + type + " deploy task to retry.");
        }
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("service_type", type);
        task.put("task_status", "executing");
        task.put("progress", 0L);
        task.put("start_time", time(System.currentTimeMillis()));
        List<Object> nodes = new ArrayList<>();
        for (Object ip : ips) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("management_internal_ip", str(ip));
            node.put("status", "waiting");
            nodes.add(node);
            log(str(ip), "executing", (retry ? "retry " : "start ") + type + " service deployment");
        }
        task.put("nodes", nodes);
        deployTasks.put(type, task);
        worker.schedule(() -> stepDeployTask(task, 0), taskMillis, TimeUnit.MILLISECONDS);
        return task;
    }

    private void stepDeployTask(Map<String, Object> task, int index) {
        synchronized (this) {
            List<Object> nodes = list(task.get("nodes"));
            Map<String, Object> node = map(nodes.get(index));
            String ip = str(node.get("management_internal_ip"));
            Map<String, Object> server = servers.get(ip);
            if (server != null && Boolean.TRUE.equals(server.get("added"))) {
                node.put("status", "success");
                log(ip, "success", task.get("service_type") + " service deployed");
                // agent: the storage agent is known to the management service; all: the other
                // services too, and the node is in the cluster.
                boolean all = "all".equals(task.get("service_type"));
                server.put("action_phase", all ? PHASE_NMS_OTHER : PHASE_NMS_FSA);
                if (all) {
                    server.put("in_cluster", true);
                }
            } else {
                node.put("status", "failure");
                log(ip, "failure", "the deploy manager holds no server " + ip);
            }
            task.put("progress", (long) ((index + 1) * 100 / nodes.size()));
            if (index + 1 < nodes.size()) {
                worker.schedule(() -> stepDeployTask(task, index + 1), taskMillis, TimeUnit.MILLISECONDS);
                return;
            }
            boolean failed = nodes.stream().anyMatch(n -> "failure".equals(map(n).get("status")));
            task.put("task_status", failed ? "failure" : "success");
            task.put("end_time", time(System.currentTimeMillis()));
        }
    }

    private void log(String ip, String status, String message) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", time(System.currentTimeMillis()));
        line.put("status", status);
        line.put("message", message);
        nodeLogs.computeIfAbsent(ip, k -> new ArrayList<>()).add(line);
    }

    private Object deployServiceTask(Req r) {
        String type = r.query("service_type");
        if (!"agent".equals(type) && !"all".equals(type)) {
            throw new Fail(ERR_BAD_REQUEST, "service_type must be agent or all.");
        }
        Map<String, Object> task = deployTasks.get(type);
        return task == null ? new LinkedHashMap<>() : task;
    }

    private Object deployServiceTaskLog(Req r) {
        String ip = r.query("management_internal_ip");
        if (ip == null || !nodeLogs.containsKey(ip)) {
            throw new Fail(ERR_NOT_FOUND, "No deploy task log for node " + ip + ".");
        }
        String status = "executing";
        for (Map<String, Object> task : deployTasks.values()) {
            for (Object n : list(task.get("nodes"))) {
                if (ip.equals(map(n).get("management_internal_ip"))) {
                    status = str(map(n).get("status"));
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("management_internal_ip", ip);
        data.put("status", status);
        data.put("logs", nodeLogs.get(ip));
        return data;
    }

    // ---- the deployment chain: servers added to the deploy manager, storage network, control cluster ----
    /**
     * action_phase of a server the deploy manager holds: 0 just added, 1 node agent installed, 2 node
     * agent install failed, 3 storage agent known to the management service (agent deployed), 4 the
     * other services too (all deployed).
     */
    static final long PHASE_ADDED = 0;
    static final long PHASE_AGENT = 1;
    static final long PHASE_NMS_FSA = 3;
    static final long PHASE_NMS_OTHER = 4;

    /** Storage network planes by network_type (storage_frontend, storage_backend...), as configured. */
    private final Map<String, Map<String, Object>> networks = new LinkedHashMap<>();
    /** The control cluster once created. */
    private Map<String, Object> controlCluster;

    /** A server of the inventory; any other address cannot be reached. */
    private Map<String, Object> inventory(String ip) {
        Map<String, Object> server = servers.get(ip);
        if (server == null) {
            throw new Fail(ERR_NOT_FOUND, "Failed to connect to node " + ip + ": no such server in the cluster's network.");
        }
        return server;
    }

    private Map<String, Object> held(String ip) {
        Map<String, Object> server = servers.get(ip);
        if (server == null || !Boolean.TRUE.equals(server.get("added"))) {
            throw new Fail(ERR_NOT_FOUND, "The deploy manager holds no server " + ip + ".");
        }
        return server;
    }

    /** The deploy manager checks that it can reach a node (body: the node, management_internal_ip). */
    private Object connectServer(Req r) {
        Map<String, Object> server = inventory(str(r.json().get("management_internal_ip")));
        return pick(server, "management_internal_ip", "serial_number", "model");
    }

    /** Adds the listed servers now (the management nodes); each one's node agent is installed a task time later. */
    private Object addServers(Req r) {
        List<Object> nodes = nodeList(r);
        for (Object n : nodes) {
            hold(map(n));
        }
        return new ArrayList<>();
    }

    /** Adds the listed servers a task time later (the other nodes). */
    private Object addServersAsync(Req r) {
        List<Object> nodes = nodeList(r);
        worker.schedule(() -> {
            synchronized (this) {
                nodes.forEach(n -> hold(map(n)));
            }
        }, taskMillis, TimeUnit.MILLISECONDS);
        return new LinkedHashMap<>();
    }

    /** The body: a non-empty list of servers of the inventory. */
    private List<Object> nodeList(Req r) {
        Object body;
        try {
            body = new Json(new String(r.body, StandardCharsets.UTF_8).trim()).value();
        } catch (RuntimeException e) {
            throw new Fail(ERR_BAD_REQUEST, "The body is not JSON: " + e.getMessage());
        }
        if (!(body instanceof List) || list(body).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "The body is a list of servers.");
        }
        for (Object n : list(body)) {
            inventory(str(map(n).get("management_internal_ip")));
        }
        return list(body);
    }

    private void hold(Map<String, Object> node) {
        String ip = str(node.get("management_internal_ip"));
        Map<String, Object> server = servers.get(ip);
        server.put("added", true);
        if (node.get("role") instanceof List) {
            server.put("role", node.get("role"));
        }
        server.put("action_phase", PHASE_ADDED);
        server.put("in_cluster", false);
        log(ip, "executing", "install the node agent");
        worker.schedule(() -> {
            synchronized (this) {
                if (Boolean.TRUE.equals(server.get("added")) && PHASE_ADDED == (Long) server.get("action_phase")) {
                    server.put("action_phase", PHASE_AGENT);
                    log(ip, "success", "node agent installed");
                }
            }
        }, taskMillis, TimeUnit.MILLISECONDS);
    }

    /** ?management_internal_ip=: the deploy manager no longer holds that server. */
    private Object deleteServer(Req r) {
        Map<String, Object> server = held(str(r.query("management_internal_ip")));
        server.put("added", false);
        server.put("action_phase", PHASE_ADDED);
        server.put("in_cluster", false);
        return new LinkedHashMap<>();
    }

    /** The deploy manager forgets what it deployed (tasks, logs, the servers' phases); the servers stay held. */
    private Object restoreFactorySettings(Req r) {
        for (Map<String, Object> task : deployTasks.values()) {
            if ("executing".equals(task.get("task_status"))) {
                throw new Fail(ERR_CONFLICT, "A " + task.get("service_type") + " deploy task is running.");
            }
        }
        deployTasks.clear();
        nodeLogs.clear();
        for (Map<String, Object> s : servers.values()) {
            if (Boolean.TRUE.equals(s.get("added"))) {
                s.put("action_phase", PHASE_ADDED);
                s.put("in_cluster", false);
            }
        }
        return new LinkedHashMap<>();
    }

    /** A storage network plane: network_type and ip_list[] of {ip_segment {begin_ip, end_ip}, subnet_prefix}. */
    private Object configNetworkPlatform(Req r) {
        Map<String, Object> body = r.json();
        String type = str(body.get("network_type"));
        if (type.isEmpty() || !(body.get("ip_list") instanceof List) || list(body.get("ip_list")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "network_type and ip_list are required.");
        }
        for (Object ip : list(body.get("ip_list"))) {
            Object segment = map(ip).get("ip_segment");
            if (!(segment instanceof Map) || ipv4(str(map(segment).get("begin_ip"))) > ipv4(str(map(segment).get("end_ip")))) {
                throw new Fail(ERR_BAD_REQUEST, "Each ip_list item needs an IPv4 ip_segment begin_ip..end_ip.");
            }
        }
        networks.put(type, body);
        return new LinkedHashMap<>();
    }

    /** {servers: [{management_internal_ip}]}: each held server with its address on every configured plane. */
    private Object networkServers(Req r) {
        List<Object> data = new ArrayList<>();
        for (Object s : serverList(r.json())) {
            String ip = str(map(s).get("management_internal_ip"));
            held(ip);
            List<Object> addresses = new ArrayList<>();
            for (Map<String, Object> network : networks.values()) {
                addresses.add(address(network, ip));
            }
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("management_internal_ip", ip);
            node.put("ip_address_list", addresses);
            data.add(node);
        }
        return data;
    }

    /** {network_type, servers}: every listed server has its address on that plane. */
    private Object networkValidity(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> network = networks.get(str(body.get("network_type")));
        if (network == null) {
            throw new Fail(ERR_NOT_FOUND, "No storage network " + body.get("network_type") + " is configured.");
        }
        List<Object> data = new ArrayList<>();
        for (Object s : serverList(body)) {
            String ip = str(map(s).get("management_internal_ip"));
            held(ip);
            Map<String, Object> address = address(network, ip);
            address.put("management_internal_ip", ip);
            data.add(address);
        }
        return data;
    }

    private static List<Object> serverList(Map<String, Object> body) {
        if (!(body.get("servers") instanceof List)) {
            throw new Fail(ERR_BAD_REQUEST, "servers is required.");
        }
        return list(body.get("servers"));
    }

    /** A server's address on a plane: the first segment's begin_ip plus the server's place in the inventory. */
    private Map<String, Object> address(Map<String, Object> network, String serverIp) {
        Map<String, Object> first = map(list(network.get("ip_list")).get(0));
        Map<String, Object> segment = map(first.get("ip_segment"));
        long ip = ipv4(str(segment.get("begin_ip"))) + new ArrayList<>(servers.keySet()).indexOf(serverIp);
        if (ip > ipv4(str(segment.get("end_ip")))) {
            throw new Fail(ERR_BAD_REQUEST, "The " + network.get("network_type") + " segment has no address left for "
                + serverIp + ".");
        }
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("ip_address", (ip >> 24 & 255) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255));
        address.put("subnet_prefix", str(first.get("subnet_prefix")));
        address.put("port_name", "storage_frontend".equals(network.get("network_type")) ? "eth1" : "eth2");
        address.put("ip_usage", network.get("network_type"));
        return address;
    }

    private static long ipv4(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw new Fail(ERR_BAD_REQUEST, "Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            value = value * 256 + Long.parseLong(part);
        }
        return value;
    }

    /**
     * Creates the control cluster {clusterName, serverList [{nodeMgrIp, zkType...}], arbType} on servers
     * that are in the storage cluster. Raw reply: result 0, or 1 with detail [{errorCode, description}].
     */
    private Object createManageCluster(Req r) {
        Map<String, Object> body = r.json();
        List<Object> detail = new ArrayList<>();
        List<Object> members = body.get("serverList") instanceof List ? list(body.get("serverList")) : List.of();
        if (members.isEmpty()) {
            detail.add(errorDetail(ERR_BAD_REQUEST, "The control cluster has no server."));
        }
        for (Object m : members) {
            Map<String, Object> server = servers.get(str(map(m).get("nodeMgrIp")));
            if (server == null || !Boolean.TRUE.equals(server.get("added")) || !Boolean.TRUE.equals(server.get("in_cluster"))) {
                detail.add(errorDetail(ERR_BAD_REQUEST, "Server " + map(m).get("nodeMgrIp") + " is not in the storage cluster."));
            }
        }
        if (controlCluster != null) {
            detail.add(errorDetail(ERR_CONFLICT, "The control cluster " + controlCluster.get("clusterName") + " exists."));
        }
        Raw raw = new Raw();
        if (!detail.isEmpty()) {
            raw.put("result", 1L);
            raw.put("detail", detail);
            return raw;
        }
        controlCluster = body;
        raw.put("result", 0L);
        raw.put("clusterName", body.get("clusterName"));
        return raw;
    }

    private static Map<String, Object> errorDetail(long code, String description) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("errorCode", code);
        d.put("description", description);
        return d;
    }

    // ---- namespaces, dtrees and quotas (the rest agent's directory quotas and ACL directories) ----
    /** A quota figure that sets no limit. */
    static final String NO_LIMIT = "18446744073709551615";

    /** With ?name=: that namespace, or {} when there is none; else the page of all namespaces. */
    private Object namespaces(Req r) {
        String name = r.query("name");
        if (name == null) {
            return page(new ArrayList<>(namespaces.values()), r);
        }
        for (Map<String, Object> ns : namespaces.values()) {
            if (name.equals(ns.get("name"))) {
                return ns;
            }
        }
        return new LinkedHashMap<>();
    }

    /** The dtree of that name in the namespace ?file_system_id=, or {} when there is none. */
    private Object dtree(Req r) {
        Map<String, Object> d = findDtree(r.query("file_system_id"), r.query("name"));
        return d == null ? new LinkedHashMap<>() : d;
    }

    private Map<String, Object> findDtree(String fileSystemId, String name) {
        for (Map<String, Object> d : dtrees.values()) {
            if (str(d.get("file_system_id")).equals(fileSystemId) && str(d.get("name")).equals(name)) {
                return d;
            }
        }
        return null;
    }

    private Object createDtree(Req r) {
        Map<String, Object> body = r.json();
        String name = str(body.get("name"));
        Map<String, Object> ns = namespaces.get(str(body.get("file_system_id")));
        if (name.isEmpty() || name.contains("/")) {
            throw new Fail(ERR_BAD_REQUEST, "A dtree needs a name without '/'.");
        }
        if (ns == null) {
            throw new Fail(ERR_NOT_FOUND, "The namespace " + body.get("file_system_id") + " does not exist.");
        }
        if (findDtree(str(ns.get("id")), name) != null) {
            throw new Fail(ERR_CONFLICT, "The dtree " + name + " already exists.");
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", String.valueOf(nextObjectId++));
        d.put("name", name);
        d.put("file_system_id", str(ns.get("id")));
        d.put("file_system_name", ns.get("name"));
        d.put("parent_dir", body.getOrDefault("parent_dir", "/"));
        d.put("unix_permission", str(body.getOrDefault("unix_permission", "755")));
        d.put("security_style", body.getOrDefault("security_style", 3L));
        dtrees.put(str(d.get("id")), d);
        return d;
    }

    /** The quotas on the dtree ?parent_id=, with space figures in ?space_unit_type=. */
    private Object quotas(Req r) {
        String parentId = r.query("parent_id");
        if (!dtrees.containsKey(parentId)) {
            throw new Fail(ERR_NOT_FOUND, "The dtree " + parentId + " does not exist.");
        }
        long unit = unitBytes(r.query("space_unit_type"));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> q : quotas.values()) {
            if (parentId.equals(q.get("parent_id"))) {
                Map<String, Object> v = new LinkedHashMap<>(q);
                v.put("resuse_name", dtrees.get(parentId).get("name"));
                for (String k : new String[] {"space_hard_quota", "space_soft_quota", "space_advisory_quota", "space_used"}) {
                    long bytes = (Long) q.get(k);
                    v.put(k, bytes == 0 && !"space_used".equals(k) ? NO_LIMIT : String.valueOf(bytes / unit));
                }
                v.put("space_unit_type", r.query("space_unit_type"));
                data.add(v);
            }
        }
        return page(data, r);
    }

    private Object createQuota(Req r) {
        Map<String, Object> body = r.json();
        String parentId = str(body.get("parent_id"));
        if (!"16445".equals(str(body.get("parent_type"))) || !dtrees.containsKey(parentId)) {
            throw new Fail(ERR_NOT_FOUND, "The dtree " + parentId + " (parent_type 16445) does not exist.");
        }
        for (Map<String, Object> q : quotas.values()) {
            if (parentId.equals(q.get("parent_id")) && str(body.get("quota_type")).equals(q.get("quota_type"))) {
                throw new Fail(ERR_CONFLICT, "The dtree " + parentId + " already has a quota of that type.");
            }
        }
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("id", String.valueOf(nextObjectId++));
        q.put("parent_type", "16445");
        q.put("parent_id", parentId);
        q.put("quota_type", str(body.get("quota_type")));
        q.put("space_used", 0L);
        setQuota(q, body);
        q.put("file_hard_quota", str(body.getOrDefault("file_hard_quota", NO_LIMIT)));
        q.put("file_soft_quota", str(body.getOrDefault("file_soft_quota", NO_LIMIT)));
        q.put("file_advisory_quota", str(body.getOrDefault("file_advisory_quota", NO_LIMIT)));
        q.put("file_used", "0");
        q.put("usr_grp_type", str(body.get("usr_grp_type")));
        q.put("usr_grp_owner_name", str(body.get("usr_grp_owner_name")));
        q.put("domain_type", str(body.get("domain_type")));
        quotas.put(str(q.get("id")), q);
        return pick(q, "id");
    }

    private Object updateQuota(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> q = quotas.get(str(body.get("id")));
        if (q == null) {
            throw new Fail(ERR_NOT_FOUND, "The quota " + body.get("id") + " does not exist.");
        }
        setQuota(q, body);
        return pick(q, "id");
    }

    /** Takes the space limits of a create or update body (in its space_unit_type) as bytes. */
    private void setQuota(Map<String, Object> q, Map<String, Object> body) {
        long unit = unitBytes(str(body.get("space_unit_type")));
        Map<String, Long> limits = new LinkedHashMap<>();
        for (String k : new String[] {"space_hard_quota", "space_soft_quota", "space_advisory_quota"}) {
            try {
                limits.put(k, body.get(k) == null ? (Long) q.getOrDefault(k, 0L) : Long.parseLong(str(body.get(k))) * unit);
            } catch (NumberFormatException e) {
                throw new Fail(ERR_BAD_REQUEST, k + " is not a number.");
            }
        }
        long hard = limits.get("space_hard_quota");
        if (limits.values().stream().anyMatch(v -> v < 0 || hard != 0 && v > hard)) {
            throw new Fail(ERR_BAD_REQUEST, "The space limits must not be negative nor above the hard quota.");
        }
        q.putAll(limits);
        q.put("soft_grace_time", str(body.getOrDefault("soft_grace_time", q.getOrDefault("soft_grace_time", "0"))));
    }

    /** space_unit_type: 1 KB, 2 MB, 3 GB, 4 TB. */
    static long unitBytes(String unitType) {
        if (!"1".equals(unitType) && !"2".equals(unitType) && !"3".equals(unitType) && !"4".equals(unitType)) {
            throw new Fail(ERR_BAD_REQUEST, "space_unit_type must be 1 (KB), 2 (MB), 3 (GB) or 4 (TB).");
        }
        return 1L << (10 * Integer.parseInt(unitType));
    }

    /** The part of a list that ?range={"offset":..,"limit":..} asks for (all without it). */
    static List<Object> page(List<Object> all, Req r) {
        if (r.query("range") == null) {
            return all;
        }
        Map<String, Object> range = map(new Json(r.query("range")).value());
        int from = (int) Math.min(all.size(), ((Number) range.getOrDefault("offset", 0L)).longValue());
        int to = (int) Math.min(all.size(), from + ((Number) range.getOrDefault("limit", 100L)).longValue());
        return new ArrayList<>(all.subList(from, to));
    }

    // ---- UNIX and Windows users (account 0) ----
    private Object unixGroup(Req r) {
        Map<String, Object> g = unixGroups.get(r.query("name"));
        if (g == null) {
            throw new Fail(ERR_NOT_FOUND, "The UNIX group " + r.query("name") + " does not exist.");
        }
        return g;
    }

    private Object createUnixGroup(Req r) {
        Map<String, Object> body = r.json();
        String name = str(body.get("name"));
        String id = str(body.get("id"));
        if (name.isEmpty() || id.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "A UNIX group needs a name and an id.");
        }
        if (unixGroups.containsKey(name) || unixGroups.values().stream().anyMatch(g -> id.equals(g.get("id")))) {
            throw new Fail(ERR_CONFLICT, "The UNIX group " + name + " or id " + id + " already exists.");
        }
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("name", name);
        g.put("id", id);
        g.put("account_id", str(body.getOrDefault("account_id", "0")));
        unixGroups.put(name, g);
        return g;
    }

    private Object unixUserCount(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", (long) unixUsers.size());
        return data;
    }

    /** With ?name=: that user, or {} when there is none; else the page of all UNIX users. */
    private Object unixUsers(Req r) {
        if (r.query("name") == null) {
            return page(new ArrayList<>(unixUsers.values()), r);
        }
        Map<String, Object> u = unixUsers.get(r.query("name"));
        return u == null ? new LinkedHashMap<>() : u;
    }

    private Object createUnixUser(Req r) {
        Map<String, Object> body = r.json();
        String name = str(body.get("name"));
        String id = str(body.get("id"));
        String group = str(body.get("primary_group_name"));
        if (name.isEmpty() || id.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "A UNIX user needs a name and an id.");
        }
        if (!unixGroups.containsKey(group)) {
            throw new Fail(ERR_NOT_FOUND, "The UNIX group " + group + " does not exist.");
        }
        if (unixUsers.containsKey(name) || unixUsers.values().stream().anyMatch(u -> id.equals(u.get("id")))) {
            throw new Fail(ERR_CONFLICT, "The UNIX user " + name + " or uid " + id + " already exists.");
        }
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("name", name);
        u.put("id", id);
        u.put("primary_group_name", group);
        u.put("account_id", "0");
        unixUsers.put(name, u);
        return u;
    }

    private Object deleteUnixUser(Req r) {
        if (unixUsers.remove(r.query("name")) == null) {
            throw new Fail(ERR_NOT_FOUND, "The UNIX user " + r.query("name") + " does not exist.");
        }
        return new LinkedHashMap<>();
    }

    private Object windowsUserCount(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", (long) windowsUsers.size());
        return data;
    }

    /** With ?rid=: that user, or {} when there is none; else the page of all Windows users. */
    private Object windowsUsers(Req r) {
        if (r.query("rid") == null) {
            List<Object> data = new ArrayList<>();
            windowsUsers.values().forEach(u -> data.add(windowsUserView(u)));
            return page(data, r);
        }
        Map<String, Object> u = windowsUsers.get(r.query("rid"));
        return u == null ? new LinkedHashMap<>() : windowsUserView(u);
    }

    private static Map<String, Object> windowsUserView(Map<String, Object> u) {
        return pick(u, "rid", "name", "status_enable", "group_names", "password_valid_period", "account_id");
    }

    /** The Windows user a body or query names, by rid or else by name. */
    private Map<String, Object> findWindowsUser(Req r, Map<String, Object> body) {
        String rid = r.query("rid") != null ? r.query("rid") : str(body.get("rid"));
        String name = r.query("name") != null ? r.query("name") : str(body.get("name"));
        for (Map<String, Object> u : windowsUsers.values()) {
            if (rid.isEmpty() ? name.equals(u.get("name")) : rid.equals(u.get("rid"))) {
                return u;
            }
        }
        throw new Fail(ERR_NOT_FOUND, "The Windows user " + (rid.isEmpty() ? name : rid) + " does not exist.");
    }

    private Object createWindowsUser(Req r) {
        Map<String, Object> body = r.json();
        String name = str(body.get("name"));
        if (name.isEmpty() || str(body.get("password")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "A Windows user needs a name and a password.");
        }
        if (windowsUsers.values().stream().anyMatch(u -> name.equals(u.get("name")))) {
            throw new Fail(ERR_CONFLICT, "The Windows user " + name + " already exists.");
        }
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("rid", String.valueOf(20000 + nextObjectId++));
        u.put("name", name);
        u.put("password", str(body.get("password")));
        u.put("status_enable", body.getOrDefault("status_enable", Boolean.TRUE));
        u.put("group_names", "");
        u.put("password_valid_period", "0");
        u.put("account_id", "0");
        windowsUsers.put(str(u.get("rid")), u);
        return windowsUserView(u);
    }

    /** Sets the password; the same password again answers 37749700 (what the rest agent takes as unchanged). */
    private Object updateWindowsUser(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> u = findWindowsUser(r, body);
        if (body.containsKey("password")) {
            if (str(body.get("password")).equals(u.get("password"))) {
                throw new Fail(37749700L, "The new password is the same as the old one.");
            }
            u.put("password", str(body.get("password")));
        }
        if (body.containsKey("status_enable")) {
            u.put("status_enable", body.get("status_enable"));
        }
        return windowsUserView(u);
    }

    private Object deleteWindowsUser(Req r) {
        windowsUsers.remove(str(findWindowsUser(r, r.json()).get("rid")));
        return new LinkedHashMap<>();
    }

    // ---- the REST converter's cluster summary, capacity, node agents, disks and alarm thresholds ----
    /** Alarm thresholds by alarm_name; monitoring thresholds by "resType/indicator". */
    private final Map<String, Object> alarmThresholds = new LinkedHashMap<>();
    private final Map<String, Object> monitorThresholds = new LinkedHashMap<>();
    /** Last reading of the loopback interface's byte counters (received, sent) and its time. */
    private long[] loopbackBytes;
    private long loopbackMillis;

    /** The seed's system product_model, else the model of the first server. */
    private Object product(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("product_model", system.getOrDefault("product_model",
            servers.isEmpty() ? null : servers.values().iterator().next().get("model")));
        data.put("cluster_name", system.get("name"));
        data.put("version", system.get("version"));
        data.put("patch_version", system.get("patch_version"));
        data.put("oem_product_model", system.get("oem_product_model"));
        return data;
    }

    /** Servers in the cluster. */
    private List<Map<String, Object>> clusterMembers() {
        List<Map<String, Object>> members = new ArrayList<>();
        for (Map<String, Object> s : servers.values()) {
            if (Boolean.TRUE.equals(s.get("added")) && Boolean.TRUE.equals(s.get("in_cluster"))) {
                members.add(s);
            }
        }
        return members;
    }

    /** ssd, sas or sata (the seed's HDD and others). */
    static String tier(Map<String, Object> disk) {
        String type = str(disk.get("type")).toLowerCase();
        return "ssd".equals(type) || "sas".equals(type) ? type : "sata";
    }

    /** The pooled disks of the cluster's servers: clusterCapacity in bytes, per tier total and used in MB. */
    private Object systemCapacity(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        long bytes = 0;
        for (String t : new String[] {"ssd", "sas", "sata"}) {
            data.put(t + "_total_capacity", 0L);
            data.put(t + "_used_capacity", 0L);
        }
        for (Map<String, Object> s : clusterMembers()) {
            for (Object d : list(s.getOrDefault("disks", new ArrayList<>()))) {
                Map<String, Object> disk = map(d);
                if (disk.get("pool_id") == null) {
                    continue;
                }
                long mb = ((Number) disk.get("capacity_mb")).longValue();
                bytes += mb << 20;
                data.merge(tier(disk) + "_total_capacity", mb, (a, b) -> (Long) a + (Long) b);
                data.merge(tier(disk) + "_used_capacity", usedMb(disk), (a, b) -> (Long) a + (Long) b);
            }
        }
        data.put("clusterCapacity", bytes);
        return data;
    }

    static long usedMb(Map<String, Object> disk) {
        return disk.get("used_mb") == null ? 0L : ((Number) disk.get("used_mb")).longValue();
    }

    private Object namespacesCount(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", (long) namespaces.size());
        return data;
    }

    /** clusterStatus "0" while the cluster runs, "1" once powered off. */
    private Object systemSummary(Req r) {
        Raw raw = new Raw();
        raw.put("result", 0L);
        raw.put("clusterStatus", "powered_off".equals(system.get("running_status")) ? "1" : "0");
        raw.put("clusterName", system.get("name"));
        return raw;
    }

    /**
     * The node agents of the cluster's servers. They all run on this host (loopback addresses), so
     * each reports this host's CPU use and memory in GB, and the loopback interface's byte rates
     * (KB/s since the previous reading, from /proc/net/dev).
     */
    private Object agentNodeInfo(Req r) {
        com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        double gb = 1024d * 1024d * 1024d;
        double total = os.getTotalMemorySize() / gb;
        double used = (os.getTotalMemorySize() - os.getFreeMemorySize()) / gb;
        double cpu = Math.max(0, os.getCpuLoad()) * 100;
        double[] rates = loopbackRates();
        List<Object> nodes = new ArrayList<>();
        for (Map<String, Object> s : clusterMembers()) {
            String ip = str(s.get("management_ip"));
            Map<String, Object> port = new LinkedHashMap<>();
            port.put("name", "lo");
            port.put("ipv4Addr", List.of(ip));
            port.put("receiveRate", String.format("%.2f", rates[0]));
            port.put("sendRate", String.format("%.2f", rates[1]));
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", str(s.get("id")));
            node.put("ip", ip);
            node.put("name", s.get("name"));
            node.put("cpuUtilization", String.format("%.2f", cpu));
            node.put("memory", String.format("%.2f", total));
            node.put("usedMemory", String.format("%.2f", used));
            node.put("ports", List.of(port));
            nodes.add(node);
        }
        Raw raw = new Raw();
        raw.put("result", 0L);
        raw.put("nodeInfo", nodes);
        return raw;
    }

    private double[] loopbackRates() {
        long[] now = {0, 0};
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                String[] f = line.trim().split("[:\\s]+");
                if (f.length > 9 && "lo".equals(f[0])) {
                    now = new long[] {Long.parseLong(f[1]), Long.parseLong(f[9])};
                }
            }
        } catch (IOException | NumberFormatException e) {
            return new double[] {0, 0};
        }
        long millis = System.currentTimeMillis();
        double[] rates = {0, 0};
        if (loopbackBytes != null && millis > loopbackMillis) {
            for (int i = 0; i < 2; i++) {
                rates[i] = (now[i] - loopbackBytes[i]) / 1024d / ((millis - loopbackMillis) / 1000d);
            }
        }
        loopbackBytes = now;
        loopbackMillis = millis;
        return rates;
    }

    /** The disks of the cluster's servers by management IP (dev* fields, used capacity in MB). */
    private Object allDisks(Req r) {
        Map<String, Object> byIp = new LinkedHashMap<>();
        for (Map<String, Object> s : clusterMembers()) {
            List<Object> disks = new ArrayList<>();
            for (Object d : list(s.getOrDefault("disks", new ArrayList<>()))) {
                Map<String, Object> disk = map(d);
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("devSlot", disk.get("slot"));
                v.put("devEsn", disk.get("serial_number"));
                v.put("devType", disk.get("type"));
                v.put("devStatus", Long.parseLong(str(disk.getOrDefault("status", "0"))));
                v.put("devTotalCapacityForByte", ((Number) disk.get("capacity_mb")).longValue() << 20);
                v.put("devUsedCapacity", usedMb(disk));
                v.put("devPools", disk.get("pool_id") == null ? List.of() : List.of(disk.get("pool_id")));
                disks.add(v);
            }
            byIp.put(str(s.get("management_ip")), disks);
        }
        Raw raw = new Raw();
        raw.put("result", 0L);
        raw.put("disks", byIp);
        return raw;
    }

    /** The disks of the server ?ip= (disk* and media* fields, capacities in bytes). */
    private Object diskInfo(Req r) {
        String ip = r.query("ip");
        Raw raw = new Raw();
        for (Map<String, Object> s : servers.values()) {
            if (!Boolean.TRUE.equals(s.get("added")) || !str(ip).equals(s.get("management_ip"))) {
                continue;
            }
            List<Object> disks = new ArrayList<>();
            for (Object d : list(s.getOrDefault("disks", new ArrayList<>()))) {
                Map<String, Object> disk = map(d);
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("diskSlot", str(disk.get("slot")));
                v.put("diskSn", disk.get("serial_number"));
                v.put("diskType", disk.get("type"));
                v.put("diskStatus", str(disk.getOrDefault("status", "0")));
                v.put("mediaCapacityForByte", ((Number) disk.get("capacity_mb")).longValue() << 20);
                v.put("mediaUsedCapacityForByte", usedMb(disk) << 20);
                List<Object> diskPools = new ArrayList<>();
                for (Object p : pools) {
                    if (disk.get("pool_id") != null && str(disk.get("pool_id")).equals(str(map(p).get("id")))) {
                        diskPools.add(pick(map(p), "id", "name"));
                    }
                }
                v.put("pools", diskPools);
                disks.add(v);
            }
            raw.put("result", 0L);
            raw.put("disks", disks);
            return raw;
        }
        raw.put("result", 1L);
        raw.put("errorCode", ERR_NOT_FOUND);
        raw.put("description", "No server with IP " + ip + ".");
        return raw;
    }

    private Object alarmThresholds(Req r) {
        return alarmThresholds;
    }

    /** {"alarm_param": [{"alarm_name", "alarm_value" (percent)}]} */
    private Object setAlarmThresholds(Req r) {
        Object params = r.json().get("alarm_param");
        if (!(params instanceof List) || list(params).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "alarm_param must be a non-empty list.");
        }
        Map<String, Object> set = new LinkedHashMap<>();
        for (Object p : list(params)) {
            Object value = map(p).get("alarm_value");
            if (str(map(p).get("alarm_name")).isEmpty() || !(value instanceof Number)
                || ((Number) value).doubleValue() < 0 || ((Number) value).doubleValue() > 100) {
                throw new Fail(ERR_BAD_REQUEST, "Each alarm_param needs an alarm_name and an alarm_value of 0 to 100.");
            }
            set.put(str(map(p).get("alarm_name")), value);
        }
        alarmThresholds.putAll(set);
        return alarmThresholds;
    }

    private Object monitorThresholds(Req r) {
        return new ArrayList<>(monitorThresholds.values());
    }

    /** A JSON list of {resType, indicator, limitValue, recoverValue, ...}, kept by resType and indicator. */
    private Object setMonitorThresholds(Req r) {
        Object body;
        try {
            body = new Json(new String(r.body, StandardCharsets.UTF_8)).value();
        } catch (RuntimeException e) {
            throw new Fail(ERR_BAD_REQUEST, "The body is not JSON: " + e.getMessage());
        }
        if (!(body instanceof List) || list(body).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "The body must be a non-empty JSON list.");
        }
        for (Object t : list(body)) {
            Map<String, Object> threshold = map(t);
            if (str(threshold.get("resType")).isEmpty() || str(threshold.get("indicator")).isEmpty()
                || !(threshold.get("limitValue") instanceof Number)) {
                throw new Fail(ERR_BAD_REQUEST, "Each threshold needs resType, indicator and a numeric limitValue.");
            }
        }
        for (Object t : list(body)) {
            monitorThresholds.put(map(t).get("resType") + "/" + map(t).get("indicator"), t);
        }
        return new ArrayList<>(monitorThresholds.values());
    }

    // ---- the REST converter's alarms (AlarmScheduleTask) ----
    /**
     * Alarms by sequence, with the fields the converter reads: alarm_id (hex), alarm_params,
     * description, alarmStatus (1 active, 4 recovered), create_time and clear_time (epoch seconds).
     * The cluster raises and clears its alarms itself; here POST /api/v2/common/alarms raises one
     * and POST /api/v2/common/alarms/clear {sequence} clears it.
     */
    private final Map<Long, Map<String, Object>> alarms = new LinkedHashMap<>();
    private long nextAlarmSequence = 1;

    /** ?filter=field::value and field::[from,to]; fields alarmStatus, startTime, recoverTime, CMO_ALARM_ID. */
    private Object alarms(Req r) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> alarm : alarms.values()) {
            if (alarmMatches(alarm, str(r.query("filter")))) {
                found.add(alarm);
            }
        }
        return found;
    }

    private static boolean alarmMatches(Map<String, Object> alarm, String filter) {
        for (String condition : filter.split(" and ")) {
            if (condition.isBlank()) {
                continue;
            }
            String[] fv = condition.trim().split("::", 2);
            String field = fv[0];
            long actual;
            if ("alarmStatus".equals(field)) {
                actual = (Long) alarm.get("alarmStatus");
            } else if ("startTime".equals(field)) {
                actual = (Long) alarm.get("create_time");
            } else if ("recoverTime".equals(field)) {
                actual = (Long) alarm.get("clear_time");
            } else if ("CMO_ALARM_ID".equals(field)) {
                actual = Long.decode(str(alarm.get("alarm_id")));
            } else {
                throw new Fail(ERR_BAD_REQUEST, "Unknown filter field: " + field);
            }
            if (fv.length < 2) {
                throw new Fail(ERR_BAD_REQUEST, "A filter condition is field::value or field::[from,to].");
            }
            String value = fv[1].trim();
            if (value.startsWith("[") && value.endsWith("]")) {
                String[] range = value.substring(1, value.length() - 1).split(",");
                if (actual < Long.parseLong(range[0].trim()) || actual > Long.parseLong(range[1].trim())) {
                    return false;
                }
            } else if (actual != Long.parseLong(value)) {
                return false;
            }
        }
        return true;
    }

    /** {alarm_id (hex, e.g. 0xF000A012D), alarm_params (comma separated), description, alarm_name}: a new active alarm. */
    private Object raiseAlarm(Req r) {
        Map<String, Object> body = r.json();
        try {
            Long.decode(str(body.get("alarm_id")));
        } catch (NumberFormatException e) {
            throw new Fail(ERR_BAD_REQUEST, "alarm_id must be a hex number such as 0xF000A012D.");
        }
        if (str(body.get("alarm_params")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "alarm_params is required.");
        }
        Map<String, Object> alarm = new LinkedHashMap<>();
        long sequence = nextAlarmSequence++;
        alarm.put("sequence", sequence);
        alarm.put("alarm_id", str(body.get("alarm_id")));
        alarm.put("alarm_name", str(body.get("alarm_name")));
        alarm.put("alarm_params", str(body.get("alarm_params")));
        alarm.put("description", str(body.get("description")));
        alarm.put("alarmStatus", 1L);
        alarm.put("create_time", System.currentTimeMillis() / 1000);
        alarm.put("clear_time", 0L);
        alarms.put(sequence, alarm);
        return alarm;
    }

    /** {sequence}: that active alarm is recovered now. */
    private Object clearAlarm(Req r) {
        Map<String, Object> alarm = alarms.get(Long.valueOf(str(r.json().get("sequence"))));
        if (alarm == null || (Long) alarm.get("alarmStatus") != 1L) {
            throw new Fail(ERR_NOT_FOUND, "No active alarm has that sequence.");
        }
        alarm.put("alarmStatus", 4L);
        alarm.put("clear_time", System.currentTimeMillis() / 1000);
        return alarm;
    }

    // ---- namespaces, shares, share clients and Windows groups (the REST converter's subspaces) ----
    /** No such namespace (what the REST converter's subspace delete takes as already deleted). */
    static final long ERR_NAMESPACE_NOT_EXIST = 33564679L;

    /** /dsware reply: the seed's pools as {poolId, poolName}. */
    private Object storagePools(Req r) {
        List<Object> data = new ArrayList<>();
        for (Object p : pools) {
            Map<String, Object> pool = new LinkedHashMap<>();
            pool.put("poolId", map(p).get("id"));
            pool.put("poolName", map(p).get("name"));
            data.add(pool);
        }
        Raw raw = new Raw();
        raw.put("result", 0L);
        raw.put("storagePools", data);
        return raw;
    }

    private Object createNamespace(Req r) {
        Map<String, Object> body = r.json();
        String name = str(body.get("name"));
        String poolId = str(body.get("storage_pool_id"));
        if (name.isEmpty() || name.contains("/")) {
            throw new Fail(ERR_BAD_REQUEST, "A namespace needs a name without '/'.");
        }
        if (pools.stream().noneMatch(p -> poolId.equals(str(map(p).get("id"))))) {
            throw new Fail(ERR_NOT_FOUND, "The storage pool " + poolId + " does not exist.");
        }
        if (namespaces.values().stream().anyMatch(ns -> name.equals(ns.get("name")))) {
            throw new Fail(ERR_CONFLICT, "The namespace " + name + " already exists.");
        }
        while (namespaces.containsKey(String.valueOf(nextObjectId))) {
            nextObjectId++; // past the ids of seeded namespaces
        }
        Map<String, Object> ns = new LinkedHashMap<>();
        ns.put("id", String.valueOf(nextObjectId++));
        ns.put("name", name);
        ns.put("storage_pool_id", poolId);
        ns.put("account_id", str(body.getOrDefault("account_id", "0")));
        namespaces.put(str(ns.get("id")), ns);
        return ns;
    }

    /** Refused while a share is on the namespace; its quotas go with it. */
    private Object deleteNamespace(Req r) {
        String id = str(r.json().get("id"));
        if (!namespaces.containsKey(id)) {
            throw new Fail(ERR_NAMESPACE_NOT_EXIST, "The namespace " + id + " does not exist.");
        }
        if (nfsShares.values().stream().anyMatch(s -> id.equals(s.get("fs_id")))
            || cifsShares.values().stream().anyMatch(s -> id.equals(s.get("file_system_id")))) {
            throw new Fail(ERR_CONFLICT, "The namespace " + id + " still has shares.");
        }
        quotas.values().removeIf(q -> "40".equals(q.get("parent_type")) && id.equals(q.get("parent_id")));
        namespaces.remove(id);
        return new LinkedHashMap<>();
    }

    /** The quotas on the namespace ?parent_id= (parent_type 40), with space figures in ?space_unit_type=. */
    private Object namespaceQuotas(Req r) {
        String parentId = r.query("parent_id");
        if (!"40".equals(r.query("parent_type")) || !namespaces.containsKey(parentId)) {
            throw new Fail(ERR_NOT_FOUND, "The namespace " + parentId + " (parent_type 40) does not exist.");
        }
        long unit = unitBytes(r.query("space_unit_type"));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> q : quotas.values()) {
            if ("40".equals(q.get("parent_type")) && parentId.equals(q.get("parent_id"))) {
                Map<String, Object> v = new LinkedHashMap<>(q);
                for (String k : new String[] {"space_hard_quota", "space_soft_quota", "space_advisory_quota", "space_used"}) {
                    long bytes = (Long) q.get(k);
                    v.put(k, bytes == 0 && !"space_used".equals(k) ? NO_LIMIT : String.valueOf(bytes / unit));
                }
                v.put("space_unit_type", r.query("space_unit_type"));
                data.add(v);
            }
        }
        return page(data, r);
    }

    private Object createNamespaceQuota(Req r) {
        Map<String, Object> body = r.json();
        String parentId = str(body.get("parent_id"));
        if (!"40".equals(str(body.get("parent_type"))) || !namespaces.containsKey(parentId)) {
            throw new Fail(ERR_NOT_FOUND, "The namespace " + parentId + " (parent_type 40) does not exist.");
        }
        for (Map<String, Object> q : quotas.values()) {
            if ("40".equals(q.get("parent_type")) && parentId.equals(q.get("parent_id"))
                && str(body.get("quota_type")).equals(q.get("quota_type"))) {
                throw new Fail(ERR_CONFLICT, "The namespace " + parentId + " already has a quota of that type.");
            }
        }
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("id", String.valueOf(nextObjectId++));
        q.put("parent_type", "40");
        q.put("parent_id", parentId);
        q.put("quota_type", str(body.get("quota_type")));
        q.put("directory_quota_target", str(body.get("directory_quota_target")));
        q.put("space_used", 0L);
        setQuota(q, body);
        quotas.put(str(q.get("id")), q);
        return pick(q, "id");
    }

    private Object deleteNamespaceQuota(Req r) {
        String id = str(r.json().get("id"));
        if (quotas.remove(id) == null) {
            throw new Fail(ERR_NOT_FOUND, "The quota " + id + " does not exist.");
        }
        return new LinkedHashMap<>();
    }

    /** The namespace a share path such as "/name/" lies in (its first segment). */
    private Map<String, Object> namespaceOfPath(String sharePath) {
        String first = sharePath.replaceAll("^/+", "").split("/", 2)[0];
        for (Map<String, Object> ns : namespaces.values()) {
            if (!first.isEmpty() && first.equals(ns.get("name"))) {
                return ns;
            }
        }
        throw new Fail(ERR_NOT_FOUND, "No namespace holds the path " + sharePath + ".");
    }

    /** The objects matching ?filter=[{"key": "value" or "like part", ...}] (any one object of it); all without it. */
    static List<Object> filter(Iterable<Map<String, Object>> all, Req r) {
        List<Object> conditions = r.query("filter") == null ? new ArrayList<>() : list(new Json(r.query("filter")).value());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> o : all) {
            boolean match = conditions.isEmpty();
            for (Object c : conditions) {
                match |= map(c).entrySet().stream().allMatch(e -> {
                    String want = str(e.getValue());
                    String have = str(o.get(e.getKey()));
                    return want.startsWith("like ") ? have.contains(want.substring(5)) : have.equals(want);
                });
            }
            if (match) {
                data.add(o);
            }
        }
        return data;
    }

    private Object createNfsShare(Req r) {
        Map<String, Object> body = r.json();
        String path = str(body.get("share_path"));
        Map<String, Object> ns = namespaceOfPath(path);
        if (nfsShares.values().stream().anyMatch(s -> path.equals(s.get("share_path")))) {
            throw new Fail(ERR_CONFLICT, "The NFS share " + path + " already exists.");
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", String.valueOf(nextObjectId++));
        s.put("share_path", path);
        s.put("fs_id", ns.get("id"));
        s.put("file_system_name", ns.get("name"));
        s.put("account_id", "0");
        nfsShares.put(str(s.get("id")), s);
        return pick(s, "id");
    }

    /** Its auth clients go with it. */
    private Object deleteNfsShare(Req r) {
        String id = str(r.json().get("id"));
        if (nfsShares.remove(id) == null) {
            throw new Fail(ERR_NOT_FOUND, "The NFS share " + id + " does not exist.");
        }
        nfsShareClients.values().removeIf(c -> id.equals(c.get("share_id")));
        return new LinkedHashMap<>();
    }

    private Object nfsShareList(Req r) {
        return page(filter(nfsShares.values(), r), r);
    }

    private Object createNfsShareClient(Req r) {
        Map<String, Object> body = r.json();
        String shareId = str(body.get("share_id"));
        String accessName = str(body.get("access_name"));
        if (!nfsShares.containsKey(shareId)) {
            throw new Fail(ERR_NOT_FOUND, "The NFS share " + shareId + " does not exist.");
        }
        if (accessName.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "An NFS share client needs an access_name.");
        }
        if (nfsShareClients.values().stream().anyMatch(c -> shareId.equals(c.get("share_id")) && accessName.equals(c.get("access_name")))) {
            throw new Fail(ERR_CONFLICT, "The client " + accessName + " of NFS share " + shareId + " already exists.");
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", String.valueOf(nextObjectId++));
        c.put("share_id", shareId);
        c.put("access_name", accessName);
        c.put("account_id", "0");
        setNfsShareClient(c, body);
        nfsShareClients.put(str(c.get("id")), c);
        return pick(c, "id");
    }

    private Object updateNfsShareClient(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> c = nfsShareClients.get(str(body.get("id")));
        if (c == null) {
            throw new Fail(ERR_NOT_FOUND, "The NFS share client " + body.get("id") + " does not exist.");
        }
        setNfsShareClient(c, body);
        return pick(c, "id");
    }

    /** access_value, sync, all_squash, root_squash as given (kept when left out). */
    private static void setNfsShareClient(Map<String, Object> c, Map<String, Object> body) {
        for (String k : new String[] {"access_value", "sync", "all_squash", "root_squash"}) {
            if (body.containsKey(k)) {
                c.put(k, Long.valueOf(str(body.get(k))));
            }
        }
    }

    private Object deleteNfsShareClient(Req r) {
        if (nfsShareClients.remove(str(r.query("id"))) == null) {
            throw new Fail(ERR_NOT_FOUND, "The NFS share client " + r.query("id") + " does not exist.");
        }
        return new LinkedHashMap<>();
    }

    private Object nfsShareClientList(Req r) {
        return page(filter(nfsShareClients.values(), r), r);
    }

    private Object createCifsShare(Req r) {
        Map<String, Object> body = r.json();
        String name = str(body.get("name"));
        String path = str(body.get("share_path"));
        Map<String, Object> ns = namespaceOfPath(path);
        if (name.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "A CIFS share needs a name.");
        }
        if (cifsShares.values().stream().anyMatch(s -> name.equals(s.get("name")))) {
            throw new Fail(ERR_CONFLICT, "The CIFS share " + name + " already exists.");
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", String.valueOf(nextObjectId++));
        s.put("name", name);
        s.put("share_path", path);
        s.put("file_system_id", ns.get("id"));
        s.put("file_system_name", ns.get("name"));
        s.put("account_id", "0");
        cifsShares.put(str(s.get("id")), s);
        return pick(s, "id");
    }

    /** Its auth clients go with it. */
    private Object deleteCifsShare(Req r) {
        String id = str(r.json().get("id"));
        if (cifsShares.remove(id) == null) {
            throw new Fail(ERR_NOT_FOUND, "The CIFS share " + id + " does not exist.");
        }
        cifsShareClients.values().removeIf(c -> id.equals(c.get("share_id")));
        return new LinkedHashMap<>();
    }

    private Object cifsShareList(Req r) {
        return page(filter(cifsShares.values(), r), r);
    }

    /** name: a Windows user, or "@" and a Windows group. */
    private Object createCifsShareClient(Req r) {
        Map<String, Object> body = r.json();
        String shareId = str(body.get("share_id"));
        String name = str(body.get("name"));
        if (!cifsShares.containsKey(shareId)) {
            throw new Fail(ERR_NOT_FOUND, "The CIFS share " + shareId + " does not exist.");
        }
        if (name.startsWith("@") ? !windowsGroups.containsKey(name.substring(1))
            : windowsUsers.values().stream().noneMatch(u -> name.equals(u.get("name")))) {
            throw new Fail(ERR_NOT_FOUND, "The Windows user or group " + name + " does not exist.");
        }
        if (cifsShareClients.values().stream().anyMatch(c -> shareId.equals(c.get("share_id")) && name.equals(c.get("name")))) {
            throw new Fail(ERR_CONFLICT, "The client " + name + " of CIFS share " + shareId + " already exists.");
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", String.valueOf(nextObjectId++));
        c.put("share_id", shareId);
        c.put("name", name);
        c.put("domain_type", str(body.get("domain_type")));
        c.put("permission", Long.valueOf(str(body.get("permission"))));
        c.put("account_id", "0");
        cifsShareClients.put(str(c.get("id")), c);
        return pick(c, "id");
    }

    private Object updateCifsShareClient(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> c = cifsShareClients.get(str(body.get("id")));
        if (c == null) {
            throw new Fail(ERR_NOT_FOUND, "The CIFS share client " + body.get("id") + " does not exist.");
        }
        c.put("permission", Long.valueOf(str(body.get("permission"))));
        return pick(c, "id");
    }

    private Object cifsShareClientList(Req r) {
        return page(filter(cifsShareClients.values(), r), r);
    }

    private Object windowsGroupList(Req r) {
        return page(new ArrayList<>(windowsGroups.values()), r);
    }

    /** The group ?name=, or no data when there is none. */
    private Object windowsGroup(Req r) {
        return windowsGroups.get(r.query("name"));
    }

    private Object createWindowsGroup(Req r) {
        String name = str(r.json().get("name"));
        if (name.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "A Windows group needs a name.");
        }
        if (windowsGroups.containsKey(name)) {
            throw new Fail(ERR_CONFLICT, "The Windows group " + name + " already exists.");
        }
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("name", name);
        g.put("account_id", "0");
        windowsGroups.put(name, g);
        return g;
    }

    /** Refused while a CIFS share client names the group; its members leave it. */
    private Object deleteWindowsGroup(Req r) {
        String name = str(r.query("name"));
        if (!windowsGroups.containsKey(name)) {
            throw new Fail(ERR_NOT_FOUND, "The Windows group " + name + " does not exist.");
        }
        if (cifsShareClients.values().stream().anyMatch(c -> ("@" + name).equals(c.get("name")))) {
            throw new Fail(ERR_CONFLICT, "The Windows group " + name + " is a client of a CIFS share.");
        }
        windowsGroups.remove(name);
        for (Map<String, Object> u : windowsUsers.values()) {
            List<String> groups = groupNames(u);
            groups.remove(name);
            u.put("group_names", String.join(",", groups));
        }
        return new LinkedHashMap<>();
    }

    /** A Windows user's groups, kept comma-separated in its group_names. */
    private static List<String> groupNames(Map<String, Object> u) {
        List<String> groups = new ArrayList<>();
        for (String g : str(u.get("group_names")).split(",")) {
            if (!g.isEmpty()) {
                groups.add(g);
            }
        }
        return groups;
    }

    /** The members {name, group_name} of the group ?group_name=. */
    private Object windowsGroupMembers(Req r) {
        String group = str(r.query("group_name"));
        if (!windowsGroups.containsKey(group)) {
            throw new Fail(ERR_NOT_FOUND, "The Windows group " + group + " does not exist.");
        }
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> u : windowsUsers.values()) {
            if (groupNames(u).contains(group)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", u.get("name"));
                m.put("group_name", group);
                m.put("account_type", "0");
                data.add(m);
            }
        }
        return page(data, r);
    }

    private Object addWindowsGroupMember(Req r) {
        Map<String, Object> body = r.json();
        String group = str(body.get("group_name"));
        Map<String, Object> u = findWindowsUser(r, body);
        if (!windowsGroups.containsKey(group)) {
            throw new Fail(ERR_NOT_FOUND, "The Windows group " + group + " does not exist.");
        }
        List<String> groups = groupNames(u);
        if (groups.contains(group)) {
            throw new Fail(ERR_CONFLICT, "The Windows user " + u.get("name") + " is already in group " + group + ".");
        }
        groups.add(group);
        u.put("group_names", String.join(",", groups));
        return new LinkedHashMap<>();
    }

    // ---- cluster power ----
    private Object clusterSystem(Req r) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("esn", system.get("esn"));
        data.put("name", system.get("name"));
        data.put("running_status", system.getOrDefault("running_status", "normal"));
        data.put("power_off_time", system.get("power_off_time"));
        return data;
    }

    /** action 2 powers the cluster off (force_mode 1: without waiting for running services). */
    private Object clusterSystemAction(Req r) {
        Map<String, Object> body = r.json();
        if (!"2".equals(str(body.get("action")))) {
            throw new Fail(ERR_BAD_REQUEST, "Unknown system action " + body.get("action") + ".");
        }
        if ("powered_off".equals(system.get("running_status"))) {
            throw new Fail(ERR_CONFLICT, "The cluster is already powered off.");
        }
        system.put("running_status", "powered_off");
        system.put("power_off_time", time(System.currentTimeMillis()));
        system.put("power_off_force_mode", body.get("force_mode"));
        return new LinkedHashMap<>();
    }

    // ==== machinery below: route table, requests, replies, seed, JSON, HTTPS ====

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    // ---- the deployment manager's resource configuration (DistributeFsResourceOperator) ----
    /** Global parameters that callers have set (deduplication and compression switches...). */
    private final Map<String, Object> globalParameters = new LinkedHashMap<>();
    /** /dsware tasks (pool creation, converged EDS service) by id: taskId, taskName, taskStatus, progress, logs. */
    private final Map<Long, Map<String, Object>> dswareTasks = new LinkedHashMap<>();
    private long nextTaskId = 1;
    private Map<String, Object> ntpClientConfig = new LinkedHashMap<>();
    private Map<String, Object> timeConfig = new LinkedHashMap<>();
    /** Data cluster modules (direct planes) by ip. */
    private final Map<String, Map<String, Object>> directPlanes = new LinkedHashMap<>();
    private final List<Object> edsServices = new ArrayList<>();
    /** Object service settings by the path that set them. */
    private final Map<String, Object> objectService = new LinkedHashMap<>();
    /** iSCSI switch by node management IP; iSCSI portals (iscsiIp:port) by node management IP. */
    private final Map<String, Object> iscsiSwitches = new LinkedHashMap<>();
    private final Map<String, List<Object>> iscsiPortals = new LinkedHashMap<>();

    private static Raw dswareOk() {
        Raw raw = new Raw();
        raw.put("result", 0L);
        return raw;
    }

    /** {parameter: [{paraName, value}], opType: modify}: sets each parameter. */
    private Object globalParameters(Req r) {
        Map<String, Object> body = r.json();
        if (!"modify".equals(body.get("opType")) || !(body.get("parameter") instanceof List)) {
            throw new Fail(ERR_BAD_REQUEST, "opType modify and a parameter list are required.");
        }
        for (Object p : list(body.get("parameter"))) {
            globalParameters.put(str(map(p).get("paraName")), str(map(p).get("value")));
        }
        Raw raw = dswareOk();
        raw.put("parameter", new LinkedHashMap<>(globalParameters));
        return raw;
    }

    /** The seed's disk type as a media type: SSD ssd_disk, HDD sas_disk, NVMe ssd_card. */
    private static String mediaType(String diskType) {
        switch (diskType) {
            case "SSD": return "ssd_disk";
            case "HDD": return "sas_disk";
            case "NVMe": return "ssd_card";
            default: return diskType.toLowerCase() + "_disk";
        }
    }

    /** {nodeIpList}: the disks of each server; a disk in a pool has role main_storage, a free one no_use. */
    private Object scanServerMedia(Req r) {
        Map<String, Object> found = new LinkedHashMap<>();
        List<Object> failed = new ArrayList<>();
        for (Object ip : list(r.json().getOrDefault("nodeIpList", new ArrayList<>()))) {
            Map<String, Object> server = servers.get(str(ip));
            if (server == null) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("ip", str(ip));
                f.put("errorCode", str(ERR_NOT_FOUND));
                f.put("desc", "No server " + ip + ".");
                f.put("suggestion", "Check the management IP address of the node.");
                failed.add(f);
                continue;
            }
            List<Object> media = new ArrayList<>();
            for (Object d : list(server.getOrDefault("disks", new ArrayList<>()))) {
                Map<String, Object> disk = map(d);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("mediaType", mediaType(str(disk.get("type"))));
                m.put("mediaRole", disk.get("pool_id") == null ? "no_use" : "main_storage");
                m.put("phyDevEsn", disk.get("serial_number"));
                m.put("mediaSize", disk.get("capacity_mb"));
                m.put("phySlotId", disk.get("slot"));
                m.put("vNodeId", 0L);
                media.add(m);
            }
            found.put(str(ip), media);
        }
        Raw raw = dswareOk();
        raw.put("servers", found);
        raw.put("failedServers", failed);
        return raw;
    }

    private Map<String, Object> newDswareTask(String name) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("taskId", nextTaskId++);
        task.put("taskName", name);
        task.put("taskStatus", "running");
        task.put("progress", 0L);
        task.put("logs", new ArrayList<>());
        dswareTasks.put((Long) task.get("taskId"), task);
        return task;
    }

    private static void endDswareTask(Map<String, Object> task, long code, String description) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("status", code == 0 ? "success" : "failed");
        line.put("errorCode", code);
        line.put("description", description);
        line.put("time", time(System.currentTimeMillis()));
        list(task.get("logs")).add(line);
        task.put("taskStatus", code == 0 ? "success" : "failed");
        task.put("progress", 100L);
    }

    /**
     * A storage pool with its disk pools (diskPoolList: serverList: nodeMgrIp, mediaList: phyDevEsn).
     * The creation task takes storage.task.millis. It fails when a medium is not a free disk of its
     * server, or when fewer servers bring media than the redundancy needs (replication: replicaNum,
     * EC: numParityUnits + 1); otherwise the pool is added and its disks are taken.
     */
    private Object createStoragePool(Req r) {
        Map<String, Object> body = r.json();
        String name = str(body.get("storagePoolName"));
        if (name.isEmpty() || !(body.get("diskPoolList") instanceof List)) {
            throw new Fail(ERR_BAD_REQUEST, "storagePoolName and diskPoolList are required.");
        }
        if (pools.stream().anyMatch(p -> name.equals(map(p).get("name")))) {
            throw new Fail(ERR_CONFLICT, "The storage pool " + name + " already exists.");
        }
        Map<String, Object> task = newDswareTask("create_storage_pool " + name);
        worker.schedule(() -> {
            synchronized (this) {
                endPoolTask(task, body);
            }
        }, taskMillis, TimeUnit.MILLISECONDS);
        return pick(task, "taskId");
    }

    private void endPoolTask(Map<String, Object> task, Map<String, Object> body) {
        String name = str(body.get("storagePoolName"));
        List<Map<String, Object>> taken = new ArrayList<>();
        List<String> poolServers = new ArrayList<>();
        for (Object dp : list(body.get("diskPoolList"))) {
            for (Object sl : list(map(dp).getOrDefault("serverList", new ArrayList<>()))) {
                String ip = str(map(sl).get("nodeMgrIp"));
                Map<String, Object> server = servers.get(ip);
                for (Object m : list(map(sl).getOrDefault("mediaList", new ArrayList<>()))) {
                    String esn = str(map(m).get("phyDevEsn"));
                    Map<String, Object> disk = server == null ? null : list(server.getOrDefault("disks",
                        new ArrayList<>())).stream().map(StorageStandIn::map)
                        .filter(d -> esn.equals(d.get("serial_number"))).findFirst().orElse(null);
                    if (disk == null || disk.get("pool_id") != null || taken.contains(disk)) {
                        endDswareTask(task, ERR_BAD_REQUEST, "The disk " + esn + " of server " + ip
                            + " is not a free disk.");
                        return;
                    }
                    taken.add(disk);
                    if (!poolServers.contains(ip)) {
                        poolServers.add(ip);
                    }
                }
            }
        }
        long needed = "replication".equals(body.get("redundancyPolicy"))
            ? Long.parseLong(str(body.getOrDefault("replicaNum", 1L)))
            : Long.parseLong(str(body.getOrDefault("numParityUnits", 1L))) + 1;
        if (poolServers.size() < needed) {
            endDswareTask(task, ERR_BAD_REQUEST, "The storage pool " + name + " needs " + needed
                + " servers with free disks, it has " + poolServers.size() + ".");
            return;
        }
        long id = 1;
        for (Object p : pools) {
            id = Math.max(id, Long.parseLong(str(map(p).get("id"))) + 1);
        }
        Map<String, Object> pool = new LinkedHashMap<>();
        pool.put("id", id);
        pool.put("name", name);
        pool.put("servers", poolServers);
        pools.add(pool);
        for (Map<String, Object> disk : taken) {
            disk.put("pool_id", id);
        }
        endDswareTask(task, 0, "The storage pool " + name + " is created.");
    }

    private Object dswareTasks(Req r) {
        List<Object> info = new ArrayList<>();
        for (Map<String, Object> task : dswareTasks.values()) {
            info.add(pick(task, "taskId", "taskName", "taskStatus", "progress"));
        }
        Raw raw = dswareOk();
        raw.put("taskInfo", info);
        return raw;
    }

    /** ?taskId=&locale=: the task's log lines (status, errorCode, description). */
    private Object dswareTaskLog(Req r) {
        Map<String, Object> task = dswareTasks.get(Long.valueOf(str(r.query("taskId")).isEmpty() ? "0"
            : str(r.query("taskId"))));
        if (task == null) {
            throw new Fail(ERR_NOT_FOUND, "No task " + r.query("taskId") + ".");
        }
        Raw raw = dswareOk();
        raw.put("taskLogList", task.get("logs"));
        return raw;
    }

    /** ?poolId=: the pool's servers and their disks (nodeMgrIp, phyDevEsn). */
    private Object poolNodeDisks(Req r) {
        String poolId = str(r.query("poolId"));
        Map<String, Object> pool = pools.stream().map(StorageStandIn::map)
            .filter(p -> poolId.equals(str(p.get("id")))).findFirst()
            .orElseThrow(() -> new Fail(ERR_NOT_FOUND, "No storage pool " + poolId + "."));
        List<Object> nodes = new ArrayList<>();
        for (Object ip : list(pool.get("servers"))) {
            for (Object d : list(servers.get(str(ip)).getOrDefault("disks", new ArrayList<>()))) {
                if (poolId.equals(str(map(d).get("pool_id")))) {
                    Map<String, Object> node = new LinkedHashMap<>();
                    node.put("nodeMgrIp", str(ip));
                    node.put("phyDevEsn", map(d).get("serial_number"));
                    nodes.add(node);
                }
            }
        }
        Raw raw = dswareOk();
        raw.put("nodeInfo", nodes);
        return raw;
    }

    private Object ntpConfig(Req r) {
        checkEsn(r);
        return ntpClientConfig;
    }

    /** {CMO_SYS_NTP_CLNT_CONF_SWITCH, CMO_SYS_NTP_CLNT_CONF_SERVER_IP, CMO_SYS_NTP_CLNT_CONF_AUTH_SWITCH}. */
    private Object setNtpConfig(Req r) {
        checkEsn(r);
        Map<String, Object> body = r.json();
        if (str(body.get("CMO_SYS_NTP_CLNT_CONF_SERVER_IP")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "CMO_SYS_NTP_CLNT_CONF_SERVER_IP is required.");
        }
        ntpClientConfig = body;
        return ntpClientConfig;
    }

    private Object timeConfig(Req r) {
        return timeConfig;
    }

    /** {time_zone_name}. */
    private Object setTimeConfig(Req r) {
        Map<String, Object> body = r.json();
        if (str(body.get("time_zone_name")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "time_zone_name is required.");
        }
        timeConfig = body;
        return timeConfig;
    }

    /** The data cluster modules without their passwords. */
    private Object directPlanes(Req r) {
        List<Object> planes = new ArrayList<>();
        for (Map<String, Object> plane : directPlanes.values()) {
            planes.add(pick(plane, "ip", "user_name"));
        }
        return planes;
    }

    /** {ip, user_name, password}: a data cluster module. */
    private Object addDirectPlane(Req r) {
        Map<String, Object> body = r.json();
        String ip = str(body.get("ip"));
        if (ip.isEmpty() || str(body.get("user_name")).isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "ip and user_name are required.");
        }
        if (directPlanes.containsKey(ip)) {
            throw new Fail(ERR_CONFLICT, "The data cluster module " + ip + " exists.");
        }
        directPlanes.put(ip, body);
        return pick(body, "ip", "user_name");
    }

    /** {action, storage_pool_id, server_ip_list, service_type_list}: a task that turns the services on. */
    private Object convergedEdsService(Req r) {
        Map<String, Object> body = r.json();
        String poolId = str(body.get("storage_pool_id"));
        if (pools.stream().noneMatch(p -> poolId.equals(str(map(p).get("id"))))) {
            throw new Fail(ERR_NOT_FOUND, "The storage pool " + poolId + " does not exist.");
        }
        for (Object ip : list(body.getOrDefault("server_ip_list", new ArrayList<>()))) {
            if (!servers.containsKey(str(ip))) {
                throw new Fail(ERR_NOT_FOUND, "No server " + ip + ".");
            }
        }
        Map<String, Object> task = newDswareTask("converged_eds_service");
        worker.schedule(() -> {
            synchronized (this) {
                edsServices.add(body);
                endDswareTask(task, 0, "The services are configured.");
            }
        }, taskMillis, TimeUnit.MILLISECONDS);
        return pick(task, "taskId");
    }

    /** An object service setting: the body is kept under its path. */
    private Object objectServiceSetting(Req r) {
        objectService.put(r.exchange.getRequestURI().getPath(), r.json());
        Raw raw = dswareOk();
        raw.put("data", new LinkedHashMap<>());
        return raw;
    }

    /** {ips, switch}: the iSCSI switch of those nodes. */
    private Object iscsiSwitch(Req r) {
        Map<String, Object> body = r.json();
        for (Object ip : list(body.getOrDefault("ips", new ArrayList<>()))) {
            if (!servers.containsKey(str(ip))) {
                Raw raw = new Raw();
                raw.put("result", 2L);
                raw.put("errorCode", str(ERR_NOT_FOUND));
                raw.put("description", "No server " + ip + ".");
                return raw;
            }
            iscsiSwitches.put(str(ip), body.get("switch"));
        }
        return dswareOk();
    }

    /** nodeResultList: each node's management IP, iSCSI switch and portals (iscsiPortal ip:port). */
    private Object iscsiPortals(Req r) {
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : iscsiPortals.entrySet()) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("nodeMgrIp", e.getKey());
            node.put("iscsiSwitch", iscsiSwitches.get(e.getKey()));
            node.put("iscsiPortalList", e.getValue());
            nodes.add(node);
        }
        Raw raw = dswareOk();
        raw.put("nodeResultList", nodes);
        return raw;
    }

    /** {iscsiIp, iscsiPort, nodeMgrIps}: the portal on each node. */
    private Object addIscsiPortal(Req r) {
        Map<String, Object> body = r.json();
        String portal = str(body.get("iscsiIp")) + ":" + str(body.get("iscsiPort"));
        for (Object ip : list(body.getOrDefault("nodeMgrIps", new ArrayList<>()))) {
            if (!servers.containsKey(str(ip))) {
                Raw raw = new Raw();
                raw.put("result", 2L);
                raw.put("errorCode", str(ERR_NOT_FOUND));
                raw.put("description", "No server " + ip + ".");
                return raw;
            }
        }
        for (Object ip : list(body.get("nodeMgrIps"))) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("iscsiPortal", portal);
            iscsiPortals.computeIfAbsent(str(ip), k -> new ArrayList<>()).add(p);
        }
        return dswareOk();
    }

    /** A reply sent as it is, without the envelope (the /dsware replies: "result" 0 beside the fields). */
    static final class Raw extends LinkedHashMap<String, Object> {
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.auth = auth;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    /** A failure answered as an envelope with its code (and HTTP status). */
    static final class Fail extends RuntimeException {
        final long code;
        final int status;

        Fail(long code, String description) {
            this(code, description, 200);
        }

        Fail(long code, String description, int status) {
            super(description);
            this.code = code;
            this.status = status;
        }
    }

    static final class Req {
        final HttpExchange exchange;
        final byte[] body;
        final Map<String, String> vars = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        Session session;
        String setCookie;

        Req(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String var(String name) {
            return vars.get(name);
        }

        String query(String name) {
            return query.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        Map<String, Object> json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new LinkedHashMap<>();
            }
            Object o;
            try {
                o = new Json(text).value();
            } catch (RuntimeException e) {
                throw new Fail(ERR_BAD_REQUEST, "The body is not JSON: " + e.getMessage());
            }
            if (!(o instanceof Map)) {
                throw new Fail(ERR_BAD_REQUEST, "The body is not a JSON object.");
            }
            return map(o);
        }

        String token() {
            String token = header("X-Auth-Token");
            if (token != null && !token.isEmpty()) {
                return token;
            }
            for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : cookies.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && "X_Auth_Token".equals(kv[0])) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        Req r = null;
        try (InputStream in = ex.getRequestBody()) {
            r = new Req(ex, in.readAllBytes());
            reply = dispatch(r);
        } catch (Fail f) {
            status = f.status;
            reply = envelope(null, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = envelope(null, ERR_BAD_REQUEST, String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " "
            + map(reply).get("result"));
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if (r != null && r.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Req r) throws Exception {
        String path = r.exchange.getRequestURI().getPath();
        String method = r.exchange.getRequestMethod();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                r.vars.put(route.names.get(i), m.group(i + 1));
            }
            synchronized (this) {
                if (route.auth) {
                    r.session = validSession(r.token());
                }
                // Copied under the lock, so the reply never shares state a task thread changes.
                Object data = route.handler.handle(r);
                return data instanceof Raw ? copy(data) : envelope(copy(data), 0, "");
            }
        }
        throw new Fail(ERR_NOT_FOUND, (pathKnown ? "Method not allowed: " : "No such resource: ") + method + " "
            + path, pathKnown ? 405 : 404);
    }

    private Session validSession(String token) {
        Session s = token == null ? null : sessions.get(token);
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastUsed > sessionTimeoutMillis) {
            sessions.remove(token);
            s = null;
        }
        if (s == null) {
            throw new Fail(ERR_AUTH, "The session does not exist or has expired.");
        }
        s.lastUsed = now;
        return s;
    }

    static Map<String, Object> envelope(Object data, long code, String description) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("description", description);
        result.put("suggestion", "");
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("description", description);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", data);
        m.put("result", result);
        m.put("error", error);
        return m;
    }

    // ---- seed ----
    StorageStandIn(Path seedFile) throws IOException {
        Map<String, Object> seed = map(new Json(Files.readString(seedFile)).value());
        system = map(seed.get("system"));
        for (Object u : list(seed.get("users"))) {
            users.put(str(map(u).get("user_name")), map(u));
        }
        for (Object s : list(seed.get("servers"))) {
            servers.put(str(map(s).get("management_internal_ip")), map(s));
        }
        pools = list(seed.getOrDefault("pools", new ArrayList<>()));
        licenseFeatures = list(seed.getOrDefault("license_features", new ArrayList<>()));
        for (Object n : list(seed.getOrDefault("namespaces", new ArrayList<>()))) {
            namespaces.put(str(map(n).get("id")), map(n));
        }
        routes();
    }

    // ---- small helpers ----
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, from.get(k));
        }
        return m;
    }

    /** Deep copy through JSON text. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        return (T) new Json(Json.write(o)).value();
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, others Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = read();
            skip();
            if (i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
            return v;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object read() {
            skip();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, read());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                    if (s.charAt(i - 1) != ',') {
                        throw new IllegalArgumentException("expected , or } at " + (i - 1));
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(read());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                    if (s.charAt(i - 1) != ',') {
                        throw new IllegalArgumentException("expected , or ] at " + (i - 1));
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            i++;
            return b.toString();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null || o instanceof Boolean || o instanceof Number) {
                b.append(o);
            } else if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object e : (List<?>) o) {
                    b.append(sep);
                    write(b, e);
                    sep = ",";
                }
                b.append(']');
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }

    // ---- HTTPS server ----
    public static void main(String[] args) throws Exception {
        String host = System.getProperty("storage.host", "127.0.0.1");
        int port = Integer.getInteger("storage.port", 8088);
        Path seed = Paths.get(System.getProperty("storage.seed", "stubs/storage/seed.json"));
        StorageStandIn standIn = new StorageStandIn(seed);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(host)));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("storage stand-in listening on https://" + host + ":" + port);
    }

    /** A fresh RSA key and self-signed certificate, made with the JDK's keytool into a temp file. */
    private static SSLContext selfSignedContext(String host) throws Exception {
        char[] pass = newToken().toCharArray();
        Path dir = Files.createTempDirectory("storage-standin");
        File store = dir.resolve("key.p12").toFile();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize",
            "2048", "-validity", "3650", "-dname", "CN=" + host, "-storetype", "PKCS12", "-keystore",
            store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
            .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        Files.delete(store.toPath());
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
