/*
 * Checks that LANG on the primary node, and on the standby node when the HA mode is "double",
 * starts with en_US or POSIX. doJob calls checkLanguage, which runs one shell command per node
 * through the injected Shell objects. A rejected node is passed to
 * ExceptionHandleUtil.throwErrorCode with its management IP and the request info. A node whose
 * LANG is still empty after one retry is not rejected.
 */
package com.huawei.dm.tools.rest.handler.checkhandle;

import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.handler.AbstractJobHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

/**
 * Language check
 */
public class LanguageCheckHandler extends AbstractJobHandler {
    private static final Logger LOGGER = LogManager.getLogger(LanguageCheckHandler.class);
    private final HaInfo haInfo;
    private final Shell primaryShell;
    private final Shell standbyShell;

    private final RequestInfo requestInfo;


    public LanguageCheckHandler(HaInfo haInfo, Shell primaryShell, Shell standbyShell, RequestInfo requestInfo) {
        this.haInfo = haInfo;
        this.primaryShell = primaryShell;
        this.standbyShell = standbyShell;
        this.requestInfo = requestInfo;
    }

    @Override
    public void doJob() throws CustomException {
        LOGGER.info("start check platform");
        // check node language, all nodes must be en_US or POSIX.
        checkLanguage(haInfo, primaryShell, standbyShell, requestInfo);
    }

    private void checkLanguage(HaInfo haInfo, Shell primaryShell, Shell standbyShell, RequestInfo requestInfo) {
        checkNodeLanguage(primaryShell, haInfo.getHostPrimary().getNodeMgrIp(), requestInfo);
        if ("double".equals(haInfo.getHaMode())) {
            checkNodeLanguage(standbyShell, haInfo.getHostStandby().getNodeMgrIp(), requestInfo);
        }
    }

    private void checkNodeLanguage(Shell shell, String ip, RequestInfo requestInfo) {
        // Sourcing /etc/profile picks up the login LANG, and awk keeps only the text before the
        // first dot, so en_US.UTF-8 becomes en_US and zh_CN.UTF-8 becomes zh_CN.
        CommandResult commandResult = shell.execute("source /etc/profile && echo $LANG | awk -F '.' '{print $1}'");
        LOGGER.info("{} echo $LANG | awk -F '.' '{print $1}' result is:{}", ip, commandResult.getCommandResult());
        // The character class removes carriage returns, line feeds and pipe characters.
        String result = commandResult.getCommandResult().replaceAll("[\r|\n]", "");

        // An empty answer is retried once with the same command; if it is still empty, the test
        // below is skipped and the node passes.
        if (Strings.isEmpty(result)) {
            commandResult = shell.execute("source /etc/profile && echo $LANG | awk -F '.' '{print $1}'");
            result = commandResult.getCommandResult().replaceAll("[\r|\n]", "");
        }

        // Uses contains, so any value that holds en_US or POSIX passes, while zh_CN is rejected.
        if (StringUtils.isNotEmpty(result) && !result.contains("en_US") && !result.contains("POSIX")) {
            LOGGER.error("{} Language check failed, Detail: {}", ip, commandResult.getCommandResult());
            ExceptionHandleUtil.throwErrorCode(ip, requestInfo, 48322163L);
        }
    }
}
