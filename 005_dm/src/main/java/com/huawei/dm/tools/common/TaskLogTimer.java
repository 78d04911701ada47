/*
 * Polls one node over SSH and turns its /home/process.log into task logs and progress in the
 * shared static InstallServers state. startShowInstallLog records the node IP, resets the
 * read-failure count and schedules getCommonpentInstllLog on this instance's single-thread
 * scheduler. Each run first checks the global status, then opens a shell with up to 60 tries one
 * second apart. installLogShellResultHandler then asks whether install.sh still runs and reads the
 * log through checkResult and dealLogResult. Progress is averaged over every node in
 * InstallServers.getNodeinstallPre, so timers for several nodes feed one figure. The scheduler
 * stops on failure, on the completing log line, when the install is no longer running, or through
 * stopShowInstallLog.
 */
package com.huawei.dm.tools.common;

import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.TaskLog;
import com.huawei.dm.tools.exception.ErrorCodeConstants;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.service.PackageService;
import com.huawei.dm.tools.utils.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskLogTimer {
    private static final Logger LOGGER = LogManager.getLogger(TaskLogTimer.class);
    /**
     * Used as both the initial delay and the gap between runs, in milliseconds; with a fixed delay
     * each run starts 3 s after the previous one ends, even if that run spent a minute retrying
     * the shell.
     */
    private static final long SCHEDULE_TIME = 3 * 1000;
    /**
     * Passed as the timeout to every Shell.execute call here, for both the ps check and the log
     * read.
     */
    private static final int TIME_OUT = 300;
    /**
     * A log line whose action status is 4 means failure; setFailLog writes this same value onto
     * the newest log entry when polling stops.
     */
    private static final int INSTALL_FAILED_CODE = 4;
    /**
     * A usable line has at least five slash-separated fields: index 1 is progress, 2 action type,
     * 3 action status and 4 component name; index 0 and any fields past 4 are ignored.
     */
    private static final int LOG_LENGTH = 5;
    private static final int FINISH_CODE = 3;
    private static final int INSTALL_CODE = 1;
    /**
     * Cap on shell-open tries within one run; installLogShellResultHandler takes the counter
     * reaching this value as giving up on the node.
     */
    private static final int RETRY_TIME = 60;
    /**
     * Failed log reads, counted across runs, at which the install is marked failed; compared with
     * == so it fires once, on exactly the twentieth failure.
     */
    private static final int FAILED_TIME = 20;
    /**
     * Set once the completing line is seen; getInstallPeross caps at 95, so values above 95 appear
     * only on completion.
     */
    private static final int NINETY_EIGHT = 98;
    private static final String INSTALL_FAULER = "failure";
    /**
     * Per instance, as are ip and getInstallLogFailedCode, so each TaskLogTimer keeps its own
     * counts and log address when several timers run at once.
     */
    private int primaryConnectShellCode;
    /**
     * A single worker thread means runs of one timer never overlap; shutdown lets a run in
     * progress finish, and a shut-down executor cannot be restarted, so a stopped timer cannot be
     * reused.
     */
    private ScheduledExecutorService scheduExec = Executors.newSingleThreadScheduledExecutor();
    private Host host;
    private String hamode;
    private String filePath;
    private String obsfilePath;
    private String dataPilotpath;
    /**
     * A successful read does not reset this; only startShowInstallLog does, so failures add up
     * over the whole watch.
     */
    private int getInstallLogFailedCode;
    private String ip;

    public TaskLogTimer(Host host, String hamode, String filePath, String obsfilePath, String dataPilotpath) {
        this.host = host;
        this.hamode = hamode;
        this.filePath = filePath;
        this.obsfilePath = obsfilePath;
        this.dataPilotpath = dataPilotpath;
    }

    /**
     * Leaves filePath null, which dealLogResult splits on the completing line unless the HA info
     * says preinstall.
     */
    public TaskLogTimer(Host host, String hamode) {
        this(host, hamode, null, null, null);
    }

    /**
     * Both flags are global, so another node's timer reporting failure or ending the install also
     * stops this timer on its next run, after the newest log entry is marked failed.
     */
    private boolean checkStatus() {
        if (INSTALL_FAULER.equals(InstallServers.getStatus())) {
            LOGGER.error("install failed.");
            setFailLog();
            scheduExec.shutdown();
            return false;
        } else if (!InstallServers.isIsInstallRunning()) {
            LOGGER.error("install.sh finish");
            setFailLog();
            scheduExec.shutdown();
            return false;
        } else {
            return true;
        }
    }

    private void getCommonpentInstllLog() {
        Shell sshShell = null;
        try {
            if (!checkStatus()) {
                return;
            }
            // Reset at each run so every run gets a fresh set of up to 60 tries.
            primaryConnectShellCode = 0;
            while (primaryConnectShellCode < RETRY_TIME) {
                try {
                    primaryConnectShellCode++;
                    sshShell = host.getSshDriver().open();
                    LOGGER.info("{} get shell success cat /home/process.log", ip);
                    break;
                } catch (Exception e) {
                    LOGGER.error(e + ip + " get shell failed sign is:" + primaryConnectShellCode);
                    // Sleeps on the scheduler thread, so the next scheduled run waits until this
                    // retry loop ends.
                    Thread.sleep(1000L);
                }
            }
            // The shell can be null here only when the counter has reached RETRY_TIME, which the
            // handler checks before anything else.
            installLogShellResultHandler(sshShell);
        } catch (Exception e) {
            // Catches failures from opening, checking and parsing alike, so the finally block
            // below still closes the shell.
            LogUtil.logException(LOGGER,e);
            LOGGER.error(e);
        } finally {
            if (sshShell != null) {
                LOGGER.info("sshShell close finally");
                sshShell.close();
            }
        }
    }

    private void installLogShellResultHandler(Shell sshShell) {
        // The scheduler is not shut down here; makeInstallFailed sets the failure status, and
        // checkStatus at the start of the next run sees it and stops the scheduler.
        if (primaryConnectShellCode == RETRY_TIME) {
            LOGGER.error("{} get shell 3 times failed", ip);
            setFailLog();
            makeInstallFailed();
            throwErrorCode();
            return;
        }

        // While install.sh runs, one read per run is enough because the next scheduled run reads
        // again.
        if (checkInstall(sshShell)) {
            checkResult(sshShell);
            return;
        }
        // 第一次检查已经结束
        checkResult(sshShell);
        // Still running means that read parsed no completing line; a second read on a new shell
        // gives the log one more chance.
        if (InstallServers.isIsInstallRunning()) {
            Shell newSshShell = null;
            try {
                newSshShell = host.getSshDriver().open();
                checkResult(newSshShell);
            } finally {
                if (newSshShell != null) {
                    LOGGER.info("newSshShell close finally");
                    newSshShell.close();
                }
            }

            // If even the second read found no completing line, the script ending without one
            // counts as a failed install.
            if(InstallServers.isIsInstallRunning()){
                setFailLog();
                makeInstallFailed();
            }
        }
    }

    private void dealLogResult(String logLine) {
        if (StringUtils.isNULLStr(logLine)) {
            return;
        }
        // Example: "x/45/1/3/Micro Package" splits into five fields, giving progress 45, action
        // type 1, status 3 and component "Micro Package", which is the completing line tested
        // below.
        String[] splitRes = logLine.split("/");
        if (splitRes.length >= LOG_LENGTH) {
            TaskLog log = new TaskLog();
            String proess = splitRes[1];
            // Each parsed line overwrites this node's entry, so the last line in the file sets the
            // node's progress.
            InstallServers.getNodeinstallPre().put(host.getNodeMgrIp(), Integer.parseInt(proess.trim()));
            log.setTime(new Date());
            log.setActionType(Integer.parseInt(splitRes[2].trim()));
            log.setActionStatus(Integer.parseInt(splitRes[3].trim()));
            log.setComponentName(splitRes[4].trim());
            log.setManagerIP(host.getNodeMgrIp());
            InstallServers.setProgress(getInstallPeross());
            InstallServers.addLog(log);

            // The remaining lines of this read are still parsed, because the loop in checkResult
            // does not stop.
            if (log.getActionStatus() == INSTALL_FAILED_CODE) {
                LOGGER.info("{} install FSM failed by process.log.", ip);
                InstallServers.setIsEverInstalledFlag(true);
                InstallServers.setStatus(INSTALL_FAULER);
                scheduExec.shutdown();
            }
            // Only a line whose status is 3, whose action type is 1 and whose component is exactly
            // "Micro Package" ends the watch as a success.
            if (Integer.parseInt(splitRes[3].trim()) == FINISH_CODE && Integer.parseInt(splitRes[2].trim()) == INSTALL_CODE && splitRes[4].trim().equals("Micro Package")) {
                LOGGER.info("{} install FSM success by process.log.", ip);
                InstallServers.setProgress(NINETY_EIGHT);
                // Clears the global running flag, so other nodes' timers stop at their next
                // checkStatus.
                InstallServers.setIsInstallRunning(false);

                PackageService packageService = new PackageService();
                if (!InstallServers.getHaInfo().isPreinstall()) {
                    // The last path segment of filePath (the upload folder of the server port)
                    // is the port whose package record is removed; filePath must not be null
                    // when not preinstalled.
                    String[] split = filePath.split(Pattern.quote(File.separator));
                    // Example with "/" as the separator: a filePath of "/data/upload/8080" gives
                    // 8080; a non-numeric last segment makes Integer.valueOf throw
                    // NumberFormatException.
                    packageService.delPackageInfo(Integer.valueOf(split[split.length - 1]));
                }

                scheduExec.shutdown();
            }
        }
    }

    private void checkResult(Shell sshShell) {
        // The sed steps strip leading and trailing whitespace from each line; the whole file is
        // read on every run, so lines already seen are parsed and passed to InstallServers again.
        String command = "cat /home/process.log|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        CommandResult commandResult = sshShell.execute(command, TIME_OUT);
        // A failed read is counted and never parsed; at the twentieth failure the install is
        // marked failed and polling stops.
        if (commandResult.getExitCode() != 0){
            LOGGER.error(ip + " ssh sell execute command(cat /home/process.log) result is failed.");
            getInstallLogFailedCode++;
            LOGGER.error(ip + " get process.log failed sign is:" + getInstallLogFailedCode);
            if (getInstallLogFailedCode == FAILED_TIME) {
                LOGGER.error(ip + " get process.log 2 minutes failed");
                setFailLog();
                makeInstallFailed();
                scheduExec.shutdown();
            }
            return;
        }
        String result = commandResult.getCommandResult();
        LOGGER.info("ssh sell execute command(cat /home/process.log) exit code is {} result is {}", commandResult.getExitCode(), commandResult.getCommandResult());
        if (commandResult.getExitCode() == 0) {
            if (StringUtils.isNULLStr(result)) {
                return;
            }
            // A blank line splits into a single field and is skipped by the length check; a
            // NumberFormatException from a non-numeric field leaves this loop, skips the later
            // lines and is caught in getCommonpentInstllLog.
            String[] logResult = result.split("\\n");
            if (logResult.length <= 0) {
                return;
            }
            for (String line : logResult) {
                dealLogResult(line);
            }
        }
    }

    /**
     * 集群：计算所有节点的平均进度.
     *
     * @return int
     */
    private int getInstallPeross() {
        // Example: nodes at 40 and 60 give 100 / 2 + 15 = 65; nodes at 45 and 50 give 95 / 2 = 47
        // (integer division) + 15 = 62; nodes at 90 and 90 give 105, capped to 95.
        Map<String, Integer> map = InstallServers.getNodeinstallPre();
        if (map.isEmpty()) {
            return 0;
        }
        int num = 0;
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            num += entry.getValue();
        }

        num = num / map.size() + 15;

        // 只有脚本执行完毕才会给进度拉满，此前最多为95%
        if (num > 95) {
            num = 95;
        }
        return num;
    }

    public void startShowInstallLog() {
        getInstallLogFailedCode = 0;
        // Without a host or SSH driver nothing is scheduled, so no progress is ever read for this
        // node.
        if (host == null || host.getSshDriver() == null) {
            LOGGER.error("Host is null or host.getSshDriver() is null.");
            return;
        }
        ip = host.getNodeMgrIp();

        // With scheduleWithFixedDelay, a task that throws gets no further runs, so catching
        // Throwable keeps the polling alive.
        Runnable task = () -> {
            try {
                getCommonpentInstllLog();
            } catch (Throwable e) {
                LOGGER.error("An exception occurred while schedule the task." + e.getMessage());
            }
        };
        // After shutdown this call throws RejectedExecutionException; calling it twice before then
        // schedules a second task on the same thread.
        scheduExec.scheduleWithFixedDelay(task, SCHEDULE_TIME, SCHEDULE_TIME, TimeUnit.MILLISECONDS);
        LOGGER.info("start show log.");
    }

    public void stopShowInstallLog() {
        // Does not interrupt a run in progress; that run completes before the thread ends.
        LOGGER.error("stop ShowInstallLog schedule.");
        scheduExec.shutdown();
    }

    /**
     * 上报连接shell失败节点的错误码
     */
    private void throwErrorCode() {
        RefreshProgress refreshProgress = new RefreshProgress();
        refreshProgress.throwErrorCode(host.getNodeMgrIp(), ErrorCodeConstants.CONECT_SHEEL_FAILD);
    }

    /**
     * 单节点第一次获取shell之后，检查install.sh是否是运行状态
     *
     * @param shell shell
     * @return 是否运行
     */
    private boolean checkInstall(Shell shell) {
        boolean isInstalled = false;
        // grep -v drops lines containing DFV_PSWD; the grep process itself usually appears in the
        // output, so non-empty output alone does not mean the script is running.
        String command = "ps -ef | grep install.sh | grep -v DFV_PSWD|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        if (shell == null) {
            return false;
        }
        CommandResult commandResult = shell.execute(command, TIME_OUT);
        // A failed ps or empty output counts as not running, which sends the handler down its
        // final-read path.
        if (commandResult.getExitCode() != 0 || commandResult.getCommandResult() == null || commandResult.getCommandResult().isEmpty()) {
            return isInstalled;
        }
        String psInfo = commandResult.getCommandResult().trim();
        LOGGER.info("check install.sh result is:{}", psInfo);
        // Counts as running only if the output holds the first two markers together or the third
        // marker alone.
        if ((psInfo.contains("DSwareSoft") && psInfo.contains("deploymanager_pkg")) || psInfo.contains("libelf.so.1")) {
            LOGGER.info("{} install.sh is running!!!", ip);
            isInstalled = true;
        } else {
            LOGGER.info("{} install.sh is over!!!", ip);
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * 标记安装失败
     */
    private void makeInstallFailed() {
        RefreshProgress refreshProgress = new RefreshProgress();
        refreshProgress.makeInstallFailed();

        //记录安装失败状态
        InstallServers.setStatus(INSTALL_FAULER);
    }

    /**
     * 给日志队列最后一条日志状态设为失败
     */
    private void setFailLog() {
        if (!InstallServers.getLogs().isEmpty()) {
            int size = InstallServers.getLogs().size();
            // Changes the newest entry in place, then passes that same object to addLog again; on
            // an empty list nothing happens.
            TaskLog log = InstallServers.getLogs().get(size - 1);
            log.setActionStatus(INSTALL_FAILED_CODE);
            InstallServers.addLog(log);
        }
    }
}
