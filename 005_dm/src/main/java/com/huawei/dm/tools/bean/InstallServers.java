/*
 * Holds the state of one install session in static fields that every caller shares: the pool of
 * target nodes, the task log list, progress and stage, login details, uploaded files, and HA and
 * network-change flags. The node pool takes Host and Device entries through addInstallServer. It
 * refuses an entry whose serial number or management IP clashes with one already pooled. Lookups
 * and deletions then find pooled entries by serial number or IP. Progress, status and most pool
 * methods lock on the class, addLog locks on the log list itself, and the remaining accessors take
 * no lock at all.
 */
package com.huawei.dm.tools.bean;

import com.alibaba.fastjson.JSONArray;
import com.huawei.dm.tools.rest.RequestInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Has only static members and a private constructor, so all of its state is process-wide and is
 * reached through the class.
 */
public class InstallServers {

    private static final Logger LOGGER = LogManager.getLogger(InstallServers.class);
    /**
     * 日志信息列表
     */
    private static List<TaskLog> logs = Collections.synchronizedList(new ArrayList<>());

    /**
     * A plain HashMap that getNodeinstallPre hands out directly, so callers change it in place and
     * no lock guards it.
     */
    private static Map<String, Integer> nodeinstallPre = new HashMap<>();

    /**
     * Replaced whole by setHosts and returned as is by getHosts; it is separate from serversPool,
     * and nothing here keeps the two in step.
     */
    private static JSONArray hosts = new JSONArray();

    /**
     * Handled the same way as hosts: stored and returned as the same array object, never copied.
     */
    private static JSONArray connectHosts = new JSONArray();

    private static HaInfo haInfo;

    private static String productSeries;
    /**
     * 安装进度
     * 0 到100
     */
    private static int progress = 0;

    /**
     * 安装阶段
     */
    private static String status = "";

    /**
     * 用户名
     */
    private static String userName;
    /**
     * 密码
     */
    private static String password;

    /**
     * 登录用户名称
     */
    private static String loginName;

    /**
     * 所有主机节点添加到集合
     */
    private static List<Object> serversPool = new ArrayList<>();

    private static RpmPackage installPackage;

    /**
     * Has exactly four slots that addItems and removeItems index into directly; an empty slot
     * holds null.
     */
    private static FileItem[] items = new FileItem[4];

    private static String fileNames;

    private static boolean hasSudoRootPermission;

    private static boolean isConnectSocket;

    private static boolean isSuConnectSocket;

    private static boolean isLogin = false;

    private static String installType;

    private static int internetError = 0;

    private static Map<String, String> ipAddressMap = new HashMap<>();

    private static String newIp;

    private static RequestInfo requestInfo;

    /**
     * Both start as the empty string rather than null, so a read before any set returns "".
     */
    private static String newIpSuccess = "";

    private static String newIpSuccessAfter = "";

    private static boolean isShellFlag = false;

    private static boolean isPrimaryGetShell;

    private static boolean isStandbyGetShell;

    /**
     * Starts as "" rather than null, as deployMode does.
     */
    private static String standbyIp = "";

    private static boolean isInstallRunning;

    private static boolean isEverInstalledFlag;

    private static long installFailedErrorCode;

    private static String primaryInstalling;

    private static String deployMode = "";

    /**
     * Private, so the class is used only through its static members.
     */
    private InstallServers() {
    }

    /**
     * 同步添加
     *
     * @param server 节点
     * @return 添加结果
     */
    public static synchronized boolean addInstallServer(Object server) {
        // contains uses the pooled objects' equals, so an entry equal to a pooled one is refused
        // before any field checks.
        if (serversPool.contains(server)) {
            return false;
        }

        // Each pooled entry is checked by its own kind, Host entries through verifyHostDev and
        // Device entries through verifyDeviceDev; the first clash ends the scan and nothing is
        // added.
        for (Object dev : serversPool) {
            if (dev instanceof Host) {
                if (!verifyHostDev(server, dev)) {
                    return false;
                }
            }

            if (dev instanceof Device) {
                if (!verifyDeviceDev(server, dev)) {
                    return false;
                }
            }

        }
        // Reached only when no pooled entry clashed; e.g. with Host(sn A, ip X) pooled, Host(sn B,
        // ip X) is refused on IP, while Host(sn B, ip Y) is added.
        serversPool.add(server);
        return true;
    }

