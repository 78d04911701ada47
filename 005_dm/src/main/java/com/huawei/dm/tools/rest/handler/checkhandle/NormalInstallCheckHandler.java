/*
 * Runs the install-state check for a normal, non-preinstalled deployment. Over the primary shell,
 * and the standby shell in "double" HA mode, it looks for preinstall marker files and reads each
 * marked node's product version. It then looks for an installed clouda RPM. The flags and versions
 * go to Utils.checkPreInstallResult and then Utils.checkInstalledResult, which decide the outcome.
 * The whole check is skipped for any preinstall request and whenever InstallServers reports an
 * earlier installation.
 */
package com.huawei.dm.tools.rest.handler.checkhandle;

import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.handler.AbstractJobHandler;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Normal install check: verifies whether the nodes are already preinstalled or have clouda installed
 */
public class NormalInstallCheckHandler extends AbstractJobHandler {
    private static final Logger LOGGER = LogManager.getLogger(NormalInstallCheckHandler.class);
    private final HaInfo haInfo;
    private final Shell primaryShell;
    private final Shell standbyShell;

    private final RequestInfo requestInfo;


    public NormalInstallCheckHandler(HaInfo haInfo, Shell primaryShell, Shell standbyShell, RequestInfo requestInfo) {
        this.haInfo = haInfo;
        this.primaryShell = primaryShell;
        this.standbyShell = standbyShell;
        this.requestInfo = requestInfo;
    }

    @Override
    public void doJob() throws CustomException {
        // Together with the next test, this returns for every preinstall request and for every
        // reinstall, so the node queries below run only for a fresh normal install.
        if (haInfo.isPreinstall() && !InstallServers.isIsEverInstalledFlag()) {
            LOGGER.info("production preinstall, no need to check clouda from rpm");
            return;
        }

        if (InstallServers.isIsEverInstalledFlag()) {
            LOGGER.info("re install, no need to check clouda from rpm");
            return;
        }

        // normal install check
        verifyPreInstalled(haInfo, requestInfo);
        // Preinstall markers are evaluated before the RPM query, and both helpers take the HA mode
        // from haInfo.
        verifyInstalled(haInfo, requestInfo);
    }

    private void verifyInstalled(HaInfo haInfo, RequestInfo requestInfo) {
        boolean isPrimaryInstalledFlag = isNodeInstall(primaryShell);
        // Stays false in single mode, so checkInstalledResult can see a standby hit only in double
        // mode.
        boolean isStandbyInstalledFlag = false;
        if ("double".equals(haInfo.getHaMode())) {
            isStandbyInstalledFlag = isNodeInstall(standbyShell);
        }
        Utils.checkInstalledResult(requestInfo, haInfo, isPrimaryInstalledFlag, isStandbyInstalledFlag);
    }

    /**
     * A pipeline's exit status is that of its last sed, which succeeds even when grep matches
     * nothing. For that reason the non-empty trimmed output is what signals an installed package.
     * grep -w accepts clouda only as a whole word.
     */
    private boolean isNodeInstall(Shell shell) {
        // rpm -qa | grep -w clouda
        CommandResult commandResult = shell.execute(
                "rpm -qa | grep -w clouda | sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'");
        // if clouda exists, then installed
        if ((commandResult.getExitCode() == 0) && StringUtils.isNotEmpty(commandResult.getCommandResult().trim())) {
            return true;
        }
        // rpm -qa --dbpath=/opt/fusionstorage/deploymanager/clouda/rpm | grep -w clouda
        commandResult = shell.execute("(rpm --help | grep \"dbpath=\" >/dev/null) "
                + "&& rpm -qa --dbpath=/opt/fusionstorage/deploymanager/clouda/rpm "
                + "| grep -w clouda | sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'");
        // This second query reads the separate RPM database under the deploymanager path, but only
        // if rpm's help text mentions dbpath=. Otherwise the && stops the command with a non-zero
        // exit, and the method returns false.
        return (commandResult.getExitCode() == 0) && StringUtils.isNotEmpty(commandResult.getCommandResult().trim());
    }

    private void verifyPreInstalled(HaInfo haInfo, RequestInfo requestInfo) {
        boolean isPrimaryNormalInstallFlag = false;
        String primaryVersion = "";

        // Inside [[ ]], && binds tighter than ||, so a node counts as preinstalled when it has
        // both .production_preinstall and deploy.ini, or when it has .preinstall_info alone.
        CommandResult commandResult = primaryShell.execute(
                "if [[ -f \"/opt/fusionstorage/.production_preinstall\" && -f \"/opt/fusionstorage/deploy.ini\" "
                        + "|| -f \"/opt/fusionstorage/.preinstall_info\" ]];"
                        + "then echo true; else echo false;fi");
        if (commandResult.getExitCode() == 0 && commandResult.getCommandResult().contains("true")) {
            isPrimaryNormalInstallFlag = true;
            primaryVersion = getPreinstalledVersion(primaryShell);
        }
        boolean isStandbyNormalInstallFlag = false;
        String standbyVersion = "";
        if ("double".equals(haInfo.getHaMode())) {
            commandResult = standbyShell.execute(
                    "if [[ -f \"/opt/fusionstorage/.production_preinstall\" && -f \"/opt/fusionstorage/deploy.ini\" "
                            + "|| -f \"/opt/fusionstorage/.preinstall_info\" ]];"
                            + "then echo true; else echo false;fi");
            if (commandResult.getExitCode() == 0 && commandResult.getCommandResult().contains("true")) {
                isStandbyNormalInstallFlag = true;
                standbyVersion = getPreinstalledVersion(standbyShell);
            }
        }

        // Index 0 always holds the primary version and index 1 the standby version. Either is ""
        // when that node has no markers, was not checked, or its product.ini read exited non-zero.
        List<String> versionList = new ArrayList<>();
        versionList.add(primaryVersion);
        versionList.add(standbyVersion);

        Utils.checkPreInstallResult(requestInfo, haInfo, isPrimaryNormalInstallFlag, isStandbyNormalInstallFlag,
                versionList);
    }

    /**
     * Returns the trimmed text after the first '=' on the product_version line of
     * /etc/dfv/product.ini, or "" when the command exits non-zero.
     */
    private String getPreinstalledVersion(Shell shell) {
        CommandResult commandResult = shell.execute(
                "grep -i 'product_version' /etc/dfv/product.ini | awk -F '=' '{print $2}' | sed 's/^\\s\\{1,\\}//'");
        if (commandResult.getExitCode() == 0) {
            return commandResult.getCommandResult().trim();
        }

        return "";
    }
}
