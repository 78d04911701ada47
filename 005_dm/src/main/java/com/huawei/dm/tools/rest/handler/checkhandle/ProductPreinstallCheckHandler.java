/*
 * Validates a production-preinstall deployment. doJob returns unless haInfo marks the request as
 * preinstall, records the requested product series, may replace haInfo's series with the one in
 * InstallServers, and returns if an earlier installation is recorded. Otherwise it requires
 * preinstall markers on every node and checks for a running cloud agent. It reads each node's
 * product_series from deploy.ini and compares it with the requested series and across nodes. It
 * stores the agreed series in haInfo and InstallServers, then checks it against the solution
 * scene. Failures go to ExceptionHandleUtil.throwErrorCode with the affected IPs.
 */
package com.huawei.dm.tools.rest.handler.checkhandle;

import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.DeployScenesEnum;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.handler.AbstractJobHandler;
import com.huawei.dm.tools.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Production preinstall
 */
public class ProductPreinstallCheckHandler extends AbstractJobHandler {
    private static final Logger LOGGER = LogManager.getLogger(ProductPreinstallCheckHandler.class);
    private final HaInfo haInfo;
    private final Shell primaryShell;
    private final Shell standbyShell;

    private final RequestInfo requestInfo;
    /**
     * Holds the series sent in the request, captured in doJob before haInfo's value can be
     * replaced. It stays "" when doJob returns for a non-preinstall request, and
     * checkProductSeriesAndParam then skips its comparison.
     */
    private String productSeriesFromDm = "";


    public ProductPreinstallCheckHandler(HaInfo haInfo, Shell primaryShell, Shell standbyShell, RequestInfo requestInfo) {
        this.haInfo = haInfo;
        this.primaryShell = primaryShell;
        this.standbyShell = standbyShell;
        this.requestInfo = requestInfo;
    }

    @Override
    public void doJob() throws CustomException {
        // Check whether it is prefabricated mode (log in to each node to judge the flag)
        // If all nodes are pre-fabricated, and verify the version of deploy.ini is consistent
        if (!haInfo.isPreinstall()) {
            // normal mode, do not check
            LOGGER.info("current mode is not production preinstall");
            return;
        }

        // product series passed in with the request
        productSeriesFromDm = haInfo.getProductSeries();

        // production preinstall
        String productSeriesInMem = InstallServers.getProductSeries();
        // productSeriesFromDm is read from haInfo above, before this overwrite, so it keeps the
        // requested value. For deploy mode "lld", haInfo keeps the requested series.
        if (StringUtils.isNotEmpty(productSeriesInMem) && !"lld".equals(InstallServers.getDeployMode())) {
            haInfo.setProductSeries(productSeriesInMem);
        }

        // Comes after the series handling, so a reinstall still gets the in-memory series copied
        // into haInfo.
        if (InstallServers.isIsEverInstalledFlag()) {
            LOGGER.info("environment has been installed, do not check production preinstall again");
            return;
        }

        verifyPreinstallNormal(haInfo, requestInfo);
    }

    private void verifyPreinstallNormal(HaInfo haInfo, RequestInfo requestInfo) {
        // normal install check
        boolean isPrimaryNormalInstallFlag = false;
        // Each flag becomes true when the marker test printed "false", meaning that node is not
        // preinstalled. The standby flag stays false in single mode.
        boolean isStandbyNormalInstallFlag = false;
        // production preinstall check
        CommandResult commandResult = primaryShell.execute(
                "if [[ -f \"/opt/fusionstorage/.production_preinstall\" && -f \"/opt/fusionstorage/deploy.ini\" "
                        + "|| -f \"/opt/fusionstorage/.preinstall_info\" ]];"
                        + "then echo true; else echo false;fi");
        if (commandResult.getExitCode() == 0 && commandResult.getCommandResult().contains("false")) {
            isPrimaryNormalInstallFlag = true;
        }

        if ("double".equals(haInfo.getHaMode())) {
            commandResult = standbyShell.execute(
                    "if [[ -f \"/opt/fusionstorage/.production_preinstall\" && -f \"/opt/fusionstorage/deploy.ini\" "
                    + "|| -f \"/opt/fusionstorage/.preinstall_info\" ]];"
                    + "then echo true; else echo false;fi");
            if (commandResult.getExitCode() == 0 && commandResult.getCommandResult().contains("false")) {
                isStandbyNormalInstallFlag = true;
            }
        }

        // need to re install.
        if (isPrimaryNormalInstallFlag && isStandbyNormalInstallFlag) {
            // The combined case is tested first so both IPs are reported together, joined by a
            // comma. It can only arise in double mode, so the standby host is read here only then.
            LOGGER.error("All nodes are not preinstalled.");
            ExceptionHandleUtil.throwErrorCode(
                    haInfo.getHostPrimary().getNodeMgrIp() + "," + haInfo.getHostStandby().getNodeMgrIp(), requestInfo,
                    48322111L);
        }
        // primary need to re install
        if (isPrimaryNormalInstallFlag) {
            LOGGER.error("{} is not preinstalled!!!", haInfo.getHostPrimary().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(), requestInfo,
                    48322111L);
        }
        // standby need to re install
        if (isStandbyNormalInstallFlag) {
            LOGGER.error("{} is not preinstalled!!!", haInfo.getHostStandby().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostStandby().getNodeMgrIp(), requestInfo,
                    48322111L);
        }

        LOGGER.info("All nodes are preinstalled");
        // check installed
        verifyInstalledForPreinstall(requestInfo);
        // check production series
        verifyProductionSeries(requestInfo);
    }