    /**
     * Called from addInstallServer only when dev is a Host, which is what makes the Host casts on
     * dev hold; logs both sides and returns false at the first clash.
     */
    private static synchronized boolean verifyHostDev(Object server, Object dev) {
        // A new Host clashes when its non-empty serial number or its non-empty management IP
        // equals the pooled Host's; an empty value on the new side never counts as a clash.
        if (server instanceof Host) {
            if (!StringUtils.isEmpty(((Host) server).getSn()) && ((Host) dev).getSn().equals(((Host) server).getSn())) {
                LOGGER.error("The SN (LLD deploy 9950 or 9550 sn = sn + SlotNumber) is duplicate." + " ip1: {}, sn1: {}, "
                    + "ip2: {}, sn2: {}", ((Host) server).getNodeMgrIp(), ((Host) server).getSn(),
                    ((Host) dev).getNodeMgrIp(), ((Host) dev).getSn());
                return false;
            }
            if (!StringUtils.isEmpty(((Host) server).getNodeMgrIp()) && ((Host) dev).getNodeMgrIp()
                .equals(((Host) server).getNodeMgrIp())) {
                LOGGER.error("The IP is duplicate." + " ip1: {}, sn1: {}, ip2: {}, sn2: {}",
                    ((Host) server).getNodeMgrIp(), ((Host) server).getSn(), ((Host) dev).getNodeMgrIp(),
                    ((Host) dev).getSn());
                return false;
            }
        }

        // A new Device clashes on an equal non-empty serial number, or when its list of device IPs
        // contains the pooled Host's management IP; a null IP list skips that second check.
        if (server instanceof Device) {
            if (!StringUtils.isEmpty(((Device) server).getSn()) && ((Host) dev).getSn().equals(((Device) server).getSn())) {
                LOGGER.error("The SN (LLD deploy 9950 or 9550 sn = sn + SlotNumber) is duplicate." + " ip1: {}, sn1: {}, "
                    + "ip2: {}, sn2: {}", ((Device) server).getDeviceIps(), ((Device) server).getSn(),
                    ((Host) dev).getNodeMgrIp(), ((Host) dev).getSn());
                return false;
            }
            if (((Device) server).getDeviceIps() != null && ((Device) server).getDeviceIps().contains(((Host) dev).getNodeMgrIp())) {
                LOGGER.error("The IP is duplicate." + " ip1: {}, sn1: {}, ip2: {}, sn2: {}",
                    ((Device) server).getDeviceIps(), ((Device) server).getSn(), ((Host) dev).getNodeMgrIp(),
                    ((Host) dev).getSn());
                return false;
            }

        }
        return true;
    }

