package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DeployStatusService;
import com.huawei.dm.tools.threads.DeployThread;
import com.huawei.dm.tools.threads.LLDTemplateDeployThread;
import com.huawei.dm.tools.threads.LLDTemplateResourceConfigThread;

import org.apache.commons.lang3.StringUtils;

/**
 * 忽略当前步骤
 *
 */
@Restful(url = "/deployment/deploy_ignore")
public class IgnoreDeployFsResourceOperator implements ResourceOperator {


    /**
     * 不支持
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
     * 不支持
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
     * 不支持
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
     * <忽略当前步骤，继续安装后续步骤>
     *
     * @param requestInfo 请求体
     * @return RestResult 空的结果
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        checkParam(jsonObject);
        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");
        String phase = jsonObject.getString("phase");
        String step = jsonObject.getString("step");
        Detail detail = new Detail();
        detail.setStepPercent(100);
        detail.setStep(step);
        detail.setStatus(DeployStatusEnum.IGNORE.getValue());
        DeployStatusService.updateStatus(floatIp, clusterName, phase, detail);
        StepEnum nextStep = StepEnum.getNextStep(step);
        if (nextStep != null) {
            Detail nextDetail = new Detail();
            nextDetail.setStep(nextStep.getValue());
            nextDetail.setStatus(DeployStatusEnum.RUNNING.getValue());
            DeployStatusService.updateStatus(floatIp, clusterName, phase, nextDetail);
            doContinue(floatIp, clusterName, phase, step, requestInfo);
        }
        return new RestResult();
    }

    private void checkParam(JSONObject body) {
        if (body == null) {
            throw new CustomException(48322128L);
        }

        String floatIp = body.getString("float_ip");
        String clusterName = body.getString("cluster_name");
        String phase = body.getString("phase");
        String step = body.getString("step");
        if (isAnyStringEmpty(floatIp, clusterName, phase) || !PhaseEnum.contains(phase)
            || !StepEnum.contains(step)) {
            throw new CustomException(48322128L);
        }
    }

    private boolean isAnyStringEmpty(String floatIp, String clusterName, String phase) {
        return StringUtils.isEmpty(floatIp) || StringUtils.isEmpty(clusterName) || StringUtils.isEmpty(phase);
    }

    private void doContinue(String floatIp, String clusterName, String phase, String step, RequestInfo requestInfo) {
        if (phase.equals(PhaseEnum.DEPLOYMENT_PHASE.getValue())
            && !step.equals(StepEnum.CREATE_CONTROL_CLUSTER.getValue())) {
            DeployThread deployThread = new LLDTemplateDeployThread(floatIp, clusterName, requestInfo);
            DeployThreadExecutors.EXECUTOR_SERVICE.execute(deployThread);
        } else if (phase.equals(PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue())
            && !step.equals(StepEnum.CONFIG_EDS_SERVICE.getValue())) {
            DeployThread resourceConfigThread = new LLDTemplateResourceConfigThread(floatIp, clusterName, requestInfo);
            DeployThreadExecutors.EXECUTOR_SERVICE.execute(resourceConfigThread);
        }
    }
}
