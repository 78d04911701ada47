/*
 * Deploys storage software (service type "all") to the storage nodes through the deploy manager
 * REST API, then waits until the nodes report they are in the cluster. handler() runs the
 * inherited init, session check and storage-node init steps, reporting 20, 40 and 65 percent, then
 * reads the current deploy task status. An empty status leads to a check of each node's action
 * phase, "failure" calls the retry endpoint, and "executing" waits on the existing task. Any other
 * status goes straight to the join check. Every request uses the deploy session stored in
 * ApplicationContext under the key built by Utils.contactFileName(floatIp, clusterName).
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.BlockNodeActionPhase;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeployStorageSoftwareHandler extends DeployManagerJobHandler {

    private static final Logger logger = LogManager.getLogger(DeployStorageSoftwareHandler.class);

    private RequestInfo requestInfo;

    public DeployStorageSoftwareHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        this.phase = PhaseEnum.DEPLOYMENT_PHASE.getValue();
        this.step = StepEnum.DEPLOY_STORAGE_SOFTWARE.getValue();
        // Sent as the service_type query parameter when doRetry reads the deploy task.
        this.type = "all";
        this.requestInfo = requestInfo;
    }

    @Override
    void handler() {
        try {
            // 初始化
            doInit();

            // 步骤执行百分比20
            updateStepPercent(20);

            // 检查会话
            doCheckSession();

            // 步骤执行百分比40
            updateStepPercent(40);

            // 初始化存储节点
            doInitStorageNode();

            // 步骤执行百分比65
            updateStepPercent(65);

            // Empty means no deploy task status exists yet. Other values are matched
            // case-insensitively against DeployStatusEnum below.
            String status = doRetry();
            if (StringUtils.isEmpty(status)) {
                doCheckActionPhase();
            } else {
                if (status.equalsIgnoreCase(DeployStatusEnum.FAILURE.getValue())) {
                    doInstallSoftware("/api/v2/deploy_manager/deploy_service/retry");
                } else if (status.equalsIgnoreCase(DeployStatusEnum.EXECUTING.getValue())) {
                    String name = Utils.contactFileName(floatIp, clusterName);
                    doCheckProcess(ApplicationContext.getDeploySession().get(name));
                }
            }

            // 步骤执行百分比80
            updateStepPercent(80);

            // 检测存储节点加入集群状态
            doGetJoinClusterStatus();

            // 步骤执行百分比90
            updateStepPercent(90);

        } catch (CustomException e) {
            logger.error("Deploy Storage Software Handler Failure");
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
            String reason = com.huawei.dm.tools.utils.StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason()
                : e.getErrorMessage();

            String suggestion = com.huawei.dm.tools.utils.StringUtils.isNULLStr(e.getSuggestion()) ?
                errMsg.getSuggestion() : e.getSuggestion();
            dealException(e.getErrorId(), reason, suggestion);
            throw e;
        } catch (Exception e) {
            // Exceptions other than CustomException are reported and rethrown with
            // Constants.DEFALT_CODE and its catalogue reason.
            logger.error("unknown exception: {}, {}", e.getStackTrace(), e.getCause());
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                .getErrorMessage(Constants.DEFALT_CODE, requestInfo);
            dealException(Constants.DEFALT_CODE, errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE);
        }
    }

    /**
     * Only queries the deploy task and does not retry anything. A result code of "0" returns
     * task_status, or "" when the field is missing or empty. Any other code throws 48322169.
     */
    private String doRetry() {
        String name = Utils.contactFileName(floatIp, clusterName);
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp,
            "/api/v2/deploy_manager/deploy_service_task" + "?service_type=" + type,
            ApplicationContext.getDeploySession().get(name));
        if (resp.getResult().getCode().equals(String.valueOf(0))) {
            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(resp.getData()));
            if (StringUtils.isEmpty(jsonObject.getString("task_status"))) {
                return "";
            } else {
                return jsonObject.getString("task_status");
            }
        } else {
            logger.error("deploy agent software failed");
            throw new CustomException(48322169L);
        }
    }

    /**
     * 检查节点下发状态
     */
    private void doCheckActionPhase() {
        // 获取存储节点下发信息
        String name = Utils.contactFileName(floatIp, clusterName);
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp, "/api/v2/deploy_manager/servers",
            ApplicationContext.getDeploySession().get(name));

        if (resp.getResult().getCode().equals(String.valueOf(0))) {

            // Response data is reserialized and parsed into BlockNodeInfo objects, keeping only
            // nodes whose role contains "storage".
            List<BlockNodeInfo> deployNodes = JSON.parseArray(JSONObject.toJSONString(resp.getData()),
                BlockNodeInfo.class)
                .stream()
                .filter(node -> node.getRole().contains("storage"))
                .collect(Collectors.toList());

            // Nodes are grouped by action phase so each branch below can check whether every
            // storage node shares one phase.
            Map<Integer, List<BlockNodeInfo>> groupMp = deployNodes.stream()
                .collect(Collectors.groupingBy(BlockNodeInfo::getActionPhase));

            // Example with 3 storage nodes: all 3 at NOTIFY_NMS_OTHER_SUCCESS skips deployment,
            // and all 3 at NOTIFY_NMS_FSA_SUCCESS starts it. A 2/1 mix throws 37000212, as does an
            // empty node list, because isNotEmpty fails.
            if (CollectionUtils.isNotEmpty(groupMp.get(BlockNodeActionPhase.NOTIFY_NMS_OTHER_SUCCESS.getValue()))
                && groupMp.get(BlockNodeActionPhase.NOTIFY_NMS_OTHER_SUCCESS.getValue()).size() ==
                deployNodes.size()) {
                logger.info("all node notify nms cluster success, skip deploy phase");
            } else if (CollectionUtils.isNotEmpty(groupMp.get(BlockNodeActionPhase.NOTIFY_NMS_FSA_SUCCESS.getValue()))
                && groupMp.get(BlockNodeActionPhase.NOTIFY_NMS_FSA_SUCCESS.getValue()).size() == deployNodes.size()) {
                // 所有节点结果都为notify nms success，下发agent软件
                logger.info("start to deploy agent software");
                doInstallSoftware("/api/v2/deploy_manager/deploy_service");
            } else {
                logger.error("current node action phase is inconsistent with task status");
                throw new CustomException(37000212L);
            }
        } else {
            logger.error("doCheckActionPhase failed [{},{}]", resp.getResult().getCode(),
                resp.getResult().getDescription());

            // A non-numeric response code falls back to 37000212, and the REST description and
            // suggestion become the error's reason and suggestion.
            long errorCode = com.huawei.dm.tools.utils.StringUtils.
                str2Long(resp.getResult().getCode(), 37000212L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
    }

    /**
     * Polls /api/v2/cluster/servers every 10 seconds until the count of servers with in_cluster
     * true equals the size of the inherited blockNodeInfos list.
     */
    private void doGetJoinClusterStatus() {
        String name = Utils.contactFileName(floatIp, clusterName);
        DeploySession session = ApplicationContext.getDeploySession().get(name);
        RestfulRespBuilder resp;
        int count = 0;
        int baseNum = TimeoutConfigUtil.getInstance().getInstallStorageTimeout();
        // The poll budget grows by one timeout unit for every 20 stored storage nodes. With 45
        // nodes and a base of 30, that gives (45/20 + 1) * 30 = 90, so the loop throws after count
        // passes 90.
        int checkCount = (ApplicationContext.getStorageNodes().get(name).size() / 20 + 1) * baseNum;
        while (true) {
            resp = RestConnect.getInstance().get(floatIp, "/api/v2/cluster/servers", session);
            if (!resp.getResult().getCode().equals(String.valueOf(0))) {
                logger.error("doGetJoinClusterStatus fail [{}]",
                    resp.getResult().getCode() + "," + resp.getResult().getDescription());

                long errorCode = com.huawei.dm.tools.utils.StringUtils
                    .str2Long(resp.getResult().getCode(), 37000212L);
                throw new CustomException(errorCode,
                    resp.getResult().getDescription(), resp.getResult().getSuggestion());
            }
            JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(resp.getData()));
            // A single server with in_cluster explicitly false fails at once with 48322198.
            // Servers without the field count neither for nor against.
            if (jsonArray.stream().anyMatch(
                obj -> ((JSONObject) obj).get("in_cluster") != null && !((JSONObject) obj).getBoolean("in_cluster"))) {
                logger.error("doGetJoinClusterStatus fail [{}]", jsonArray.toJSONString());
                throw new CustomException(48322198L);
            }
            long total = jsonArray.stream().filter(
                obj -> ((JSONObject) obj).get("in_cluster") != null
                    && ((JSONObject) obj).getBoolean("in_cluster")
            ).count();
            // The target is blockNodeInfos.size(), while the poll budget above is sized from
            // ApplicationContext.getStorageNodes().
            if (total == blockNodeInfos.size()) {
                logger.info("doGetJoinClusterStatus success");
                break;
            }
            // Throws 48322199 once the poll budget is used up without every node joining.
            if (count > checkCount) {
                logger.error("doGetJoinClusterStatus failed for [{}] time", count);
                throw new CustomException(48322199L);
            }
            logger.info("doGetJoinClusterStatus is running, at count [{}]", count);
            sleep(10 * 1000);
            count++;
        }
    }

}
