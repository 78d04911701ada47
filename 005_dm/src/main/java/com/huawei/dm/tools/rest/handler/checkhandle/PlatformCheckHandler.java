package com.huawei.dm.tools.rest.handler.checkhandle;

import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.handler.AbstractJobHandler;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * check platform, two nodes must be the same platform.
 */
public class PlatformCheckHandler extends AbstractJobHandler {
    /**
     * Fails when a "double" HA pair mixes CPU architectures; a single node is never checked.
     */
    private static final Logger LOGGER = LogManager.getLogger(PlatformCheckHandler.class);
    private final HaInfo haInfo;
    private final Shell primaryShell;
    private final Shell standbyShell;

    private final RequestInfo requestInfo;

    public PlatformCheckHandler(HaInfo haInfo, Shell primaryShell, Shell standbyShell, RequestInfo requestInfo) {
        this.haInfo = haInfo;
        this.primaryShell = primaryShell;
        this.standbyShell = standbyShell;
        this.requestInfo = requestInfo;
    }

    @Override
    public void doJob() throws CustomException {
        LOGGER.info("start check platform");
        // check platform
        verifyPlatform();
    }

    /**
     * verify platform, the two nodes must be the same platform.
     * If they are x86 both or arm both, they are considered to be the same platform
     *
     * @throws CustomException exception
     */
    private void verifyPlatform() {
        if (!"double".equals(haInfo.getHaMode())) {
            LOGGER.info("ha mode {} is not double, do not check platform", haInfo.getHaMode());
            return;
        }

        // Both nodes are queried before the comparison, so an error on the primary stops the job
        // before the standby is contacted.
        String primaryPlatform = getPlatform(primaryShell, haInfo.getHostPrimary().getNodeMgrIp());

        String standbyPlatform = getPlatform(standbyShell, haInfo.getHostStandby().getNodeMgrIp());

        if (!verifyPlatformName(primaryPlatform, standbyPlatform)) {
            LOGGER.error("Primary host: {} has different platform with standby host: {}",
                    haInfo.getHostPrimary().getNodeMgrIp(), haInfo.getHostStandby().getNodeMgrIp());
            throw new CustomException(48322119L);
        }
    }

    private String getPlatform(Shell shell, String ip) {
        CommandResult commandResult = shell.execute("uname -m");
        if (commandResult.getExitCode() != 0) {
            // This message says "standby" for both nodes; the ip argument tells which node failed.
            LOGGER.error("Get standby platform error. Host: {} Detail: {}", ip, commandResult.getCommandResult());
            ExceptionHandleUtil.throwErrorCode(ip, requestInfo, 48322159L);
        }

        // The value is lowercased with a fixed locale, so "x86_64" and "aarch64" compare the same
        // under any default locale.
        return commandResult.getCommandResult().replaceAll("[\r\n]", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Verify whether the two nodes are in the same platform, as long as they are all x86 or arm64-aarch64
     *
     * @param primaryPlat primary platform
     * @param standbyPlat standby platform
     * @return isMatch if it is match
     */
    private boolean verifyPlatformName(String primaryPlat, String standbyPlat) {
        // Matching is by substring: any pair of values that both contain "x86" or both contain
        // "aarch" passes; any other output, such as an empty one, fails.
        boolean isBothX86Plat = primaryPlat.contains("x86") && standbyPlat.contains("x86");
        boolean isBothArmPlat = primaryPlat.contains("aarch") && standbyPlat.contains("aarch");
        return isBothX86Plat || isBothArmPlat;
    }
}
