/*
 * Queries the deploy manager REST interfaces at the float IP of a FusionStorage entry. It can poll
 * one task until it reports success or failure, and it can fetch node tasks, the task log of one
 * node, deploy servers and cluster servers. Every call first ensures a session through
 * DeploySessionService. It then reads the DeploySession from ApplicationContext under a key that
 * Utils.contactFileName builds from the float IP and cluster name, and passes that session to
 * RestConnect. Result codes other than zero become CustomException; all methods except
 * doCheckTaskStatus take the FusionStorage from the first stored template.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.business.DeployCommonOperator;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A stateless singleton obtained through getInstance; the constructor is private.
 */
public class TaskService {
    private static final Logger logger = LogManager.getLogger(TaskService.class);

    private static final TaskService INSTANCE = new TaskService();

    private TaskService() {
    }

    public static TaskService getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks until the task with taskId reports success, polling queryTaskInfo every 10 seconds.
     * count is checked before each poll, so with timeout 1440 the loop makes up to 1441 queries,
     * with about 4 hours of sleeping, before it throws CustomException. A task reported as failed
     * throws at once through checkTaskInfoResult.
     */
    public void doCheckTaskStatus(int taskId, FusionStorage fusionStorage) {
        int count = 0;
        doCheckSession(fusionStorage);
        DeployCommonOperator deployCommonOperator = new DeployCommonOperator();
        logger.info("task ids is {}, ", taskId);
        // 等待时间
        int timeout = 1440;
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        while (true) {
            if (count > timeout) {
                logger.error("doCheckProcess failed for [{}] time", count);
                throw new CustomException(48322170L);
            }
            // The session is checked again on every poll and only then read from
            // ApplicationContext, so a long wait uses the session as it stands after this check,
            // not the one fetched before the loop.
            deployCommonOperator.checkSession(floatIp, clusterName);
            DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
            JSONObject resp = RestConnect.getInstance().getJSONResp(floatIp, "/dsware/service/task/queryTaskInfo",
                    deploySession);
            logger.info("query task result: {}", resp);
            // Only a result of "0" leads to inspecting taskInfo; any other result is just logged
            // and retried after the sleep.
            if (resp.getString("result").equals(String.valueOf(0))) {
                JSONArray jsonArray = resp.getJSONArray("taskInfo");
                if (checkEachTask(taskId, jsonArray)) {
                    return;
                }
            }
            logger.info("Current count is [{}]", count);
            sleep(10000);
            count++;
        }
    }