    /**
     * Treats a node as installed when a cloud_agent process from the deploymanager path is
     * running. grep -v grep drops the search's own line, and the last grep exits 0 only if a line
     * remains.
     */
    private void verifyInstalledForPreinstall(RequestInfo requestInfo) {
        boolean isPrimaryContainsInstalledFlag = false;
        boolean isStandbyContainsInstalledFlag = false;
        // process check
        String command = "ps -ef | grep /opt/fusionstorage/deploymanager/clouda/bin/cloud_agent | grep -v grep";
        CommandResult commandResult = primaryShell.execute(command);
        if ((commandResult.getExitCode() == 0)
                && StringUtils.isNotEmpty(commandResult.getCommandResult().trim())) {
            isPrimaryContainsInstalledFlag = true;
        }

        // check agent process of standby node
        if (haInfo.getHaMode().equals("double")) {
            commandResult = standbyShell.execute(command);
            if ((commandResult.getExitCode() == 0) && StringUtils.isNotEmpty(commandResult.getCommandResult().trim())) {
                isStandbyContainsInstalledFlag = true;
            }
        }

        // judge the flag, give exception prompt
        Utils.checkInstalledResult(requestInfo, haInfo, isPrimaryContainsInstalledFlag, isStandbyContainsInstalledFlag);
    }

    private void verifyProductionSeries(RequestInfo requestInfo) {
        boolean isPrimaryProductionSeriesWrong = false;
        boolean isStandbyProductionSeriesWrong = false;

        // verify product series.
        String primaryProductionSeries = getProductSeries(haInfo.getHostPrimary());
        // A null series marks the node wrong only when .preinstall_info is also absent. A
        // re-preinstalled node whose deploy.ini could not be read therefore still passes this
        // step.
        if (primaryProductionSeries == null) {
            LOGGER.error("product series in node [{}] is null", haInfo.getHostPrimary().getNodeMgrIp());
            // check preinstall_info
            if (!checkRepreinstallFlag(haInfo.getHostPrimary())) {
                isPrimaryProductionSeriesWrong = true;
                LOGGER.error("{} is not same with user choice", haInfo.getHostPrimary().getNodeMgrIp());
            }
        }

        // check product series with param.
        checkProductSeriesAndParam(primaryProductionSeries, haInfo.getHostPrimary().getNodeMgrIp());

        // Stays null in single mode, and checkResult compares it only in double mode.
        String standbyProductionSeries = null;
        // double mode check
        if ("double".equals(haInfo.getHaMode())) {
            standbyProductionSeries = getProductSeries(haInfo.getHostStandby());
            if (standbyProductionSeries == null) {
                LOGGER.error("product series in node [{}] is null", haInfo.getHostStandby().getNodeMgrIp());
                if (!checkRepreinstallFlag(haInfo.getHostStandby())) {
                    isStandbyProductionSeriesWrong = true;
                    LOGGER.error("{} is not same with user choice", haInfo.getHostStandby().getNodeMgrIp());
                }
            }

            checkProductSeriesAndParam(standbyProductionSeries, haInfo.getHostStandby().getNodeMgrIp());
        }

        // check the flags and record the production series
        checkResult(requestInfo, isPrimaryProductionSeriesWrong, isStandbyProductionSeriesWrong,
                primaryProductionSeries, standbyProductionSeries);

        // check product series and scene
        checkProductSeriesAndScene(primaryProductionSeries, requestInfo);

        LOGGER.info("two nodes installed successfully");
    }

