/*
 * Exposes the install task through two operations: a POST that hands the request JSON to
 * InstallService.doInstall, and a GET that reports progress from the static InstallServers state.
 * The GET builds one JSON object with progress, task_status, action_list and deploy_mode. It adds
 * error_info only when there are logs and the status is failure. Modify and delete return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.TaskLog;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.InstallService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 获取安装任务的进度和执行步骤；启动安装任务
 *
 */
@Restful(url = "/deployment/deploy_service_task")
public class ExecuteInstallResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(ExecuteInstallResourceOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject progress = new JSONObject();
        progress.put("progress", InstallServers.getProgress());
        progress.put("task_status", InstallServers.getStatus());

        // action_list is always present in the response and stays an empty array when there are no
        // logs.
        JSONArray array = new JSONArray();

        List<TaskLog> logs = InstallServers.getLogs();
        if (logs != null && !logs.isEmpty()) {
            for (TaskLog log : logs) {
                JSONObject logsObj = new JSONObject();

                logsObj.put("action_type", log.getActionType());
                logsObj.put("management_ip", log.getManagerIP());
                logsObj.put("action_time", log.getTime());
                logsObj.put("component_name", log.getComponentName());
                logsObj.put("action_status", log.getActionStatus());
                array.add(logsObj);
            }

            // error_info is added only inside the non-empty log branch, so a failure status with
            // no logs carries no error details.
            if ("failure".equals(InstallServers.getStatus())) {
                JSONObject logsObj = new JSONObject();
                // 获取用户使用的语言
                String languageString = requestInfo.getRequest().getHeader("language");
                if (languageString == null) {
                    languageString = requestInfo.getRequest().getHeader("Accept-Language");
                }
                boolean isSameLanguage = true;
                // equalsIgnoreCase decides which text set is returned. With a stored language of
                // en, a header of EN gives the same-language reason and suggestion. A header of
                // zh, or no header at all, gives the alternate-language ones.
                if (!InstallErrorInfo.getInstance().getLanguageString().equalsIgnoreCase(languageString)) {
                    // 如果语言不相同
                    isSameLanguage = false;
                }
                logsObj.put("error_code", InstallErrorInfo.getInstance().getErrorCode());
                logsObj.put("reason", isSameLanguage
                    ? InstallErrorInfo.getInstance().getReason() : InstallErrorInfo.getInstance().getDiffLanReason());
                logsObj.put("suggestion", isSameLanguage
                    ? InstallErrorInfo.getInstance().getSuggestion() : InstallErrorInfo.getInstance().getDiffLanSuggestion());
                progress.put("error_info", logsObj);
            }
        }

        progress.put("action_list", array);
        progress.put("deploy_mode", InstallServers.getDeployMode());

        RestResult result = new RestResult();
        result.setJson(progress);
        LOGGER.info("deploy status is [{}]", progress.get("task_status"));
        return result;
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

        JSONObject json = requestInfo.getRequestJsonObject();

        InstallService installService = new InstallService();
        // Whatever doInstall does, the response is an empty RestResult; progress is read back
        // through getResource.
        installService.doInstall(requestInfo, json);
        return result;
    }
}
