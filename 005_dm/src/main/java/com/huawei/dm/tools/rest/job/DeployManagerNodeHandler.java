/*
 * Runs the deployment-phase step that installs the management node, then waits for the install to
 * finish, records the outcome under the "management" key of the application properties file,
 * requests a password change and session, and resets the shared static InstallServers state.
 * handler() calls these steps in a fixed order, and any exception writes "failure" to that key,
 * reports a reason and suggestion through dealException, and rethrows. doDeploy chooses a plain or
 * forced install from the status ManagementService reports and saves the FusionStorage object to a
 * file. doCheckProcess then polls the status and progress held in InstallServers.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.service.DeploySessionService;
import com.huawei.dm.tools.rest.service.InstallService;
import com.huawei.dm.tools.rest.service.ManagementService;
import com.huawei.dm.tools.rest.service.TemplateCheckService;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;

import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeployManagerNodeHandler extends DeployJobHandler {

    private static final Logger logger = LogManager.getLogger(DeployManagerNodeHandler.class);

    /**
     * Deploy timeout from configuration, used as a poll budget: doCheckProcess gives up once its
     * counter exceeds twice this value. With a value of 30, it throws at count 61, after 61 sleeps
     * of 10 seconds each.
     */
    private static final int CHECK_COUNT = TimeoutConfigUtil.getInstance().getDeployTimeout();

    /**
     * These three values are written to the "management" property. doDeploy compares them
     * case-insensitively, while doCheckProcess compares them exactly against
     * InstallServers.getStatus().
     */
    private static final String SUCCESS = "success";

    private static final String FAILURE = "failure";

    private static final String INIT = "init";

    private RequestInfo requestInfo;

    /**
     * Sets the phase and step that the base class uses when reporting progress and errors for this
     * job.
     */
    public DeployManagerNodeHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        this.requestInfo = requestInfo;
        this.phase = PhaseEnum.DEPLOYMENT_PHASE.getValue();
        this.step = StepEnum.DEPLOY_MANAGER_NODE.getValue();
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    /**
     * The property becomes "success" only after polling ends, and goes back to "init" once the
     * session request succeeds. If doGetSession throws, the catch block overwrites it with
     * "failure". Memory is cleared only on the success path.
     */
    @Override
    void handler() {
        try {
            // 安装管理节点
            doDeploy();

            // 轮询部署进程
            doCheckProcess();

            // 修改properties
            doModifyProperties(SUCCESS);

            // 发送改密和获取session请求
            doGetSession();

            // 修改properties
            doModifyProperties(INIT);

            // 清除缓存
            doClearMem();
        } catch (CustomException e) {
            // 修改properties
            doModifyProperties(FAILURE);

            logger.error("DeployManagerNodeHandler ERROR [{}]", e);
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
            // An empty reason or suggestion on the exception is filled from the error catalogue
            // entry for the same error id and request.
            String reason = StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason() : e.getErrorMessage();
            String suggestion = StringUtils.isNULLStr(e.getSuggestion()) ? errMsg.getSuggestion()
                : e.getSuggestion();
            dealException(e.getErrorId(), reason, suggestion);
            // The same CustomException is rethrown after reporting, so the caller still sees the
            // failure.
            throw e;
        } catch (Exception e) {
            // 修改properties
            doModifyProperties(FAILURE);

            logger.error("DeployManagerNodeHandler ERROR [{}]", e);

            // Any non-custom exception is reported with the generic code 37000212 and rethrown as
            // a CustomException carrying that code.
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                .getErrorMessage(37000212L, requestInfo);
            dealException(37000212L, errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), 37000212L);
        }
    }

    /**
     * Fails with 48322169 when no FusionStorage can be loaded for this float IP and cluster.
     * Otherwise the request JSON always carries isPreinstall, and task_type is set only for the
     * "init" and "failure" statuses.
     */
    private void doDeploy() throws CustomException {
        logger.info("begin to deploy manager node");
        JSONObject jsonObject = new JSONObject();
        ManagementService managementService = new ManagementService();
        String status = managementService.managementStatus();
        // 初始化fusionstorage对象
        Optional<FusionStorage> fsOpt = new TemplateCheckService().getFusionStorage(this.floatIp, this.clusterName);
        if (fsOpt.isPresent()) {
            fusionStorage = fsOpt.get();
            jsonObject.put("isPreinstall", fusionStorage.isProductionPreinstall());
            // A fresh install clears the reinstall flag on the stored FusionStorage.
            if (status.equalsIgnoreCase(INIT)) {
                // 安装管理节点
                jsonObject.put("task_type", "install");
                InstallService installService = new InstallService();
                installService.doInstall(requestInfo, jsonObject);
                fusionStorage.setReInstallManagerNodes(false);
            } else if (status.equalsIgnoreCase(FAILURE)) {
                // After a failed earlier attempt, memory is refreshed from the FusionStorage
                // before a force_install is sent.
                PreCheckJobHandler preCheckJobHandler = new PreCheckJobHandler(floatIp, clusterName, requestInfo);
                preCheckJobHandler.refreshMem(fusionStorage);

                // 安装管理节点
                jsonObject.put("task_type", "force_install");
                InstallService installService = new InstallService();
                installService.doInstall(requestInfo, jsonObject);

                // 曾经安装过时，标记为重新安装管理节点
                if (InstallServers.isIsEverInstalledFlag()) {
                    logger.info("reinstall manager nodes, make flag true");
                    // The reinstall flag is set only when InstallServers records that an install
                    // has happened before.
                    fusionStorage.setReInstallManagerNodes(true);
                }
            } else if (status.equalsIgnoreCase(SUCCESS)) {
                logger.info("manager node has been installed success");
            }
            // Runs for every status, including "success" and any unmatched value, so the
            // FusionStorage file is rewritten even when nothing was installed.
            DeployFileUtils.storageToFile(JSON.toJSONString(fusionStorage),
                ApplicationContext.getFusionstorageSerializePath());
        } else {
            logger.error("cannot get fusion storage object from memory");
            throw new CustomException(48322169L);
        }
    }

    /**
     * Skips polling when ManagementService already reports success. Otherwise it loops every 10
     * seconds on the static InstallServers status until that status is success, failure, or the
     * budget runs out.
     */
    private void doCheckProcess() throws CustomException {
        ManagementService managementService = new ManagementService();
        if (managementService.managementStatus().equalsIgnoreCase(SUCCESS)) {
            logger.info("manager node has been installed success");
        } else {
            int count = 0;
            while (true) {
                if (InstallServers.getStatus().equals(SUCCESS)) {
                    logger.info("doCheckProcess success");

                    // 更新步骤执行百分比
                    updateStepPercent(99);
                    break;
                } else if (InstallServers.getStatus().equals(FAILURE)) {
                    logger.error("doCheckProcess failed for [{}] time", count);
                    // A non-numeric error code from InstallErrorInfo falls back to 37000212, and
                    // the stored reason and suggestion are passed on.
                    long errorCode = StringUtils.str2Long(InstallErrorInfo.getInstance().getErrorCode(),
                        37000212L);
                    throw new CustomException(errorCode, InstallErrorInfo.getInstance().getReason(),
                        InstallErrorInfo.getInstance().getSuggestion());
                } else {
                    // Any other status, including the empty value set by doClearMem, counts as
                    // still running until the CHECK_COUNT budget is exceeded.
                    if (count > CHECK_COUNT * 2) {
                        logger.error("doCheckProcess failed for [{}] time", count);
                        throw new CustomException(48322170L);
                    }
                    logger.info("Current progress is [{}], at count [{}]", InstallServers.getProgress(), count);

                    // 更新步骤执行百分比
                    updateStepPercent(InstallServers.getProgress());
                    // Reports the current install progress as the step percentage before each
                    // 10-second wait.
                    sleep(10 * 1000);
                    count++;
                }
            }
        }
    }

    /**
     * Reads the properties file, sets "management" and writes the whole file back. If reading
     * returns null, nothing is written and the status change is lost without an exception.
     */
    private void doModifyProperties(String status) {
        ManagementService managementService = new ManagementService();
        Properties prop = managementService.readProperties(ApplicationContext.getApplicationPath());
        if (prop == null) {
            logger.error("load properties error");
            return;
        }

        prop.setProperty("management", status);
        managementService.writeProperties(ApplicationContext.getApplicationPath(), prop);
    }

    /**
     * A null response from the password-change and session call is turned into error 48322169.
     */
    private void doGetSession() throws CustomException {
        DeploySessionService deploySessionService = new DeploySessionService();
        JSONObject resp = deploySessionService.modifyAndGetSession();
        if (resp == null) {
            logger.error("Modify password ERROR");
            throw new CustomException(48322169L);
        }
    }

    /**
     * Empties the server and log collections and resets progress, login and status. A later poll
     * therefore starts with a status that is neither success nor failure.
     */
    private void doClearMem() {
        InstallServers.removeAll();
        InstallServers.removeLogAll();
        InstallServers.setProgress(0);
        InstallServers.setIsLogin(false);
        InstallServers.setStatus("");
    }
}
