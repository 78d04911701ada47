/*
 * Handles a POST that starts or resumes the storage resource configuration phase for the cluster
 * identified by float_ip and cluster_name. newResource reads that phase's status from
 * ApplicationContext and returns at once if the phase already succeeded. Otherwise it records two
 * status updates through DeployStatusService, first marking the license import step done and then
 * marking a running step. It then hands the remaining work to an LLDTemplateResourceConfigThread
 * on the shared executor. The other three operations return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DeployStatusService;
import com.huawei.dm.tools.threads.DeployThread;
import com.huawei.dm.tools.threads.LLDTemplateResourceConfigThread;
import com.huawei.dm.tools.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 存储资源配置
 *
 */
@Restful(url = "/deployment/distribute_resource")
public class DistributeFsResourceOperator implements ResourceOperator {

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();

        JSONObject jsonObject = requestInfo.getRequestJsonObject();
        String clusterName = jsonObject.getString("cluster_name");
        String floatIp = jsonObject.getString("float_ip");
        // The status map is keyed by this combined float IP and cluster name plus the phase value,
        // and an entry must already exist under that key.
        String key = Utils.contactFileName(floatIp, clusterName);
        DeployStatus status = ApplicationContext.getDeployStatus().get(key + PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue());

        //部署结束
        if (status.getTotalStatus().equals(DeployStatusEnum.SUCCESS.getValue())) {
            return result;
        }

        // 更新状态为导入license结束 恢复快照之前
        Detail detail = new Detail();
        detail.setStatus(DeployStatusEnum.SUCCESS.getValue());
        detail.setStep(StepEnum.IMPORT_LICENSE.getValue());
        detail.setStepPercent(100);
        // Written before the running status, so the phase records the license import step at 100
        // percent before the next step is marked as running.
        DeployStatusService.updateStatus(floatIp, clusterName, PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue(), detail);

        updateRunDeployStatus(jsonObject);

        DeployThread deployThread = new LLDTemplateResourceConfigThread(floatIp, clusterName, requestInfo);
        // The configuration runs asynchronously, and the response is sent without waiting for the
        // thread.
        DeployThreadExecutors.EXECUTOR_SERVICE.execute(deployThread);

        return result;
    }

    private void updateRunDeployStatus(JSONObject jsonObject) {
        // 更新状态为运行中 执行恢复快照或重新关闭去重
        Detail detail = new Detail();
        // An absent or empty step field selects the close-deduplication step with order 2. Any
        // other value is used as the step name unchanged, and no order is set.
        if (StringUtils.isEmpty(jsonObject.getString("step"))) {
            // 如果没有传入step字段，设置重新关闭去重
            detail.setStep(StepEnum.CLOSE_DEDUPLICATION.getValue());
            detail.setOrder(2);
            detail.setStatus(DeployStatusEnum.RUNNING.getValue());
        } else {
            // 如果传入step字段，设置为传入的参数
            detail.setStep(jsonObject.getString("step"));
            detail.setStatus(DeployStatusEnum.RUNNING.getValue());
        }
        // In both branches this detail carries error code 0 and empty failure reason and
        // suggestion.
        detail.setErrorCode(0L);
        detail.setFailureReason("");
        detail.setSuggestion("");

        String floatIp = jsonObject.getString("float_ip");
        String clusterName = jsonObject.getString("cluster_name");
        DeployStatusService.updateStatus(floatIp, clusterName, PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue(), detail);
    }
}