    /**
     * Mirrors verifyHostDev for a pooled Device, whose IPs form a list, so IP matches are found by
     * membership in that list rather than by string equality.
     */
    private static synchronized boolean verifyDeviceDev(Object server, Object dev) {
        if (server instanceof Host) {
            if (!StringUtils.isEmpty(((Host) server).getSn()) && ((Device) dev).getSn().equals(((Host) server).getSn())) {
                LOGGER.error("The SN (LLD deploy 9950 or 9550 sn = sn + SlotNumber) is duplicate." + " ip1: {}, sn1: {}, "
                    + "ip2: {}, sn2: {}", ((Host) server).getNodeMgrIp(), ((Host) server).getSn(),
                    ((Device) dev).getDeviceIps(), ((Device) dev).getSn());
                return false;
            }
            // A Host clashes when its management IP is one of the pooled Device's IPs.
            if (!StringUtils.isEmpty(((Host) server).getNodeMgrIp()) && ((Device) dev).getDeviceIps()
                .contains(((Host) server).getNodeMgrIp())) {
                LOGGER.error("The IP is duplicate." + " ip1: {}, sn1: {}, ip2: {}, sn2: {}",
                    ((Host) server).getNodeMgrIp(), ((Host) server).getSn(), ((Device) dev).getDeviceIps(),
                    ((Device) dev).getSn());
                return false;
            }
        }

        if (server instanceof Device) {
            if (!StringUtils.isEmpty(((Device) server).getSn()) && ((Device) dev).getSn().equals(((Device) server).getSn())) {
                LOGGER.error("The SN (LLD deploy 9950 or 9550 sn = sn + SlotNumber) is duplicate." + " ip1: {}, sn1: {}, "
                    + "ip2: {}, sn2: {}", ((Device) server).getDeviceIps(), ((Device) server).getSn(),
                    ((Device) dev).getDeviceIps(), ((Device) dev).getSn());
                return false;
            }
            // Two Devices clash when any IP of the new one appears in the pooled one's list; e.g.
            // new [X, Y] against pooled [Y, Z] clashes on Y.
            if (((Device) server).getDeviceIps() != null) {
                List<String> deviceIps = ((Device) server).getDeviceIps();
                if (deviceIps.stream().anyMatch(string -> ((Device) dev).getDeviceIps().contains(string))) {
                    LOGGER.error("The IP is duplicate." + " ip1: {}, sn1: {}, ip2: {}, sn2: {}",
                        ((Device) server).getDeviceIps(), ((Device) server).getSn(), ((Device) dev).getDeviceIps(),
                        ((Device) dev).getSn());
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * 根据sn获取安装服务节点
     *
     * @param sn sn 序列号
     * @return 节点，未找到时为null
     */
    public static synchronized Object getInstallServerBySn(String sn) {
        // A null or empty serial number returns null at once, so a blank value never matches a
        // pooled entry whose serial is also blank.
        if (StringUtils.isEmpty(sn)) {
            return null;
        }

        // Returns the first entry in pool order whose serial number matches; an entry that is
        // neither Host nor Device is passed over.
        for (Object dev : serversPool) {
            if (dev instanceof Host) {
                if (sn.equals(((Host) dev).getSn())) {
                    return dev;
                }
            }
            if (dev instanceof Device) {
                if (sn.equals(((Device) dev).getSn())) {
                    return dev;
                }
            }
        }
        return null;
    }

    /**
     * @return json
     */
    public static JSONArray getHosts() {
        // Returns the live array, not a copy, so a caller's changes are seen by every other
        // caller.
        return hosts;
    }

    /**
     * @param hosts 主机列表
     */
    public static void setHosts(JSONArray hosts) {
        InstallServers.hosts = hosts;
    }

    /**
     * 根据管理IP获取安装服务节点
     *
     * @param managerip 管理IP
     * @return 节点，未找到时为null
     */
    public static synchronized Object getInstallServerByNodeIp(String managerip) {
        // A null or empty IP returns null before the pool is searched.
        if (StringUtils.isEmpty(managerip)) {
            return null;
        }

        // A Host matches on its exact management IP and a Device when the IP is anywhere in its IP
        // list; the first match in pool order wins.
        for (Object dev : serversPool) {
            if (dev instanceof Host) {
                if (managerip.equals(((Host) dev).getNodeMgrIp())) {
                    return dev;
                }
            }
            if (dev instanceof Device) {
                if (((Device) dev).getDeviceIps().contains(managerip)) {
                    return dev;
                }
            }
        }
        return null;
    }

    public static String getDeployMode() {
        return deployMode;
    }

    public static void setDeployMode(String deployMode) {
        InstallServers.deployMode = deployMode;
    }

    /**
     * 清空安装服务节点池
     */
    public static synchronized void removeAll() {
        // Empties only the node pool; logs, progress, status and every other field keep their
        // values.
        serversPool.clear();
    }

    /**
     * 根据sn删除安装服务节点
     *
     * @param sn sn 序列号
     */
    public static void deleteInstallServerByNodeSn(String sn) {
        // A null or empty serial number deletes nothing.
        if (StringUtils.isEmpty(sn)) {
            return;
        }
        // Each Host or Device whose serial number equals sn is removed through remove(Object),
        // which matches by equals.
        for (int j = 0; j < serversPool.size(); j++) {

            Object dev = serversPool.get(j);
            if (dev instanceof Host) {
                if (sn.equals(((Host) dev).getSn())) {
                    serversPool.remove(dev);
                }
            }
            if (dev instanceof Device) {
                if (sn.equals(((Device) dev).getSn())) {
                    serversPool.remove(dev);
                }
            }
        }
    }

    /**
     * Removes pooled entries reachable at the given IP: a Host whose management IP matches
     * exactly, and a Device whose IP list holds it. There is no blank check, so a null ip throws
     * NullPointerException as soon as a Host is compared.
     */
    public static void deleteInstallServerByNodeIp(String ip) {
        for (int i = 0; i < serversPool.size(); i++) {

            Object dev = serversPool.get(i);
            if (dev instanceof Host) {
                if (ip.equals(((Host) dev).getNodeMgrIp())) {
                    ((Host) dev).disconnectAllSocket();
                    // The Host's sockets are closed first; Device entries are removed with no such
                    // step.
                    serversPool.remove(dev);
                }
            }

            if (dev instanceof Device) {
                if (((Device) dev).getDeviceIps().contains(ip)) {
                    serversPool.remove(dev);
                }
            }

        }
    }

    /**
     * 获取所有主机节点
     *
     * @return 主机节点副本
     */
    public static synchronized List<Object> getInstallServers() {
        // The copy is taken under the class lock, so callers can iterate it while other threads
        // add or remove nodes; the node objects themselves are still shared.
        return new ArrayList<Object>(serversPool);
    }

    /**
     * @return progress 获取进度值
     */
    public static synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度值
     *
     * @param progress 进度值
     */
    public static synchronized void setProgress(int progress) {
        // Stored as given, with no clamping to the 0 to 100 range.
        InstallServers.progress = progress;
    }

    /**
     * 获取日志信息
     *
     * @return 日志列表
     */
    public static List<TaskLog> getLogs() {
        // Returns the synchronized list itself. Single calls on it lock, but a caller that
        // iterates it must hold synchronized(logs) as addLog does, or a concurrent add can throw
        // ConcurrentModificationException.
        return logs;
    }

    /**
     * 添加日志信息
     *
     * @param log 日志
     */
    public static boolean addLog(TaskLog log) {
        synchronized (logs) {
            // An empty list takes its first log with no comparison.
            if (logs.isEmpty()) {
                logs.add(log);
                return true;
            }
            // Null entries in the list are skipped rather than compared.
            for (TaskLog tlog : logs) {
                if (tlog == null) {
                    continue;
                }
                // A log is a duplicate when its action type, action status, component name and
                // manager IP all match an existing one. E.g. a second log with the same component,
                // IP, type and status returns false and is not stored, while a change of status
                // alone lets it in. The existing entry's component name and manager IP must be
                // non-null for equals to be called on them.
                if (tlog.getActionType() == log.getActionType() &&
                    tlog.getActionStatus() == log.getActionStatus()
                    && tlog.getComponentName().equals(log.getComponentName())
                    && tlog.getManagerIP().equals(log.getManagerIP())) {
                    return false;
                }
            }
            // The scan and this add run under the list's lock as one atomic step.
            logs.add(log);
            return true;
        }
    }

    /**
     * 清空日志写入队列
     */
    public static synchronized void removeLogAll() {
        // After this the list is empty, so the next addLog stores its log without comparing.
        logs.clear();
        LOGGER.info("process.log is cleaning success!");
    }

    /**
     * @return 安装阶段 status
     */
    public static synchronized String getStatus() {
        // Read under the class lock like progress, so a reader sees the latest value written by
        // setStatus.
        return status;
    }

    /**
     * @param status 当前值
     */
    public static synchronized void setStatus(String status) {
        InstallServers.status = status;
    }

    /**
     * @return userName 获取用户名
     */
    public static String getUserName() {
        return userName;
    }

    /**
     * @param userName 用户名 userName to set
     */
    public static void setUserName(String userName) {
        InstallServers.userName = userName;
    }

    /**
     * @return password获取密码
     */
    public static String getPassword() {
        return password;
    }

    /**
     * @param password 密钥
     */
    public static void setPassword(String password) {
        InstallServers.password = password;
    }

    /**
     * @return installPackage 获取安装包
     */
    public static RpmPackage getInstallPackage() {
        return installPackage;
    }

    /**
     * @param installPackage 安装包 installPackage to set
     */
    public static void setInstallPackage(RpmPackage installPackage) {
        InstallServers.installPackage = installPackage;
    }

    /**
     * @return haInfo 获取HA信息
     */
    public static HaInfo getHaInfo() {
        return haInfo;
    }

    /**
     * @param haInfo ha信息
     */
    public static void setHaInfo(HaInfo haInfo) {
        InstallServers.haInfo = haInfo;
    }

    public static Map<String, Integer> getNodeinstallPre() {
        return nodeinstallPre;
    }

    public static void setNodeinstallPre(Map<String, Integer> nodeinstallPre) {
        // Replaces the map object; anyone holding the old map keeps working on that old map.
        InstallServers.nodeinstallPre = nodeinstallPre;
    }

    /**
     * get
     *
     * @return 文件
     */
    public static FileItem[] getItems() {
        return items;
    }

    /**
     * 添加文件
     *
     * @param index 下标
     * @param item  文件
     */
    public static void addItems(int index, FileItem item) {
        // Overwrites any file already in the slot; an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        InstallServers.items[index] = item;
    }

    /**
     * 移除文件
     *
     * @param index 下标
     */
    public static void removeItems(int index) {
        // Only sets the slot to null; the FileItem that was there is not touched.
        InstallServers.items[index] = null;
    }

    /**
     * @return fileNames文件名字
     */
    public static String getFileNames() {
        return fileNames;
    }

    /**
     * @param fileNames 文件路径名字
     */
    public static void setFileNames(String fileNames) {
        InstallServers.fileNames = fileNames;
    }

    /**
     * @return hasSudoRootPermission the hasSudoRootPermission to get
     */
    public static boolean isHasSudoRootPermission() {
        return hasSudoRootPermission;
    }

    /**
     * @param hasSudoRootPermission the hasSudoRootPermission to set
     */
    public static void setHasSudoRootPermission(boolean hasSudoRootPermission) {
        InstallServers.hasSudoRootPermission = hasSudoRootPermission;
    }

    /**
     * @return isLogin the isLogin to get
     */
    public static boolean isIsLogin() {
        return isLogin;
    }

    /**
     * @param isLogin the isLogin to set
     */
    public static void setIsLogin(boolean isLogin) {
        InstallServers.isLogin = isLogin;
    }

    /**
     * @return the installType
     */
    public static String getInstallType() {
        return installType;
    }

    /**
     * @param installType the installType to set
     */
    public static void setInstallType(String installType) {
        InstallServers.installType = installType;
    }

    /**
     * @return the internetError
     */
    public static int getInternetError() {
        return internetError;
    }

    /**
     * @param internetError the internetError to set
     */
    public static void setInternetError(int internetError) {
        InstallServers.internetError = internetError;
    }

    /**
     * @return 安装服务节点池
     */
    public static List<Object> getServersPool() {
        // Returns the live pool without the class lock, unlike getInstallServers, and changes made
        // through it skip the duplicate checks in addInstallServer.
        return serversPool;
    }

    /**
     * @param serversPool 安装服务节点池
     */
    public static void setServersPool(List<Object> serversPool) {
        // Replaces the pool object, so later add, lookup and delete calls all work on the new
        // list.
        InstallServers.serversPool = serversPool;
    }

    /**
     * @return the ipAddressMap
     */
    public static Map<String, String> getIpAddressMap() {
        return ipAddressMap;
    }

    /**
     * @param ipAddressMap the ipAddressMap to set
     */
    public static void setIpAddressMap(Map<String, String> ipAddressMap) {
        InstallServers.ipAddressMap = ipAddressMap;
    }

    /**
     * @return the newIp
     */
    public static String getNewIp() {
        return newIp;
    }

    /**
     * @param newIp the newIp to set
     */
    public static void setNewIp(String newIp) {
        InstallServers.newIp = newIp;
    }

    /**
     * @return the requestInfo
     */
    public static RequestInfo getRequestInfo() {
        return requestInfo;
    }

    /**
     * @param requestInfo the requestInfo to set
     */
    public static void setRequestInfo(RequestInfo requestInfo) {
        InstallServers.requestInfo = requestInfo;
    }

    /**
     * @return the newIpSuccess
     */
    public static String getNewIpSuccess() {
        return newIpSuccess;
    }

    /**
     * @param newIpSuccess the newIpSuccess to set
     */
    public static void setNewIpSuccess(String newIpSuccess) {
        InstallServers.newIpSuccess = newIpSuccess;
    }

    /**
     * @return the isShellFlag
     */
    public static boolean isIsShellFlag() {
        return isShellFlag;
    }

    /**
     * @param isShellFlag the isShellFlag to set
     */
    public static void setIsShellFlag(boolean isShellFlag) {
        InstallServers.isShellFlag = isShellFlag;
    }

    /**
     * @return the newIpSuccessAfter
     */
    public static String getNewIpSuccessAfter() {
        return newIpSuccessAfter;
    }

    /**
     * @param newIpSuccessAfter the newIpSuccessAfter to set
     */
    public static void setNewIpSuccessAfter(String newIpSuccessAfter) {
        InstallServers.newIpSuccessAfter = newIpSuccessAfter;
    }

    /**
     * @return the isPrimaryGetShell
     */
    public static boolean isIsPrimaryGetShell() {
        return isPrimaryGetShell;
    }

    /**
     * @param isPrimaryGetShell the isPrimaryGetShell to set
     */
    public static void setIsPrimaryGetShell(boolean isPrimaryGetShell) {
        InstallServers.isPrimaryGetShell = isPrimaryGetShell;
    }

    /**
     * @return the isStandbyGetShell
     */
    public static boolean isIsStandbyGetShell() {
        return isStandbyGetShell;
    }

    /**
     * @param isStandbyGetShell the isStandbyGetShell to set
     */
    public static void setIsStandbyGetShell(boolean isStandbyGetShell) {
        InstallServers.isStandbyGetShell = isStandbyGetShell;
    }

    public static String getStandbyIp() {
        return standbyIp;
    }

    public static void setStandbyIp(String standbyIp) {
        InstallServers.standbyIp = standbyIp;
    }

    public static JSONArray getConnectHosts() {
        return connectHosts;
    }

    public static void setConnectHosts(JSONArray connectHosts) {
        InstallServers.connectHosts = connectHosts;
    }

    public static boolean isIsInstallRunning() {
        return isInstallRunning;
    }

    public static void setIsInstallRunning(boolean isInstallRunning) {
        InstallServers.isInstallRunning = isInstallRunning;
    }

    public static boolean isIsEverInstalledFlag() {
        return isEverInstalledFlag;
    }

    public static void setIsEverInstalledFlag(boolean isEverInstalledFlag) {
        InstallServers.isEverInstalledFlag = isEverInstalledFlag;
    }

    public static String getLoginName() {
        return loginName;
    }

    public static void setLoginName(String loginName) {
        InstallServers.loginName = loginName;
    }

    public static boolean isIsConnectSocket() {
        return isConnectSocket;
    }

    public static void setIsConnectSocket(boolean isConnectSocket) {
        InstallServers.isConnectSocket = isConnectSocket;
    }

    public static boolean isIsSuConnectSocket() {
        return isSuConnectSocket;
    }

    public static void setIsSuConnectSocket(boolean isSuConnectSocket) {
        InstallServers.isSuConnectSocket = isSuConnectSocket;
    }

    public static long getInstallFailedErrorCode() {
        return installFailedErrorCode;
    }

    public static void setInstallFailedErrorCode(long installFailedErrorCode) {
        InstallServers.installFailedErrorCode = installFailedErrorCode;
    }

    public static String getPrimaryInstalling() {
        return primaryInstalling;
    }

    public static void setPrimaryInstalling(String primaryInstalling) {
        InstallServers.primaryInstalling = primaryInstalling;
    }

    public static void setProductSeries(String productSeries) {
        InstallServers.productSeries = productSeries;
    }

    public static String getProductSeries() {
        return productSeries;
    }
}
