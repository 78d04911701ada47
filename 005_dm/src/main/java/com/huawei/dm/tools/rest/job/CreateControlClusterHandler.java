/*
 * Creates the control (management) cluster through the DM REST service as one deployment step.
 * handler() first runs doInit, then doCheckSession, then doCreateCluster, and reports progress of
 * 10, 20 and 70 percent between them. doCreateCluster takes the ControlCluster from the inherited
 * fusionStorage. If the first server's zkType is a card or M.2 SSD type, it scans the media of
 * every node and writes a matching disk ESN into each ServerNode. It then posts the cluster as
 * JSON, using the session stored in ApplicationContext under a key built from the float IP and
 * cluster name. Any failure is reported through dealException with a reason and suggestion, and is
 * then thrown as a CustomException.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.DiskEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.fsm.ControlCluster;
import com.huawei.dm.tools.bean.fsm.ServerNode;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.service.DeployPoolService;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class CreateControlClusterHandler extends DeployManagerJobHandler {
    private static final Logger logger = LogManager.getLogger(CreateControlClusterHandler.class);

    /**
     * Media types whose ZK disk must be identified by its physical ESN. Only the first server's
     * zkType is checked against this set, and the result applies to the whole cluster.
     */
    private static final Set<String> DISK_SET_ESN = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList(DiskEnum.SSD_CARD.getValue(), DiskEnum.SSD_CARD_EN.getValue(), DiskEnum.SSD_CARD_NVME_EN.getValue(),
            DiskEnum.SSD_CARD_NVME.getValue(), DiskEnum.M2_SSD.getValue())));

    /**
     * Used to localize error text. When it or its HTTP request is null, a CustomException keeps
     * its own reason and suggestion, even if they are empty.
     */
    private RequestInfo requestInfo;

    /**
     * 用户调用DM构造对象
     *
     * @param floatIp          DM IP
     * @param clusterName      DM 集群名称
     * @param requestInfo 请求对象
     */
    public CreateControlClusterHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        // Phase and step are inherited fields that tell the base class which progress entry this
        // job updates.
        this.phase = PhaseEnum.DEPLOYMENT_PHASE.getValue();
        this.step = StepEnum.CREATE_CONTROL_CLUSTER.getValue();
        this.requestInfo = requestInfo;
    }

    @Override
    void handler() {
        try {
            // 1. 初始化数据
            doInit();
            updateStepPercent(10);

            // 2. 校验session是否有效
            doCheckSession();
            updateStepPercent(20);

            // 3. 创建集群
            doCreateCluster();

            updateStepPercent(70);
        } catch (CustomException e) {
            logger.error("create control cluster Handler Failure...");
            String reason = e.getErrorMessage();
            String suggestion = e.getSuggestion();
            logger.info("reason: {},suggestion {}", reason, suggestion);

            // The catalog is consulted only when there is a request and one of the two texts is
            // empty. Each missing part is filled separately: an exception with reason "x" and no
            // suggestion keeps "x" and takes the catalog's suggestion for its error id.
            if (requestInfo != null && requestInfo.getRequest() != null) {
                if (StringUtils.isNULLStr(reason) || StringUtils.isNULLStr(suggestion)) {
                    ErrorMessage errMsg =
                            ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
                    reason = StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason() : e.getErrorMessage();
                    suggestion = StringUtils.isNULLStr(e.getSuggestion()) ? errMsg.getSuggestion() : e.getSuggestion();
                }
            }

            dealException(e.getErrorId(), reason, suggestion);

            // The exception is rethrown after it has been reported, so the caller still sees the
            // step fail.
            throw e;
        } catch (Exception e) {
            // Every other exception is reported under Constants.DEFALT_CODE with that code's
            // catalog text. It is wrapped in a CustomException, so callers only ever receive
            // CustomException.
            logger.error("unknown exception: {}, {}", e.getStackTrace(), e.getCause());

            ErrorMessage errMsg =
                    ErrorMessageManager.getInstance().getErrorMessage(Constants.DEFALT_CODE, requestInfo);
            dealException(Constants.DEFALT_CODE, errMsg.getReason(), errMsg.getSuggestion());

            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE);
        }
    } 

    void doCreateCluster() {
        logger.info("Start create control cluster, build param: {}", fusionStorage.getControlCluster());

        //  构造集群参数
        ControlCluster controlCluster = fusionStorage.getControlCluster();
        // An empty or null server list fails with 48322200 before any REST call is made.
        if (CollectionUtils.isEmpty(controlCluster.getServerList())) {
            logger.error("doCreateCluster failed:[{}]", JSON.toJSONString(controlCluster));
            throw new CustomException(48322200L);
        }

        // This key selects the DeploySession that doInit and doCheckSession maintain for this
        // float IP and cluster.
        String name = Utils.contactFileName(floatIp, clusterName);

        // Only the first node decides whether a scan happens. setEsnInfo then matches media
        // against each node's own zkType.
        String zkType = controlCluster.getServerList().get(0).getZkType();
        logger.info("zk type is {}, check if need scan media for esn", zkType);
        if (DISK_SET_ESN.contains(zkType)) {
            setMediaEsn(fusionStorage, controlCluster);
        }

        // 调用deployManager创建集群
        logger.info("create control cluster params: {}", JSON.toJSONString(controlCluster));
        // The request body is the ControlCluster itself, so any zkDiskEsn values set by
        // setMediaEsn are sent along with it.
        JSONObject resp = RestConnect.getInstance()
            .postJSONResp(floatIp, "/dsware/service/cluster/createManageCluster",
                ApplicationContext.getDeploySession().get(name), JSON.toJSONString(controlCluster));

        // Success means the result field is exactly the string "0". A missing result is treated as
        // a failure.
        if (resp.getString("result") == null || !String.valueOf(0).equals(resp.getString("result"))) {
            // The detail is either the first failing entry of the response's "detail" array or the
            // whole response.
            JSONObject detail = findErrorObjectFromResp(resp);
            logger.error("create control cluster failed! error code = [{}], resp = {}", detail.getString("errorCode"),
                detail);

            long errorCode;
            // Error code 37000212 is used when the detail carries no errorCode, for example when
            // findErrorObjectFromResp returned an empty object.
            if (detail.containsKey("errorCode")) {
                errorCode = detail.getLongValue("errorCode");
            } else {
                errorCode = 37000212L;
            }

            // The localized description is preferred when it is non-empty, and the plain
            // description is used otherwise.
            String description = org.apache.commons.lang3.StringUtils.isNotEmpty(detail.getString("i18n_description"))
                ? detail.getString("i18n_description")
                : detail.getString("description");
            throw new CustomException(errorCode, description, detail.getString("suggestion"));
        }
    }

    /**
     * Scans all control nodes in one call and stores an ESN on each node. The session key here
     * comes from fusionStorage's float IP and cluster name, not from the handler's own fields.
     */
    private void setMediaEsn(FusionStorage fusionStorage, ControlCluster controlCluster) {
        String name = Utils.contactFileName(fusionStorage.getFloatIp(), fusionStorage.getClusterName());
        DeploySession deploySession = ApplicationContext.getDeploySession().get(name);

        // 从参数中获取 media type
        if (CollectionUtils.isEmpty(controlCluster.getServerList())) {
            logger.error("cannot get server list from ControlCluster: {}", controlCluster);
            // Error 48322127 is raised when there are no nodes to scan.
            throw new CustomException(48322127L);
        }

        // The management IPs are what the scan is asked about. The scan result is keyed by these
        // same IPs under "servers".
        List<String> nodeIps = controlCluster.getServerList().stream().map(ServerNode::getNodeMgrIp)
            .collect(Collectors.toList());

        DeployPoolService deployPoolService = new DeployPoolService();
        JSONObject scanServerMediaResult =
            deployPoolService.scanServerMedia(nodeIps, fusionStorage.getFloatIp(), deploySession);
        logger.info("create control cluster scan media result is {}", scanServerMediaResult);
        for (ServerNode serverNode : controlCluster.getServerList()) {
            // This is the array of media reported for this node's management IP.
            JSONArray serverMediaInfo =
                scanServerMediaResult.getJSONObject("servers").getJSONArray(serverNode.getNodeMgrIp());
            setEsnInfo(serverMediaInfo, serverNode);
        }
    }

    /**
     * Picks the first medium whose role is "no_use", whose physical ESN is non-empty and whose
     * type equals the node's zkType. If no medium matches, zkDiskEsn is left unchanged.
     */
    private void setEsnInfo(JSONArray serverMediaInfo, ServerNode serverNode) {
        for (int i = 0; i < serverMediaInfo.size(); i++) {
            JSONObject obj = serverMediaInfo.getJSONObject(i);
            String mediaType = obj.getString("mediaType");
            String mediaRole = obj.getString("mediaRole");
            String phyDevEsn = obj.getString("phyDevEsn");
            String slot = obj.getString("phySlotId");
            // 5000及以上的槽位数不可用
            if (org.apache.commons.lang3.StringUtils.isNumeric(slot) && Integer.parseInt(slot) >= 5000) {
                logger.info("media {} cannot be used", obj);
                continue;
            }
            if (mediaRole.equals("no_use") && org.apache.commons.lang3.StringUtils.isNotEmpty(phyDevEsn)
                && mediaType.equals(serverNode.getZkType())) {
                serverNode.setZkDiskEsn(phyDevEsn);
                logger.info("find correct media info: server info is {}, scan result is {}", serverNode, obj);
                // Returning at the first match means the earliest qualifying medium in scan order
                // wins.
                return;
            }
        }
    }

    /**
     * When "detail" is present, this returns the first entry whose errorCode is not "0". If all
     * entries are "0", it returns an empty object, which leads the caller to use 37000212 and a
     * null description.
     */
    private JSONObject findErrorObjectFromResp(JSONObject resp) {
        if (resp.containsKey("detail")) {
            JSONArray detailArray = resp.getJSONArray("detail");
            JSONObject detail = new JSONObject();
            for (int i = 0; i < detailArray.size(); i++) {
                JSONObject jsonObject = detailArray.getJSONObject(i);
                if (!"0".equals(jsonObject.getString("errorCode"))) {
                    detail = jsonObject;
                    break;
                }
            }
            return detail;
        }

        return resp;
    }

    private void setZkDisk(String zkType, JSONObject jsonObject, ServerNode serverNode) {
        for (Object obj : jsonObject.getJSONObject("servers").getJSONArray(serverNode.getNodeMgrIp())) {
            String mediaType = ((JSONObject) obj).getString("mediaType");
            String mediaRole = ((JSONObject) obj).getString("mediaRole");
            String phyDevEsn = ((JSONObject) obj).getString("phyDevEsn");
            int slot = ((JSONObject) obj).getInteger("phySlotId");
            if (mediaRole.equals("no_use") && org.apache.commons.lang3.StringUtils.isNotEmpty(phyDevEsn)
                && mediaType.equals(zkType)) {
                if (zkType.equals(DiskEnum.SSD_CARD.getValue())) {
                    serverNode.setZkDiskEsn(phyDevEsn);
                }
                serverNode.setZkDiskSlot(slot);
                break;
            }
        }
    }

    private String buildRequestBody(List<String> nodeIps) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nodeIpList", nodeIps);
        return jsonObject.toJSONString();
    }
}
