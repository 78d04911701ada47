/*
 * Polls a host over SSH until its precheck log reports an outcome or the poll limit runs out.
 * precheck picks the primary or standby host from HaInfo. Every three seconds it opens a shell,
 * reads the last line of /var/log/precheck.log and hands the result to verfyPrecheckInfo. The loop
 * and the checker share a static flag and a static counter: the flag ends the loop, and the
 * counter rises on every poll. A "failed" line or too many polls records a task log and sets the
 * precheck result to false in ApplicationContext. Because this state is static, every call on any
 * instance resets and shares it.
 */
package com.huawei.dm.tools.threads;

import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.TaskLog;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.ApplicationContext;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Verify Precheck
 */
public class VerifyPrecheck{
    private static final Logger LOGGER = LogManager.getLogger(VerifyPrecheck.class);
    private static final int TIME_OUT = 60;
    /**
     * Whether polling of the precheck log goes on.
     */
    private static boolean isPrecheckContinue;
    /**
     * Number of polls and failures so far.
     */
    private static int uploadErrorCode;
    /**
     * filename
     */
    private static String fileName;
    /**
     * With a limit of 100, polling stops on the 101st counted poll, after at least about 303
     * seconds of sleeping.
     */
    private int retryTimes = 100;

    public void precheck(HaInfo haInfo, String type){
        isPrecheckContinue = true;
        uploadErrorCode = 0;
        Host host = null;
        fileName = InstallServers.getFileNames();
        // Only the exact string "primary" selects the primary host; any other type selects the
        // standby.
        if (type.equals("primary")){
            host = haInfo.getHostPrimary();
        } else {
            host = haInfo.getHostStandby();
        }
        try {
            if (null == host) {
                LOGGER.error("install Manual Host Server is empty.");
                // This is thrown inside the outer try, so a missing host ends in the outer catch,
                // which logs a task and sets the install status to failure without any polling.
                throw new CustomException(48322127L);
            }
            String command = "tail -1 /var/log/precheck.log";
            while (isPrecheckContinue) {
                try {
                    // The three-second wait comes before each poll, so even the first read is
                    // delayed.
                    Thread.sleep(3000);
                    Shell unzipShell = host.getSshDriver().open();
                    CommandResult commandResult = unzipShell.execute(command, TIME_OUT);
                    verfyPrecheckInfo(host, commandResult);
                    unzipShell.close();
                } catch (Exception e) {
                    // A failed poll counts here too; verfyPrecheckInfo is not reached, so the
                    // retry limit is also checked here.
                    uploadErrorCode++;
                    LOGGER.error(host.getNodeMgrIp() + " get unzip info failed times is:" + uploadErrorCode);
                    LOGGER.error(e);
                    if (uploadErrorCode > retryTimes) {
                        LOGGER.error(host.getNodeMgrIp() + " get precheck info failed.");
                        isPrecheckContinue = false;
                        InstallServers.addLog(new TaskLog(new Date(), "Deploy Host",
                                InstallServers.getHaInfo().getHostPrimary().getNodeMgrIp(), 6,
                                4));
                        ApplicationContext.setPreCheckSuccess(false);
                    }
                }
            }

        } catch (Exception e){
            LOGGER.error(e);
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host",
                    InstallServers.getHaInfo().getHostPrimary().getNodeMgrIp(), 6,
                    4));
            InstallServers.setStatus("failure");
        }
    }

    private void verfyPrecheckInfo(Host host, CommandResult commandResult){
        if (commandResult != null && commandResult.getCommandResult() != null
                && !commandResult.getCommandResult().isEmpty()) {
            // "success" is tested first, so a line containing both words counts as success.
            // Success only stops the loop and does not set the precheck result.
            if (commandResult.getCommandResult().contains("success")) {
                LOGGER.info("{} precheck file success.", host.getNodeMgrIp());
                isPrecheckContinue = false;
            } else if (commandResult.getCommandResult().contains("failed")) {
                LOGGER.error(host.getNodeMgrIp() + " get precheck info failed.");
                isPrecheckContinue = false;
                InstallServers.addLog(new TaskLog(new Date(), "Deploy Host",
                        InstallServers.getHaInfo().getHostPrimary().getNodeMgrIp(), 6,
                        4));
                ApplicationContext.setPreCheckSuccess(false);
            }

        }
        // This runs after every check, including ones that just reached a verdict, so the counter
        // counts all polls. Example: 100 polls with no verdict leave it at 100, and the next poll
        // makes it 101, which ends polling as failed.
        uploadErrorCode++;
        if (uploadErrorCode > retryTimes) {
            LOGGER.info("{} get precheck info failed times is:{}", host.getNodeMgrIp(), uploadErrorCode);
            LOGGER.error(host.getNodeMgrIp() + " get precheck info failed.");
            isPrecheckContinue = false;
            InstallServers.addLog(new TaskLog(new Date(), "Deploy Host",
                    InstallServers.getHaInfo().getHostPrimary().getNodeMgrIp(), 6,
                    4));
            ApplicationContext.setPreCheckSuccess(false);
        }
    }
}
