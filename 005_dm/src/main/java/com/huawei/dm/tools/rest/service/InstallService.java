/*
 * Starts an installation run for a REST request. doInstall first resets the shared error
 * information and language. It then checks that install servers and HA host information are
 * already registered in InstallServers, and launches either a PreinstallProgress or a
 * RefreshProgress run. Run state lives in static InstallServers fields, which initInstallServers
 * resets just before a run starts. Temp directories are resolved once in the static initializer
 * relative to the classpath root and are split per server port. removeShellScript separately
 * deletes leftover package files over SSH on the primary host, and on the standby host in double
 * HA mode.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.common.PreinstallProgress;
import com.huawei.dm.tools.common.RefreshProgress;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.bo.FilePathBo;
import com.huawei.dm.tools.rest.business.FileUploadResourceOperator;
import com.huawei.dm.tools.utils.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * InstallService
 */
public class InstallService {
    private static final Logger LOGGER = LogManager.getLogger(InstallService.class);

    /**
     * installing
     */
    public static final String INSTALLING = "executing";

    private static final String DOT_DOT = "..";

    /**
     * Base temp directories, three levels above the classpath root. Each one stays null if
     * resolving the root fails.
     */
    private static String tmpPath;

    private static String obstmpPath;

    private static String dataPilottmpPath;

    private static String tempHotPatchFilePath;

    static {
        try {
            tmpPath = FileUploadResourceOperator.class.getResource("/").toURI().getPath() + DOT_DOT + File.separator + ".."
                    + File.separator + ".." + File.separator + "temp";
            obstmpPath = FileUploadResourceOperator.class.getResource("/").toURI().getPath() + DOT_DOT + File.separator + ".."
                    + File.separator + ".." + File.separator + "obs_temp";
            dataPilottmpPath = FileUploadResourceOperator.class.getResource("/").toURI().getPath() + DOT_DOT + File.separator + ".."
                    + File.separator + ".." + File.separator + "dataPilot_temp";
            tempHotPatchFilePath = FileUploadResourceOperator.class.getResource("/").toURI().getPath() + DOT_DOT + File.separator + ".."
                    + File.separator + ".." + File.separator + "hot_patch_temp";
        } catch (Exception e) {
            LOGGER.error("get path error", e);
        }
    }

    /**
     * doInstall
     *
     * @param requestInfo request info
     * @param json json object
     * @throws CustomException CustomException
     */
    public void doInstall(RequestInfo requestInfo, JSONObject json) throws CustomException {
        // Any task type other than install or force_install always takes the refresh branch below.
        String installType = json.getString("task_type");

        // Error texts and language are reset before the checks, so a failing check still clears
        // the previous run's error details.
        initMem(requestInfo, installType);
        // Check install server
        List<Object> objects = InstallServers.getInstallServers();
        if (ObjectUtils.isEmpty(objects)) {
            LOGGER.error("install Server is null.");
            throw new CustomException(48322127L);
        }
        HaInfo haInfo = InstallServers.getHaInfo();
        if (haInfo == null) {
            LOGGER.error("install Manual Host Server is empty.");
            throw new CustomException(48322127L);
        }

        // Progress, logs and status are reset only after all checks for the chosen path have
        // passed.
        if (canStartPreinstall(installType, haInfo)) {
            LOGGER.error("start preinstall");
            initInstallServers();
            PreinstallProgress preinstallProgress = new PreinstallProgress(haInfo);
            preinstallProgress.start();
        } else {
            FileItem[] items = InstallServers.getItems();
            // When the first item slot is empty and this is not a preinstall, the deploy package
            // is refreshed once and the slot is read again. The request fails only if it is still
            // empty.
            if (items[0] == null && !haInfo.isPreinstall()) {
                PackageService packageService = new PackageService();
                packageService.refreshDeployPackage();
                items[0] = InstallServers.getItems()[0];
            }

            if (items[0] == null && !haInfo.isPreinstall()) {
                LOGGER.error("FileItem Number is not correct.");
                throw new CustomException(1000079L);
            }

            // A request is required at this point because its server port selects the per-port
            // temp directories.
            if (requestInfo == null || requestInfo.getRequest() == null) {
                LOGGER.error("no request");
                throw new CustomException(48322127L);
            }

            initInstallServers();
            int port = requestInfo.getRequest().getServerPort();
            // The listening port becomes a subdirectory of each temp base. For example, port 8443
            // gives tmpPath, a separator, then 8443, so instances on different ports keep separate
            // files.
            String path = tmpPath + File.separator + port;
            String obspath = obstmpPath + File.separator + port;
            String dataPilotpath = dataPilottmpPath + File.separator + port;
            String hotPatchFilePath = tempHotPatchFilePath + File.separator + port;
            RefreshProgress refresh = new RefreshProgress(haInfo, true, new FilePathBo(path, obspath, dataPilotpath, hotPatchFilePath));
            refresh.start();
        }
    }

