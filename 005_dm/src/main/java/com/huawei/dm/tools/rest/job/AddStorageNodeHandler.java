/*
 * Adds storage nodes to a cluster through the deploy manager's REST API as one ordered deployment
 * step. handler() runs a fixed chain and reports progress after each stage. The stages are
 * inherited setup and session checks, removal of storage nodes the deploy manager already lists, a
 * parallel connection check for every requested node, registration of the nodes, polling until
 * every node reports clouda deployment success, then software install and BMC password sync. Every
 * REST call uses the DeploySession stored in ApplicationContext under the key built from floatIp
 * and clusterName. The requested nodes come from the inherited blockNodeInfos list. Any failure is
 * recorded and rethrown as a CustomException.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.BlockNodeActionPhase;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddStorageNodeHandler extends DeployManagerJobHandler {
    private static final Logger logger = LogManager.getLogger(AddStorageNodeHandler.class);

    /**
     * Read once when the class loads. Each future wait in this class uses it as a number of
     * minutes, applied to one node at a time.
     */
    private static final int HTTP_TIME_OUT = TimeoutConfigUtil.getInstance().getHttpTimeout();

    /**
     * Used only to look up catalog error text when a failure is reported.
     */
    private RequestInfo requestInfo;

    public AddStorageNodeHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        this.phase = PhaseEnum.DEPLOYMENT_PHASE.getValue();
        this.step = StepEnum.ADD_STORAGE_NODE.getValue();
        this.type = "agent";
        this.requestInfo = requestInfo;
    }

    /**
     * Stages run strictly in order, and a stage that throws skips every later one, so the
     * percentage stays at the last value set. A CustomException keeps its own error id. Anything
     * else, such as a NullPointerException from an unexpected response, is reported under
     * 37000212. Both paths rethrow, so the caller sees the failure.
     */
    @Override
    void handler() {
        logger.info("http timeout = {}", HTTP_TIME_OUT);
        try {
            doInit();
            updateStepPercent(10);
            doCheckSession();
            updateStepPercent(20);
            doInitStorageNode();
            updateStepPercent(30);
            cleanInstallStorageNode();
            updateStepPercent(40);
            doCheckNode();
            updateStepPercent(50);
            doAddNode();
            updateStepPercent(60);
            doInstallClouda();
            updateStepPercent(65);
            doInstallSoftware("/api/v2/deploy_manager/deploy_service");
            // No percentage is set between software install and BMC password sync, so progress
            // jumps from 65 straight to 98.
            syncBmcPassword();
            updateStepPercent(98);
        } catch (CustomException e) {
            dealCustomException(e);
        } catch (Exception e) {
            dealException(e);
        }
    }

    /**
     * Prefers the text carried by the exception and falls back to the catalog entry for its error
     * id only when isNULLStr flags that text. Reason and suggestion are resolved independently, so
     * each can come from a different source. The same exception is rethrown after being recorded.
     */
    private void dealCustomException(CustomException e) throws CustomException {
        logger.error("intall storage node error, [{}]", e.getMessage());
        ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
        String reason = StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason() : e.getErrorMessage();
        String suggestion = StringUtils.isNULLStr(e.getSuggestion()) ? errMsg.getSuggestion() : e.getSuggestion();
        dealException(e.getErrorId(), reason, suggestion);
        throw e;
    }

    /**
     * Any non-custom failure is reported with the fixed code 37000212 and its catalog text. The
     * original message reaches only the log, and the new CustomException carries no cause.
     */
    private void dealException(Exception e) throws CustomException {
        logger.error("install storage node error, [{}]", e.getMessage());
        ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(37000212L,
                requestInfo);
        dealException(37000212L, errMsg.getReason(), errMsg.getSuggestion());
        throw new CustomException(errMsg.getReason(), 37000212L);
    }

    /**
     * Queries every server the deploy manager already knows. If any has a role containing
     * "storage", it restores factory settings, deletes those nodes and switches them to password
     * authentication. A non-zero result code from the query is not an error here: cleanup is
     * skipped and the step continues. An empty list, or one without a storage role, also changes
     * nothing.
     */
    private void cleanInstallStorageNode() throws CustomException {
        String name = Utils.contactFileName(floatIp, clusterName);
        RestfulRespBuilder resp = RestConnect.getInstance()
            .get(floatIp, "/api/v2/deploy_manager/servers",
                ApplicationContext.getDeploySession().get(name));
        if (resp.getResult().getCode().equals(String.valueOf(0))) {
            List<BlockNodeInfo> deployNodes = JSON.parseArray(JSONObject.toJSONString(resp.getData()),
                BlockNodeInfo.class);
            if (!deployNodes.isEmpty()) {
                List<BlockNodeInfo> storageNodes = deployNodes.stream()
                    .filter(nodeInfo -> nodeInfo.getRole().contains("storage"))
                    .collect(Collectors.toList());
                if (!storageNodes.isEmpty()) {
                    // doRecovery throws on failure, so authentication mode is changed only after
                    // the factory reset and node deletion have succeeded.
                    doRecovery(storageNodes);
                    changeAuthenticationMod(storageNodes);
                }
            }
        }
        logger.info("end to clean node");
    }

    /**
     * For each storage node the server reported, adds its management IP to fusionStorage's
     * authentication set, where duplicates collapse. It also sets password mode on the reported
     * object and on every requested node in blockNodeInfos with the same management IP.
     * fusionStorage is written to its serialize path once, after the loop, so the file holds all
     * changes together.
     */
    private void changeAuthenticationMod(List<BlockNodeInfo> storageNodes) {
        Set<String> authenticationSet = fusionStorage.getAuthenticationSet();
        for (BlockNodeInfo blockNodeInfo : storageNodes) {
            authenticationSet.add(blockNodeInfo.getManagementInternalIp());
            blockNodeInfos.stream()
                .filter(
                    nodeInfo -> nodeInfo.getManagementInternalIp().equals(blockNodeInfo.getManagementInternalIp()))
                .forEach(nodeInfo -> nodeInfo.setAuthenticationMode("password"));

            blockNodeInfo.setAuthenticationMode("password");
            logger.info("change node [{}] authentication mode to password", blockNodeInfo.getManagementInternalIp());
        }
        DeployFileUtils.storageToFile(JSON.toJSONString(fusionStorage),
            ApplicationContext.getFusionstorageSerializePath());
    }

    private void doCheckNode() throws CustomException {
        doConnect();
    }

    /**
     * Sends one connection check per requested node concurrently on the shared deploy executor,
     * then waits for results in HashMap iteration order rather than list order. A failed or
     * timed-out wait throws 48322186. A non-zero result code throws that code, with 48322185 as
     * the str2Long default. Results after the first failure are not read. An empty blockNodeInfos
     * passes without any request.
     */
    private void doConnect() throws CustomException {
        String name = Utils.contactFileName(floatIp, clusterName);
        Map<BlockNodeInfo, Future<RestfulRespBuilder>> blockNodeFutures = new HashMap<>();
        for (BlockNodeInfo blockNodeInfo : blockNodeInfos) {
            blockNodeFutures.put(blockNodeInfo, DeployThreadExecutors.DEPLOY_EXECUTOR.submit(() -> RestConnect
                .getInstance(ApplicationContext.getDeploySession().get(name).getCookieStore())
                .post(floatIp, "/api/v2/deploy_manager/connection",
                    ApplicationContext.getDeploySession().get(name),
                    JSON.toJSONString(blockNodeInfo))));
        }
        Set<Map.Entry<BlockNodeInfo, Future<RestfulRespBuilder>>> entries = blockNodeFutures.entrySet();
        for (Map.Entry<BlockNodeInfo, Future<RestfulRespBuilder>> future : entries) {
            RestfulRespBuilder resp = null;
            BlockNodeInfo blockNodeInfo = future.getKey();
            try {
                resp = future.getValue().get(HTTP_TIME_OUT, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error("An exception occurred while connect for valid with node [{}]",
                    blockNodeInfo.getManagementInternalIp(), e);
                throw new CustomException(48322186L);
            }
            if (!resp.getResult().getCode().equals(String.valueOf(0))) {
                logger.error("node [{}] connect for valid failed!", blockNodeInfo.getManagementInternalIp());
                long errorCode = StringUtils.str2Long(resp.getResult().getCode(),
                    48322185L);
                String suggestion = resp.getResult().getSuggestion();
                // The IP is appended only when a suggestion exists, so an absent suggestion stays
                // absent and dealCustomException can still fall back to the catalog text.
                if (!StringUtils.isNULLStr(suggestion)) {
                    suggestion = suggestion + " IP:" + blockNodeInfo.getManagementInternalIp();
                }
                throw new CustomException(errorCode, resp.getResult().getDescription(), suggestion);
            }
        }
    }

    /**
     * Splits the requested nodes by whether their role contains "management". Those nodes are
     * registered first with a synchronous PUT, and the rest afterwards with a POST to the async
     * endpoint. A failed management registration throws (default 48322187) before the others are
     * sent. The others fail with default 48322188. Either call is skipped when its group is empty.
     */
    private void doAddNode() throws CustomException {
        logger.info("Start add node");
        String name = Utils.contactFileName(floatIp, clusterName);
        List<BlockNodeInfo> manage = blockNodeInfos.stream()
            .filter(blockNodeInfo -> blockNodeInfo.getRole().contains("management"))
            .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(manage)) {
            RestfulRespBuilder resp = RestConnect.getInstance()
                .put(floatIp, "/api/v2/deploy_manager/servers",
                    ApplicationContext.getDeploySession().get(name),
                    JSON.toJSONString(manage));
            if (!resp.getResult().getCode().equals(String.valueOf(0))) {
                logger.error("doAddNode failed , [{}]", resp.getResult().getDescription());
                long errorCode = StringUtils.str2Long(resp.getResult().getCode(),
                    48322187L);
                throw new CustomException(errorCode, resp.getResult().getDescription(),
                    resp.getResult().getSuggestion());
            }
        }

        List<BlockNodeInfo> other = blockNodeInfos.stream()
            .filter(blockNodeInfo -> !blockNodeInfo.getRole().contains("management"))
            .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(other)) {
            RestfulRespBuilder resp = RestConnect.getInstance()
                .post(floatIp, "/api/v2/deploy_manager/servers_async",
                    ApplicationContext.getDeploySession().get(name), JSON.toJSONString(other));
            if (!resp.getResult().getCode().equals(String.valueOf(0))) {
                logger.error("doAddNode failed , [{}]", resp.getResult().getDescription());
                long errorCode = StringUtils.str2Long(resp.getResult().getCode(),
                    48322188L);
                throw new CustomException(errorCode, resp.getResult().getDescription(),
                    resp.getResult().getSuggestion());
            }
        }
    }

    /**
     * Deletes each given node concurrently, passing its management IP as a query parameter. It
     * uses the same wait-and-check pattern as doConnect: a failed wait throws 48322190, and a
     * non-zero code throws that code or 48322191. The session is read once, so all tasks share one
     * DeploySession object. CustomException escapes without a throws clause, so it is unchecked.
     */
    private void deleteNodes(List<BlockNodeInfo> blockNodes) {
        String name = Utils.contactFileName(floatIp, clusterName);
        DeploySession deploySession = ApplicationContext.getDeploySession().get(name);
        Map<BlockNodeInfo, Future<RestfulRespBuilder>> blockNodeFutures = new HashMap<>();
        for (BlockNodeInfo blockNodeInfo : blockNodes) {
            blockNodeFutures.put(blockNodeInfo, DeployThreadExecutors.DEPLOY_EXECUTOR.submit(
                () -> RestConnect.getInstance().delete(floatIp,
                    "/api/v2/deploy_manager/servers?management_internal_ip=" + blockNodeInfo.getManagementInternalIp(),
                    deploySession)));
        }
        Set<Map.Entry<BlockNodeInfo, Future<RestfulRespBuilder>>> entries = blockNodeFutures.entrySet();
        for (Map.Entry<BlockNodeInfo, Future<RestfulRespBuilder>> future : entries) {
            RestfulRespBuilder resp = null;
            BlockNodeInfo blockNodeInfo = future.getKey();
            try {
                resp = future.getValue().get(HTTP_TIME_OUT, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error("An exception occurred while connect for valid with node [{}]",
                    blockNodeInfo.getManagementInternalIp(), e);
                throw new CustomException(48322190L);
            }
            if (!resp.getResult().getCode().equals(String.valueOf(0))) {
                logger.error("node [{}] connect for valid failed!", blockNodeInfo.getManagementInternalIp());
                long errorCode = StringUtils.str2Long(resp.getResult().getCode(),
                    48322191L);
                throw new CustomException(errorCode, resp.getResult().getDescription(),
                    resp.getResult().getSuggestion());
            }
        }
    }

    /**
     * Posts an empty JSON object to the restore-factory-settings action, so the request names no
     * nodes. Only after a zero result code are the given storage nodes deleted. A non-zero code
     * throws with default 48322189, and nothing is deleted.
     */
    private void doRecovery(List<BlockNodeInfo> blockNodes) throws CustomException {
        JSONObject jsonObject = new JSONObject();
        String name = Utils.contactFileName(floatIp, clusterName);
        RestfulRespBuilder resp = RestConnect.getInstance().post(floatIp,
            "/api/v2/deploy_manager/nodes.restore_factory_settings()",
            ApplicationContext.getDeploySession().get(name), jsonObject.toJSONString());
        if (resp.getResult().getCode().equals(String.valueOf(0))) {
            logger.info("Restoring factory settings Success , [{}]", jsonObject.toJSONString());
            deleteNodes(blockNodes);
        } else {
            logger.error("Restoring factory settings failed , [{}]", resp.getResult().getDescription());
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(),
                48322189L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
    }

    private void doInstallClouda() throws CustomException {
        String name = Utils.contactFileName(floatIp, clusterName);
        doCheckCloudaProcess(ApplicationContext.getDeploySession().get(name));
    }

    /**
     * Polls the server list, grouped by action phase, until the number of nodes in
     * CLOUDA_DEPLOY_SUCCESS equals the size of blockNodeInfos. Any node in CLOUDA_DEPLOY_FAILED,
     * or running out of polls, throws 48322116. A non-zero result code throws at once without
     * retry. Other polls repeat after sleep(10000). The success count covers every node the server
     * lists, while the budget is sized from ApplicationContext's storage node list for this key.
     */
    private void doCheckCloudaProcess(DeploySession deploySession) throws CustomException {
        int count = 0;
        String name = Utils.contactFileName(floatIp, clusterName);
        int baseNum = TimeoutConfigUtil.getInstance().getCloudaTimeout();
        // allow baseNum polls for every started batch of 20 storage nodes
        int checkCount = (((List<?>) ApplicationContext.getStorageNodes().get(name)).size() / 20 + 1) * baseNum;
        while (true) {
            RestfulRespBuilder resp = RestConnect.getInstance()
                .get(floatIp, "/api/v2/deploy_manager/servers", deploySession);
            if (resp.getResult().getCode().equals(String.valueOf(0))) {
                List<BlockNodeInfo> deployNodes = JSON.parseArray(JSONObject.toJSONString(resp.getData()),
                    BlockNodeInfo.class);

                // groupingBy throws NullPointerException for a node whose action phase is null,
                // and handler reports that under 37000212.
                Map<Integer, List<BlockNodeInfo>> groupMp = deployNodes.stream()
                    .collect(Collectors.groupingBy(BlockNodeInfo::getActionPhase));
                if (CollectionUtils.isNotEmpty(groupMp.get(BlockNodeActionPhase.CLOUDA_DEPLOY_FAILED.getValue()))) {
                    logger.error("doInstallClouda failed");
                    throw new CustomException(48322116L);
                }
                if (groupMp.get(BlockNodeActionPhase.CLOUDA_DEPLOY_SUCCESS.getValue()) != null
                    && groupMp.get(BlockNodeActionPhase.CLOUDA_DEPLOY_SUCCESS.getValue()).size() == blockNodeInfos
                    .size()) {
                    logger.info("doInstallClouda success");
                    break;
                }
                // The budget is checked after the failure and success checks, so the last allowed
                // poll can still succeed.
                if (count > checkCount) {
                    logger.error("doCheckProcess failed for [{}] time", count);
                    throw new CustomException(48322116L);
                }
                logger.info("Current count is [{}]", count);
                sleep(10000);
                count++;
            } else {
                long errorCode = StringUtils.str2Long(resp.getResult().getCode(),
                    48322116L);
                logger.error("install clouda failed, error code is [{}]", errorCode);
                throw new CustomException(errorCode, resp.getResult().getDescription(),
                    resp.getResult().getSuggestion());
            }
        }
    }
}
