/*
 * Waits for the application package unzip on the primary host to finish by polling its unzip log
 * over SSH. checkUnzip takes the file name from the first install item unless the install is
 * marked preinstall. Every three seconds it reads the last line of /var/log/installtoolunzip.log
 * and passes it to verfyUnzipInfo. A static flag ends the loop, and a static counter rises on
 * every poll and every SSH error. A "failed" line, a missing HaInfo or too many polls adds a task
 * log for the file and sets the install status to "failure"; a "success" line only stops the loop.
 */
package com.huawei.dm.tools.threads;

import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.TaskLog;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Verify application package unzip
 */
public class VerifyUnzip {
    private static final Logger LOGGER = LogManager.getLogger(VerifyUnzip.class);
    private static final int TIME_OUT = 60;
    /**
     * Whether polling of the unzip log goes on.
     */
    private static boolean isUnzipFileContinue;
    /**
     * Number of polls and failures so far.
     */
    private static int unzipErrorCode;
    /**
     * filename
     */
    private static String fileName;
    /**
     * The limit is 100 counted polls or errors; the 101st ends the loop as failed.
     */
    private int retryTimes = 100;

    /**
     * check Unzip
     */
    public void checkUnzip(){
        isUnzipFileContinue = true;
        unzipErrorCode = 0;
        // In preinstall mode fileName is not reassigned, so logs and task entries use the static
        // value from an earlier call, or null if there was none.
        if (!InstallServers.getHaInfo().isPreinstall()){
            fileName = InstallServers.getItems()[0].getName().trim();
        }
        LOGGER.info("unzip filename is : {}", fileName);
        try {
            HaInfo haInfo = InstallServers.getHaInfo();
            if (null == haInfo) {
                LOGGER.error("install Manual Host Server is empty.");
                // This is caught by the outer catch, which logs a task and sets the install status
                // to failure.
                throw new CustomException(48322127L);
            }
            String command = "tail -1 /var/log/installtoolunzip.log";
            while (isUnzipFileContinue) {
                try {
                    Thread.sleep(3000);
                    Shell unzipShell = haInfo.getHostPrimary().getSshDriver().open();
                    CommandResult commandResult = unzipShell.execute(command, TIME_OUT);
                    // Only the exit code is logged; the verdict comes from the output text checked
                    // in verfyUnzipInfo.
                    LOGGER.info("unzip result is {}", commandResult.getExitCode());
                    verfyUnzipInfo(haInfo, commandResult);
                    unzipShell.close();
                } catch (Exception e) {
                    // SSH failures are counted against retryTimes like polls without a verdict.
                    unzipErrorCode++;
                    LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " get unzip info failed times is:" + unzipErrorCode);
                    LOGGER.error(e);
                    if (unzipErrorCode > retryTimes) {
                        isUnzipFileContinue = false;
                        InstallServers.addLog(new TaskLog(new Date(), fileName,
                                haInfo.getHostPrimary().getNodeMgrIp(), 0,
                                4));
                        InstallServers.setStatus("failure");
                    }
                }
            }

        } catch (Exception e){
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), fileName,
                    InstallServers.getHaInfo().getHostPrimary().getNodeMgrIp(), 0,
                    4));
            InstallServers.setStatus("failure");
        }
    }

    private void verfyUnzipInfo(HaInfo haInfo, CommandResult commandResult){
        if (commandResult != null && commandResult.getCommandResult() != null
                && !commandResult.getCommandResult().isEmpty()) {
            // "success" is tested before "failed", so a line holding both words counts as success.
            if (commandResult.getCommandResult().contains("success")) {
                LOGGER.info("{} unzip file success.", haInfo.getHostPrimary().getNodeMgrIp());
                isUnzipFileContinue = false;
            } else if (commandResult.getCommandResult().contains("failed")) {
                LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " get unzip info failed.");
                isUnzipFileContinue = false;
                InstallServers.addLog(new TaskLog(new Date(), fileName,
                        haInfo.getHostPrimary().getNodeMgrIp(), 0,
                        4));
                InstallServers.setStatus("failure");
            }
        }
        // This counts every poll that reaches this method, with or without a verdict; together
        // with the SSH-error counting in checkUnzip, this shared total decides when polling is cut
        // off.
        unzipErrorCode++;
        if (unzipErrorCode > retryTimes) {
            LOGGER.info("{} get unzip info failed times is:{}", haInfo.getHostPrimary().getNodeMgrIp(), unzipErrorCode);
            LOGGER.error(haInfo.getHostPrimary().getNodeMgrIp() + " get unzip info failed.");
            isUnzipFileContinue = false;
            InstallServers.addLog(new TaskLog(new Date(), fileName,
                    haInfo.getHostPrimary().getNodeMgrIp(), 0,
                    4));
            InstallServers.setStatus("failure");
        }
    }
}