    /**
     * Returns true as soon as an entry for taskId is in success state. Entries that are not JSON
     * objects are logged and skipped, and an empty array yields false, so polling continues.
     */
    private boolean checkEachTask(int taskId, JSONArray jsonArray) {
        JSONObject jsonObject;
        for (Object obj : jsonArray) {
            jsonObject = null;
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            } else {
                logger.error("cannot parse object as json object");
                continue;
            }
            String taskStatus = jsonObject.getString("taskStatus");
            if (checkTaskInfoResult(taskId, jsonObject, taskStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves as the poll interval in milliseconds; an interrupt is logged and the method returns,
     * so the caller carries on counting.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.error("doCheckProcess InterruptedException");
        }
    }

    /**
     * Entries with a different taskId return false. For the matching entry, "failed" throws
     * CustomException and "success" returns true; any other status is logged and returns false, so
     * the next poll looks again.
     */
    private boolean checkTaskInfoResult(int taskId, JSONObject obj, String taskStatus) {
        if (taskId == obj.getInteger("taskId")) {
            if ("failed".equals(taskStatus)) {
                logger.error("task {} failed", taskId);
                throw new CustomException(48322169L);
            } else if ("success".equals(taskStatus)) {
                logger.info("task {} success", taskId);
                return true;
            } else {
                logger.info("task {} not finished", taskId);
            }
        }
        return false;
    }

    /**
     * Runs before each request so that ApplicationContext holds a DeploySession under the cluster
     * key; a CustomException from getSession propagates to the caller.
     */
    private void doCheckSession(FusionStorage fusionStorage) throws CustomException {
        DeploySessionService deploySessionService = new DeploySessionService();
        deploySessionService.getSession(fusionStorage);
    }

    /**
     * type must be "agent" or "all" before it is appended to the query string; anything else,
     * including null, throws CustomException.
     */
    public JSONObject getDeployServiceTask(String type) throws CustomException {
        if (!"agent".equals(type) && !"all".equals(type)) {
            logger.error("wrong type: {}", type);
            throw new CustomException(37000212L);
        }
        FusionStorage fusionStorage = getFusionstorage();
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        doCheckSession(fusionStorage);
        // 调用/deploy_service_task接口获取节点任务
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp,
                "/api/v2/deploy_manager/deploy_service_task?service_type=" + type,
                ApplicationContext.getDeploySession().get(key));
        // A code other than zero becomes the thrown exception's code via StringUtils.str2Long,
        // with 37000212L given as its default, and the response's description and suggestion are
        // kept.
        if (!resp.getResult().getCode().equals(String.valueOf(0))) {
            logger.error("failed to call /deploy_service_task, resp code is {}", resp.getResult().getCode());
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 37000212L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
        // The data is serialized and parsed again to return a fastjson JSONObject.
        return JSONObject.parseObject(JSONObject.toJSONString(resp.getData()));
    }

    /**
     * 获取单个节点日志详细
     */
    public JSONObject getDeployServiceTaskLog(String ip) throws CustomException {
        // Only a valid IPv4 or IPv6 address is accepted as the value placed in the query string.
        if (!Utils.isValidIPV4(ip) && !Utils.isValidIPV6(ip)) {
            logger.error("wrong ip: {}", ip);
            throw new CustomException(37000212L);
        }
        FusionStorage fusionStorage = getFusionstorage();
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        doCheckSession(fusionStorage);
        // 调用/deploy_service_task_log接口获取单个节点日志详情
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp,
                "/api/v2/deploy_manager/deploy_service_task_log?management_internal_ip=" + ip,
                ApplicationContext.getDeploySession().get(key));
        if (!resp.getResult().getCode().equals(String.valueOf(0))) {
            logger.error("failed to call /deploy_service_task_log, resp code is {}",
                    resp.getResult().getCode());
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 37000212L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
        return JSONObject.parseObject(JSONObject.toJSONString(resp.getData()));
    }

    /**
     * Uses the same request pattern as getDeployServiceTask, but the data is parsed as a
     * JSONArray. The literal comes first in the code check, so a null code counts as failure.
     */
    public JSONArray getDeployServers() throws CustomException {
        FusionStorage fusionStorage = getFusionstorage();
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        doCheckSession(fusionStorage);
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp, "/api/v2/deploy_manager/servers",
                ApplicationContext.getDeploySession().get(key));
        if (!(String.valueOf(0)).equals(resp.getResult().getCode())) {
            logger.error("failed to call /deploy_manager/servers, resp code is {}", resp.getResult().getCode());
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 37000212L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
        return JSONArray.parseArray(JSONObject.toJSONString(resp.getData()));
    }

    /**
     * Reads the cluster's server list from /api/v2/cluster/servers with the same session and error
     * handling as getDeployServers.
     */
    public JSONArray getClusterServers() throws CustomException {
        FusionStorage fusionStorage = getFusionstorage();
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        doCheckSession(fusionStorage);
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp, "/api/v2/cluster/servers",
                ApplicationContext.getDeploySession().get(key));
        if (!(String.valueOf(0)).equals(resp.getResult().getCode())) {
            logger.error("failed to call /cluster/servers, resp code is {}", resp.getResult().getCode());
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 37000212L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
        return JSONArray.parseArray(JSONObject.toJSONString(resp.getData()));
    }

    /**
     * Takes the first FusionStorage of the first template in ApplicationContext; a null list or a
     * null first entry throws CustomException.
     */
    private FusionStorage getFusionstorage() {
        List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0)
                .getFusionStorage();
        if (fusionStorages != null && fusionStorages.get(0) != null) {
            return fusionStorages.get(0);
        }
        logger.error("cannot fetch fusionstorage from memory");
        throw new CustomException(37000212L);
    }
}
