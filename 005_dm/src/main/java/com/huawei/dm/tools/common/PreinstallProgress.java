/*
 * Drives a remote deployment on its own thread, over SSH shells and SFTP, against the primary host
 * and, when the HA mode is "double", the standby host as well. run() stops any install.sh already
 * running and deletes old logs, then runInstall() goes through its stages in a fixed order: upload
 * and run precheck scripts on each node, make the two nodes' preinstall release times match by
 * re-preinstalling the older node from the newer one, copy the package into DSwareSoft, upload and
 * run the unzip script, launch install.sh in the background, then wait until the install finishes.
 * Progress, status, task logs and error details are published through the static InstallServers
 * and InstallErrorInfo holders. Most stages run only while the status is not "failure", and
 * installFailedInfo, makeFailed and makeInstallFailed are the shared ways to enter that state.
 * Several fields are static, so their values carry over between instances.
 */
package com.huawei.dm.tools.common;

import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.TaskLog;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.threads.VerifyUnzip;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.fileupload.FileItem;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starting the thread calls run(), which is the only entry point that walks the whole workflow.
 * Static fields such as fileName, timer, isExecuteTaskLogTimer, shouldUploadeFile and
 * uploadeFileCode are shared by every instance of the class, so only one workflow should run at a
 * time.
 */