    /**
     * The HA preinstall flag is tested first, so the SSH check inside isInstallProcess runs only
     * for preinstall setups.
     */
    private boolean canStartPreinstall(String installType, HaInfo haInfo) {
        return haInfo.isPreinstall() && isInstallProcess(installType, haInfo);
    }

    private boolean isInstallProcess(String installType, HaInfo haInfo) {
        // Because && binds tighter than ||, this reads: install, or force_install when no earlier
        // install is recorded and the primary host has a preinstall marker file. The host check
        // runs only for force_install.
        return "install".equals(installType)
                || "force_install".equals(installType) && !InstallServers.isIsEverInstalledFlag() && getPreinstallFlag(haInfo);
    }

    private void initMem(RequestInfo requestInfo, String installType) {
        InstallServers.setInstallType(installType);

        InstallErrorInfo.getInstance().setErrorCode("");
        InstallErrorInfo.getInstance().setReason("");
        InstallErrorInfo.getInstance().setSuggestion("");
        InstallErrorInfo.getInstance().setDiffLanReason("");
        InstallErrorInfo.getInstance().setDiffLanSuggestion("");

        String languageString = null;
        // The language comes from the language header, then Accept-Language, then the application
        // default when both are judged null by isNULLStr.
        if (requestInfo != null && requestInfo.getRequest() != null) {
            languageString = requestInfo.getRequest().getHeader("language");
            if (StringUtils.isNULLStr(languageString)) {
                languageString = requestInfo.getRequest().getHeader("Accept-Language");
            }
        }
        if (StringUtils.isNULLStr(languageString)) {
            languageString = ApplicationContext.getLanguage();
        }
        InstallErrorInfo.getInstance().setLanguageString(languageString);

    }

    private void initInstallServers() {
        InstallServers.removeLogAll();
        InstallServers.getNodeinstallPre().clear();
        InstallServers.setProgress(0);
        InstallServers.setStatus(INSTALLING);
        InstallServers.setIsInstallRunning(true);
        InstallServers.setInternetError(0);
    }

    /**
     * Returns true when either marker file exists on the primary host, since the shell test then
     * exits with 0. Any exception, including a failed SSH connection, yields false, and the shell
     * is closed in every case.
     */
    private boolean getPreinstallFlag(HaInfo haInfo) {
        Shell shell = null;
        try {
            shell = haInfo.getHostPrimary().getSshDriver().open();
            String command = "[[ -f \"/opt/fusionstorage/.production_preinstall\" || -f \"/opt/fusionstorage/.preinstall_info\" ]]";
            return shell.execute(command).getExitCode() == 0;
        } catch (Exception e) {
            LOGGER.error("get preinstall status failed.");
            return false;
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }

    /**
     * removeShellScript
     */
    public void removeShellScript() {
        // Removes the DSwareSoft directory first. It then removes every top-level repository entry
        // whose path contains none of dfvmanager, DSwareSoft or micro (grep -v matches
        // substrings), and finally the preinstall info marker.
        String cmd = "rm -rf /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft; "
                + "find /opt/fusionstorage/repository/deploymanager_pkg/* -maxdepth 0 | grep -v dfvmanager | grep -v DSwareSoft | grep -v micro "
                + "| xargs rm -rf; rm -rf /opt/fusionstorage/.preinstall_info";
        Shell primaryShell = null;
        Shell standbyShell = null;
        try {
            Host primaryHost = InstallServers.getHaInfo().getHostPrimary();
            primaryShell = primaryHost.getSshDriver().open();
            primaryShell.execute(cmd);

            // The standby host is cleaned only in double HA mode. A failure on the primary skips
            // the standby, and errors are only logged, so the caller receives no signal.
            if ("double".equals(InstallServers.getHaInfo().getHaMode())) {
                standbyShell = InstallServers.getHaInfo().getHostStandby().getSshDriver().open();
                standbyShell.execute(cmd);
            }
        } catch (Exception e) {
            LOGGER.error("delete files failed, exception is [{}]", e.getMessage());
        } finally {
            if (Objects.nonNull(primaryShell)) {
                primaryShell.close();
            }
            if (Objects.nonNull(standbyShell)) {
                standbyShell.close();
            }
        }
    }
}
