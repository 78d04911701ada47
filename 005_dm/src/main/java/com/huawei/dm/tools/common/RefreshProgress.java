/*
 * Runs one deployment job on its own thread. It prepares the primary host over SSH and SFTP, and
 * the standby host too when the HA mode is "double". It then runs precheck, uploads and unpacks
 * the packages, installs the manager, and finally polls until it can post the further stored
 * packages to a local endpoint with curl. Progress, status and task logs go into the static
 * InstallServers state, and most steps first check that the status is not "failure", so one failed
 * step makes the later ones skip. installFailedInfo is the shared failure path. Many fields are
 * static and so shared by every instance, which is why run resets some of them first.
 */
package com.huawei.dm.tools.common;

import com.huawei.dm.tools.bean.AccountSetting;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.RpmPackage;
import com.huawei.dm.tools.bean.TaskLog;
import com.huawei.dm.tools.bean.commonenum.AccountSettingEnum;
import com.huawei.dm.tools.bean.commonenum.ServicePackageEnum;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.FileUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.bo.FilePathBo;
import com.huawei.dm.tools.rest.service.DeploymentServerService;
import com.huawei.dm.tools.rest.service.PackageService;
import com.huawei.dm.tools.threads.VerifyPrecheck;
import com.huawei.dm.tools.threads.VerifyUnzip;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends Thread so that run performs the whole job away from the caller. haInfo must be set,
 * through the three-argument constructor or setHaInfo, before run or any method that touches the
 * hosts.
 */
public class RefreshProgress extends Thread {
    private static final Logger LOGGER = LogManager.getLogger(RefreshProgress.class);

    /**
     * Progress value set by unzipNewFusionBlock once the archive already on the host has been
     * unpacked.
     */
    private static final int DELETE_TMP_FILES_PROGRESS = 2;

    /**
     * Progress set when unzip starts; the background loop in optimizationProgress stops raising
     * progress once this value is reached.
     */
    private static final int UNZIP_FILE_PROGRESS = 10;

    /**
     * Progress set when installation starts. makeInstallFailed treats progress above this value as
     * proof that installation had begun and sets the ever-installed flag.
     */
    private static final int UPLOAD_FILES_PROGRESS = 15;

    /**
     * task log progress percent 100%
     */
    private static final int PROGRESS_FIVE_PERCENT = 100;

    /**
     * deploy timeout
     */
    private static int timeOut = 300;

    // the time for obs timeOut
    private static final int TIME_OUT_FOR_UPLOAD_OBS_PKG = 3000;

    /**
     * Status strings written to InstallServers. Steps compare the current status with
     * INSTALL_FAULER to decide whether they still run.
     */
    private static final String INSTALLING = "executing";

    private static final String INSTALL_SUCCESS = "success";

    /**
     * Substring that checkResult looks for in the curl reply; because "success" contains it, a
     * reply with either spelling counts as success.
     */
    private static final String SUCCES = "succes";

    private static final String INSTALL_FAULER = "failure";

    /**
     * file destination path
     */
    private static final String FILE_DEST_PATH = "/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/";

    /**
     * file destination path
     */
    private static final String FILE_DEST_PATH_HOT_PATCH = "/opt/fusionstorage/repository/deploymanager_patch_pkg/";

    /**
     * Prefix of the command doCurlByFile builds: the quoted package path becomes the pkgPath form
     * value, then CURL_DEST or CURL_DEST_IPV6 follows. -g stops curl from treating the brackets of
     * an IPv6 address as a glob, and --noproxy '*' keeps the loopback call off any configured
     * proxy.
     */
    private static final String CURL_COMMAND = "curl -sgkX POST --noproxy '*' -d pkgPath=";

    /**
     * curl command destination path
     */
    private static final String CURL_DEST = " https://127.0.0.1:6098/api/v2/curl/deploy/micro_package";

    /**
     * Chosen instead of CURL_DEST when the primary's management IP is a valid IPv6 address, so the
     * call goes to the IPv6 loopback.
     */
    private static final String CURL_DEST_IPV6 = " https://[::1]:6098/api/v2/curl/deploy/micro_package";

    /**
     * The minimum number of threads in the thread pool.
     */
    private static final int MIN_THREADPOOL_SIZE = 5;

    /**
     * The maximum number of threads in the thread pool.
     */
    private static final int MAX_THREADPOOL_SIZE = 10;

    /**
     * keep alive timpout.
     */
    private static final int KEEPALIVE_TIME = 30;

    /**
     * Milliseconds between polling runs in queryInstallStatus and between retries in
     * checkAccountSettings and checkInstalling.
     */
    private static final long SCHEDULE_TIME = 3000L;

    /**
     * unzip file path
     */
    private static final String VERIFY_FILE_LINUX_PATH = "/home/unzipx86/";

    /**
     * precheck file path
     */
    private static final String PRECHECK_FILE_LINUX_PATH = "/opt/fusionstorage/precheck/";

    /**
     * oem file path after uncompress
     */
    private static final String OEM_FILE_LINUX_PATH = "/opt/dfv/oem/";

    /**
     * Local directories resolved by the static initializer relative to the classpath root; they
     * stay null if that resolution throws.
     */
    private static String unzipFilePath;

    private static String precheckFilePath;

    /**
     * Full local path of an oem archive; createOemDir does the oem step only when this file
     * exists.
     */
    private static String oemFilePath;

    /**
     * Static, so one timer is shared by all instances; installRpmPackage replaces it each time it
     * runs, and its catch block stops the log display.
     */
    private static TaskLogTimer timer = null;

    /**
     * Loop condition for sftpupload: set true when an upload stream fails, and cleared by a later
     * successful upload or by installFailedInfo.
     */
    private static boolean isUploadeFile = false;

    /**
     * Consecutive SFTP connect failures in sftpUploadFile; sftpupload resets it to 0 when a retry
     * loop starts, and reaching 12 fails the job.
     */
    private static int uploadeFileCode = 0;

    /**
     * Per-host clean markers that only grow: "cleaning" is appended when cleaning starts, then
     * "cleanSuccess" or "cleanFailed". run replaces both with empty buffers at its start.
     */
    private static StringBuffer primaryCleanFlag;

    private static StringBuffer standbyCleanFlag;

    /**
     * Component name used in most task logs; run, unzip, uploadFile and curlExecute overwrite it,
     * so it holds the package handled most recently.
     */
    private static String fileName = "";

    /**
     * Name of the hot patch package. While it is blank, uploadFileAndInstall skips the patch
     * upload, and installRpmPackage writes the status 3 log for the basic package itself.
     */
    private static String hotPatchFileName = "";

    /**
     * Set true by run and cleared by installFailedInfo; installNewFusionBlock starts the timer's
     * log display only while it is still true.
     */
    private static boolean hasExecuteTaskLogTimer = false;

    /**
     * Maximum number of check running retry
     */
    private static final int CHECK_RUNNING_RETRY_TIME = 3;