    private void checkResult(RequestInfo requestInfo, boolean isPrimaryProductionSeriesWrong,
            boolean isStandbyProductionSeriesWrong, String primaryProductionSeries,
            String standbyProductionSeries) {
        // As with the marker check, both flags can be true only in double mode, because the
        // standby flag is set only there.
        if (isPrimaryProductionSeriesWrong && isStandbyProductionSeriesWrong) {
            LOGGER.error("two nodes are in wrong prinstall");
            ExceptionHandleUtil.throwErrorCode(
                    haInfo.getHostPrimary().getNodeMgrIp() + "," + haInfo.getHostStandby().getNodeMgrIp(), requestInfo,
                    48322111L);
        }

        // primary install is not right
        if (isPrimaryProductionSeriesWrong) {
            LOGGER.error("{} is in wrong preinstall!!!", haInfo.getHostPrimary().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(), requestInfo,
                    48322111L);
        }
        // standby install is not right
        if (isStandbyProductionSeriesWrong) {
            LOGGER.error("{} is in wrong preinstall!!!", haInfo.getHostStandby().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostStandby().getNodeMgrIp(), requestInfo,
                    48322111L);
        }

        // single mode
        if ("single".equalsIgnoreCase(haInfo.getHaMode())) {
            // In single mode the primary's series, which may be null, is stored in haInfo and
            // InstallServers without further comparison.
            haInfo.setProductSeries(primaryProductionSeries);
            InstallServers.setProductSeries(primaryProductionSeries);
        }

        // double mode
        if ("double".equalsIgnoreCase(haInfo.getHaMode())) {
            // all node are right, two nodes must install the same production series
            if (StringUtils.equalsIgnoreCase(primaryProductionSeries, standbyProductionSeries)) {
                // StringUtils.equalsIgnoreCase treats two nulls as equal, so two unreadable series
                // pass and null is stored. "Pacific" and "pacific" also match here.
                haInfo.setProductSeries(primaryProductionSeries);
                InstallServers.setProductSeries(primaryProductionSeries);
                LOGGER.info("production series for preinstall is {}", primaryProductionSeries);
            } else {
                // Any mismatch, including null against a value, is reported with an empty IP
                // string.
                LOGGER.error("two nodes have installed different software production series");
                // Different production series
                ExceptionHandleUtil.throwErrorCode("", requestInfo, 48322123L);
            }
        }
    }

    /**
     * Returns without comparing when either side is null or empty. Otherwise the comparison is
     * case-sensitive, unlike the node-to-node comparison in checkResult, so a request of "pacific"
     * against a node value of "Pacific" is rejected.
     */
    private void checkProductSeriesAndParam(String productSeries, String ip) {
        if (StringUtils.isEmpty(productSeriesFromDm) || StringUtils.isEmpty(productSeries)) {
            // No judgment if param is null
            LOGGER.info("product series in mem is empty");
            return;
        }
        // product series from param is different with product series installed.
        if (!productSeriesFromDm.equals(productSeries)) {
            LOGGER.error("product series is not same: {}, {}", productSeriesFromDm, productSeries);
            ExceptionHandleUtil.throwErrorCode(ip, requestInfo, 48322111L);
        }
    }

    /**
     * Only the primary's series is passed in. Any value other than exactly "pacific", including
     * null, is refused for the video, media and archive scenes.
     */
    private void checkProductSeriesAndScene(String productSeries, RequestInfo requestInfo) {
        // pacific can install any scene.
        if ("pacific".equals(productSeries)) {
            return;
        }

        String scene = haInfo.getSolutionScenes();
        // video/media/archive scene can not install for other product series.
        if (DeployScenesEnum.VIDEO_SCENES.getValue().equals(scene) ||
                DeployScenesEnum.MEDIA_SCENES.getValue().equals(scene) ||
                DeployScenesEnum.ARCHIVE_SCENES.getValue().equals(scene)) {
            ExceptionHandleUtil.throwErrorCode("", requestInfo, 48322128L);
        }
    }

    /**
     * get the node production series from deploy.ini
     *
     * @param host host
     * @return production series, or null if it could not be read
     */
    private String getProductSeries(Host host) {
        // Opens a new shell from the host's SSH driver instead of reusing primaryShell or
        // standbyShell, and closes it in finally. It returns null on a non-zero exit or any
        // exception. The pipeline's status is that of the final sed, so a missing key or file
        // normally yields "" rather than null, unless the shell enables pipefail.
        Shell shell = null;
        try {
            shell = host.getSshDriver().open();
            CommandResult result = shell.execute(
                    "grep 'product_series=' '/opt/fusionstorage/deploy.ini' | awk -F '=' '{print $2}' "
                            + "| sed -e 's/[ ]*$//g'");
            if (result.getExitCode() != 0) {
                return null;
            }

            return result.getCommandResult().trim();
        } catch (Exception e) {
            LOGGER.error("get product series from node[{}] failed.", host.getNodeMgrIp());
            LogUtil.logException(LOGGER, e);
            return null;
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }

    /**
     * Returns true only when the [[ -f ]] test finds .preinstall_info and exits 0. Any exception
     * while opening or using the shell yields false, and verifyProductionSeries then marks the
     * node wrong.
     */
    private boolean checkRepreinstallFlag(Host host) {
        Shell shell = null;
        try {
            shell = host.getSshDriver().open();
            // the node counts as preinstalled again if .preinstall_info exists
            CommandResult result = shell.execute("[[ -f \"/opt/fusionstorage/.preinstall_info\" ]]");
            return (result.getExitCode() == 0);
        } catch (Exception e) {
            LOGGER.error("get product series from node[{}] failed.", host.getNodeMgrIp());
            LogUtil.logException(LOGGER, e);
            return false;
        } finally {
            if (shell != null) {
                shell.close();
            }
        }
    }
}
