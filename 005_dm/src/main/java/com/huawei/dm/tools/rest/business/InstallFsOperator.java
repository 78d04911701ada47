package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.DeployModeEnum;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.Template;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DeployModeService;
import com.huawei.dm.tools.rest.service.DeployStatusService;
import com.huawei.dm.tools.threads.DeployThread;
import com.huawei.dm.tools.threads.LLDTemplateDeployThread;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Create&Start LLD Template Fs Deployment
 *
 **/
@Restful(url = "/deployment/deploy")
public class InstallFsOperator extends DeployCommonOperator implements ResourceOperator {
    private static final Logger logger = LogManager.getLogger(InstallFsOperator.class);

    /**
     * 获取指令
     *
     * @param requestInfo 请求信息
     * @return null
     * @throws RestException 自定义异常信息
     */

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * 修改指令
     *
     * @param requestInfo 请求信息
     * @return null
     * @throws RestException 自定义异常信息
     */


    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * 删除指令
     *
     * @param requestInfo 请求信息
     * @return null
     * @throws RestException 自定义异常信息
     */


    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * 部署集群
     *
     * @param requestInfo 请求信息
     * @return 空的结果
     * @throws RestException 自定义异常信息
     */


    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        // check parameters
        checkParam(jsonObject, requestInfo);
        // check template
        checkTemplate(jsonObject);
        // check running fs deploy
        checkRunningDeploy(jsonObject);
        try {
            if (StringUtils.isEmpty(jsonObject.getString("step"))) {
                logger.info("start init deploy status");
                // store deploy mode
                initDeployMode(jsonObject);
                // store deploy status
                initDeployStatus(jsonObject);
            }
            String clusterName = jsonObject.getString("cluster_name");
            String floatIp = jsonObject.getString("float_ip");
            String key = Utils.contactFileName(floatIp, clusterName);
            if (ApplicationContext.getDeployStatus().get(key
                    + PhaseEnum.DEPLOYMENT_PHASE.getValue()).getTotalStatus().equals(DeployStatusEnum.SUCCESS.getValue())) {
                return result;
            }
            updateRunDeployStatus(jsonObject);
            DeployThread deployThread = new LLDTemplateDeployThread(floatIp, clusterName, requestInfo);
            DeployThreadExecutors.EXECUTOR_SERVICE.execute(deployThread);
        } catch (Exception e) {
            logger.error("InstallFsOperator execute error", e);
            throw new CustomException(37000212L);
        }
        return result;
    }

    private void updateRunDeployStatus(JSONObject jsonObject) {
        Detail detail = new Detail();
        if (StringUtils.isEmpty(jsonObject.getString("step"))) {
            logger.info("start init step info for first install.");
            detail.setStep(StepEnum.DEPLOY_PRECHECK.getValue());
            detail.setOrder(1);
            detail.setStatus(DeployStatusEnum.RUNNING.getValue());
        } else {
            logger.info("start reinstall at step [{}].", jsonObject.getString("step"));
            detail.setStep(jsonObject.getString("step"));
            detail.setStatus(DeployStatusEnum.RUNNING.getValue());
        }
        detail.setErrorCode(0L);
        detail.setFailureReason("");
        detail.setSuggestion("");
        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");
        DeployStatusService.updateStatus(floatIp, clusterName, PhaseEnum.DEPLOYMENT_PHASE.getValue(), detail);
    }

    private void initDeployMode(JSONObject jsonObject) {
        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");
        String minimal = jsonObject.getString("deploy_mode");
        DeployModeService deployModeService = new DeployModeService();
        deployModeService.removeMode();
        deployModeService.storeMode(floatIp, clusterName, minimal);
    }

    private void initDeployStatus(JSONObject jsonObject) {
        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");
        DeployStatusService.storeStatus(floatIp, clusterName, "");
    }

    private void checkParam(JSONObject body, RequestInfo requestInfo) {
        if (body == null) {
            logger.error("request body is empty.");
            throw new CustomException(48322128L);
        }

        String floatIp = body.getString("float_ip");
        String clusterName = body.getString("cluster_name");
        String minimal = body.getString("deploy_mode");
        logger.info("float_ip = {}, cluster_name = {}, minimal = {}", floatIp, clusterName, minimal);
        if (StringUtils.isEmpty(floatIp) || StringUtils.isEmpty(clusterName)
                || StringUtils.isEmpty(minimal)) {
            throw new CustomException(48322128L);
        }

        if (minimal.equals(DeployModeEnum.MINI_MODE.getValue())) {
            List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0)
                    .getFusionStorage();
            List<String> names = new ArrayList<>();
            fusionStorages.stream().forEach(fusionStorage -> {
                names.add(fusionStorage.getFloatIp() + "," + fusionStorage.getClusterName());
            });
            logger.info("template fusionStorages is {}", names);
            Optional<FusionStorage> opt = fusionStorages.stream()
                    .filter(fs -> fs.getClusterName().equals(clusterName) && fs.getFloatIp().equals(floatIp))
                    .findFirst();
            if (!opt.isPresent()) {
                ErrorMessage errMsg = ErrorMessageManager.getInstance()
                        .getErrorMessage(48322196L, requestInfo);
                String reason = errMsg.getReason();
                reason = reason.replace("{0}", clusterName);
                reason = reason.replace("{1}", floatIp);
                throw new CustomException(reason, 48322196L);
            }
        }
    }

    private void checkRunningDeploy(JSONObject body) {
        if (StringUtils.isEmpty(body.getString("step"))
                && !CollectionUtils.isEmpty(ApplicationContext.getDeployStatus().entrySet())) {
            for (Map.Entry<String, DeployStatus> entry : ApplicationContext.getDeployStatus().entrySet()) {
                if (entry.getValue().getTotalStatus().equals(DeployStatusEnum.WAITING.getValue())) {
                    logger.error("There are RunningDeploy {}", ApplicationContext.getDeployStatus().keySet().toString());
                    throw new CustomException(48322175L);
                }
            }
        }
    }
}
