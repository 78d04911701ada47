/*
 * Runs the storage-pool creation step of configuring storage resources. handler() returns at once
 * when the displayed-step map marks CREATE_POOL as false; a missing entry counts as true.
 * Otherwise it runs doInit and doCheckSession, and refuses to continue if DM reports any running
 * task. It then asks DeployPoolService to create pools, passing in the names of pools that already
 * exist. The returned task ids are polled every 10 seconds until all succeed, one fails, or the
 * timeout passes. Errors are reported through dealException with a localized reason and
 * suggestion. A failed task's description is read from the DM task log in a locale taken from the
 * request headers.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.business.DeployCommonOperator;
import com.huawei.dm.tools.rest.service.DeployPoolService;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreatePoolHandler extends DeployManagerJobHandler {
    private static final Logger logger = LogManager.getLogger(CreatePoolHandler.class);

    /**
     * Supplies the error-message locale and, in getFailureDetails, the language headers.
     */
    private RequestInfo requestInfo;

    /**
     * 用户调用DM构造对象
     *
     * @param floatIp          DM IP
     * @param clusterName      DM 集群名称
     * @param requestInfo request
     */
    public CreatePoolHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);

        this.phase = PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue();
        this.step = StepEnum.CREATE_POOL.getValue();
        this.requestInfo = requestInfo;
    }

    @Override
    void handler() {
        try {
            // 0. 根据参数判断是否需要创建存储池,不创建则直接返回
            if (!ApplicationContext.getDisplayedStep().getOrDefault(StepEnum.CREATE_POOL.getStep(), true)) {
                logger.info("no need to create storage pool");
                return;
            }

            // 1. 初始化数据
            doInit();
            updateStepPercent(10);

            // 2. 校验session是否有效
            doCheckSession();

            // 3. 校验是否存在正在执行的任务
            checkExistTask();
            updateStepPercent(30);

            // 4. 创建存储池
            doCreatePool();

        } catch (CustomException e) {
            logger.error("CreatePool Handler failed");

            String reason = e.getErrorMessage();
            String suggestion = e.getSuggestion();
            logger.info("reason: {},suggestion {}", reason, suggestion);

            // Missing reason or suggestion is filled separately from the catalog entry for the
            // error id. Text already present on the exception is kept.
            if (requestInfo != null && requestInfo.getRequest() != null) {
                if (StringUtils.isNULLStr(reason) || StringUtils.isNULLStr(suggestion)) {
                    ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);

                    reason = StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason() : e.getErrorMessage();
                    suggestion = StringUtils.isNULLStr(e.getSuggestion()) ? errMsg.getSuggestion() : e.getSuggestion();
                }
            }

            dealException(e.getErrorId(), reason, suggestion);

            throw e;
        } catch (Exception e) {
            // Non-CustomException failures are reported under Constants.DEFALT_CODE and rethrown
            // as a CustomException with that code.
            logger.error("unknown exception: {}, {}", e.getStackTrace(), e.getCause());

            ErrorMessage errMsg =
                    ErrorMessageManager.getInstance().getErrorMessage(Constants.DEFALT_CODE, requestInfo);
            dealException(Constants.DEFALT_CODE, errMsg.getReason(), errMsg.getSuggestion());

            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE);
        }
    }

    /**
     * 查询当前存储池相关的任务，如果有任务正在执行，则本次创建存储池任务被拒绝
     */
    private void checkExistTask() {
        doCheckSession();

        // 调用deployManager查询任务状态
        String key = Utils.contactFileName(floatIp, clusterName);
        DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
        JSONObject resp = RestConnect.getInstance()
            .getJSONResp(floatIp, "/dsware/service/task/queryTaskInfo", deploySession);
        logger.info("query fsm pool task result: {}", resp);

        // Any running task blocks pool creation, whatever its type, with error 37000212. A null or
        // empty taskInfo list lets creation go ahead.
        if (String.valueOf(0).equals(resp.getString("result"))) {
            // 查看状态
            JSONArray taskArray = resp.getJSONArray("taskInfo");
            if (taskArray == null || taskArray.size() <= 0) {
                return;
            }

            for (Object obj : taskArray) {
                String taskStatus = ((JSONObject) obj).getString("taskStatus");
                // 校验状态，有一条running状态的都会报错
                if ("running".equals(taskStatus)) {
                    logger.error("exist running create pool task.");
                    throw new CustomException(37000212L);
                }
            }
        } else {
            logger.info("query fsm pool task failed.");
            // If the response's errorCode cannot be read as a long, 37000212 is used instead.
            long errorCode =
                    StringUtils.str2Long(resp.getString("errorCode"), 37000212L);

            throw new CustomException(errorCode, resp.getString("description"), resp.getString("suggestion"));
        }
    }

    private void doCreatePool() throws CustomException {
        // 1. 构造存储池
        DeployPoolService deployPoolService = new DeployPoolService();
        List<String> poolNameList = queryExistPoolName();
        // The returned ids are the DM tasks to wait for. A null or empty list means nothing was
        // submitted, and the step ends without polling.
        List<Integer> tasks = deployPoolService.createPool(fusionStorage, poolNameList);

        if (CollectionUtils.isEmpty(tasks)) {
            logger.info("no task need execute.");
            return;
        }

        doCheckTaskStatus(tasks);
    }

    private List<String> queryExistPoolName() {
        JSONArray allPool = queryAllPool(fusionStorage);
        List<String> poolNameList = new ArrayList<>();

        // A null or empty pool query gives an empty list, never null.
        if (allPool == null || allPool.size() <= 0) {
            return poolNameList;
        }

        String poolName;
        for (int i = 0; i < allPool.size(); i++) {
            JSONObject obj = allPool.getJSONObject(i);
            poolName = obj.getString("poolName");
            poolNameList.add(poolName);
        }

        logger.info("all pool name is {}", poolNameList);

        return poolNameList;
    }

    /**
     * Polls until every id in tasks has succeeded. The list is changed in place as ids complete,
     * so it must be mutable.
     */
    private void doCheckTaskStatus(List<Integer> tasks) {
        int count = 0;

        // session是否过期会影响结果，需要再次检查
        String key = Utils.contactFileName(floatIp, clusterName);
        DeployCommonOperator deployCommonOperator = null;
        JSONArray jsonArray;
        doCheckSession();

        deployCommonOperator = new DeployCommonOperator();

        logger.info("create storage pool task id is {}, storage pool size is {}", tasks,
            fusionStorage.getVirtualStoragePoolMap().size());
        // The number of polls grows with the pool count. With 2 pools, timeout is 4320 and the
        // loop runs up to 4321 times, about 12 hours at 10 seconds each.
        int timeout = 1440 * (1 + fusionStorage.getVirtualStoragePoolMap().size());
        while (count <= timeout) {
            // The session is re-checked on every poll, and the DeploySession is read from the map
            // afterwards so the current one is used.
            deployCommonOperator.checkSession(floatIp, clusterName);

            DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
            JSONObject resp = RestConnect.getInstance()
                .getJSONResp(floatIp, "/dsware/service/task/queryTaskInfo", deploySession);
            logger.info("query fsm create pool result: {}", resp);

            // A result other than "0" is not an error here. It only counts as a poll with no
            // progress.
            if (resp.getString("result").equals(String.valueOf(0))) {
                // 查看status
                jsonArray = resp.getJSONArray("taskInfo");

                for (Object obj : jsonArray) {
                    String taskStatus = ((JSONObject) obj).getString("taskStatus");

                    checkTaskInfoResult(tasks, (JSONObject) obj, taskStatus);
                }
            }

            // The loop ends as soon as every submitted task id has been removed as successful.
            if (tasks.isEmpty()) {
                logger.info("create all pool success");

                return;
            }

            logger.info("Current count [{}]", count);

            sleep(10000);

            count++;
        }

        logger.error("doCheckProcess failed for [{}] time", count);

        throw new CustomException(48322170L);
    }

    /**
     * Entries for task ids not in the list are ignored. A "failed" status calls getFailureDetails,
     * which throws a CustomException with the log's details.
     */
    private void checkTaskInfoResult(List<Integer> tasks, JSONObject obj, String taskStatus) {
        if (tasks.contains(obj.getInteger("taskId"))) {
            if (taskStatus.equals("failed")) {
                logger.error("create pool failed");

                getFailureDetails(obj.getInteger("taskId"));
                throw new CustomException(48322170L);
            } else if (taskStatus.equals("success")) {
                logger.info("create pool");
                // getInteger returns an Integer, so remove(Object) is chosen and the id value is
                // removed. An int would instead remove by index.
                tasks.remove(obj.getInteger("taskId"));
            } else {
                logger.info("creat pool not finished");
            }
        }
    }

    private void getFailureDetails(int taskId) {
        DeployCommonOperator deployCommonOperator = new DeployCommonOperator();
        deployCommonOperator.checkSession(floatIp, clusterName);
        String url = "/dsware/service/task/queryTaskLogInfo" + "?taskId=" + taskId;
        String languageString = "";
        // The "language" header is tried first and "Accept-Language" second. "zh-CN" or a missing
        // header gives zh_CN, while "en-US" gives en_US.
        if (requestInfo.getRequest() != null) {
            languageString = requestInfo.getRequest().getHeader("language");
            if (StringUtils.isNULLStr(languageString)) {
                languageString = requestInfo.getRequest().getHeader("Accept-Language");
            }
        }
        if (StringUtils.isNULLStr(languageString) || languageString.contains("zh")) {
            url += "&locale=zh_CN";
        } else {
            url += "&locale=en_US";
        }

        // 调用deployManager查询任务状态
        String key = Utils.contactFileName(floatIp, clusterName);
        DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
        JSONObject response = RestConnect.getInstance().getJSONResp(floatIp, url, deploySession);

        // A task log query whose result is not "0" fails with 48322211.
        if (!response.getString("result").equals(String.valueOf(0))) {
            throw new CustomException(48322211L);
        }

        parseTaskLogInfo(response);
    }

    /**
     * The first log entry with status "failed" supplies the error code and description. The
     * suggestion comes from the catalog for that code, or from 48322211 when that entry has no
     * suggestion. With no failed entry, 48322211 is thrown.
     */
    private void parseTaskLogInfo(JSONObject response) {
        JSONArray jsonArray = response.getJSONArray("taskLogList");

        for (Object obj : jsonArray) {
            String taskStatus = ((JSONObject) obj).getString("status");

            if ("failed".equals(taskStatus)) {
                String des = ((JSONObject) obj).getString("description");
                Long errorCode = ((JSONObject) obj).getLong("errorCode");

                ErrorMessage errMsg =
                        ErrorMessageManager.getInstance().getErrorMessage(errorCode.longValue(), requestInfo);

                if (StringUtils.isNULLStr(errMsg.getSuggestion())) {
                    errMsg = ErrorMessageManager.getInstance().getErrorMessage(48322211L, requestInfo);
                }

                throw new CustomException(errorCode.longValue(), des, errMsg.getSuggestion());
            }
        }

        throw new CustomException(48322211L);
    }
}