public class PreinstallProgress extends Thread {
    private static final Logger LOGGER = LogManager.getLogger(PreinstallProgress.class);
    /**
     * Progress milestones written to InstallServers: 2 once precheck passes, 15 when unzip starts,
     * and 100 on success. makeInstallFailed compares the current progress against 2 and 15 to
     * decide which failure task logs to append.
     */
    private static final int CHECK_PROGRESS = 2;
    private static final int UNZIP_FILE_PROGRESS = 15;
    private static final int UPLOAD_FILES_PROGRESS = 15;
    private static final int PROGRESS_FIVE_PERCENT = 100;
    /**
     * Per-command timeout passed to shell.execute. It starts at 300 and is replaced in the static
     * block by the configured deploy timeout, unless resolving the paths there throws first.
     */
    private static int timeOut = 300;
    /**
     * Attempt count shared by executeCommandWithRetry, executeAsyncCommandWithRetry and
     * getPreinstallVersion.
     */
    private static final int RETRY_TIME = 3;
    /**
     * Deadline for the scp progress loop in scpFilex: 10 * 60 * 1000 = 600000 ms, which is ten
     * minutes.
     */
    private static final long SCP_TIMEOUT = 10 * 60 * 1000;
    private static final long ONE_SECOND = 1000;
    private static final String INSTALLING = "executing";
    private static final String INSTALL_SUCCESS = "success";
    private static final String INSTALL_FAULER = "failure";
    /**
     * HA mode value that turns on every standby-host step: standby precheck, version
     * reconciliation and reconnecting the standby socket.
     */
    private static final String DOUBLE = "double";
    /**
     * Set only by the single-argument constructor. Nearly every method reads the primary host from
     * it, and the standby host too in "double" mode.
     */
    private HaInfo haInfo;
    private static final int MIN_THREADPOOL_SIZE = 5;
    /**
     * Period of the progress ticker in dealProcessForPreinstall: 60000 ms, so one percent is added
     * per minute.
     */
    private static final long PROCESS_UPDATE_TIME = 60000;
    private static final int MAX_THREADPOOL_SIZE = 10;
    private static final int KEEPALIVE_TIME = 30;
    /**
     * 3000 ms pause used before each ps check, between failed attempts in executeCommandWithRetry,
     * and between the polls of waitInstallFinished.
     */
    private static final long SCHEDULE_TIME = 3000;
    /**
     * Runs the progress ticker started by dealProcessForPreinstall. checkVersionAndRepreinstall
     * shuts it down in its finally block, which stops the ticker.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private static final String VERIFY_FILE_LINUX_PATH = "/home/unzipx86/";
    private static final String PRECHECK_FILE_LINUX_PATH = "/opt/fusionstorage/precheck/";
    /**
     * Local directory whose files precheck() uploads to /opt/fusionstorage/precheck/. It is
     * resolved once, in the static block.
     */
    private static String precheckFilePath;
    /**
     * Created in installPackage for the primary host. installManagementNode starts it only while
     * isExecuteTaskLogTimer is still true, and the failure path in installPackage stops it.
     */
    private static TaskLogTimer timer = null;
    /**
     * Loop condition for sftpupload. A successful upload clears it, and so does installFailedInfo.
     */
    private static boolean shouldUploadeFile;
    /**
     * Count of failed SFTP connects in sftpUploadFile. Reaching exactly 12 fails the install, and
     * sftpupload resets it to 0 on entry.
     */
    private static int uploadeFileCode = 0;
    /**
     * Component name used in the install-stage task logs. run() sets it to "Deploy Host" before
     * any stage runs.
     */
    private static String fileName = "";
    /**
     * Local directory holding the unzip payload, including unzip.sh. unzipPackage uploads its
     * files to /home/unzipx86/ only when the directory lists at least one file.
     */
    private static String unzipFilePath;
    /**
     * run() sets this to true, and installFailedInfo sets it back to false. installManagementNode
     * reads it so that the install log display starts only when no failure has been recorded.
     */
    private static boolean isExecuteTaskLogTimer;
    /**
     * Static pool shared by all instances. installPackage and installFailedInfo shut it down, and
     * a ThreadPoolExecutor that has been shut down cannot be restarted, so this holds for the rest
     * of the class's life.
     */
    private static final ThreadPoolExecutor POOL_EXECUTOR = new ThreadPoolExecutor(MIN_THREADPOOL_SIZE, MAX_THREADPOOL_SIZE,
        KEEPALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Names the thread but leaves haInfo null.
     */
    public PreinstallProgress() {
        super.setName("preinstallThread");

    }
    /**
     * Holds the HA description for the workflow. The thread keeps the default name that Thread
     * assigns.
     */
    public PreinstallProgress(HaInfo haInfo) {
        this.haInfo = haInfo;
    }

    static {
        try {
            // Resolves both directories relative to the classpath root, three levels up. For
            // example, a root of /app/a/b/c/ gives /app/a/b/c/../../../unzip/ and the matching
            // precheck/ path. If the URI conversion throws, both paths stay null and timeOut keeps
            // 300.
            unzipFilePath = RefreshProgress.class.getResource("/").toURI().getPath() + ".." + File.separator + ".."
                + File.separator + ".." + File.separator + "unzip" + File.separator;
            precheckFilePath = RefreshProgress.class.getResource("/").toURI().getPath() + ".." + File.separator + ".."
                + File.separator + ".." + File.separator + "precheck" + File.separator;
            timeOut = TimeoutConfigUtil.getInstance().getDeployTimeout();
            LOGGER.info("deploy timeout = {}", timeOut);
        } catch (URISyntaxException e) {
            LOGGER.error("get path error {}", e);
        }
    }

    /**
     * Install stage. It records the decompression as done, sets progress to 15, opens fresh SSH
     * sockets, and hands over to installManagementNode. Any exception stops the log timer and
     * marks the install failed. The finally block always shuts down the static pool.
     */
    private void installPackage() {
        Shell shell = null;
        try {
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.SUCCESS.status));
            InstallServers.setProgress(UNZIP_FILE_PROGRESS);

            // Drops and reopens the SSH sockets on the primary node, and on the standby node in
            // double mode, so the install commands that follow run on new connections.
            haInfo.getHostPrimary().disconnectAllSocket();
            haInfo.getHostPrimary().connectSshSocket();
            if (DOUBLE.equals(haInfo.getHaMode())) {
                haInfo.getHostStandby().disconnectAllSocket();
                haInfo.getHostStandby().connectSshSocket();
            }
            shell = haInfo.getHostPrimary().getSshDriver().open();
            LOGGER.info("start install FSM.");
            // Kept in the static field so the catch block below can stop the timer whatever step
            // the exception came from.
            timer = new TaskLogTimer(haInfo.getHostPrimary(), haInfo.getHaMode());
            installManagementNode(timer);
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
            if (shell != null) {
                shell.close();
            }
            POOL_EXECUTOR.shutdown();
        }
    }


    /**
     * Starts install.sh in the background with nohup and its output thrown away. The exit code
     * therefore only shows whether the launch command ran, and checkInstall then confirms with ps
     * that the script is really running. The log timer starts only if neither check called
     * installFailedInfo, because that call clears isExecuteTaskLogTimer.
     */
    private void installManagementNode(TaskLogTimer timer) {
        try {
            Shell shell = haInfo.getHostPrimary().getSshDriver().open();
            String command = "nohup bash /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh "
                    + "production_preinstall >/dev/null &";
            CommandResult commandResult = shell.execute(command, timeOut);

            if (commandResult.getExitCode() == 0) {
                checkInstall();
            } else {
                LOGGER.error("nohup bash /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh "
                        + "production_preinstall "
                        + " & failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp()
                        + " Detail:" + commandResult.getCommandResult());
                makeInstallFailed();
                installFailedInfo();
            }
            if (isExecuteTaskLogTimer) {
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
     * Runs once, before deleteLogs, so that an install.sh left running by an earlier attempt is
     * killed before the new workflow starts. A CustomException while opening the shell is only
     * logged, and run() carries on.
     */
    private void checkInstallPre() {
        String command = "ps -ef | grep install.sh | grep -v "
                + "DFV_PSWD | sed 's/^\\s\\{1,\\}//'| sed 's/\\s\\{1,\\}$//'";
        Shell shell = null;
        try {
            shell = haInfo.getHostPrimary().getSshDriver().open();
            checkPre(shell, command);
        } catch (CustomException  e) {
            LOGGER.error(e);
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }

    /**
     * Acts only on a zero exit code with non-empty output. The grep processes in the pipeline show
     * up in ps too, but their command lines lack both "DSwareSoft" and "deploymanager_pkg", so
     * they alone never lead to a kill.
     */
    private void checkPre(Shell shell, String command) {
        CommandResult commandResult = shell.execute(command, timeOut);
        if (commandResult.getExitCode() == 0 && commandResult.getCommandResult() != null && !commandResult.getCommandResult().isEmpty()) {
            String psInfo = commandResult.getCommandResult().trim();
            LOGGER.info("check install.sh result is: {}", psInfo);
            if (psInfo.contains("DSwareSoft") && psInfo.contains("deploymanager_pkg")) {
                LOGGER.info("{} install.sh is running!!!", haInfo.getHostPrimary().getNodeMgrIp());
                killInstallingProcess(shell);
            }
        }
    }

    /**
     * Sends kill -9 to every install.sh PID under deploymanager_pkg, leaving out the grep
     * processes. It tries a second time after a non-zero exit, and only a second failure marks the
     * status as failure and appends the failed precheck log pair.
     */
    private void killInstallingProcess(Shell shell) {
        String command = "ps -ef | grep install.sh | grep deploymanager_pkg | grep -v "
                + "DFV_PSWD | grep -v grep | awk '{print $2}'| xargs kill -9";
        CommandResult commandResult = shell.execute(command, timeOut);
        if (commandResult.getExitCode() != 0) {
            LOGGER.error("kill /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh failed. Host:"
                    + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
            commandResult = shell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error(" kill /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh failed. Host:"
                        + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                InstallServers.setStatus(INSTALL_FAULER);
                setFailedLog();
            }
        }
    }

    /**
     * Relaunch path used when checkInstall finds no install.sh. It starts the script once more,
     * then verifies it with the no-argument checkInstallSecond, which does not relaunch again, so
     * there are at most two launches in total.
     */
    private void checkInstallSecond(Shell shell) {
        String command = "nohup bash /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh "
                + "production_preinstall >/dev/null &";
        CommandResult commandResult = shell.execute(command, timeOut);
        if (commandResult.getExitCode() != 0) {
            LOGGER.error("second nohup bash /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh failed. Host:"
                    + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
            makeInstallFailed();
            installFailedInfo();
        } else {
            checkInstallSecond();
        }
    }

    /**
     * Waits 3 s, then uses the ps pipeline as an existence test. Because grep exits non-zero when
     * nothing matches, the else branch is taken both when SSH fails and when no install.sh is
     * listed, after three attempts with two 3 s pauses between them. The second run reads the
     * listing, and if the process has vanished in between, checkInstallSecond(Shell) launches it
     * again.
     */
    private void checkInstall() {
        String command = "ps -ef | grep /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh | grep -v "
                + "DFV_PSWD | grep -v grep";
        try {
            sleep(SCHEDULE_TIME);
            if (executeCommandWithRetry(haInfo.getHostPrimary(), command)) {
                Shell shell = haInfo.getHostPrimary().getSshDriver().open();
                CommandResult commandResult = shell.execute(command, timeOut);
                String psInfo = commandResult.getCommandResult().trim();
                LOGGER.info("check install.sh result is {}", psInfo);
                if (psInfo.contains("install.sh") && psInfo.contains("deploymanager_pkg")) {
                    LOGGER.info("{} install.sh is running!!!", haInfo.getHostPrimary().getNodeMgrIp());
                } else {
                    LOGGER.info("{} install.sh is not running and makes it running again.",
                            haInfo.getHostPrimary().getNodeMgrIp());
                    checkInstallSecond(shell);
                }
            } else {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp()
                        + " ps -ef | grep install.sh | grep -v DFV_PSWD failed. Host:"
                        + haInfo.getHostPrimary().getNodeMgrIp());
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
     * Final check after a relaunch. It waits 3 s and requires the ps output to contain both
     * "install.sh" and "deploymanager_pkg"; anything else marks the install failed.
     */
    private void checkInstallSecond() {
        String command = "ps -ef | grep /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/install.sh "
                + "| grep -v DFV_PSWD | grep -v grep";
        try {
            sleep(SCHEDULE_TIME);
            if (executeCommandWithRetry(haInfo.getHostPrimary(), command)) {
                Shell shell = haInfo.getHostPrimary().getSshDriver().open();
                CommandResult commandResult = shell.execute(command, timeOut);
                String psInfo = commandResult.getCommandResult().trim();
                LOGGER.info("check install.sh result is: {}", psInfo);
                if (!psInfo.contains("install.sh") || !psInfo.contains("deploymanager_pkg")) {
                    LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " install.sh is not running.");
                    makeInstallFailed();
                    installFailedInfo();
                }
            } else {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp()
                        + " ps -ef | grep install.sh | grep -v DFV_PSWD failed. Host:"
                        + haInfo.getHostPrimary().getNodeMgrIp());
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
     * Sets progress to 100 and the status to "success" unless a failure was recorded first, so a
     * late failure is never overwritten.
     */
    private void success() {
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            InstallServers.setProgress(PROGRESS_FIVE_PERCENT);
            InstallServers.setStatus(INSTALL_SUCCESS);
        }
    }

    /**
     * Orders the whole workflow. Precheck runs on the primary node, then on the standby node; the
     * precheck directory is removed on each node after its result has been read; the two nodes are
     * reconciled; then come copy, unzip, install, wait and success. Each gated step checks the
     * shared status again, so the first failure skips the gated steps that follow.
     */
    private void runInstall() {
        //  precheck start.
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            precheck(haInfo, "primary");
        }

        //  judge if precheck passed or failed.
        if (!ApplicationContext.isPreCheckSuccess()) {
            // The flag is reset to true at the start of each precheck and set to false only when
            // deploymanager_precheck.sh exits non-zero, so here it holds the result of the primary
            // run.
            checkPrecheckFail(haInfo, "primary");
        }

        // delete old precheck directory
        deletePrecheckDir(haInfo, "primary");

        //  run precheck on standby.
        if (!INSTALL_FAULER.equals(InstallServers.getStatus()) && DOUBLE.equals(haInfo.getHaMode())) {
            precheck(haInfo, "standby");
        }

        //  judge if precheck passed or failed on standby.
        if (!ApplicationContext.isPreCheckSuccess() && DOUBLE.equals(haInfo.getHaMode())) {
            checkPrecheckFail(haInfo, "standby");
        }

        // delete old precheck directory on haStandby
        if (DOUBLE.equals(haInfo.getHaMode())) {
            deletePrecheckDir(haInfo, "standby");
        }

        // check version and preinstall if is double-node deployment
        if (!INSTALL_FAULER.equals(InstallServers.getStatus()) && DOUBLE.equals(haInfo.getHaMode())) {
            checkVersionAndRepreinstall(haInfo);
        }

        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            copyPackageToDSwareSoft();
            // Passes haInfo and fileName to RefreshProgress before createOemDir. This runs in the
            // same block as the copy, even if the copy has just recorded a failure.
            RefreshProgress refreshProgress = new RefreshProgress();
            refreshProgress.setHaInfo(haInfo);
            refreshProgress.setFileName(fileName);
            refreshProgress.createOemDir();
        }

        //  unzip start.
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            unzipPackage();
        }

        //  install start.
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            installPackage();
        }

        // wait for install finished
        waitInstallFinished();

        LOGGER.info("The InstallServers.getStatus() is :{}", InstallServers.getStatus());
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            //  success.
            success();
        }
    }

    /**
     * Polls every 3 s while InstallServers reports that the install is running, and leaves early
     * once the status becomes "failure". An interrupt is only logged, and polling goes on.
     */
    private static void waitInstallFinished() {
        while (InstallServers.isIsInstallRunning()) {
            LOGGER.warn("The InstallServers.getStatus() is :{}", InstallServers.getStatus());
            if (INSTALL_FAULER.equals(InstallServers.getStatus())) {
                break;
            } else {
                try {
                    sleep(SCHEDULE_TIME);
                } catch (InterruptedException e) {
                    LOGGER.error("sleep is interrupted");
                }
            }
        }
    }

    /**
     * Overwrite run method
     */
    @Override
    public void run() {
        // Set before any step, so a failure in any later step can clear it through
        // installFailedInfo and stop the install log display from starting.
        isExecuteTaskLogTimer = true;
        fileName = "Deploy Host";
        checkInstallPre();

        //  delete old logs.
        deleteLogs();

        runInstall();
    }

    /**
     * Makes the two nodes carry the same preinstall. If checkRepreinstalled finds a marker left by
     * an interrupted earlier re-preinstall, that node is finished first. Otherwise the
     * release_time strings from deploy.ini are compared: equal strings mean nothing to do, and if
     * they differ the node whose time parses earlier is rebuilt from the other. An empty value, a
     * parse error or any exception calls makeFailed, and the finally block stops the progress
     * ticker.
     */
    private void checkVersionAndRepreinstall(HaInfo haInfo) {
        try {
            // Starts the ticker first, so progress moves slowly from 2 toward 14 during the long
            // re-preinstall.
            dealProcessForPreinstall();
            if (checkRepreinstalled(haInfo.getHostPrimary(), haInfo.getHostStandby())) {
                LOGGER.info("some nodes have been repreinstalled, no need check version.");
                return;
            }
            String primaryDate = getPreinstallVersion(haInfo.getHostPrimary());
            String standbyDate = getPreinstallVersion(haInfo.getHostStandby());
            LOGGER.info("success to get preInstall Version, version in {} is {} and {} is {}",
                    haInfo.getHostPrimary().getNodeMgrIp(), primaryDate,
                    haInfo.getHostStandby().getNodeMgrIp(), standbyDate);
            if (StringUtils.isNULLStr(primaryDate) || StringUtils.isNULLStr(standbyDate)) {
                LOGGER.error("get preinstall version str failed");
                makeFailed();
                return;
            }
            DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            // Both strings must match "yyyy.MM.dd HH:mm:ss". A ParseException lands in the catch
            // below and fails the install.
            Date primaryDateTamp = df.parse(primaryDate);
            Date standbyDateTamp = df.parse(standbyDate);
            // Sets progress to 2, the lower bound at which the ticker starts counting.
            setPreckSuccess();
            if (primaryDate.equalsIgnoreCase(standbyDate)) {
                LOGGER.info("The versions of the two nodes are the same.");
            } else if (primaryDateTamp.before(standbyDateTamp)) {
                repreinstall(haInfo.getHostStandby(), haInfo.getHostPrimary());
            } else {
                repreinstall(haInfo.getHostPrimary(), haInfo.getHostStandby());
            }
        } catch (Exception e) {
            LOGGER.error("get release version failed");
            LogUtil.logException(LOGGER, e);
            makeFailed();
        } finally {
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * Reads the value after '=' on the release_time line of deploy.ini and strips trailing spaces.
     * For example, "release_time=X  " gives "X". It tries up to three times with no pause between
     * attempts, and returns "" when all three fail, which the caller treats as a failure.
     */
    private String getPreinstallVersion(Host host) {
        final String releaseCommand = "grep \"release_time=\" \"/opt/fusionstorage/deploy.ini\" "
                + "| awk -F '=' '{print $2}'| sed -e 's/[ ]*$//g'";
        for (int i = 0; i < RETRY_TIME; ++i) {
            Shell shell = null;
            try {
                shell = host.getSshDriver().open();
                CommandResult result = shell.execute(releaseCommand);
                if (result.getExitCode() != 0 || result.getCommandResult() == null) {
                    continue;
                }
                return result.getCommandResult().trim();
            } catch (Exception e) {
                LOGGER.error("Query release time failed, ");
            } finally {
                if (shell != null) {
                    shell.close();
                }
            }
        }
        return "";
    }

    /**
     * Rebuilds repreinstallHost from normalHost: it writes the marker, clears the target node,
     * copies the package and preinstall.sh from the source node, then runs preinstall. The marker
     * is written first, so if the run stops partway, checkRepreinstalled on a later run picks the
     * same node as the target again. Any failed step calls makeFailed.
     */
    private void repreinstall(Host normalHost, Host repreinstallHost) {
        try {
            InstallServers.addLog(new TaskLog(new Date(), "Micro Package", haInfo.getHostPrimary().getNodeMgrIp(),
                TaskLog.ActionType.PRE_INSTALL.type, TaskLog.ActionStatus.RUNNING.status));
            // mark the node as being repreinstalled
            String command = "touch /opt/fusionstorage/.preinstall_info && chmod 600 /opt/fusionstorage/.preinstall_info";
            // The result is not checked: the marker only steers later runs, and the clear step
            // that follows is what decides success.
            executeCommandWithRetry(repreinstallHost, command);
            if (!clearPreinstall(repreinstallHost)) {
                makeFailed();
                return;
            }
            LOGGER.info("clear preinstall success");
            if (!scpFromNormal(normalHost, repreinstallHost)) {
                makeFailed();
                return;
            }
            LOGGER.info("scp preinstall files success");
            preinstall(repreinstallHost);
        } catch (Exception e) {
            makeFailed();
        }
    }

    private boolean clearPreinstall(Host host) {
        String cleanCommand = "bash /opt/fusionstorage/deploymanager/clouda/clear_all_for_fsm_node.sh";
        return executeCommandWithRetry(host, cleanCommand);
    }

    /**
     * Starts preinstall.sh in the background with the product series as its argument, then blocks
     * in getRepreinstallStatus until the script is gone or a check throws. Only after that does it
     * remove the .preinstall_info marker and log success, so an interrupted run leaves the marker
     * in place.
     */
    private void preinstall(Host host) {
        Shell shell = null;
        try {
            shell = host.getSshDriver().open();
            String command = "nohup bash /opt/fusionstorage/repository/deploymanager_pkg/preinstall.sh "
                    + haInfo.getProductSeries() + " >/dev/null &";
            CommandResult commandResult = shell.execute(command);
            if (commandResult.getExitCode() != 0) {
                throw new CustomException(48322111L);
            }
            getRepreinstallStatus(host);
            shell = host.getSshDriver().open();
            String commandForDelete = "rm -rf /opt/fusionstorage/.preinstall_info";
            shell.execute(commandForDelete);
            InstallServers.addLog(new TaskLog(new Date(), "Micro Package", haInfo.getHostPrimary().getNodeMgrIp(),
                TaskLog.ActionType.PRE_INSTALL.type, TaskLog.ActionStatus.SUCCESS.status));
        } catch (Exception e) {
            LOGGER.error("re preinstall failed");
            LogUtil.logException(LOGGER, e);
            makeFailed();
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }

    /**
     * Recreates DSwareSoft and copies the package tarball into it. The command string is picked
     * first, because the alternate tarball glob is used when the oem ini file checked by
     * sceneCommand exists on the primary node. The leading backslash on cp bypasses any shell
     * alias for cp. On failure it logs a failed decompression and calls installFailedInfo.
     */
    private void copyPackageToDSwareSoft() {
        try {
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.RUNNING.status));
            String command = "chown -hR root:root /opt/fusionstorage/repository "
                    + "&& rm -rf /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft "
                    + "&& mkdir -p /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft "
                    + "&& \\cp /opt/fusionstorage/repository/deploymanager_pkg/OceanStor*.tar.gz "
                    + "/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/";
            String sceneCommand = "[[ -f /opt/dfv/oem/DataTurbo.ini ]]";
            // An absent file makes the test exit non-zero three times, with two 3 s pauses, so the
            // "no" answer costs about 6 s.
            boolean isDataTurbo = executeCommandWithRetry(haInfo.getHostPrimary(), sceneCommand);
            if (isDataTurbo) {
                command = "chown -hR root:root /opt/fusionstorage/repository "
                        + "&& rm -rf /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft "
                        + "&& mkdir -p /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft "
                        + "&& \\cp /opt/fusionstorage/repository/deploymanager_pkg/DataTurbo*.tar.gz "
                        + "/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/";
            }
            if (!executeCommandWithRetry(haInfo.getHostPrimary(), command)) {
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
                LOGGER.error("cp package to DSwareSoft failed");
                return;
            }
            LOGGER.error("success cp package to DSwareSoft");
        } catch (Exception e) {
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
            installFailedInfo();
            LOGGER.error("cp package to DSwareSoft failed");
        }
    }

    /**
     * Sets progress to 15 and the status to "executing", uploads and runs the unzip payload when
     * the local directory has files, then restricts DSwareSoft to mode 700 and removes
     * /home/unzipx86/. listFiles returns null when the path is null or is not a directory, and the
     * upload is then skipped.
     */
    private void unzipPackage() {
        InstallServers.setProgress(UNZIP_FILE_PROGRESS);
        Shell unzipChmodShell = null;
        try {
            LOGGER.info("file start unzip!");
            InstallServers.setStatus(INSTALLING);
            File file = new File(unzipFilePath);
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                unzipFile(listFiles);
            }

            unzipChmodShell = haInfo.getHostPrimary().getSshDriver().open();
            // The chmod runs only when DSwareSoft is not a symbolic link. If it is one, the test
            // exits non-zero, and the install is marked failed.
            String command = "[ ! -L /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft ]"
                    + " && chmod -R 700 /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft";
            CommandResult commandResult = unzipChmodShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("operate /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft failed. Host:"
                        + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                        TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
                return;
            }
            //  delete unziped files.
            command = "rm -rf /home/unzipx86/|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
            commandResult = unzipChmodShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error(
                        "delete /home/unzipx86/ failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:"
                                + commandResult.getCommandResult());
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                        TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
            }
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
            installFailedInfo();
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
            installFailedInfo();
        } finally {
            if (unzipChmodShell != null) {
                unzipChmodShell.close();
            }
        }
    }

    /**
     * Prepares /home/unzipx86/ on the primary node and uploads the payload through unzipFilex.
     * When the login user is not root, the directory is given to that user before the uploads and
     * returned to root in unzipFilex afterwards. A failure here is recorded but does not return,
     * and unzipFilex checks the status before it runs unzip.sh.
     */
    private void unzipFile(File[] listFiles) {
        Shell unzipShell = null;
        try {
            unzipShell = haInfo.getHostPrimary().getSshDriver().open();
            //  make dir before upload files
            String command = "rm -rf /home/unzipx86/;mkdir -p /home/unzipx86/";
            CommandResult commandResult = unzipShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error(
                    "operate /home/unzipx86/ failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:"
                        + commandResult.getCommandResult());
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
            }

            // modify owner/group of the directory
            if (!"root".equals(haInfo.getHostPrimary().getLoginUsername())) {
                String loginUserName = haInfo.getHostPrimary().getLoginUsername();
                command = "chown -hR " + loginUserName + " /home/unzipx86/";
                commandResult = unzipShell.execute(command, timeOut);
                if (commandResult.getExitCode() != 0) {
                    LOGGER.error(
                        "chown -hR " + loginUserName + " /home/unzipx86/ failed. Host:"
                            + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:"
                            + commandResult.getCommandResult());
                    InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                        TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
                    installFailedInfo();
                }
            }
            unzipFilex(listFiles, unzipShell);
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
            installFailedInfo();
        } finally {
            if (unzipShell != null) {
                unzipShell.close();
            }
        }
    }

    /**
     * Uploads each local file on its own SFTP connection, closing the connection and the stream in
     * finally, so one failed upload is recorded and the loop moves on to the next file. Then it
     * runs unzip.sh in the background after converting its line endings with dos2unix, and
     * VerifyUnzip checks the result. Both of these steps are skipped once the status is "failure".
     */
    private void unzipFilex(File[] listFiles, Shell unzipShell) {
        InputStream inputStream = null;
        for (File file : listFiles) {
            LOGGER.info("{} unzip file name: {}", haInfo.getHostPrimary().getNodeMgrIp(), file.getName());

            try {
                haInfo.getHostPrimary().getSftpDriver().connect();
                inputStream = Files.newInputStream(file.toPath());
                haInfo.getHostPrimary().getSftpDriver().upload(inputStream, "/home/unzipx86/", file.getName());
            } catch (IOException e) {
                LOGGER.error(e);
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
            } finally {
                haInfo.getHostPrimary().getSftpDriver().close();
                closeStream(inputStream);
            }
        }
        // change owner to root
        if (!"root".equals(haInfo.getHostPrimary().getLoginUsername())) {
            String commandForChown = "chown -hR root:root /home/unzipx86/";
            CommandResult result = unzipShell.execute(commandForChown, timeOut);
            if (result.getExitCode() != 0) {
                LOGGER.error(
                    "chown -hR root:root /home/unzipx86/ failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp()
                        + " Detail:" + result.getCommandResult());
                InstallServers.addLog(new TaskLog(new Date(), fileName, haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
            }
        }
        String command = "export LANG=en_US;dos2unix /home/unzipx86/unzip.sh;sh /home/unzipx86/unzip.sh &";
        if (!INSTALL_FAULER.equals(InstallServers.getStatus())) {
            CommandResult result = unzipShell.execute(command, timeOut);
            if (result.getExitCode() != 0) {
                LOGGER.error("can not execute the command: {}", command);
            }
            // verify the result of unzip.sh
            VerifyUnzip verifyUnzip = new VerifyUnzip();
            verifyUnzip.checkUnzip();
        }
        unzipShell.close();
    }

    /**
     * Closes the stream when present and only logs an IOException, so cleanup never hides the
     * outcome of the upload.
     */
    private void closeStream(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Polls every 5 s for at most 2880 rounds. An interrupted sleep skips that round's check but
     * still counts toward the limit. checkPreinstallRunning either reports whether the script has
     * finished or throws, and a throw propagates to preinstall.
     */
    private void getRepreinstallStatus(Host host) throws CustomException {
        int cnt = 0;
        boolean isPreInstallFinish = false;
        while (!isPreInstallFinish && cnt < 2880) {  // 2880 polls of 5 seconds, about 4 hours
            cnt += 1;
            try {
                sleep(5000);
            } catch (InterruptedException ex) {
                LOGGER.warn("catch interrupt signal, stop sleep: {}", ex);
                continue;
            }
            isPreInstallFinish = checkPreinstallRunning(host);
        }
    }

    /**
     * Returns true once the preinstall.sh process is gone and the .production_preinstall file
     * exists, and false while the process is still running. If both are missing it throws. Each
     * missing item costs three attempts with two 3 s pauses, so a finished poll takes about 6 s
     * longer than a running one.
     */
    private boolean checkPreinstallRunning(Host host) throws CustomException {
        String command = "ps -ef | grep /opt/fusionstorage/repository/deploymanager_pkg/preinstall.sh| grep -v grep";
        boolean isProcessExist = executeCommandWithRetry(host, command);
        command = "[[ -f /opt/fusionstorage/.production_preinstall ]]";
        boolean isMarkExist = executeCommandWithRetry(host, command);

        if (!isProcessExist && !isMarkExist) {
            LOGGER.error("isProcessExist is [{}], isMarkExist is [{}]", isProcessExist, isMarkExist);
            throw new CustomException(48322111L);
        }

        return !isProcessExist;
    }

    /**
     * Prepares the target node's deploymanager_pkg and copies the package into it from the source
     * node, returning false on the first failed step. It deletes the top-level entries whose names
     * do not contain dfvmanager, DSwareSoft or micro, and hands the directory to a non-root login
     * user for the duration of the scp. After the copy it hands the directory back to root.
     */
    private boolean scpFromNormal(Host normal, Host repreinstall) {
        try {
            // The exit status is that of the last test-and-chmod pair, so a repository directory
            // that is a symbolic link makes this whole step report failure.
            String command = "find /opt/fusionstorage/repository/deploymanager_pkg/* -maxdepth 0 | grep -v dfvmanager | grep -v DSwareSoft "
                    + "| grep -v micro | xargs rm -rf; [ ! -L /opt/fusionstorage ] && chmod 755 /opt/fusionstorage;"
                    + " [ ! -L /opt/fusionstorage/repository ] && chmod 755 /opt/fusionstorage/repository";
            if (!executeCommandWithRetry(repreinstall, command)) {
                LOGGER.error("delete old package failed.");
                return false;
            }
            if (!"root".equals(repreinstall.getLoginUsername())) {
                String chmodCommand = "chown -h " + repreinstall.getLoginUsername()
                        + " /opt/fusionstorage/repository/deploymanager_pkg/";
                if (!executeCommandWithRetry(repreinstall, chmodCommand)) {
                    LOGGER.error("execute chown /opt/fusionstorage/repository/deploymanager_pkg/ failed");
                    return false;
                }
            }
            String scpPackageCommand = judgeDataTurbo(repreinstall);
            String desIp = repreinstall.getNodeMgrIp();
            // An address that is not IPv4 is wrapped in brackets, so "fe80::1" becomes
            // "[fe80::1]", which keeps its colons apart from the user@host:path separator.
            if (!Utils.isValidIPV4(desIp)) {
                desIp = "[" + desIp + "]";
            }
            scpPackageCommand = scpPackageCommand.replace("{0}", repreinstall.getLoginUsername())
                                .replace("{1}", desIp);
            // The scp runs in a shell on the source node, so the target node's password is what
            // scpFilex sends.
            if (scpFilex(normal, scpPackageCommand) != 0) {
                LOGGER.error("scp files failed.");
                return false;
            }
            if ("root".equals(repreinstall.getLoginUsername())) {
                return true;
            }
            String chmodCommand = "chown -hR root:root /opt/fusionstorage/repository/deploymanager_pkg/";
            if (!executeCommandWithRetry(repreinstall, chmodCommand)) {
                LOGGER.error("execute chown root:root /opt/fusionstorage/repository/deploymanager_pkg/ failed");
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("scp repo from normal node failed");
            LogUtil.logException(LOGGER, e);
            makeInstallFailed();
            makeFailed();
            return false;
        }
        return true;
    }

    /**
     * Builds the scp template with {0} for the login user and {1} for the host. It copies the
     * package tarball and the SDK preinstall.sh into the target's deploymanager_pkg, where
     * preinstall() later runs that script. The alternate tarball glob is chosen by testing the oem
     * ini file on the host that was passed in.
     */
    private String judgeDataTurbo(Host preinstall) {
        String scpPackageCommand = "scp /opt/fusionstorage/repository/deploymanager_pkg/OceanStor*.tar.gz "
                + "/opt/fusionstorage/repository/deploymanager_pkg/micro/deploymanager_sdk/preinstall.sh "
                + "{0}@{1}:/opt/fusionstorage/repository/deploymanager_pkg/";
        String command = "[[ -f /opt/dfv/oem/DataTurbo.ini ]]";
        boolean isDataTurbo = executeCommandWithRetry(preinstall, command);
        if (isDataTurbo) {
            scpPackageCommand = "scp /opt/fusionstorage/repository/deploymanager_pkg/DataTurbo*.tar.gz "
                    + "/opt/fusionstorage/repository/deploymanager_pkg/micro/deploymanager_sdk/preinstall.sh "
                    + "{0}@{1}:/opt/fusionstorage/repository/deploymanager_pkg/";
        }
        return scpPackageCommand;
    }

    /**
     * Full failure: appends the task log trail for the current progress, then sets the status to
     * "failure" and stops the upload loop, the log timer start and the pool.
     */
    private void makeFailed() {
        makeInstallFailed();
        installFailedInfo();
        InstallServers.setStatus(INSTALL_FAULER);
    }

    /**
     * Treats a zero exit code as true, which lets callers use it as a test for [[ -f ]] and grep
     * commands. Each attempt uses a new shell. A non-zero exit pauses 3 s, except after the last
     * attempt, while an exception retries at once. A command that always fails runs 3 times and
     * sleeps 6 s in total.
     */
    private boolean executeCommandWithRetry(Host shellHost, String command) {
        for (int i = 0; i < RETRY_TIME; ++i) {
            Shell shell = null;
            try {
                shell = shellHost.getSshDriver().open();
                if (shell.execute(command).getExitCode() != 0) {
                    LOGGER.error("execute command [{}] failed", command);
                    if (i != RETRY_TIME - 1) {
                        sleep(SCHEDULE_TIME);
                    }
                    continue;
                }
                return true;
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
     * Runs a command that finishes asynchronously, then waits for the flag file it is expected to
     * create and deletes the flag after it appears. A launch failure or timeout moves on to the
     * next of the three attempts, so the command itself can run up to three times.
     */
    private boolean executeAsyncCommandWithRetry(Host shellHost, String command, String resultFlag, long timeout) {
        for (int i = 0; i < RETRY_TIME; ++i) {
            Shell shell = null;
            try {
                shell = shellHost.getSshDriver().open();
                if (shell.execute(command).getExitCode() != 0) {
                    LOGGER.error("execute shell failed");
                    continue;
                }
                if (checkAsyncCommandRes(shellHost, resultFlag, timeout)) {
                    LOGGER.info("execute command [{}] and get result success", command);
                    String deleteFlagCommand = "rm -f " + resultFlag;
                    executeCommandWithRetry(shellHost, deleteFlagCommand);
                    return true;
                } else {
                    LOGGER.error("execute command [{}] failed", command);
                }
            } catch (Exception e) {
                LOGGER.error("shell command [{}] execute failed, exception is [{}]", command, e.getCause());
            } finally {
                if (shell != null) {
                    shell.close();
                }
            }
        }
        return false;
    }

    /**
     * timeout is in seconds. For example, 60 sets a deadline 60000 ms from now, and the flag file
     * is checked with ls every 2 s plus the SSH round trip, giving at most about 30 checks.
     */
    private boolean checkAsyncCommandRes(Host shellHost, String resultFlag, long timeout) {
        long start = System.currentTimeMillis();
        long end = start + timeout * 1000;
        String command = "ls " + resultFlag;
        while (System.currentTimeMillis() < end) {
            Shell shell = null;
            try {
                Thread.sleep(2000);
                shell = shellHost.getSshDriver().open();
                if (shell.execute(command).getExitCode() != 0) {
                    continue;
                }
                return true;
            } catch (Exception e) {
                LogUtil.logException(LOGGER, e);
            } finally {
                if (shell != null) {
                    shell.close();
                }
            }
        }
        LOGGER.error("wait command execute failed");
        return false;
    }

    /**
     * delete old install and precheck logs
     */
    private void deleteLogs() {

        Shell deleteLogShell = null;
        // Tracks the host being worked on, so the catch block publishes error details for
        // whichever node threw.
        String failedHostIp = haInfo.getHostPrimary().getNodeMgrIp();
        try {
            LOGGER.info("install type is: {}", InstallServers.getInstallType());
            deleteLogShell = haInfo.getHostPrimary().getSshDriver().open();
            String command =
                    "rm -rf /home/process.log;rm -rf /var/log/installtoolunzip.log;"
                            + "rm -rf /var/log/precheck.log;rm -rf /opt/fusionstorage/precheck/precheck_error_code.log";
            // A non-zero exit marks the status as failure and appends the failed precheck pair,
            // but the standby node is still cleaned afterwards.
            CommandResult commandResult = deleteLogShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("delete /home/process.log failed. Host:" + haInfo.getHostPrimary().getNodeMgrIp()
                        + " Detail:" + commandResult.getCommandResult());
                InstallServers.setStatus(INSTALL_FAULER);
                setFailedLog();
            }
            if (DOUBLE.equals(haInfo.getHaMode())) {
                failedHostIp = haInfo.getHostStandby().getNodeMgrIp();
                deleteLogShell = haInfo.getHostStandby().getSshDriver().open();
                commandResult = deleteLogShell.execute(command, timeOut);
                if (commandResult.getExitCode() != 0) {
                    LOGGER.error("delete /home/process.log failed. Host:" + haInfo.getHostStandby().getNodeMgrIp()
                            + " Detail:" + commandResult.getCommandResult());
                    InstallServers.setStatus(INSTALL_FAULER);
                    setFailedLog();
                }
            }
            LOGGER.info("rm -rf /home/process.log sucess!!!");
        } catch (Exception e) {
            LOGGER.error(e);
            LOGGER.error(failedHostIp + " rm -rf /home/process.log failed!!!");
            // Publishes the error details for failedHostIp before the failure status is set.
            throwErrorCode(failedHostIp, 1000057L);
            InstallServers.setStatus(INSTALL_FAULER);
            setFailedLog();
        } finally {
            if (deleteLogShell != null) {
                deleteLogShell.close();
            }
        }
    }


    /**
     * Recreates /opt/fusionstorage/precheck on the chosen node, giving it to the login user when
     * that user is not root, then uploads and runs the scripts. The success flag is reset first,
     * so it describes only this run. If precheckFilePath does not list as a directory, listFiles
     * returns null, and the exception that follows is caught below and fails the install.
     */
    private void precheck(HaInfo haInfo, String type) {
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
            // Task logs carry the primary node's IP even when type selects the standby node.
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.RUNNING.status));
            prechekShell = host.getSshDriver().open();
            String command = "rm -rf /opt/fusionstorage/precheck;mkdir -p /opt/fusionstorage/precheck;chmod -R 755 /opt/fusionstorage/precheck";
            if (!"root".equals(host.getLoginUsername())) {
                command =
                        "rm -rf /opt/fusionstorage/precheck;mkdir -p /opt/fusionstorage/precheck;chown -hR "
                                + host.getLoginUsername() + " /opt/fusionstorage/precheck";
            }
            CommandResult commandResult = prechekShell.execute(command, timeOut);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("operate /opt/fusionstorage/precheck failed. Host:" + host.getNodeMgrIp() + " Detail:" + commandResult.getCommandResult());
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                        TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
                return;
            }
            File file = new File(precheckFilePath);
            File[] listFiles = file.listFiles();
            if (listFiles.length > 0) {
                uploadPrecheck(listFiles, haInfo, type);
            }
        } catch (CustomException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
            installFailedInfo();
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
            installFailedInfo();
        } finally {
            if (prechekShell != null) {
                prechekShell.close();
            }
        }
    }

    /**
     * Uploads the precheck files, gives the directory back to root for a non-root login, and then
     * runs deploymanager_precheck.sh unless a failure has been recorded. A non-zero script exit
     * only clears the success flag and logs a failed precheck, and runInstall then calls
     * checkPrecheckFail, which marks the install failed.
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
            uploadShell = host.getSshDriver().open();
            uploadPrecheckFiles(listFiles, host, haInfo);
            // modify owner/group to root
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
                String command = "sh /opt/fusionstorage/precheck/deploymanager_precheck.sh";
                CommandResult result = uploadShell.execute(command, timeOut);
                if (result.getExitCode() != 0) {
                    InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                            TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
                    ApplicationContext.setPreCheckSuccess(false);
                }
            }
            uploadShell.close();
        } catch (IOException e) {
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
            installFailedInfo();
        } finally {
            if (uploadShell != null) {
                uploadShell.close();
            }
        }
    }

    /**
     * Each file uses its own SFTP connection. An upload IOException is recorded and the loop
     * continues, but an IOException from closing the stream propagates to uploadPrecheck.
     */
    private void uploadPrecheckFiles(File[] listFiles, Host host, HaInfo info) throws IOException {
        InputStream inputStream = null;
        for (File file : listFiles) {
            LOGGER.info("{} upload file name: {}", host.getNodeMgrIp(), file.getName());
            try {
                host.getSftpDriver().connect();
                inputStream = new FileInputStream(file);
                host.getSftpDriver().upload(inputStream, "/opt/fusionstorage/precheck/", file.getName());
            } catch (IOException e) {
                LOGGER.error(e);
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                        TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
            } finally {
                host.getSftpDriver().close();
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * check  fail reason.
     *
     * @param haInfo HA info of the nodes
     * @param type primary or standby
     */
    private void checkPrecheckFail(HaInfo haInfo, String type) {
        // Turns the last line of precheck_error_code.log into published error details, then always
        // marks the install failed while the flag is false. The line is split on '/': field 1 must
        // be the numeric code, and fields 2 onward fill placeholders {0}, {1} and so on. For
        // example, "a/7/x/y" gives code 7 with {0}=x and {1}=y. If field 1 is missing or not
        // numeric, the code stays Constants.DEFALT_CODE, and that is what ends up published.
        Host host = null;
        if (type.equals("primary")) {
            host = haInfo.getHostPrimary();
        } else {
            host = haInfo.getHostStandby();
        }
        Shell checkShell = host.getSshDriver().open();
        if (!ApplicationContext.isPreCheckSuccess()) {
            String command = "tail -1 /opt/fusionstorage/precheck/precheck_error_code.log";
            CommandResult commandResult = checkShell.execute(command, timeOut);
            if (commandResult.getExitCode() == 0) {
                Long code = Constants.DEFALT_CODE;
                String[] content = null;
                LOGGER.info("{} check  fail resuslt success!!!{}", host.getNodeMgrIp(),
                    commandResult.getCommandResult());
                if (commandResult.getCommandResult().isEmpty()) {
                    throwPrecheckErrorCode(code, content);
                }
                try {
                    content = commandResult.getCommandResult().trim().split("/");
                    code = Long.parseLong(content[1]);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                    throwPrecheckErrorCode(code, content);
                }
                throwPrecheckErrorCode(code, content);
            } else {
                LOGGER.error(host.getNodeMgrIp() + " check  fail resuslt error!!!"
                        + commandResult.getCommandResult());
            }
            installFailedInfo();
        }
    }

    /**
     * remove precheck dir.
     * @param haInfo HA info of the nodes
     * @param type primary or standby
     */
    private void deletePrecheckDir(HaInfo haInfo, String type) {
        // Removes the whole precheck directory, including the error code log, whatever the result.
        // A failed removal is only logged.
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
            LOGGER.error(host.getNodeMgrIp() + " Delete precheck error code log failed! " + rmResult.getCommandResult());
        }
    }

    /**
     * Appends a precheck RUNNING entry followed by a FAILED one, so the task list shows the step
     * as started and then failed.
     */
    private void setFailedLog() {
        InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
            TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.RUNNING.status));
        InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
            TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
    }

    /**
     * Raises progress to 2, which makeInstallFailed and the preinstall ticker read as "precheck
     * done".
     */
    private void setPreckSuccess() {
        LOGGER.info("precheck success!!!");
        InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.SUCCESS.status));
        InstallServers.setProgress(CHECK_PROGRESS);
    }

    /**
     * Central failure switch: sets the status to "failure", ends any sftpupload loop, stops
     * installManagementNode from starting the log display, and shuts down the pool. It adds no
     * task logs, so callers append their own.
     */
    private void installFailedInfo() {
        InstallServers.setStatus(INSTALL_FAULER);
        shouldUploadeFile = false;
        isExecuteTaskLogTimer = false;
        POOL_EXECUTOR.shutdown();
    }

    /**
     * Returns 0 when scp reports "100%" and 1 otherwise. It sends the command, then waits for a
     * shell prompt, a password prompt (matched by "assword", whatever the case of its first
     * letter) or text containing "DNS", which is answered with "yes" before the password. A prompt
     * alone means scp asked for nothing, and that counts as a failure.
     */
    private int scpFilex(Host host, String scp) {
        Shell scpPrimaryShell = null;
        try {

            scpPrimaryShell = host.getSshDriver().open();
            String targetPassword = (host == haInfo.getHostPrimary() ? haInfo.getHostStandby()
                    : haInfo.getHostPrimary()).getLoginPassword();
            scpPrimaryShell.send(scp);

            CommandResult commandResult = scpPrimaryShell.expect("^[\\s\\S]+#[\\s]*$|assword|DNS");
            LOGGER.info("{} scp return result is: {}", haInfo.getHostPrimary().getNodeMgrIp(), commandResult.getCommandResult());
            if (commandResult.getCommandResult().contains("DNS")) {
                LOGGER.info("{} scp need send yes.", haInfo.getHostPrimary().getNodeMgrIp());
                scpPrimaryShell.send("yes");
                commandResult = scpPrimaryShell.expect("\\#|assword");
                LOGGER.info("{} send yes return result is: {}", haInfo.getHostPrimary().getNodeMgrIp(), commandResult.getCommandResult());
                // The password sent is the scp target's, which is the HA node other than the
                // source host. This call is made with the target as repreinstall, which in a double
                // setup is one of the two HA nodes.
                scpPrimaryShell.send(targetPassword);
                LOGGER.info("{} send yes,loginPassword sucess", haInfo.getHostPrimary().getNodeMgrIp());
            } else if (!commandResult.getCommandResult().contains("assword")) {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " scp is failed!" + commandResult.getCommandResult());
                return 1;
            } else {
                LOGGER.info("{} scp need send loginPassword.", haInfo.getHostPrimary().getNodeMgrIp());
                scpPrimaryShell.send(targetPassword);
                LOGGER.info("{} send loginPassword sucess", haInfo.getHostPrimary().getNodeMgrIp());
            }
            // Reads progress lines until one contains "100%". For example, "45%" leads to a 1 s
            // pause and a deadline check. Output without '%' ends the loop and returns 1.
            long endTime = System.currentTimeMillis() + SCP_TIMEOUT;
            do {
                commandResult = scpPrimaryShell.expect("\\d%");
                LOGGER.info("scp result is [{}]", commandResult.getCommandResult());
                if (commandResult.getCommandResult().contains("100%")) {
                    return 0;
                }
                try {
                    sleep(ONE_SECOND);
                } catch (InterruptedException e) {
                    LOGGER.error("sleep interrupted!!");
                }
                if (System.currentTimeMillis() > endTime) {
                    return 1;
                }
            } while (commandResult.getCommandResult().contains("%"));

        } finally {
            if (scpPrimaryShell != null) {
                scpPrimaryShell.close();
            }
        }
        return 1;
    }

    /**
     * Uploads one form item to the primary node. Success clears shouldUploadeFile, which ends the
     * sftpupload loop. On an IOException, a "insufficient residual space" message publishes its
     * error code and fails the install. Every IOException also raises the InstallServers network
     * error count, which fails the install when it reaches 10. Below 10, it re-enters sftpupload,
     * so retries nest one call deeper each time.
     */
    private void sftpUploadFileExcute(FileItem item, String path, String name) {
        InputStream in = null;
        try {

            in = item.getInputStream();
            haInfo.getHostPrimary().getSftpDriver().upload(in, path, name);
            shouldUploadeFile = false;
        } catch (IOException e1) {
            LOGGER.error(e1.toString());
            //  Generate specific error codes.
            if (e1.toString().contains("insufficient residual space")) {
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), TaskLog.ActionType.DECOMPRESSION.type,
                        TaskLog.ActionStatus.FAILED.status));
                throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(), 48322157L);
                installFailedInfo();
            }

            int internetError = InstallServers.getInternetError();
            LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " connect failed sign is:" + internetError);
            internetError = ++internetError;

            InstallServers.setInternetError(internetError);

            if (internetError == 10) {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " connect 5 minutes failed.");
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), TaskLog.ActionType.DECOMPRESSION.type,
                        TaskLog.ActionStatus.FAILED.status));
                installFailedInfo();
                return;
            }

            // After a failure, installFailedInfo has cleared shouldUploadeFile, so this call
            // returns without uploading.
            sftpupload(path, name);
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
     * SFTP UPLOAD A FILE!!!
     *
     * @param items files to upload
     * @param path remote directory
     * @param name remote file name
     */
    public void sftpUploadFile(FileItem[] items, String path, String name) {
        // Tries every non-null item in turn. A failed SFTP connect skips that item and raises
        // uploadeFileCode, and the install fails when the count equals 12 exactly. Both catch
        // blocks handle the failure the same way.
        for (FileItem item : items) {
            if (item == null) {
                continue;
            }
            try {
                haInfo.getHostPrimary().getSftpDriver().connect();
            } catch (CustomException e) {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " try to connect SFTP failed!!!");
                LOGGER.error(e);
                uploadeFileCode = ++uploadeFileCode;
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + "try to connect SFTP sign is: " + uploadeFileCode);
                if (uploadeFileCode == 12) {
                    LOGGER.error("try to connect SFTP 5 minutes failed!");
                    InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), TaskLog.ActionType.DECOMPRESSION.type,
                            TaskLog.ActionStatus.FAILED.status));
                    installFailedInfo();
                }
                continue;
            } catch (Exception e) {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " try to connect SFTP failed!!!");
                LOGGER.error(e);
                uploadeFileCode = ++uploadeFileCode;
                LOGGER.error("{} try to connect SFTP sign is: {}",
                        haInfo.getHostPrimary().getNodeMgrIp(), uploadeFileCode);
                if (uploadeFileCode == 12) {
                    LOGGER.error("try to connect SFTP 5 minutes failed!");
                    InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(), TaskLog.ActionType.DECOMPRESSION.type,
                            TaskLog.ActionStatus.FAILED.status));
                    installFailedInfo();
                }
                continue;
            }
            sftpUploadFileExcute(item, path, name);
        }
    }


    /**
     * Resets the connect failure count, then retries the stored items after a 5 s pause for as
     * long as shouldUploadeFile stays true. Only a successful upload or installFailedInfo ends the
     * loop.
     */
    private void sftpupload(String path, String name) {
        uploadeFileCode = 0;
        FileItem[] items = InstallServers.getItems();
        while (shouldUploadeFile) {
            LOGGER.info("try to connect SFTP!!!");

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            sftpUploadFile(items, path, name);

        }

    }


    /**
     * get error code, error info and error suggestion when install failed.
     *
     * @param ip        host ip
     * @param errorCode error code
     */
    public void throwErrorCode(String ip, long errorCode) {
        // Publishes rather than throws: it fills InstallErrorInfo with the code, plus the reason
        // and suggestion in the current language and in the other one, with {0} in both reasons
        // replaced by ip. Any language other than "en" gets "en" as its second language, and "en"
        // gets "zh".
        String languageString = InstallErrorInfo.getInstance().getLanguageString();
        String diffLanguageString = "en".equalsIgnoreCase(languageString) ? "zh" : "en";
        String reason = ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getReason();
        String diffLanReason = ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getReason();

        reason = reason.replace("{0}", ip);
        diffLanReason = diffLanReason.replace("{0}", ip);
        String suggestion = ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getSuggestion();
        String diffLanSuggestion = ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getSuggestion();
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
     * get error code, error info and error suggestion when install failed.
     *
     * @param errorCode error code
     * @param content   fields of the precheck error line, placeholders start at index 2
     */
    public void throwPrecheckErrorCode(long errorCode, String[] content) {
        // Same publishing as throwErrorCode, but the placeholders come from content. Entry i fills
        // {i-2}, so ["a","7","x","y"] replaces {0} with x and {1} with y. A null array or one of
        // two entries or fewer leaves the reasons unchanged.
        String languageString = InstallErrorInfo.getInstance().getLanguageString();
        String diffLanguageString = "en".equalsIgnoreCase(languageString) ? "zh" : "en";
        String reason = ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getReason();
        String diffLanReason = ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getReason();

        if (content != null && content.length > 2) {
            for (int i = 2; i < content.length; i++) {
                int placeHolder = i - 2;
                reason = reason.replace("{" + placeHolder + "}", content[i]);
                diffLanReason = diffLanReason.replace("{" + placeHolder + "}", content[i]);
            }
        }

        String suggestion = ErrorMessageManager.getInstance().getErrorMessage(errorCode, languageString).getSuggestion();
        String diffLanSuggestion = ErrorMessageManager.getInstance().getErrorMessage(errorCode, diffLanguageString).getSuggestion();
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
     * add the task logs of a failed install.
     */
    public void makeInstallFailed() {
        // Appends the task logs that show the failure at the stage implied by progress. An empty
        // log list first gets a made-up successful decompression and install trail. Progress below
        // 2 means precheck failed, 2 to 14 means the preinstall step failed, and at 15, when the
        // last entry is a success, a trail ending in INSTALL FAILED is added. Progress above 15
        // sets the ever-installed flag.
        List<TaskLog> logs = InstallServers.getLogs();
        if (logs.isEmpty()) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.RUNNING.status));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.SUCCESS.status));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.INSTALL.type, TaskLog.ActionStatus.RUNNING.status));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.INSTALL.type, TaskLog.ActionStatus.SUCCESS.status));
        }

        if (InstallServers.getProgress() > UNZIP_FILE_PROGRESS) {
            InstallServers.setIsEverInstalledFlag(true);
        }

        if (!logs.isEmpty() && InstallServers.getProgress() < CHECK_PROGRESS) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.PRE_CHECK.type, TaskLog.ActionStatus.FAILED.status));
        }

        if (InstallServers.getProgress() >= CHECK_PROGRESS && InstallServers.getProgress() < UNZIP_FILE_PROGRESS) {
            InstallServers.addLog(new TaskLog(new Date(), "Micro Package", haInfo.getHostPrimary().getNodeMgrIp(),
                TaskLog.ActionType.PRE_INSTALL.type, TaskLog.ActionStatus.FAILED.status));
        }

        // Reads the newest entry, which decides the two appends below.
        TaskLog log = logs.get(logs.size() - 1);
        if (InstallServers.getProgress() == UNZIP_FILE_PROGRESS
            && log.getActionStatus() == TaskLog.ActionStatus.SUCCESS.status) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.RUNNING.status));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.DECOMPRESSION.type, TaskLog.ActionStatus.SUCCESS.status));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.INSTALL.type, TaskLog.ActionStatus.RUNNING.status));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.INSTALL.type, TaskLog.ActionStatus.FAILED.status));
        }

        if (log.getComponentName().trim().equals("Deploy Manager".trim())
                && log.getActionType() == TaskLog.ActionType.DECOMPRESSION.type
                && log.getActionStatus() == TaskLog.ActionStatus.SUCCESS.status) {
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.INSTALL.type, TaskLog.ActionStatus.RUNNING.status));
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Manager", haInfo.getHostPrimary().getNodeMgrIp(),
                    TaskLog.ActionType.INSTALL.type, TaskLog.ActionStatus.RUNNING.status));
        }
    }

    /**
     * Schedules a task that first runs after 60 s and then every 60 s. Each run adds 1 to progress
     * while it lies between 2 and 13 and the status is not "failure", so progress stops at 14 and
     * never reaches the unzip mark of 15. Starting from 2, it reaches 14 after 12 runs, about 12
     * minutes.
     */
    private void dealProcessForPreinstall() {
        Runnable task = () -> {
            int process = InstallServers.getProgress();
            if (process >= CHECK_PROGRESS && process < UNZIP_FILE_PROGRESS - 1
                && !INSTALL_FAULER.equals(InstallServers.getStatus())) {
                LOGGER.info("Micro Package install Process is [{}]", process);
                process += 1;
                InstallServers.setProgress(process);
            }
        };
        scheduledExecutorService.scheduleWithFixedDelay(task, PROCESS_UPDATE_TIME, PROCESS_UPDATE_TIME,
            TimeUnit.MILLISECONDS);
    }

    /**
     * Finds a node whose .preinstall_info marker survived an interrupted re-preinstall. If both
     * nodes have the marker it throws, and the caller turns that into makeFailed. If one node has
     * it, that node is rebuilt from the other and the method returns true, so the version
     * comparison is skipped. If neither has it, it returns false.
     */
    private boolean checkRepreinstalled(Host primary, Host standby) {
        String command = "ls -l /opt/fusionstorage/.preinstall_info";
        boolean isPrimaryPreinstall = executeCommandWithRetry(primary, command);
        boolean isStandbyPreinstall = executeCommandWithRetry(standby, command);
        if (isPrimaryPreinstall && isStandbyPreinstall) {
            LOGGER.error("both nodes have been repreinstalled");
            throw new CustomException(48322111L);
        }
        if (isPrimaryPreinstall || isStandbyPreinstall) {
            setPreckSuccess();
        }
        if (isPrimaryPreinstall) {
            repreinstall(standby, primary);
            return true;
        }
        if (isStandbyPreinstall) {
            repreinstall(primary, standby);
            return true;
        }
        LOGGER.info("no nodes have been repreinstalled");
        return false;
    }
}