    /**
     * Static pool shared by all instances; installFailedInfo and installRpmPackage's finally block
     * shut it down.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(MIN_THREADPOOL_SIZE,
        MAX_THREADPOOL_SIZE, KEEPALIVE_TIME, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());

    /**
     * Timed task thread pool.
     */
    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
        MIN_THREADPOOL_SIZE);

    /**
     * the action status
     */
    private final int fail = 1;

    /**
     * Primary and standby hosts plus the HA mode; most steps act on the primary and repeat on the
     * standby only when the mode equals "double".
     */
    private HaInfo haInfo;

    private RpmPackage rpmPackage;

    /**
     * Chooses run's path: true uploads, prechecks and installs from the stored items, false
     * unpacks an archive already on the primary and installs it.
     */
    private boolean isUploadFile;

    /**
     * Keeps the optimizationProgress loop running; cleared when the upload or oem steps finish or
     * when the job fails.
     */
    private boolean isFinishFlag = true;

    /**
     * Local temporary file paths taken from FilePathBo; sussess deletes all four after a
     * successful install.
     */
    private String filePath;

    private String obsfilePath;

    private String dataPilotpath;

    private String hotPatchFilePath;

    /**
     * Held by each run of the polling task in queryInstallStatus, so two runs of uploadObsPkg
     * never overlap.
     */
    private final Object lock = new Object();

    static {
        // Each path climbs three levels above the classpath root (four for oem). For example, root
        // /a/b/c/d/classes/ gives /a/b/unzip/ for unzip. If toURI throws, the timeout read below
        // is skipped and timeOut keeps its default of 300.
        try {
            unzipFilePath =
                RefreshProgress.class.getResource("/").toURI().getPath() + ".." + File.separator + ".." + File.separator
                    + ".." + File.separator + "unzip" + File.separator;
            precheckFilePath = RefreshProgress.class.getResource("/").toURI().getPath() + ".." + File.separator + ".."
                + File.separator + ".." + File.separator + "precheck" + File.separator;
            oemFilePath = RefreshProgress.class.getResource("/").toURI().getPath() + ".." + File.separator + ".."
                + File.separator + ".." + File.separator + ".." + File.separator + "oem" + File.separator + "oem.tgz";
            // Replaces the default with the configured deploy timeout; every Shell.execute call
            // with a timeout uses it, and the clear scripts get ten times this value.
            timeOut = TimeoutConfigUtil.getInstance().getDeployTimeout();
            LOGGER.info("deploy timeout = {}", Integer.valueOf(timeOut));
        } catch (URISyntaxException e) {
            LOGGER.error("get path error {}", e);
        }
    }

    /**
     * refresh task progress thread
     */
    public RefreshProgress() {
        // Only names the thread; haInfo and the file paths stay unset until a setter fills them.
        super.setName("refresh-progress-thread");
    }

    /**
     * filePathBo must not be null; its four paths are later deleted by sussess. Unlike the
     * no-argument constructor, this one does not name the thread.
     */
    public RefreshProgress(HaInfo haInfo, boolean isUploadFile, FilePathBo filePathBo) {
        this.haInfo = haInfo;
        this.isUploadFile = isUploadFile;
        this.filePath = filePathBo.getFilePath();
        this.obsfilePath = filePathBo.getObsFilePath();
        this.dataPilotpath = filePathBo.getDataPilotPath();
        this.hotPatchFilePath = filePathBo.getHotPatchFilePath();
    }

    public void setHaInfo(HaInfo haInfo) {
        this.haInfo = haInfo;
    }

    /**
     * Writes the static field, so the name changes for every instance.
     */
    public void setFileName(String fileName) {
        RefreshProgress.fileName = fileName;
    }

    /**
     * Unpacks the package on the primary. When the local unzip directory has files, unzipFile
     * sends them and runs the remote unzip script. The package directory is then limited to mode
     * 700, and the remote scratch directory /home/unzipx86/ is removed. Each failure writes a
     * status 4 log for the package and calls installFailedInfo.
     */
    private void unzip() {
        // An upload install takes the component name from item slot 0; a preinstall keeps the
        // "Deploy Host" name that run set.
        if (!haInfo.isPreinstall()) {
            fileName = InstallServers.getItems()[0].getName().trim();
        }
        InstallServers.setProgress(UNZIP_FILE_PROGRESS);
        Shell unzipChmodShell = null;
        try {
            LOGGER.info("file start unzip!");
            InstallServers.setStatus(INSTALLING);
            File file = new File(unzipFilePath);
            File[] listFiles = file.listFiles();
            // With an empty local directory nothing is sent or run remotely, but the chmod below
            // still runs.
            if (listFiles.length > 0) {
                unzipFile(listFiles);
            }
            // This shell is separate from the one unzipFile opened and closed, and it is closed in
            // the finally block below.
            unzipChmodShell = haInfo.getHostPrimary().getSshDriver().open();
            // The [ ! -L ] test skips the chmod when the directory is a symlink; because of the
            // &&, that case also ends with a nonzero exit and takes the failure branch.
            String command =
                "[ ! -L /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft ] && chmod -R 700 /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft";
            CommandResult commandResult = unzipChmodShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("operate /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft failed. Host:"
                    + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(
                    new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                installFailedInfo();
                // Returning here skips the removal of the scratch directory; the finally block
                // still closes the shell.
                return;
            }
            // The output goes through two sed calls that trim leading and trailing whitespace; in
            // a shell pipeline the exit code checked is the one from the last sed.
            command = "rm -rf /home/unzipx86/|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
            commandResult = unzipChmodShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("delete /home/unzipx86/ failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:"
                    + commandResult.getCommandResult());
                InstallServers.addLog(
                    new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                installFailedInfo();
            }
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
            installFailedInfo();
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
            installFailedInfo();
        } finally {
            // Closes the shell on every path, including the early return after a failed chmod.
            if (unzipChmodShell != null) {
                unzipChmodShell.close();
            }
        }
    }

    /**
     * Sends each local file to /home/unzipx86/ on the primary over SFTP. For a non-root login it
     * hands the directory back to root, then starts unzip.sh and waits through VerifyUnzip. A
     * failed file is recorded as a failure, but the loop still tries the other files. The script
     * runs only while the status is not failure.
     */
    private void unzipFilex(File[] listFiles, Shell unzipShell) {
        // Upload file to server
        for (File file : listFiles) {
            LOGGER.info("{} unzip file name: {}", haInfo.getHostPrimary().getNodeMgrIp(), file.getName());
            try (InputStream in = new FileInputStream(file)) {
                // A fresh SFTP connection is opened and closed for each file.
                haInfo.getHostPrimary().getSftpDriver().connect();
                haInfo.getHostPrimary().getSftpDriver().upload(in, VERIFY_FILE_LINUX_PATH, file.getName());
            } catch (IOException e) {
                LOGGER.error(e);
                InstallServers.addLog(
                    new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                installFailedInfo();
            } finally {
                // close sftp connection
                haInfo.getHostPrimary().getSftpDriver().close();
            }
        }
        // unzipFile gave the directory to the login user so that SFTP could write to it; ownership
        // goes back to root before the script runs.
        if (!"root".equals(haInfo.getHostPrimary().getLoginUsername())) {
            String commandForChown = "chown -hR root:root /home/unzipx86/";
            CommandResult result = unzipShell.execute(commandForChown, timeOut);
            if (result.getExitCode() != 0) {
                LOGGER.error("chown -hR root:root /home/unzipx86/ failed. Host:"
                    + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + result.getCommandResult());
                InstallServers.addLog(
                    new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                installFailedInfo();
            }
        }
        // dos2unix fixes the line endings before sh runs the script, and the trailing & puts it in
        // the background, so the exit code only reflects the launch.
        String command = "export LANG=en_US;dos2unix /home/unzipx86/unzip.sh;sh /home/unzipx86/unzip.sh &";
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            // execute shell
            CommandResult result = unzipShell.execute(command, timeOut);
            // A failed launch is only logged here; this check does not change the job status.
            if (result.getExitCode() != 0) {
                LOGGER.error("can not execute the command: {}", command);
            }
            // Check unzip successfully
            VerifyUnzip verifyUnzip = new VerifyUnzip();
            verifyUnzip.checkUnzip();
        }
        unzipShell.close();
    }

    /**
     * Recreates an empty /home/unzipx86/ on the primary and, for a non-root login, gives it to
     * that user so the SFTP uploads can write into it. It then calls unzipFilex. Failures at these
     * two steps are recorded but do not return early, so unzipFilex still runs.
     */
    private void unzipFile(File[] listFiles) {
        Shell unzipShell = null;
        try {
            // Start executing
            unzipShell = haInfo.getHostPrimary().getSshDriver().open();
            String command = "rm -rf /home/unzipx86/;mkdir -p /home/unzipx86/";
            CommandResult commandResult = unzipShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("operate /home/unzipx86/ failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp()
                    + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(
                    new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                installFailedInfo();
            }
            if (!"root".equals(haInfo.getHostPrimary().getLoginUsername())) {
                String loginUserName = haInfo.getHostPrimary().getLoginUsername();
                command = "chown -hR " + loginUserName + " /home/unzipx86/";
                commandResult = unzipShell.execute(command, timeOut);
                if (commandResult.getExitCode() != 0) {
                    LOGGER.error("chown -hR " + loginUserName + " /home/unzipx86/ failed. Host:"
                        + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                    InstallServers.addLog(
                        new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                    installFailedInfo();
                }
            }
            // unzipFilex closes the shell itself, and the finally block below closes it again.
            unzipFilex(listFiles, unzipShell);
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
            installFailedInfo();
        } finally {
            if (unzipShell != null) {
                unzipShell.close();
            }
        }
    }

    /**
     * Starts the installation. It drops and reconnects the SSH sockets of the primary, and of the
     * standby in double mode, creates a new TaskLogTimer and runs installCommand. Any exception
     * stops the timer's log display and records failure through makeInstallFailed and
     * installFailedInfo. The shared THREAD_POOL_EXECUTOR is shut down whether or not it succeeded.
     */
    private void installRpmPackage() {
        // Without a hot patch, no earlier step wrote the status 3 log for the basic package, so it
        // is written here; uploadHotPatchFile writes it itself when a patch exists.
        if (StringUtils.isBlank(hotPatchFileName)) {
            InstallServers.addLog(
                new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 3));
        }

        Shell shShell = null;

        try {
            InstallServers.setProgress(UPLOAD_FILES_PROGRESS);
            // reconnect ssh sockets of the hosts (the standby only in double mode) before installing
            haInfo.getHostPrimary().disconnectAllSocket();
            haInfo.getHostPrimary().connectSshSocket();

            // The standby's sockets are refreshed only in double mode; in single mode that host is
            // not touched.
            if ("double".equals(haInfo.getHaMode())) {
                haInfo.getHostStandby().disconnectAllSocket();
                haInfo.getHostStandby().connectSshSocket();
            }
            shShell = haInfo.getHostPrimary().getSshDriver().open();
            LOGGER.info("start install FSM.");
            // Stored in the static field before installCommand runs, so the catch block below can
            // still reach it if installCommand throws.
            timer = new TaskLogTimer(haInfo.getHostPrimary(), haInfo.getHaMode(), filePath, obsfilePath, dataPilotpath);
            // The primary's OS type and the new-block flag choose the branch that installCommand
            // takes.
            installCommand(shShell, haInfo.getHostPrimary().getOsType(), haInfo.getHostPrimary().getNodeMgrIp(),
                haInfo.isNewFusionBlockScene(), timer);
        } catch (Exception e) {
            LOGGER.error(e);
            LogUtil.logException(LOGGER, e);
            if (timer != null) {
                timer.stopShowInstallLog();
            }
            makeInstallFailed();
            installFailedInfo();
            InstallServers.setStatus(INSTALL_FAULER);
        } finally {
            if (shShell != null) {
                shShell.close();
            }
            // Runs on success as well, so the shared pool is shut down after every install
            // attempt.
            THREAD_POOL_EXECUTOR.shutdown();
        }
    }

    /**
     * Installs the manager RPM from the copied directory. On a nonzero exit it throws
     * CustomException, whose message depends on the "exit status N" text (1, 2 or 3) found in the
     * output; other nonzero exits get a generic message. Exit code 0 returns normally whatever the
     * output says.
     */
    private void installRpmCommand(Shell sshShell, String nodeMgrIp) {
        // installed the rpm package
        String command = "rpm -iv ";
        // The glob picks up whichever manager RPM is left after installCommand removed the files
        // built for the other OS family.
        command = command + "/opt/DSwareSoft/dsware-manager*.rpm";

        CommandResult commandResult = sshShell.execute(command, timeOut);
        // Example: exit code 1 with output containing "exit status 2" fails the first test,
        // matches the second and reports an invalid package.
        if (commandResult.getExitCode() != 0 && commandResult.getCommandResult().contains("exit status 1")) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + "Install check failed. commandResult:"
                + commandResult.getCommandResult());
            throw new CustomException(
                "Fail install on host: " + nodeMgrIp + "Install check failed. Detail: See InstallTool's log.");
        } else if (commandResult.getExitCode() != 0 && commandResult.getCommandResult().contains("exit status 2")) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + "Invalid package. commandResult:"
                + commandResult.getCommandResult());
            throw new CustomException(
                "Fail install on host: " + nodeMgrIp + "Invalid package. Detail: See InstallTool's log.");
        } else if (commandResult.getExitCode() != 0 && commandResult.getCommandResult().contains("exit status 3")) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + "Execution of installation script failed. commandResult:"
                + commandResult.getCommandResult());
            throw new CustomException("Fail install on host: " + nodeMgrIp
                + "Execution of installation script failed. Detail: See InstallTool's log.");
        } else if (commandResult.getExitCode() != 0) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + ". commandResult:" + commandResult.getCommandResult());
            throw new CustomException("Fail install on host: " + nodeMgrIp + ". Detail: See InstallTool's log.");
        }
    }

    /**
     * Makes a fresh copy of the package directory at /opt/DSwareSoft, installs the OMA RPM, then
     * the manager RPM through installRpmCommand, and deletes the copy. Each step throws
     * CustomException on failure, so the later steps are skipped and the copy is left in place.
     */
    private void installOtherCommand(Shell sshShell, String nodeMgrIp) {
        String command = "rm -rf /opt/DSwareSoft";
        CommandResult commandResult = sshShell.execute(command, timeOut);
        if (commandResult.getExitCode() != 0) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + ". commandResult:" + commandResult.getCommandResult());
            throw new CustomException(
                "Fail install on host: " + nodeMgrIp + "Detail:" + commandResult.getCommandResult());
        }

        // copy install package
        command = "cp -rf /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft /opt/DSwareSoft";
        commandResult = sshShell.execute(command, timeOut);
        if (commandResult.getExitCode() != 0) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + ". commandResult:" + commandResult.getCommandResult());
            throw new CustomException(
                "Fail install on host: " + nodeMgrIp + "Detail:" + commandResult.getCommandResult());
        }

        // install oma
        command = "rpm -iv ";
        command = command + "/opt/DSwareSoft/OMA*.rpm";
        commandResult = sshShell.execute(command, timeOut);
        // Stricter than installRpmCommand: output containing "exit status 1" fails here even when
        // the exit code is 0.
        if (commandResult.getExitCode() != 0 || commandResult.getCommandResult().contains("exit status 1")) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + "Install OMA failed. commandResult:"
                + commandResult.getCommandResult());
            throw new CustomException(
                "Fail install on host: " + nodeMgrIp + "Install OMA failed. Detail: See InstallTool's log.");
        } else {
            // The manager RPM is installed only after OMA succeeded, from the same copied
            // directory.
            installRpmCommand(sshShell, nodeMgrIp);
            // delete the copied install package
            command = "rm -rf /opt/DSwareSoft";
            commandResult = sshShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("Fail install on host: " + nodeMgrIp + "delete install package. commandResult:"
                    + commandResult.getCommandResult());
                throw new CustomException(
                    "Fail install on host: " + nodeMgrIp + ". Detail: See InstallTool's log.");
            }
        }
    }

    /**
     * In the new-block scene this delegates to installNewFusionBlock. Otherwise it deletes the
     * manager RPMs built for the other OS family and continues with installOtherCommand. osType
     * must not be null, since equals is called on it.
     */
    private void installCommand(Shell sshShell, String osType, String nodeMgrIp, boolean isNewFusionBlock,
        TaskLogTimer timer) {
        if (isNewFusionBlock) {
            installNewFusionBlock(timer);
            return;
        }
        String command;
        // rm other OS package
        if (osType.equals("rhel")) {
            command =
                "if [ -n \"`ls /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft|grep sles`\" ]; then rm -f /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/dsware-manager*sles*.rpm; fi";
        } else {
            command =
                "if [ -n \"`ls /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft|grep rhel`\" ]; then rm -f /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/dsware-manager*rhel*.rpm; fi";
        }
        // A nonzero exit throws, and installRpmPackage's catch turns that into the failure logs
        // and status.
        CommandResult commandResult = sshShell.execute(command, timeOut);
        if (commandResult.getExitCode() != 0) {
            LOGGER.error("Fail install on host: " + nodeMgrIp + ". commandResult:" + commandResult.getCommandResult());
            throw new CustomException(
                "Fail install on host: " + nodeMgrIp + "Detail:" + commandResult.getCommandResult());
        }
        // The copy, the OMA install and the manager install happen only after this filtering, so
        // only one OS family's manager RPM is left for the glob.
        installOtherCommand(sshShell, nodeMgrIp);
    }

    /**
     * Launches install.sh in the background with nohup and its output discarded, then confirms
     * through checkInstall that it is running. The timer's log display starts afterwards only if
     * no failure path has cleared hasExecuteTaskLogTimer. Exceptions are recorded as an install
     * failure and are not passed on.
     */
    private void installNewFusionBlock(TaskLogTimer timer) {
        try {
            Shell shShell = haInfo.getHostPrimary().getSshDriver().open();
            String command =
                "nohup bash /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh >/dev/null 2>&1 &";
            CommandResult commandResult = shShell.execute(command, timeOut);
            // Exit code 0 only means the background launch was accepted, so checkInstall then
            // looks for the process.
            if (commandResult.getExitCode() == 0) {
                checkInstall();
            } else {
                LOGGER.error("nohup bash /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh "
                    + "& failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:"
                    + commandResult.getCommandResult());
                makeInstallFailed();
                installFailedInfo();
            }
            // installFailedInfo clears this flag, so after any failure above the log display is
            // not started.
            if (hasExecuteTaskLogTimer) {
                timer.startShowInstallLog();
                LOGGER.info("{} install.sh had been executed", haInfo.getHostPrimary().getNodeMgrIp());
            }
        } catch (Exception e) {
            LOGGER.error(e);
            makeInstallFailed();
            installFailedInfo();
        }
    }

    /**
     * Before anything else, looks on the primary for a still-running install.sh from the package
     * directory and kills it. If this first attempt throws, checkInstallPreSec tries once more,
     * and only that second failure marks the job failed.
     */
    private void checkInstallPre() {
        String command = "ps -ef | grep install.sh | grep -v DFV_PSWD|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        Shell shell = null;
        try {
            shell = haInfo.getHostPrimary().getSshDriver().open();
            checkPre(shell, command);
        } catch (Exception e) {
            LOGGER.error(e);
            // The retry reuses the shell opened above, which the finally block closes afterwards.
            checkInstallPreSec(shell);
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }

    /**
     * A CustomException's error id is published through throwPrecheckErrorCode before the failure
     * logs are written; other exceptions only set the failure status and logs.
     */
    private void checkInstallPreSec(Shell shell) {
        String command = "ps -ef | grep install.sh | grep -v DFV_PSWD|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        try {
            checkPre(shell, command);
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.setStatus(INSTALL_FAULER);
            setFailedLog();
            throwPrecheckErrorCode(e.getErrorId(), null);
        } catch (Exception e) {
            LOGGER.error(e);
            InstallServers.setStatus(INSTALL_FAULER);
            setFailedLog();
        }
    }

    /**
     * The grep -v drops lines containing DFV_PSWD. An empty or failed ps listing leaves the state
     * unchanged. The kill is tried twice, and only a second nonzero exit marks the job failed.
     */
    private void checkPre(Shell shell, String command) {
        CommandResult commandResult = shell.execute(command, timeOut);
        if (commandResult.getExitCode() == 0 && commandResult.getCommandResult() != null && !commandResult.getCommandResult().isEmpty()) {
            String psInfo = commandResult.getCommandResult().trim();
            LOGGER.info("check install.sh result is: {}", psInfo);
            // A listed line counts as the installer only when the listing holds both
            // package-directory path segments, so other install.sh processes are left alone.
            if (psInfo.contains("DSwareSoft") && psInfo.contains("deploymanager_pkg")) {
                LOGGER.info("{} install.sh is running!!!", haInfo.getHostPrimary().getNodeMgrIp());
                // awk takes the PID column (field 2) of each matching ps line, and xargs passes
                // those PIDs to kill -9.
                String killProcessCommand =
                    "ps -ef | grep install.sh | grep -v DFV_PSWD|grep DSwareSoft|awk '{print $2}'|xargs kill -9";
                commandResult = shell.execute(killProcessCommand, timeOut);
                // The first failed kill is only logged, and the same command is sent once more
                // before the job is marked failed.
                if (commandResult.getExitCode() != 0) {
                    LOGGER.error("kill /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh failed. Host:"
                        + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                    commandResult = shell.execute(killProcessCommand, timeOut);
                    if (commandResult.getExitCode() != 0) {
                        LOGGER.error(" kill /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh failed. Host:"
                            + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                        InstallServers.setStatus(INSTALL_FAULER);
                        setFailedLog();
                    }
                }
            }
        }
    }

    /**
     * Launches install.sh a second time after checkInstall found it not running; a failed launch
     * marks the install failed.
     */
    private void checkInstallSecond(Shell shell) {
        String command = "nohup bash /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh >/dev/null 2>&1 &";
        CommandResult commandResult = shell.execute(command, timeOut);
        if (commandResult.getExitCode() != 0) {
            LOGGER.error("second nohup bash ******/install.sh & failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp()
                + " Detail:" + commandResult.getCommandResult());
            makeInstallFailed();
            installFailedInfo();
        } else {
            // Verifies the relaunch with a check that ends in failure, and has no further
            // relaunch.
            checkInstallSecond();
        }
    }

    /**
     * Waits 3 seconds after the launch, then lists install.sh processes on the primary. For a
     * non-empty listing, checkInstalling retries up to three times, and if it still finds no
     * installer the script is started once more. A failed or empty listing, or an interrupted
     * sleep, counts as install failure.
     */
    private void checkInstall() {
        String command = "ps -ef | grep install.sh | grep -v DFV_PSWD|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        try {
            // sleep is the static Thread.sleep inherited through Thread, so it pauses the thread
            // that calls it.
            sleep(3000L);
            Shell shell = haInfo.getHostPrimary().getSshDriver().open();
            CommandResult commandResult = shell.execute(command, timeOut);
            if (commandResult.getExitCode() == 0 && commandResult.getCommandResult() != null && !commandResult
                .getCommandResult().isEmpty()) {
                // The listing only has to be non-empty to get this far; checkInstalling then lists
                // again and requires the package path segments.
                String psInfo = commandResult.getCommandResult().trim();
                LOGGER.info("check install.sh result is {}", psInfo);
                // start check the install.sh is running or not
                if (checkInstalling(haInfo.getHostPrimary(), command)) {
                    LOGGER.info("{} install.sh is running!!!", haInfo.getHostPrimary().getNodeMgrIp());
                } else {
                    LOGGER.info("{} install.sh is not running and makes it running again.",
                        haInfo.getHostPrimary().getNodeMgrIp());
                    // the install.sh is not running again, so start it.
                    checkInstallSecond(shell);
                }
            } else {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp()
                    + " ps -ef | grep install.sh | grep -v DFV_PSWD failed. Host: Detail:"
                    + commandResult.getCommandResult());
                makeInstallFailed();
                installFailedInfo();
            }
        } catch (InterruptedException e) {
            LOGGER.error(e);
            makeInstallFailed();
            installFailedInfo();
        }
    }

    /**
     * Same check as checkInstall after a relaunch, but a negative result is final: it marks the
     * install failed and does not relaunch.
     */
    private void checkInstallSecond() {
        String command = "ps -ef | grep install.sh | grep -v DFV_PSWD|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        try {
            sleep(3000L);
            Shell shell = haInfo.getHostPrimary().getSshDriver().open();
            CommandResult commandResult = shell.execute(command, timeOut);
            if (commandResult.getExitCode() == 0 && commandResult.getCommandResult() != null && !commandResult
                .getCommandResult().isEmpty()) {
                String psInfo = commandResult.getCommandResult().trim();
                LOGGER.info("check install.sh result is: {}", psInfo);
                // A listing that never shows both package path segments in three tries ends the
                // install as failed.
                if (!checkInstalling(haInfo.getHostPrimary(), command)) {
                    LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " install.sh is not running.");
                    makeInstallFailed();
                    installFailedInfo();
                }
            } else {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp()
                    + " ps -ef | grep install.sh | grep -v DFV_PSWD failed. Host: Detail:"
                    + commandResult.getCommandResult());
                makeInstallFailed();
                installFailedInfo();
            }
        } catch (InterruptedException e) {
            LOGGER.error(e);
            makeInstallFailed();
            installFailedInfo();
        }
    }

    /**
     * Used when nothing was uploaded. It unpacks the archive already in the package directory on
     * the primary, and on the standby in double mode, overwriting existing files (-o). A nonzero
     * exit throws CustomException, which run turns into a status 4 log. On success a status 3 log
     * is written and progress is set to 2.
     */
    private void unzipNewFusionBlock() {
        String command =
            "echo Start Unzip node FusionStorage_EVS zip >> /home/installtool.log; unzip -o /opt/"
                + "fusionstorage/repository/deploymanager_pkg/DSwareSoft/FusionStorage_EVS*.zip -d /opt/fusionstorag"
                + "e/repository/deploymanager_pkg/DSwareSoft/";

        Shell sshShell = null;
        try {
            sshShell = haInfo.getHostPrimary().getSshDriver().open();
            // This call passes no timeout, unlike most commands in this class.
            CommandResult commandResult = sshShell.execute(command);
            if (commandResult.getExitCode() != 0) {
                throw new CustomException(
                    "Unzip node FusionStorage_EVS failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:"
                        + commandResult.getCommandResult());
            }
            // The standby runs the same unzip, without the line appended to /home/installtool.log
            // that the primary's command writes first.
            if ("double".equals(haInfo.getHaMode())) {
                command =
                    "unzip -o /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/"
                        + "FusionStorage_EVS*.zip -d /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/";
                sshShell = haInfo.getHostStandby().getSshDriver().open();
                commandResult = sshShell.execute(command);
                if (commandResult.getExitCode() != 0) {
                    throw new CustomException(
                        "Unzip node FusionStorage_EVS failed. Host::" + haInfo.getHostStandby().getNodeMgrIp()
                            + " Detail:"
                            + commandResult.getCommandResult());
                }
            }
        } finally {
            if (sshShell != null) {
                sshShell.close();
            }
        }
        // Runs only after both unzips succeeded, because any failure above throws past it.
        InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 3));
        InstallServers.setProgress(DELETE_TMP_FILES_PROGRESS);
    }

    /**
     * Final step of the no-upload path. Unless a failure was recorded, it sets progress to 100 and
     * status to success, deletes the four local temporary files and clears the stored item slot of
     * each ServicePackageEnum value.
     */
    private void sussess() {
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            InstallServers.setProgress(PROGRESS_FIVE_PERCENT);
            InstallServers.setStatus(INSTALL_SUCCESS);
            FileUtil.deleteTempFile(this.filePath);
            FileUtil.deleteTempFile(this.obsfilePath);
            FileUtil.deleteTempFile(this.dataPilotpath);
            FileUtil.deleteTempFile(this.hotPatchFilePath);
            // Each enum value maps to one slot in the stored item array, so all packages are
            // removed from InstallServers.
            for (ServicePackageEnum servicePackage : ServicePackageEnum.values()) {
                InstallServers.removeItems(servicePackage.getFileIndex());
            }
        }
    }

    /**
     * Upload path up to precheck. It starts the progress ticker and cleans up old install files,
     * then runs precheck on the primary and, in double mode, the standby. For a host whose check
     * failed it publishes the code from that host's error log. The remote precheck directory is
     * removed from each host in any case, and a passed precheck is logged before
     * uploadFileAndInstall continues.
     */
    private void runUploadFile() {
        // progress roll
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            // The ticker starts before the cleanup so that progress keeps moving during the slow
            // clear scripts.
            optimizationProgress();
            deleteTempFiles();
        }

        // precheck
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            // precheck sets the shared success flag to true before it runs the check on that host.
            precheck(haInfo, "primary");
        }
        // Reads ApplicationContext's flag as the result for the primary; false makes
        // checkPrecheckFail read the primary's error code log.
        if (!ApplicationContext.isPreCheckSuccess()) {
            checkPrecheckFail(haInfo, "primary");
        }
        // Runs whether or not precheck passed, so no precheck files are left on the primary.
        deletePrecheckDir(haInfo, "primary");
        if (!INSTALL_FAULER.equals(InstallServers.getStatus()) && haInfo.getHaMode().equals("double")) {
            precheck(haInfo, "standby");
        }
        // Equivalent to "precheck failed and the mode is double"; only then is the standby's error
        // code read.
        if (ApplicationContext.isPreCheckSuccess() ? false : haInfo.getHaMode().equals("double")) {
            checkPrecheckFail(haInfo, "standby");
        }
        if (haInfo.getHaMode().equals("double")) {
            deletePrecheckDir(haInfo, "standby");
        }
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            setPreckSuccess();
        }
        // Called even after a failure, because each step inside checks the status itself.
        uploadFileAndInstall();
    }

    /**
     * Runs copy, unzip, hot patch upload and install in that order, each only while the status is
     * not failure; the patch step also needs a patch name. If all of them pass, queryInstallStatus
     * starts polling for the packages handled by curlExecute.
     */
    private void uploadFileAndInstall() {
        // upload file to server
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            copyFileToNode();
        }
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            unzip();
        }

        // hotpatch
        if (((!INSTALL_FAULER.equals(InstallServers.getStatus())) && StringUtils.isNotBlank(hotPatchFileName))) {
            uploadHotPatchFile();
        }
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            installRpmPackage();
        }

        // Check installation complete
        LOGGER.info("The InstallServers.getStatus() is :{}", InstallServers.getStatus());
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            // Starts the scheduled polling only if nothing has failed; otherwise the job ends here
            // with the failure status.
            queryInstallStatus();
        }
    }

    /**
     * A preinstall copies the archive already on the primary into the package directory; otherwise
     * the basic package is uploaded from the stored items.
     */
    private void copyFileToNode() {
        if (haInfo.isPreinstall()) {
            copyPackageToDSwareSoft();
        } else {
            uploadFileToLinux(ServicePackageEnum.BASIC.getType());
        }
        // The oem step runs after either branch, even when the copy or upload just failed.
        createOemDir();
    }

    /**
     * Writes the status 3 log for the basic package and a status 2 log for the patch, uploads the
     * patch to the primary and, in double mode, to the standby, then writes a status 3 log for the
     * patch unless a failure was recorded. A preinstall skips all of this.
     */
    private void uploadHotPatchFile() {
        if (!haInfo.isPreinstall()) {
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 3));
            InstallServers.addLog(new TaskLog(new Date(), hotPatchFileName, haInfo.getHostPrimary().getNodeMgrIp(),
                0, 2));
            uploadFileToLinux(ServicePackageEnum.HOT_PATCH.getType());
            if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
                InstallServers.addLog(new TaskLog(new Date(), hotPatchFileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    0, 3));
            }
        }
    }

    /**
     * upload file to host
     */
    @Override
    public void run() {
        // These static fields may still hold values from an earlier run, so the clean markers are
        // replaced with empty buffers and the timer flag is turned back on.
        primaryCleanFlag = new StringBuffer();
        standbyCleanFlag = new StringBuffer();
        hasExecuteTaskLogTimer = true;
        // A preinstall has no uploaded item, so the fixed name "Deploy Host" labels its task logs.
        if (haInfo.isPreinstall()) {
            fileName = "Deploy Host";
        } else {
            // The basic item slot must hold an item here, since getName is called on it directly.
            fileName = InstallServers.getItems()[ServicePackageEnum.BASIC.getFileIndex()].getName().trim();
            FileItem hotPatchItem = InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()];
            // When no hot patch item is stored, PackageService refreshes it and the slot is read
            // again; if it is still null, hotPatchFileName keeps its previous value.
            if (null == hotPatchItem) {
                PackageService packageService = new PackageService();
                packageService.refreshHotPatchPackage();
                hotPatchItem = InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()];
            }
            if (null != hotPatchItem) {
                hotPatchFileName = hotPatchItem.getName().trim();
            }
        }
        // check install.sh is running
        checkInstallPre();
        // Both paths share these steps: a leftover installer is killed first, then the old
        // progress, unzip and precheck logs are removed from each host.
        deleteLogs();
        if (isUploadFile) {
            runUploadFile();
        } else {
            // Marks the new-block scene so that installCommand takes the install.sh branch instead
            // of the RPM commands.
            haInfo.setNewFusionBlockScene(true);
            try {
                unzipNewFusionBlock();
            } catch (CustomException e) {
                LOGGER.error(e);
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                installFailedInfo();
                // Returns before installRpmPackage, so nothing is installed after a failed unpack.
                return;
            }
            installRpmPackage();
            // Only this path calls sussess; the upload path ends in queryInstallStatus instead.
            sussess();
        }
    }

    /**
     * Preinstall copy. It gives the repository back to root, recreates the package directory empty
     * and copies the matching .tar.gz archives from its parent into it. A nonzero exit or an
     * exception writes a status 4 log and fails the job.
     */
    private void copyPackageToDSwareSoft() {
        Shell shell = null;
        try {
            shell = haInfo.getHostPrimary().getSshDriver().open();
            // The && chain stops at the first failing command. \cp calls cp without alias
            // expansion, so a shell alias cannot add prompts to the copy.
            String command =
                "chown -hR root:root /opt/fusionstorage/repository && "
                    + "rm -rf /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft && mkdir -p /opt/"
                    + "fusionstorage/repository/deploymanager_pkg/DSwareSoft && \\cp /opt/fusionstorage/r"
                    + "epository/deploymanager_pkg/OceanStor*.tar.gz "
                    + "/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/";
            CommandResult commandResult = shell.execute(command);
            if (commandResult.getExitCode() == 0) {
                LOGGER.error("success cp package to DSwareSoft");
            } else {
                InstallServers.addLog(
                    new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
                installFailedInfo();
                LOGGER.error("cp package to DSwareSoft failed");
            }
        } catch (Exception e) {
            InstallServers.addLog(
                new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
            installFailedInfo();
            LOGGER.error("cp package to DSwareSoft failed");
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }

    /**
     * Removes the process, unzip and precheck logs from the primary and, in double mode, the
     * standby. A nonzero exit marks failure, but the standby is still handled. An exception
     * publishes error code 1000057 for the host being handled and fails the job.
     */
    private void deleteLogs() {
        Shell primaryDeleteLogShell = null;
        Shell standbyDeleteLogShell = null;
        // Tracks which host is being handled so that the catch block reports the right IP; it
        // switches to the standby before the standby's shell is opened.
        String failedHostIp = haInfo.getHostPrimary().getNodeMgrIp();
        try {
            LOGGER.info("install type is: {}", InstallServers.getInstallType());
            primaryDeleteLogShell = haInfo.getHostPrimary().getSshDriver().open();
            String command = "rm -rf /home/process.log;rm -rf /var/log/installtoolunzip.log;"
                + "rm -rf /var/log/precheck.log;rm -rf /opt/fusionstorage/precheck/precheck_error_code.log";
            // rm -rf exits 0 for files that do not exist, so only a real removal error takes this
            // branch.
            CommandResult commandResult = primaryDeleteLogShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("delete /home/process.log failed. Host:{} Detail:{}",
                    haInfo.getHostPrimary().getNodeMgrIp(), commandResult.getCommandResult());
                InstallServers.setStatus(INSTALL_FAULER);
                setFailedLog();
            }
            // The same removal command is reused unchanged on the standby.
            if ("double".equals(haInfo.getHaMode())) {
                failedHostIp = haInfo.getHostStandby().getNodeMgrIp();
                standbyDeleteLogShell = haInfo.getHostStandby().getSshDriver().open();
                commandResult = standbyDeleteLogShell.execute(command, timeOut);
                if (commandResult.getExitCode() != 0) {
                    LOGGER.error("delete /home/process.log failed. Host:{} Detail:{}",
                        haInfo.getHostPrimary().getNodeMgrIp(), commandResult.getCommandResult());
                    InstallServers.setStatus(INSTALL_FAULER);
                    setFailedLog();
                }
            }
            LOGGER.info("rm -rf /home/process.log success!!!");
        } catch (Exception e) {
            LOGGER.error(e);
            LOGGER.error(failedHostIp + " rm -rf /home/process.log failed!!!");
            // Fills InstallErrorInfo before the status and failure logs are written.
            throwErrorCode(failedHostIp, 1000057L);
            InstallServers.setStatus(INSTALL_FAULER);
            setFailedLog();
        } finally {
            if (primaryDeleteLogShell != null) {
                primaryDeleteLogShell.close();
            }
            if (standbyDeleteLogShell != null) {
                standbyDeleteLogShell.close();
            }
        }
    }

    /**
     * Upload files to the current host
     *
     * @param items     fileItem
     * @param type      packageType
     */
    private void uploadFile(FileItem[] items, int type) {
        // checkItem may fill the missing basic and DATA_PILOT slots from PackageService before the
        // loop; a hot patch upload skips that.
        checkItem(items, type);
        // Each non-null item that is not a form field is uploaded under its own name to the
        // current host; fileName follows each item, so later task logs use the last name.
        for (FileItem item : items) {
            if (item != null) {
                LOGGER.info("linux file size is: {}", Long.valueOf(item.getSize()));
                fileName = item.getName();
                LOGGER.info("upload file is : {}", fileName);
                String localFilePath = FILE_DEST_PATH;
                // A hot patch goes into the patch directory that getPatchCommand prepared, and
                // every other item goes into the package directory.
                if (type == ServicePackageEnum.HOT_PATCH.getType()) {
                    localFilePath = FILE_DEST_PATH_HOT_PATCH;
                }
                if (!item.isFormField()) {
                    // connect is outside the try, so a failed connect is not caught here and
                    // reaches uploadFileToLinux's catch block.
                    haInfo.getCurrentHost().getSftpDriver().connect();

                    // Get file stream
                    try (InputStream in = item.getInputStream()) {
                        // Upload file to server
                        haInfo.getCurrentHost().getSftpDriver().upload(in, localFilePath, fileName);
                    } catch (IOException e) {
                        // mark the upload for retry
                        isUploadeFile = true;
                        LOGGER.error(e.toString());
                        // An out-of-space error is final and publishes error code 48322157. Any
                        // other IO error enters sftpupload, which retries every 5 seconds until an
                        // upload succeeds or a retry limit ends the job.
                        if (e.toString().contains("insufficient residual space")) {
                            LOGGER.error("host need more space.");
                            throwErrorCode(haInfo.getCurrentHost().getNodeMgrIp(), 48322157L);
                            InstallServers.addLog(new TaskLog(new Date(), fileName,
                                haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
                            installFailedInfo();
                        } else {
                            sftpupload(localFilePath, fileName, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes sure the basic and DATA_PILOT slots are filled, refreshing each from PackageService
     * when it is null, and writes into the caller's array. Hot patch uploads return at once.
     */
    private void checkItem(FileItem[] items, int type) {
        if (type == ServicePackageEnum.HOT_PATCH.getType()) {
            return;
        }
        PackageService packageService = new PackageService();
        if (items[ServicePackageEnum.BASIC.getFileIndex()] == null) {
            packageService.refreshDeployPackage();
            items[ServicePackageEnum.BASIC.getFileIndex()] =
                InstallServers.getItems()[ServicePackageEnum.BASIC.getFileIndex()];
        }
        // A basic package still missing after the refresh publishes error 48322172 and fails the
        // job, but the method carries on to the DATA_PILOT slot.
        if (items[ServicePackageEnum.BASIC.getFileIndex()] == null) {
            throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(), 48322172L);
            InstallServers.addLog(
                new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 4));
            installFailedInfo();
        }
        // DATA_PILOT is refreshed but not required; if it is still null, uploadFile simply skips
        // that slot.
        if (items[ServicePackageEnum.DATA_PILOT.getFileIndex()] == null) {
            packageService.refreshDataPilotPackage();
            items[ServicePackageEnum.DATA_PILOT.getFileIndex()] =
                InstallServers.getItems()[ServicePackageEnum.DATA_PILOT.getFileIndex()];
        }
    }

    /**
     * upload local file to linux.
     */
    private void uploadFileToLinux(int type) {
        // The defaults are for the basic upload: the repository reset command and the current
        // fileName for logs.
        String command = getCommand();
        String localFilename = fileName;
        // For a hot patch every slot but the patch slot stays null, so uploadFile sends only the
        // patch.
        FileItem[] items = new FileItem[InstallServers.getItems().length];

        // Patch uploads swap in the patch directory command and the patch name for logs.
        if (type == ServicePackageEnum.HOT_PATCH.getType()) {
            command = getPatchCommand();
            localFilename = hotPatchFileName;
            items[ServicePackageEnum.HOT_PATCH.getFileIndex()] =
                InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()];
        } else {
            // The basic upload takes the first four stored items and clears the patch slot;
            // Arrays.copyOf pads with nulls, so a stored array of length 3 gets a null fourth
            // slot.
            items = Arrays.copyOf(InstallServers.getItems(), 4);
            items[ServicePackageEnum.HOT_PATCH.getFileIndex()] = null;
        }
        Shell uploadFileShell = null;
        try {
            // uploadFile and the permission helpers act on the current host, so it must point at
            // the primary before the first upload.
            haInfo.setCurrentHost(haInfo.getHostPrimary());
            uploadFileShell = haInfo.getHostPrimary().getSshDriver().open();
            executeUploadFile(type, command, localFilename, items, uploadFileShell);
            if (INSTALL_FAULER.equals(InstallServers.getStatus())) {
                return;
            }

            // hot patch is also uploaded to the standby host in double mode
            if (type == ServicePackageEnum.HOT_PATCH.getType() && "double".equals(haInfo.getHaMode())) {
                // Only a hot patch is also sent to the standby; the basic package goes to the
                // primary alone, and the same items array is reused.
                uploadFileShell.close();
                uploadFileShell = haInfo.getHostStandby().getSshDriver().open();
                haInfo.setCurrentHost(haInfo.getHostStandby());
                executeUploadFile(type, command, localFilename, items, uploadFileShell);
            }
        } catch (Exception e) {
            LOGGER.error("uploadFileToLinux failed");
            LOGGER.error(e);
            InstallServers.addLog(
                new TaskLog(new Date(), localFilename, haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
            installFailedInfo();
        } finally {
            if (uploadFileShell != null) {
                uploadFileShell.close();
            }
            // Stops the progress ticker whether the upload succeeded or not.
            isFinishFlag = false;
        }
    }

    /**
     * Uploads to one host. It runs the directory preparation command, then, for a non-root login,
     * lends the repository to that user with setPermission, which returns true on failure. It then
     * uploads the items and, if nothing failed, gives the repository back to root. A failure in
     * the first two steps returns before any upload.
     */
    private void executeUploadFile(int type, String command, String localFilename, FileItem[] items, Shell uploadFileShell) {
        CommandResult commandResult = uploadFileShell.execute(command, timeOut);
        if (commandResult.getExitCode() != 0) {
            LOGGER.error("Create upload file dir failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp()
                + " Detail:" + commandResult.getCommandResult());
            InstallServers.addLog(
                new TaskLog(new Date(), localFilename, haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
            installFailedInfo();
            return;
        }
        // Give the repository to the login user
        if (setPermission(uploadFileShell)) {
            return;
        }
        LOGGER.info("start upload file to linux, file size is: {}, file is: {}", items.length, items);
        uploadFile(items, type);
        // Ownership is returned to root only when the upload recorded no failure.
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            setRootPermission(localFilename);
        }
    }

    /**
     * Opens its own shell on the current host. It returns false only when the chown fails; a root
     * login needs no change and returns true.
     */
    private boolean setRootPermission(String localFilename) {
        if (!"root".equals(haInfo.getCurrentHost().getLoginUsername())) {
            String command = "chown -hR root:root /opt/fusionstorage/repository/";
            Shell uploadFileShell = haInfo.getCurrentHost().getSshDriver().open();
            CommandResult result = uploadFileShell.execute(command, timeOut);
            if (result.getExitCode() != 0) {
                LOGGER.error("chown -hR root:root /opt/fusionstorage/repository failed");
                InstallServers.addLog(
                    new TaskLog(new Date(), localFilename, haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
                installFailedInfo();
                return false;
            }
        }
        return true;
    }

    /**
     * The reverse of setRootPermission: it returns true when the chown failed and the job was
     * marked failed, and false when it succeeded or the login user is root.
     */
    private boolean setPermission(Shell uploadFileShell) {
        if (!"root".equals(haInfo.getCurrentHost().getLoginUsername())) {
            String loginUserName = haInfo.getCurrentHost().getLoginUsername();
            String command = "chown -hR " + loginUserName + " /opt/fusionstorage/repository/";
            CommandResult commandResult = uploadFileShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("chown -hR " + loginUserName + " /opt/fusionstorage/repository/ failed. Host:"
                    + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(
                    new TaskLog(new Date(), fileName, haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
                installFailedInfo();
                return true;
            }
        }
        return false;
    }

    /**
     * Repository reset for the basic upload. When the recovery marker file in /home exists, only
     * the build, temporary and package subdirectories are removed; otherwise the whole repository
     * goes. The package directory is then recreated, its parent gets the sticky bit and the top
     * directory gets mode 755.
     */
    private String getCommand() {
        return "if [ -f '/home/.recovery_fsm' ];then rm -rf /opt/fusionstorage/repository/data;"
            + "rm -rf /opt/fusionstorage/repository/databuild;rm -rf /opt/fusionstorage/repository/manifests;"
            + "rm -rf /opt/fusionstorage/repository/rpmbuildroot;rm -rf /opt/fusionstorage/repository/tmp;"
            + "rm -rf /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft"
            + ";else rm -rf /opt/fusionstorage/repository;fi;mkdir -p /opt/fusionstorage/repository/deploymanager_pkg"
            + "/DSwareSoft;chmod +t /opt/fusionstorage/repository/deploymanager_pkg;chmod 755 /opt/fusionstorage";
    }

    /**
     * Recreates the patch directory empty with the sticky bit, plus an empty install file set to
     * mode 600.
     */
    private String getPatchCommand() {
        return "rm -rf /opt/fusionstorage/repository/deploymanager_patch_pkg;"
            + "mkdir -p /opt/fusionstorage/repository/deploymanager_patch_pkg;"
            + "chmod +t /opt/fusionstorage/repository/deploymanager_patch_pkg;"
            + "touch /opt/fusionstorage/repository/deploymanager_patch_pkg/install;"
            + "chmod 600 /opt/fusionstorage/repository/deploymanager_patch_pkg/install";
    }

    /**
     * upload oem package to primary host and standby host
     */
    public void createOemDir() {
        // With no local oem archive the whole oem step is skipped; otherwise it goes to the
        // primary and, in double mode, the standby.
        File file = new File(oemFilePath);
        if (file.exists()) {
            uploadOemFile("primary");
            if (haInfo.getHaMode().equals("double")) {
                uploadOemFile("standby");
            }
        }
    }

    /**
     * Recreates the remote oem directory and, for a non-root login, lends it to that user for the
     * SFTP upload. It then unpacks the archive, gives everything to root, sets directories to 755
     * and files to 644, and converts line endings with dos2unix. A failure writes a status 4 log
     * for that host and fails the job.
     */
    private void uploadOemFile(String type) {
        Shell uploadOemShell = null;
        // Any type other than "primary" selects the standby.
        Host host = type.equals("primary") ? haInfo.getHostPrimary() : haInfo.getHostStandby();
        String ip = host.getNodeMgrIp();
        LOGGER.info("start to upload oem file to host: {}", ip);
        try {
            String command =
                "if [ -d /opt/dfv/oem ];then rm -rf /opt/dfv/oem;fi;mkdir -p /opt/dfv/oem;chmod 755 /opt/dfv";
            uploadOemShell = host.getSshDriver().open();
            CommandResult commandResult = uploadOemShell.execute(command, timeOut);
            // create folder failed.
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("create oem dir failed. Host:" + ip + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 0, 4));
                installFailedInfo();
                return;
            }
            // The chown is needed only for a non-root login, since that user must be able to write
            // the archive over SFTP.
            if (!"root".equals(host.getLoginUsername())) {
                command = "chown -hR " + host.getLoginUsername() + " /opt/dfv/oem";
                commandResult = uploadOemShell.execute(command, timeOut);
                if (commandResult.getExitCode() != 0) {
                    LOGGER.error("chown -hR " + host.getLoginUsername() + " /opt/dfv/oem failed. Host:" + ip
                        + " Detail:" + commandResult.getCommandResult());
                    InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 0, 4));
                    installFailedInfo();
                    return;
                }
            }
            // uploadOemPkg records its own SFTP failure and returns, so the unpack command below
            // still runs after one.
            uploadOemPkg(host);
            // untar oem then modify permission
            command = "chown -hR root:root /opt/dfv/oem;"
                + "tar -zxf /opt/dfv/oem/oem.tgz -C /opt/dfv/oem;"
                + "find /opt/dfv/oem -type d -print | xargs chmod 755;"
                + "find /opt/dfv/oem -type f -print | xargs chmod 644;chown -hR root:root /opt/dfv/oem;"
                + "find /opt/dfv/oem -type f -print | xargs dos2unix";
            // The find and xargs pairs apply chmod to all directories and all files separately, so
            // directories get 755 and files get 644.
            uploadOemShell = host.getSshDriver().open();
            commandResult = uploadOemShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("untar oem pkg failed. Host:" + ip + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 0, 4));
                installFailedInfo();
            }
        } catch (Exception e) {
            LOGGER.error("upload oem file failed");
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 0, 4));
            installFailedInfo();
        } finally {
            if (uploadOemShell != null) {
                uploadOemShell.close();
            }
            isFinishFlag = false;
        }
    }

    /**
     * Uploads the local archive under its own name into the remote oem directory. An IOException
     * from connecting or uploading is recorded as a failure, while one from closing the stream is
     * passed to the caller's catch.
     */
    private void uploadOemPkg(Host host) throws IOException {
        File file = new File(oemFilePath);
        InputStream in = null;
        try {
            host.getSftpDriver().connect();
            in = new FileInputStream(file);
            host.getSftpDriver().upload(in, OEM_FILE_LINUX_PATH, file.getName());
        } catch (IOException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, host.getNodeMgrIp(), 0, 4));
            installFailedInfo();
        } finally {
            // close sftp connection
            host.getSftpDriver().close();
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * upload precheck files to the host, then run precheck.sh.
     */
    private void precheck(HaInfo haInfo, String type) {
        // Resets the shared precheck flag to true before this host's check.
        Shell prechekShell = null;
        ApplicationContext.setPreCheckSuccess(true);
        Host host;
        if (type.equals("primary")) {
            host = haInfo.getHostPrimary();
        } else {
            host = haInfo.getHostStandby();
        }
        try {
            LOGGER.info("file start precheck!");
            // Precheck logs are type 6 "Deploy Host" entries that always carry the primary's IP,
            // even when the standby is checked.
            InstallServers.addLog(
                new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 2));
            prechekShell = host.getSshDriver().open();
            // make folder
            String command = "rm -rf /opt/fusionstorage/precheck;mkdir -p /opt/fusionstorage/precheck;"
                + "chmod 755 /opt/fusionstorage;chmod 750 /opt/fusionstorage/precheck";

            // A non-root login gets the directory handed over for its SFTP writes instead of the
            // 750 mode; uploadPrecheck gives it back to root afterwards.
            if (!"root".equals(host.getLoginUsername())) {
                command = "rm -rf /opt/fusionstorage/precheck;mkdir -p /opt/fusionstorage/precheck;"
                    + "chmod  755 /opt/fusionstorage;chown -hR " + host.getLoginUsername()
                    + " /opt/fusionstorage/precheck";
            }
            // run system interaction by secure shell client(ssh)
            CommandResult commandResult = prechekShell.execute(command, timeOut);
            // create folder failed.
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("operate /opt/fusionstorage/precheck failed. Host:" + host.getNodeMgrIp()
                    + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(
                    new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 4));
                installFailedInfo();
                return;
            }
            File file = new File(precheckFilePath);
            File[] listFiles = file.listFiles();
            // An empty local precheck directory uploads and runs nothing, and the success flag
            // stays true.
            if (listFiles.length > 0) {
                uploadPrecheck(listFiles, haInfo, type);
            }
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.addLog(
                new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 4));
            installFailedInfo();
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e);
            InstallServers.addLog(
                new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 4));
            installFailedInfo();
        } finally {
            if (prechekShell != null) {
                prechekShell.close();
            }
        }
    }

    /**
     * Sends the local precheck files, gives the directory back to root for a non-root login, then
     * starts precheck.sh in the background and lets VerifyPrecheck follow it for this host. A
     * failed chown marks the job failed without writing a task log.
     */
    private void uploadPrecheck(File[] listFiles, HaInfo haInfo, String type) {
        Shell uploadShell = null;
        Host host = null;
        if (type.equals("primary")) {
            host = haInfo.getHostPrimary();
        } else {
            host = haInfo.getHostStandby();
        }

        try {
            // open ssh
            uploadShell = host.getSshDriver().open();
            // upload files by sftp
            uploadPrecheckFiles(listFiles, host, haInfo);
            // The chown runs even if a file upload failed, while the script below runs only when
            // no failure was recorded.
            if (!"root".equals(host.getLoginUsername())) {
                String command = "chown -hR root:root /opt/fusionstorage/precheck";
                CommandResult result = uploadShell.execute(command, timeOut);
                if (result.getExitCode() != 0) {
                    LOGGER.error("chown /opt/fusionstorage/precheck failed. HOST:{}", host.getNodeMgrIp());
                    installFailedInfo();
                    return;
                }
            }
            if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
                // execute shell
                String command = "sh /opt/fusionstorage/precheck/precheck.sh &";
                // The exit code is ignored: the & returns at once, so the outcome is left to
                // VerifyPrecheck.
                uploadShell.execute(command, timeOut);
                // Check precheck successfully
                VerifyPrecheck verifyPrecheck = new VerifyPrecheck();
                verifyPrecheck.precheck(haInfo, type);
            }
            uploadShell.close();
        } catch (IOException e) {
            LOGGER.error(e);
            InstallServers.addLog(
                new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 4));
            installFailedInfo();
        } finally {
            if (uploadShell != null) {
                uploadShell.close();
            }
        }
    }

    /**
     * Opens a new SFTP connection for each file. A failed file writes a status 4 log and the loop
     * continues with the rest. The stream is closed after each file, and a failed close is passed
     * to the caller.
     */
    private void uploadPrecheckFiles(File[] listFiles, Host host, HaInfo info) throws IOException {
        InputStream in = null;
        for (File file : listFiles) {
            LOGGER.info("{} upload file name: {}", host.getNodeMgrIp(), file.getName());
            try {
                host.getSftpDriver().connect();
                in = new FileInputStream(file);
                host.getSftpDriver().upload(in, PRECHECK_FILE_LINUX_PATH, file.getName());
            } catch (IOException e) {
                LOGGER.error(e);
                InstallServers.addLog(
                    new TaskLog(new Date(), "Deploy Host", info.getHostPrimary().getNodeMgrIp(), 6, 4));
                installFailedInfo();
            } finally {
                // close sftp connection
                host.getSftpDriver().close();
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Check precheck fail
     */
    private void checkPrecheckFail(HaInfo haInfo, String type) {
        // Reads the last line of the host's precheck error log. That line is split on "/", with
        // the numeric code in field 1 and placeholder values from field 2 on, and the code is
        // published through throwPrecheckErrorCode. The job is marked failed even when the log
        // could not be read.
        Host host = null;
        if (type.equals("primary")) {
            host = haInfo.getHostPrimary();
        } else {
            host = haInfo.getHostStandby();
        }
        Shell checkShell = host.getSshDriver().open();
        // Checked again so that the method does nothing after a passed precheck.
        if (!ApplicationContext.isPreCheckSuccess()) {
            String command = "tail -1 /opt/fusionstorage/precheck/precheck_error_code.log";
            CommandResult commandResult = checkShell.execute(command, timeOut);
            // check  result
            if (commandResult.getExitCode() == 0) {
                LOGGER.info("{} check  fail result succes!!!{}", host.getNodeMgrIp(),
                    commandResult.getCommandResult());
                // Throw the problem
                Long code = Constants.DEFALT_CODE;
                String[] content = null;
                // An empty last line publishes the default code. Parsing then fails as well, so
                // the default is published twice more with the same result.
                if (commandResult.getCommandResult().isEmpty()) {
                    throwPrecheckErrorCode(code, content);
                }
                try {
                    // Example: the line "x/1234/disk/sda" gives content {"x","1234","disk","sda"},
                    // code 1234, and later {0}="disk", {1}="sda". A non-numeric field 1 keeps the
                    // default code.
                    content = commandResult.getCommandResult().trim().split("/");
                    code = Long.parseLong(content[1]);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                    throwPrecheckErrorCode(code, content);
                }
                throwPrecheckErrorCode(code, content);
            } else {
                LOGGER.error(host.getNodeMgrIp() + " check  fail result error!!!" + commandResult.getCommandResult());
            }
            // Reached whether or not the code could be read, so a failed precheck always ends the
            // job.
            installFailedInfo();
        }
    }

    /**
     * delete precheck temp dir
     *
     * @param haInfo haInfo
     * @param type primary standby
     */
    private void deletePrecheckDir(HaInfo haInfo, String type) {
        // Removes the whole remote precheck directory; a failure is only logged and does not
        // change the job status.
        Host host = null;
        if (type.equals("primary")) {
            host = haInfo.getHostPrimary();
        } else {
            host = haInfo.getHostStandby();
        }
        Shell checkShell = host.getSshDriver().open();
        String rmPrecheckLog = "rm -rf /opt/fusionstorage/precheck";
        CommandResult rmResult = checkShell.execute(rmPrecheckLog, timeOut);
        if (rmResult.getExitCode() == 0) {
            LOGGER.info("Delete precheck error code log success!");
        } else {
            LOGGER.error(
                host.getNodeMgrIp() + " Delete precheck error code log failed! " + rmResult.getCommandResult());
        }
    }

    /**
     * For a plain install, runs clearHost on the primary and, in double mode, the standby, writing
     * a type 6 status 2 log before each. A result of 1 writes a status 4 log and fails the job,
     * and a primary failure skips the standby.
     */
    public void deleteInstallTempFiles() {
        InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
            6, 2));
        LOGGER.info("install type is first install.");
        Shell primaryShell = haInfo.getHostPrimary().getSshDriver().open();
        int clearHost = clearHost(haInfo.getHostPrimary(), primaryCleanFlag, primaryShell);
        // clearHost returns 1 on any failure and 0 otherwise, including when no clear script
        // exists.
        if (clearHost == 1) {
            installFailedInfo();
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                6, 4));
            return;
        }
        if (haInfo.getHaMode().equals("double")) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                6, 2));
            Shell standbyShell = haInfo.getHostStandby().getSshDriver().open();
            clearHost = clearHost(haInfo.getHostStandby(), standbyCleanFlag, standbyShell);
            if (clearHost == 1) {
                installFailedInfo();
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    6, 4));
            }
        }
    }

    /**
     * Used for force_install. It runs the clear script on the primary, preferring the
     * deploymanager copy over the one in the package directory. In double mode it copies that
     * script to the standby's /tmp with scp and runs it there. If neither copy exists on the
     * primary, it returns without changing the status.
     */
    public void clearNode(Shell primaryShell) {
        String command;
        LOGGER.info("{} start clear node", haInfo.getHostPrimary().getNodeMgrIp());

        // Checks for the script first, so a host without one is treated as already clean.
        if (primaryNodeNotHasCleanScript(primaryShell)) {
            LOGGER.warn("primary node do not has clean script, just return success");
            return;
        }

        String scriptExistInCloudaCommand = "ls -l /opt/fusionstorage/deploymanager/clouda/clear_all_for_fsm_node.sh";
        // The existence check is given ten times the usual timeout, like the clear commands.
        CommandResult commandResult = primaryShell.execute(scriptExistInCloudaCommand, 10 * timeOut);

        LOGGER.info("check clear_all_for_fsm_node exist in clouda dir: [{}]", commandResult.getExitCode());

        // The exit code of ls -l decides which copy runs on the primary and which one scp sends to
        // the standby.
        boolean isScriptExistInClouda = commandResult.getExitCode() == 0;
        command = isScriptExistInClouda ? "sh /opt/fusionstorage/deploymanager/clouda/clear_all_for_fsm_node.sh"
            : "sh /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/clear_all_for_fsm_node.sh";

        int clearHostForceInstall =
            clearHostForceInstall(haInfo.getHostPrimary(), command, primaryCleanFlag, primaryShell);
        if (clearHostForceInstall == 1) {
            InstallServers.addLog(new TaskLog(new Date(), fileName,
                haInfo.getHostPrimary().getNodeMgrIp(), 5, 4));
            installFailedInfo();
            return;
        }
        if (haInfo.getHaMode().equals("double")) {
            int scpClearFile = 0;
            // scp is tried at most twice, and the loop stops at the first result of 0.
            for (int i = 0; i < 2; i++) {
                scpClearFile = scpClearFile(isScriptExistInClouda);
                if (scpClearFile == 0) {
                    break;
                }
            }
            if (scpClearFile == 1) {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " scp file to remote ip failed.");
                installFailedInfo();
                InstallServers.addLog(new TaskLog(new Date(), fileName,
                    haInfo.getHostPrimary().getNodeMgrIp(), 5, 4));
                return;
            }
            // The standby runs the copy that scpClearFile placed in /tmp; sed only trims leading
            // whitespace from its output.
            command = "sh /tmp/clear_all_for_fsm_node.sh |sed 's/^\\s\\{1,\\}//'";
            Shell standbyShell = haInfo.getHostStandby().getSshDriver().open();
            clearHostForceInstall = clearHostForceInstall(haInfo.getHostStandby(), command, standbyCleanFlag,
                standbyShell);
            if (clearHostForceInstall == 1) {
                InstallServers.addLog(new TaskLog(new Date(), fileName,
                    haInfo.getHostPrimary().getNodeMgrIp(), 5, 4));
                installFailedInfo();
            }
        }
    }

    /**
     * Exit code 0 means both [ ! -f ] tests passed, so neither copy of the clear script exists.
     */
    private boolean primaryNodeNotHasCleanScript(Shell primaryShell) {
        String command = "[ ! -f /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/clear_all_for_fsm_node.sh" +
            " ] && [ ! -f /opt/fusionstorage/deploymanager/clouda/clear_all_for_fsm_node.sh ]";
        CommandResult commandResult = primaryShell.execute(command);
        if (commandResult.getExitCode() == 0) {
            LOGGER.info("primary node do not contains clear_all_for_fsm_node.sh");
            return true;
        }
        return false;
    }

    /**
     * For force_install. Only when an earlier install is known does it remove the preinstall
     * marker files, set the package directory to 750 and run clearNode, with type 5 logs named
     * after the package. A type 6 status 2 log follows on success. Without an earlier install only
     * that type 6 log is written.
     */
    private void deleteForceInstallTempFiles() {
        if (InstallServers.isIsEverInstalledFlag()) {
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                5, 2));
            String command =
                "rm -rf /opt/fusionstorage/.preinstall_info; "
                    + "rm -rf /opt/fusionstorage/.production_preinstall";
            LOGGER.info("install type is force_install,and hosts have install FSM.");
            String command2 =
                "[ ! -L /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft ] && chmod -R 750 /opt/"
                    + "fusionstorage/repository/deploymanager_pkg/DSwareSoft";
            Shell primaryShell = haInfo.getHostPrimary().getSshDriver().open();
            // The marker removal's result is not checked, and a failed chmod only produces a
            // warning.
            primaryShell.execute(command);
            CommandResult commandResult2 = primaryShell.execute(command2, timeOut);
            if (commandResult2.getExitCode() != 0) {
                LOGGER.warn("{} failed. Host:{} Detail:{}", command2, haInfo.getHostPrimary().getNodeMgrIp(),
                    commandResult2.getCommandResult());
            }
            clearNode(primaryShell);
            if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    5, 3));
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    6, 2));
            }
        } else {
            LOGGER.info("install type is force_install,but hosts didn't install FSM.");
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                6, 2));
        }
    }

    /**
     * Picks the cleanup by install type, "install" or "force_install"; any other type fails the
     * job. Afterwards, if /home/AccountSetting.ini.tmp cannot be found on the primary, the account
     * settings are generated again. Exceptions clear the ever-installed flag, so the failure logs
     * take the type 6 form.
     */
    public void deleteTempFiles() {
        Shell primaryShell = null;
        Shell standbyShell = null;
        try {
            if ("install".equals(InstallServers.getInstallType())) {
                deleteInstallTempFiles();
            } else if ("force_install".equals(InstallServers.getInstallType())) {
                deleteForceInstallTempFiles();
            } else {
                LOGGER.error("install type is error.");
                InstallServers.setIsEverInstalledFlag(false);
                installFailedInfo();
                addDeleteTempfailLog();
                return;
            }
            LOGGER.info("delete temp files success.");
            // checkAccountSettings makes up to three attempts, 3 seconds apart.
            if (!checkAccountSettings()) {
                reConfigAccountSettings();
            }
        } catch (CustomException e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e.getMessage());
            // Clearing the flag before addDeleteTempfailLog makes it write the type 6 "Deploy
            // Host" pair.
            InstallServers.setIsEverInstalledFlag(false);
            installFailedInfo();
            addDeleteTempfailLog();
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e);
            InstallServers.setIsEverInstalledFlag(false);
            installFailedInfo();
            addDeleteTempfailLog();
        } finally {
            if (primaryShell != null) {
                primaryShell.close();
            }
            if (standbyShell != null) {
                standbyShell.close();
            }
        }
    }

    /**
     * Chooses which entry to mark failed. For force_install over an earlier install, a marker
     * reading exactly "cleaning" means a clean was started without a recorded result, so the type
     * 5 entry named after the package gets the status 2 and 4 pair. Otherwise the type 6 "Deploy
     * Host" entry gets it.
     */
    private void addDeleteTempfailLog() {
        if (("force_install".equals(InstallServers.getInstallType())) && (InstallServers.isIsEverInstalledFlag())) {
            // Example: a primary marker of "cleaningcleanFailed" is not equal to "cleaning", so
            // unless the standby marker is exactly "cleaning", the type 6 branch is taken.
            if (!primaryCleanFlag.toString().equals("cleaning") && !standbyCleanFlag.toString().equals("cleaning")) {
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    6, 2));
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    6, 4));
            } else {
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    5, 2));
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    5, 4));
            }
        } else {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                6, 2));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                6, 4));
        }
    }

    /**
     * Writes a status 2 then status 4 pair: the type 5 entry named after the package for
     * force_install over an earlier install, otherwise the type 6 "Deploy Host" entry.
     */
    private void setFailedLog() {
        if (InstallServers.getInstallType().equals("force_install") && InstallServers.isIsEverInstalledFlag()) {
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                5, 2));
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                5, 4));
        } else {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                6, 2));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                6, 4));
        }
    }

    /**
     * Writes status 3 for the type 6 "Deploy Host" entry and status 2 for the package's type 0
     * entry.
     */
    private void setPreckSuccess() {
        LOGGER.info(" precheck success!!!");
        InstallServers.addLog(
            new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 3));
        InstallServers.addLog(
            new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(), 0, 2));
    }

    /**
     * Common failure path. Setting the status to failure makes every later status check skip its
     * step. It also ends the sftpupload retries and the progress ticker, stops
     * installNewFusionBlock from starting the timer display, and shuts down the shared pool.
     */
    private void installFailedInfo() {
        InstallServers.setStatus(INSTALL_FAULER);
        isUploadeFile = false;
        isFinishFlag = false;
        hasExecuteTaskLogTimer = false;
        THREAD_POOL_EXECUTOR.shutdown();
    }

    /**
     * Runs the clear command with ten times the usual timeout. It appends "cleaning" and then
     * "cleanSuccess" or "cleanFailed" to the host's marker, and returns 0 on exit code 0 and 1 on
     * a nonzero exit or an exception.
     */
    private int clearHostForceInstall(Host host, String clearCommand, StringBuffer cleanHostFlag, Shell shell) {
        // Appended before the command runs, so an exception leaves "cleaning" as the last text in
        // the marker.
        cleanHostFlag.append("cleaning");
        int clearResult = 0;
        try {
            CommandResult commandResult = shell.execute(clearCommand, 10 * timeOut);
            if (commandResult.getExitCode() == 0) {
                cleanHostFlag.append("cleanSuccess");
                String result = commandResult.getCommandResult();
                LOGGER.info("{} clean primary host success!!!{}", host.getNodeMgrIp(), result);
            } else {
                cleanHostFlag.append("cleanFailed");
                String result = commandResult.getCommandResult();
                LOGGER.error(host.getNodeMgrIp() + " clean host failed!!! advice clean by hand" + result);
                clearResult = 1;
            }
        } catch (Exception ex) {
            clearResult = 1;
            LOGGER.error(host.getNodeMgrIp() + " clean host failed!!!advice clean by hand" + ex);
        }
        return clearResult;
    }

    /**
     * Returns true as soon as ls finds the file. After three failed attempts it returns false,
     * sleeping 3 seconds between attempts but not after the last one or after an exception.
     */
    private boolean checkAccountSettings() {
        Shell shell = null;
        String command = "ls /home/AccountSetting.ini.tmp";
        for (int i = 0; i < CHECK_RUNNING_RETRY_TIME; i++) {
            try {
                shell = haInfo.getHostPrimary().getSshDriver().open();
                if (shell.execute(command).getExitCode() != 0) {
                    LOGGER.error("execute command [{}] failed", command);
                    // No sleep after the final attempt, so a full failure takes about 6 seconds
                    // plus the command time.
                    if (i != CHECK_RUNNING_RETRY_TIME - 1) {
                        sleep(SCHEDULE_TIME);
                    }
                } else {
                    return true;
                }
            } catch (Exception e) {
                LOGGER.error("execute command [{}] failed", command);
            } finally {
                if (shell != null) {
                    shell.close();
                }
            }
        }
        return false;
    }

    /**
     * Builds a single DM_ADMIN entry with the stored password and asks DeploymentServerService to
     * regenerate the settings using the pkb value read from the primary. An empty pkb, or a
     * CustomException from the service, fails the job with a type 6 status 4 log.
     */
    private void reConfigAccountSettings() {
        List<AccountSetting> accountSettingList = new ArrayList<>();
        AccountSetting accountSetting = new AccountSetting();
        accountSetting.setName(AccountSettingEnum.DM_ADMIN.getName());
        accountSetting.setType(AccountSettingEnum.DM_ADMIN.getType());
        accountSetting.setPassword(InstallServers.getPassword());
        accountSettingList.add(accountSetting);
        // fetchPkb returns an empty string when grep fails, which this check treats as failure.
        String pkb = fetchPkb();
        if (StringUtils.isEmpty(pkb)) {
            installFailedInfo();
            // make action status failed
            InstallServers.addLog(
                new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 4));
            return;
        }
        try {
            RequestInfo requestInfo = new RequestInfo();
            DeploymentServerService deploymentServerService = new DeploymentServerService();
            deploymentServerService.reGeneralAccountSetting(haInfo, requestInfo, accountSettingList, pkb);
        } catch (CustomException e) {
            LOGGER.error("retry generalAccountSettingConfig error");
            installFailedInfo();
            InstallServers.addLog(
                new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), 6, 4));
        }
    }

    /**
     * Reads the pk_b line from the primary's properties file and returns it with "pk_b=" removed
     * and whitespace trimmed. On a nonzero exit it returns an empty string.
     */
    private String fetchPkb() {
        Shell shell = null;
        try {
            shell = haInfo.getHostPrimary().getSshDriver().open();
            String command = "grep pk_b= /home/HAInfoFromInstallTool.properties";
            CommandResult commandResult = shell.execute(command, timeOut);
            String result = "";
            if (commandResult != null && commandResult.getExitCode() == 0) {
                result = commandResult.getCommandResult().trim();
                // Example: output "pk_b=abc" gives "abc"; replace removes every occurrence of the
                // prefix, not just the first.
                result = result.replace("pk_b=", "");
            } else {
                LOGGER.error("fetchPkb error");
            }
            return result;
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }

    /**
     * Creates the package directory if it is missing and lists it. When the clear script is
     * listed, it runs the script first through executeMinaCommand, where a null result counts as
     * failure, then again through the SSH shell with ten times the usual timeout, and that second
     * exit code decides the result. It returns 1 on failure and 0 otherwise, including when no
     * script is listed.
     */
    private int clearHost(Host host, StringBuffer cleanHostFlag, Shell shell) {
        int clearResult = 0;
        String command = "mkdir -p /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft;"
            + "ls -l /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/";
        CommandResult commandResult = shell.execute(command, timeOut);
        if ((commandResult != null) && (commandResult.getExitCode() == 0)) {
            String result = commandResult.getCommandResult();
            LOGGER.info("{} ls -l /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/ is: {}",
                host.getNodeMgrIp(), result);
            // This is a substring match over the whole ls -l output, so any listed name containing
            // the script name counts.
            if (result.contains("clear_all_for_fsm_node.sh")) {
                LOGGER.info("{} start clear node", host.getNodeMgrIp());
                cleanHostFlag.append("cleaning");
                command = "sh /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/clear_all_for_fsm_node.sh";
                // Only a null result stops the method here; the exit code of this first run is
                // logged but does not change the outcome.
                commandResult = host.executeMinaCommand(command);
                if (commandResult == null) {
                    cleanHostFlag.append("cleanFailed");
                    LOGGER.error(host.getNodeMgrIp() + " clean host failed!!! advice clean by hand");
                    clearResult = 1;
                    return clearResult;
                }
                LOGGER.info("{} clear node exit code = {}", host.getNodeMgrIp(), commandResult.getExitCode());
                // The shell run is the one whose exit code sets the marker and the return value.
                commandResult = shell.execute(command, 10 * timeOut);
                if (commandResult.getExitCode() == 0) {
                    cleanHostFlag.append("cleanSuccess");
                    result = commandResult.getCommandResult();
                    LOGGER.info("{} clean host success!!!{}", host.getNodeMgrIp(), result);
                } else {
                    cleanHostFlag.append("cleanFailed");
                    result = commandResult.getCommandResult();
                    LOGGER.error(host.getNodeMgrIp() + " clean host failed!!! advice clean by hand" + result);
                    clearResult = 1;
                }
            } else {
                LOGGER.info("{} /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/ dosen't exist.",
                    host.getNodeMgrIp());
            }
        } else {
            LOGGER.error(host.getNodeMgrIp() + "check clear shell error");
            clearResult = 1;
        }
        return clearResult;
    }

    /**
     * Drives an interactive scp on the primary. It sends the command and waits for output that
     * ends in a # prompt, asks for a password, or asks a yes/no host-key question, then answers
     * yes and/or the standby's login password and returns 0. Output that asks for neither reaches
     * the else branch and returns 1.
     */
    private int scpClearFilex(String scp) {
        int scpResult;
        Shell scpPrimaryShell = haInfo.getHostPrimary().getSshDriver().open();
        scpPrimaryShell.send(scp);
        // "assword" matches both "Password" and "password" prompts.
        CommandResult commandResult = scpPrimaryShell.expect("^[\\s\\S]+#[\\s]*$|assword|yes/no");
        LOGGER.info("{} scp return result is: {}", haInfo.getHostPrimary().getNodeMgrIp(),
            commandResult.getCommandResult());
        // need send yes and send loginPassword;
        if (commandResult.getCommandResult().contains("yes/no")) {
            LOGGER.info("{} scp need send yes.", haInfo.getHostPrimary().getNodeMgrIp());
            // After the host key is accepted, the password is sent without checking which of the
            // expected patterns the second expect matched.
            scpPrimaryShell.send("yes");
            commandResult = scpPrimaryShell.expect("\\#|assword");
            LOGGER.info("{} send yes return result is: {}", haInfo.getHostPrimary().getNodeMgrIp(),
                commandResult.getCommandResult());
            scpPrimaryShell.send(haInfo.getHostStandby().getLoginPassword());
            LOGGER.info("{} send yes,loginPassword success", haInfo.getHostPrimary().getNodeMgrIp());
        } else if (commandResult.getCommandResult().contains("assword")) { // only need send loginPassword;
            LOGGER.info("{} scp need send loginPassword.", haInfo.getHostPrimary().getNodeMgrIp());
            scpPrimaryShell.send(haInfo.getHostStandby().getLoginPassword());
            LOGGER.info("{} send loginPassword success", haInfo.getHostPrimary().getNodeMgrIp());
        } else {
            LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " scp is failed!"
                + commandResult.getCommandResult());
            scpResult = 1;
            return scpResult;
        }
        scpResult = 0;
        return scpResult;
    }

    /**
     * Builds the scp target from the standby's internal network IP and login user, and brackets an
     * IPv6 address; for example, user root and IP fd00::5 give root@[fd00::5]:/tmp/. After the
     * transfer it sets the modes of /tmp and of the script on the standby, and a nonzero exit
     * there also makes it return 1.
     */
    private int scpClearFile(boolean isScriptExistInClouda) {
        int scpResult;
        // Uses the standby's internal network port IP, not the management IP used elsewhere.
        String standbyIp = haInfo.getNetworkPlatformInternal().getPortStandby().getIp();
        String scp =
            isScriptExistInClouda
                ? "scp /opt/fusionstorage/deploymanager/clouda/clear_all_for_fsm_node.sh {1}@{0}:/tmp/" :
                "scp /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/clear_all_for_fsm_node.sh {1}@{0}:/tmp/";
        // Brackets keep the colons of an IPv6 address apart from the colon before the remote path.
        if (Utils.isValidIPV6(standbyIp)) {
            standbyIp = "[" + standbyIp + "]";
        }
        scp = scp.replace("{0}", standbyIp);
        scp = scp.replace("{1}", haInfo.getHostStandby().getLoginUsername());
        LOGGER.info("scp content is: {}", scp);
        scpResult = scpClearFilex(scp);
        Shell scpStandbyShell = haInfo.getHostStandby().getSshDriver().open();
        String command1 =
            "[ ! -L /tmp ] && chmod 777 /tmp;[ ! -L  /tmp/clear_all_for_fsm_node.sh ] && chmod "
                + "755 /tmp/clear_all_for_fsm_node.sh";
        // The exit code is that of the last && pair; a script missing on the standby makes chmod
        // fail, so a transfer that left no file also returns 1 here.
        CommandResult commandResult1 = scpStandbyShell.execute(command1, timeOut);
        if (commandResult1.getExitCode() != 0) {
            LOGGER.error(
                "operate /tmp/ failed. Host:" + haInfo.getHostStandby().getNodeMgrIp() + " Detail:"
                    + commandResult1.getCommandResult());
            scpResult = 1;
        }
        scpStandbyShell.close();
        return scpResult;
    }

    /**
     * Starts a background task that writes the current progress and then raises it by one every 25
     * seconds, until it reaches UNZIP_FILE_PROGRESS or isFinishFlag is cleared. Example: starting
     * at 2 it writes 2, 3, up to 10, 25 seconds apart, then stops because 10 is not below 10.
     */
    private void optimizationProgress() {
        // Runs on DeployThreadExecutors' shared executor, not on either pool of this class.
        DeployThreadExecutors.EXECUTOR_SERVICE.execute(() -> {
            int progress = InstallServers.getProgress();
            // Both conditions are read on each pass, so unzip setting progress to 10, or
            // installFailedInfo clearing the flag, ends the loop after at most one sleep.
            while (InstallServers.getProgress() < UNZIP_FILE_PROGRESS && isFinishFlag) {
                InstallServers.setProgress(progress);
                progress++;
                try {
                    Thread.sleep(25000L);
                } catch (InterruptedException e) {
                    LOGGER.info(e);
                    return;
                }
            }
        });
    }

    /**
     * Re-sends the item from a new input stream. Success clears isUploadeFile, which ends
     * sftpupload's loop. An IOException adds one to InstallServers' internet error count; the
     * tenth one fails the job, and below that sftpupload is called again as a nested retry loop.
     */
    private void sftpUploadFileExcute(FileItem item, String path, String name) {
        InputStream in = null;
        try {
            in = item.getInputStream();
            haInfo.getCurrentHost().getSftpDriver().upload(in, path, name);
            // Clearing the flag here is what lets every enclosing sftpupload loop return.
            isUploadeFile = false;
        } catch (IOException e1) {
            LOGGER.error(e1.toString());
            if (e1.toString().contains("insufficient residual space")) {
                InstallServers.addLog(new TaskLog(new Date(), fileName,
                    haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
                throwErrorCode(haInfo.getCurrentHost().getNodeMgrIp(), 48322157L);
                installFailedInfo();
            }
            // After an out-of-space failure isUploadeFile is already false, so the nested
            // sftpupload below returns at once.
            int internetError = InstallServers.getInternetError();
            LOGGER.error(haInfo.getCurrentHost().getNodeMgrIp() + " connect failed sign is:" + internetError);
            internetError++;
            InstallServers.setInternetError(internetError);
            if (internetError == 10) {
                LOGGER.error(haInfo.getCurrentHost().getNodeMgrIp() + " connect 5 minutes failed.");
                InstallServers.addLog(new TaskLog(new Date(), fileName,
                    haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
                installFailedInfo();
            } else {
                sftpupload(path, name, item);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
    }

    /**
     * Upload files to the current host using SFTP.
     *
     * @param item      fileItem
     * @param path      Destination path
     * @param name      filename
     */
    public void sftpUploadFile(FileItem item, String path, String name) {
        // A null item returns before any connect attempt.
        if (item == null) {
            return;
        }
        // Each failed connect adds one to uploadeFileCode and returns, leaving sftpupload to wait
        // 5 seconds and try again; the twelfth consecutive failure fails the job, which also ends
        // that loop.
        try {
            haInfo.getCurrentHost().getSftpDriver().connect();
        } catch (CustomException e) {
            LOGGER.error(haInfo.getCurrentHost().getNodeMgrIp() + " try to connect SFTP failed!!!");
            LOGGER.error(e);
            uploadeFileCode = ++uploadeFileCode;
            LOGGER.error(haInfo.getCurrentHost().getNodeMgrIp() + "try to connect SFTP sign is:" + uploadeFileCode);
            if (uploadeFileCode == 12) {
                LOGGER.error("try to connect SFTP 5 minutes failed!");
                InstallServers.addLog(new TaskLog(new Date(), fileName,
                    haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
                installFailedInfo();
            }
            return;
        } catch (Exception e) {
            LOGGER.error(haInfo.getCurrentHost().getNodeMgrIp() + " try to connect SFTP failed!!!");
            LOGGER.error(e);
            uploadeFileCode = ++uploadeFileCode;
            LOGGER.error("{} try to connect SFTP sign is: {}", haInfo.getCurrentHost().getNodeMgrIp(),
                Integer.valueOf(uploadeFileCode));
            if (uploadeFileCode == 12) {
                LOGGER.error("try to connect SFTP 5 minutes failed!");
                InstallServers.addLog(new TaskLog(new Date(), fileName,
                    haInfo.getCurrentHost().getNodeMgrIp(), 0, 4));
                installFailedInfo();
            }
            return;
        }

        sftpUploadFileExcute(item, path, name);
    }

    /**
     * Retry loop: while isUploadeFile stays true it sleeps 5 seconds and then retries the connect
     * and upload. A successful upload or installFailedInfo clears the flag and ends it.
     */
    private void sftpupload(String path, String name, FileItem item) {
        // The connect failure counter starts again at 0 for each retry loop.
        uploadeFileCode = 0;
        while (isUploadeFile) {
            LOGGER.info("try to connect SFTP!!!");
            // Sleep 5 seconds to get the Internet
            try {
                // An interrupted sleep is only logged, and the loop goes on to the next attempt.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            // Try to connect the net
            sftpUploadFile(item, path, name);
        }
    }

    /**
     * Throw Code install error info
     *
     * @param ip    host ip
     * @param errorCode      install error code
     */
    public void throwErrorCode(String ip, long errorCode) {
        // Looks up reason and suggestion texts for the current language and for the other one,
        // puts the host IP in place of {0} in both reasons, and stores all five values in the
        // shared InstallErrorInfo, replacing what was there. Nothing is thrown.
        String languageString = InstallErrorInfo.getInstance().getLanguageString();
        // Example: "EN" gives "zh" as the other language, while "zh" or any other value gives
        // "en".
        String diffLanguageString = "en".equalsIgnoreCase(languageString) ? "zh" : "en";
        String reason = ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getReason();
        String diffLanReason =
            ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getReason();
        reason = reason.replace("{0}", ip);
        diffLanReason = diffLanReason.replace("{0}", ip);
        String suggestion =
            ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getSuggestion();
        String diffLanSuggestion =
            ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getSuggestion();

        LOGGER.error("install error code is:" + errorCode);
        LOGGER.error("install error info is:" + reason);
        LOGGER.error("install error suggestion is:" + suggestion);
        LOGGER.error("install error diffLanguage info is:" + diffLanReason);
        LOGGER.error("install error diffLanguage suggestion is:" + diffLanSuggestion);

        InstallErrorInfo.getInstance().setErrorCode(String.valueOf(errorCode));
        InstallErrorInfo.getInstance().setReason(reason);
        InstallErrorInfo.getInstance().setSuggestion(suggestion);
        InstallErrorInfo.getInstance().setDiffLanSuggestion(diffLanSuggestion);
        InstallErrorInfo.getInstance().setDiffLanReason(diffLanReason);
    }

    /**
     * Throw Code precheck error info
     *
     * @param errorCode       ErrorCode
     */
    public void throwPrecheckErrorCode(long errorCode, String[] content) {
        // Works like throwErrorCode, but the placeholders are filled from content starting at
        // index 2. The texts stay unchanged when content is null or has two or fewer fields.
        String languageString = InstallErrorInfo.getInstance().getLanguageString();
        String diffLanguageString = "en".equalsIgnoreCase(languageString) ? "zh" : "en";
        String reason = ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getReason();
        String diffLanReason =
            ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getReason();
        // Example: content {"x","1234","disk","sda"} replaces {0} with "disk" and {1} with "sda"
        // in both reasons.
        if (content != null && content.length > 2) {
            for (int index = 2; index < content.length; index++) {
                int placeHolder = index - 2;
                reason = reason.replace("{" + placeHolder + "}", content[index]);
                diffLanReason = diffLanReason.replace("{" + placeHolder + "}", content[index]);
            }
        }
        String suggestion =
            ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getSuggestion();
        String diffLanSuggestion =
            ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getSuggestion();

        LOGGER.error("install error code is:" + errorCode);
        LOGGER.error("install error info is:" + reason);
        LOGGER.error("install error suggestion is:" + suggestion);
        LOGGER.error("install error diffLanguage info is:" + diffLanReason);
        LOGGER.error("install error diffLanguage suggestion is:" + diffLanSuggestion);

        InstallErrorInfo.getInstance().setErrorCode(String.valueOf(errorCode));
        InstallErrorInfo.getInstance().setReason(reason);
        InstallErrorInfo.getInstance().setSuggestion(suggestion);
        InstallErrorInfo.getInstance().setDiffLanSuggestion(diffLanSuggestion);
        InstallErrorInfo.getInstance().setDiffLanReason(diffLanReason);
    }

    /**
     * Adds task logs that mark the "Deploy Manager" type 1 entry as failed. With no logs yet, it
     * first writes status 2 and 3 for type 0 and status 2 and 4 for type 1. It then inspects the
     * last entry of the list fetched at the start.
     */
    public void makeInstallFailed() {
        List<TaskLog> logs = InstallServers.getLogs();
        if (logs.isEmpty()) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                0, 2));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                0, 3));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                1, 2));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                1, 4));
        }
        TaskLog log = logs.get(logs.size() - 1);
        // Progress above 15 means installation had started, so the ever-installed flag is set,
        // which switches setFailedLog and addDeleteTempfailLog to the type 5 entries.
        if (InstallServers.getProgress() > UPLOAD_FILES_PROGRESS) {
            InstallServers.setIsEverInstalledFlag(true);
        }

        // Progress exactly 15 with a last status of 3 appends the same four entries written for an
        // empty log.
        if (InstallServers.getProgress() == UPLOAD_FILES_PROGRESS && log.getActionStatus() == 3) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                0, 2));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                0, 3));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                1, 2));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                1, 4));
        }
        // A last entry of "Deploy Manager", type 0, status 3 appends the type 1 status 2 and
        // status 4 pair.
        if (log.getComponentName().trim().equals("Deploy Manager".trim())
            && log.getActionType() == 0
            && log.getActionStatus() == 3) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                1, 2));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                1, 4));
        }
    }

    /**
     * Handles the stored items in slots 1 and 2, when present, one after another. The first one
     * that fails ends the method. If every present item succeeds, or none is stored, progress
     * becomes 100 and the status becomes success. The scheduled pool is shut down in every case,
     * which by default also cancels the periodic polling, so only one run reaches this method.
     */
    public void curlExecute() {
        try {
            LOGGER.info("start curlExecute.............");
            LOGGER.info("InstallServers.getStatus() is : {}", InstallServers.getStatus());
            // Slot 0 is the basic package read by unzip; only slots 1 and 2 are posted here.
            if (InstallServers.getItems()[1] != null) {
                fileName = InstallServers.getItems()[1].getName().trim();
                if (doCurlByFile(fileName)) {
                    return;
                }
            }
            if (InstallServers.getItems()[2] != null) {
                fileName = InstallServers.getItems()[2].getName().trim();
                if (doCurlByFile(fileName)) {
                    return;
                }
            }
            LOGGER.info("No OBS packages need to execute...");
            InstallServers.setProgress(PROGRESS_FIVE_PERCENT);
            InstallServers.setStatus(INSTALL_SUCCESS);
        } finally {
            // Shutting the scheduler down here is what stops queryInstallStatus from calling
            // uploadObsPkg again.
            scheduledThreadPoolExecutor.shutdown();
        }
    }

    /**
     * Moves the package from the package directory into the deploymanager tmp directory, sets its
     * mode and owner, posts its path with curl and checks the reply. It returns true when the job
     * must stop (failure) and false on success, and the moved file is removed in every case.
     */
    private boolean doCurlByFile(String fileName) {
        LOGGER.info("start execute OBS packages........");
        // Uses the HaInfo stored in InstallServers, not this instance's field.
        String ip = InstallServers.getHaInfo().getHostPrimary().getNodeMgrIp();
        InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 2, 2));
        if (InstallServers.getHaInfo() == null) {
            LOGGER.error("install Manual Host Server is empty.");
            throw new CustomException(48322127L);
        }
        Shell uploadFileShell;
        uploadFileShell = InstallServers.getHaInfo().getHostPrimary().getSshDriver().open();
        String uploadFilePath = "/opt/fusionstorage/deploymanager/tmp/" + fileName;
        // associate file to backend
        String quotedUploadFilePath = quoteShellArgument(uploadFilePath);
        // The quoted path goes into the form value, so spaces or shell characters in the package
        // name reach curl unchanged.
        String curl = CURL_COMMAND + quotedUploadFilePath + CURL_DEST;
        // The management IP chooses the loopback form: an IPv6 address switches to the IPv6
        // endpoint.
        if (Utils.isValidIPV6(ip)) {
            curl = CURL_COMMAND + quotedUploadFilePath + CURL_DEST_IPV6;
        }
        LOGGER.info("the curl is : {}", curl);
        // The move, chmod and chown run as one command whose result is not checked; the [ ! -L ]
        // guard skips the chmod when the tmp directory is a symlink.
        try {
            uploadFileShell.execute(
                "mv " + quoteShellArgument("/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/" + fileName)
                    + " /opt/fusionstorage/deploymanager/tmp/;[ ! -L /opt/fusionstorage/deploymanager/tmp/ ] && "
                    + "chmod -R 750 " + quotedUploadFilePath
                    + "; chown -h fdadmin:ops " + quotedUploadFilePath,
                TIME_OUT_FOR_UPLOAD_OBS_PKG);

            // execute curl
            CommandResult curlResult = uploadFileShell.execute(curl, TIME_OUT_FOR_UPLOAD_OBS_PKG);
            LOGGER.info("the obs result is : {}", curlResult.getCommandResult());
            LOGGER.info("the curl result code is : {}", curlResult.getExitCode());
            // A status 3 log is written here before the reply is checked; checkResult and the line
            // after the try add one each, so a success leaves three such entries.
            InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 2, 3));
            if (checkResult(ip, uploadFilePath, curlResult)) {
                return true;
            }
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 2, 4));
            InstallServers.setStatus(INSTALL_FAULER);
            return true;
        } catch (Exception e) {
            LOGGER.error(e);
            InstallServers.setStatus(INSTALL_FAULER);
            InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 2, 4));
            return true;
        } finally {
            // Runs after every return above, so the moved package is removed from the tmp
            // directory after each attempt.
            uploadFileShell.execute("rm -rf " + quotedUploadFilePath,
                TIME_OUT_FOR_UPLOAD_OBS_PKG);
        }
        InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 2, 3));
        return false;
    }

    private static String quoteShellArgument(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen); for example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns true for failure: a reply without "succes" writes a status 4 log and sets the
     * failure status.
     */
    private boolean checkResult(String ip, String filePath, CommandResult curlResult) {
        if (curlResult.getCommandResult().contains(SUCCES)) {
            LOGGER.info("{}{} success, the host ip is:{}", CURL_COMMAND, filePath, ip);
            InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 2, 3));
        } else {
            LOGGER.error("{} failed, the host ip is: {}", CURL_COMMAND + filePath, ip);
            InstallServers.addLog(new TaskLog(new Date(), fileName, ip, 2, 4));
            InstallServers.setStatus(INSTALL_FAULER);
            return true;
        }
        return false;
    }

    /**
     * Up to three attempts on a new shell each, 3 seconds apart with no wait after the last one or
     * after an exception. It returns true at the first listing that contains both package path
     * segments, and false after three misses.
     */
    private boolean checkInstalling(Host host, String command) {
        for (int i = 0; i < CHECK_RUNNING_RETRY_TIME; i++) {
            Shell shell = null;
            try {
                shell = host.getSshDriver().open();
                CommandResult commandResult = shell.execute(command);
                String psInfo = null;
                if (commandResult.getExitCode() == 0 && commandResult.getCommandResult() != null && !commandResult
                    .getCommandResult().trim().isEmpty()) {
                    psInfo = commandResult.getCommandResult().trim();
                }
                LOGGER.info("check install.sh result is {}", psInfo);
                // Both path segments must appear, so the grep process itself or another install.sh
                // does not count.
                if (psInfo != null && psInfo.contains("DSwareSoft") && psInfo.contains("deploymanager_pkg")) {
                    LOGGER.info("{} install.sh is running!!!", haInfo.getHostPrimary().getNodeMgrIp());
                    return true;
                }
                LOGGER.error("excute command [{}] failed, result is [{}]", command, psInfo);
                // Skipping the sleep after the final attempt keeps a failed check to about 6
                // seconds plus the command time.
                if (i != CHECK_RUNNING_RETRY_TIME - 1) {
                    sleep(SCHEDULE_TIME);
                }
            } catch (Exception exception) {
                LOGGER.error("excute command [{}] failed", command);
            } finally {
                if (shell != null) {
                    shell.close();
                }
            }
        }
        return false;
    }

    /**
     * upload obs pkg
     */
    public void queryInstallStatus() {
        // Throwable is caught because an exception escaping a scheduleWithFixedDelay task stops
        // all of its later runs.
        Runnable task = () -> {
            try {
                synchronized (lock) {
                    uploadObsPkg();
                }
            } catch (Throwable e) {
                LOGGER.error("An exception occurred while schedule the task." + e.getMessage());
            }
        };
        LOGGER.info("ready run , the isisInstallRunning is + {}", InstallServers.isIsInstallRunning());
        // The first run comes 3 seconds after scheduling, then each new run starts 3 seconds after
        // the previous one ends.
        scheduledThreadPoolExecutor.scheduleWithFixedDelay(task, SCHEDULE_TIME, SCHEDULE_TIME, TimeUnit.MILLISECONDS);
        LOGGER.info("start query .");
    }

    /**
     * Polls the running flag in InstallServers; the first run that finds no install running calls
     * curlExecute, which shuts the scheduler down.
     */
    private void uploadObsPkg() {
        LOGGER.info("start run , the isisInstallRunning is + {}", InstallServers.isIsInstallRunning());
        // While an install is still reported as running, this run does nothing and the next one
        // tries again 3 seconds later.
        if (!InstallServers.isIsInstallRunning()) {
            curlExecute();
        }
    }
}
