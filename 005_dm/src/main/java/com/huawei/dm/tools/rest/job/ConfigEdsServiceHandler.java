/*
 * Runs the EDS service step of the storage-resource phase, reporting 10, 30, 40 and 60% progress
 * as it goes. After the inherited init and session check, it queries every storage pool and then
 * each pool's node disk info. From these it builds a map from node management IP to pool id.
 * EDSServiceParser then reads node EDS service and OBS service info from the first template, using
 * that map, and EDSService applies the configuration for fusionStorage. Because the map is shared
 * field state written by doFetchPoolInfo and read in doLoadNodeServiceInfo, the fetch must run
 * first.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.service.EDSService;
import com.huawei.dm.tools.rest.service.template.parser.EDSServiceParser;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigEdsServiceHandler extends DeployManagerJobHandler{

    private static final Logger logger = LogManager.getLogger(ConfigEdsServiceHandler.class);

    private RequestInfo requestInfo;

    /**
     * Keyed by nodeMgrIp, with the pool id as value. Put overwrites, so a node that appears in
     * several pools keeps the id of the last pool queried.
     */
    private Map<String, Integer> nodeIpPoolIdMapping = new HashMap<>();

    public ConfigEdsServiceHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        this.phase = PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue();
        this.step = StepEnum.CONFIG_EDS_SERVICE.getValue();
        this.requestInfo = requestInfo;

    }

    @Override
    void handler() {
        try {
            // Missing entries default to true, so only an explicit false skips this step.
            boolean needStep = ApplicationContext.getDisplayedStep()
                    .getOrDefault(StepEnum.CONFIG_EDS_SERVICE.getStep(), true);
            if(!needStep){
                logger.info("no need to config eds");
                return;
            }
            doInit();
            updateStepPercent(10);
            doCheckSession();
            updateStepPercent(30);
            doFetchPoolInfo();
            updateStepPercent(40);
            doLoadNodeServiceInfo();
            updateStepPercent(60);
            doConfigEDSService();
        } catch (CustomException e) {
            logger.error("Config eds service Handler failed");
            String reason = "";
            String suggestion = "";
            // When requestInfo or its request is null, the message catalog is not consulted and
            // empty reason and suggestion strings are reported.
            if(requestInfo != null && requestInfo.getRequest() != null && (StringUtils.isNULLStr(reason) || StringUtils.isNULLStr(suggestion))){
                ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
                reason = StringUtils.isNULLStr(e.getErrorMessage())? errMsg.getReason() : e.getErrorMessage();
                suggestion = StringUtils.isNULLStr(e.getSuggestion())? errMsg.getSuggestion() : e.getSuggestion();
            }
            dealException(e.getErrorId(), reason, suggestion);
            throw e;
        } catch (Exception e) {
            // Non-CustomException failures are reported with the default code and rethrown as a
            // CustomException carrying that code.
            logger.error("unknown exception: {}, {}", e.getStackTrace(), e.getCause());
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                    .getErrorMessage(Constants.DEFALT_CODE.longValue(), requestInfo);
            dealException(Constants.DEFALT_CODE.longValue(), errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE.longValue());
        }
    }

    private void doFetchPoolInfo() {
        logger.info("Start query pool info");
        // Starts from an empty mapping so entries from an earlier run of this handler do not
        // persist.
        nodeIpPoolIdMapping.clear();
        JSONArray allPool = queryAllPool(fusionStorage);
        List<Integer> poolIdList = new ArrayList<>();
        // Collects each pool's poolId in query order; for example, [{poolId:0},{poolId:1}] gives
        // [0, 1].
        for(int i = 0; i < allPool.size(); i++){
            JSONObject obj = allPool.getJSONObject(i);
            Integer poolId = obj.getInteger("poolId");
            poolIdList.add(poolId);
        }
        logger.info("all pool id is {}", poolIdList);
        nodeIpPoolIdMapping = new HashMap<>();
        getPoolIdNodeMapping(fusionStorage, nodeIpPoolIdMapping, poolIdList);
    }

    /**
     * The local floatIp and clusterName come from the given fusionStorage, not from the handler's
     * own fields, and they form the key for the session lookup. doCheckSession runs again before
     * that session is read.
     */
    private void getPoolIdNodeMapping(FusionStorage fusionStorage,
                                      Map<String, Integer> nodeIpPoolIdMapping, List<Integer> allPoolId){
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        doCheckSession();
        DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
        for(Integer poolId : allPoolId){
            JSONObject resp =RestConnect.getInstance()
                    .getJSONResp(floatIp, "/dsware/service/cluster/storagepool/queryNodeDiskInfo?poolId=" + poolId,
                            deploySession);
            // A result other than "0" aborts the whole mapping, using the response errorCode or
            // 200065 as str2Long's default.
            if(!resp.getString("result").equals(String.valueOf(0))){
                logger.error("get pool info error [{}]",
                        JSON.toJSONString(resp));
                long errorCode = StringUtils.str2Long(resp.getString("errorCode"), 200065L);
                throw new CustomException(errorCode,
                        resp.getString("i18n_description"), resp.getString("suggestion"));
            }
            logger.info("query pool detail result is {}", resp.getString("nodeInfo"));
            // nodeInfo arrives as JSON text inside the response and is parsed separately into an
            // array.
            JSONArray nodeInfoArray = JSONArray.parseArray(resp.getString("nodeInfo"));
            // The set keeps each nodeMgrIp once per pool. For example, if pool 1 lists .1 twice
            // and .2, the map gets {.1:1, .2:1}. If pool 2 also lists .1, that entry becomes 2.
            Set<String> res = new HashSet<>();
            for(int i = 0; i < nodeInfoArray.size(); i++){
                JSONObject obj = nodeInfoArray.getJSONObject(i);
                res.add(obj.getString("nodeMgrIp"));
            }
            for(String nodeIp : res) {
                nodeIpPoolIdMapping.put(nodeIp, poolId);
            }
        }
        logger.info("get pool id and node ip mapping: {}", nodeIpPoolIdMapping);
    }

    private void doLoadNodeServiceInfo(){
        logger.info("start load service info");
        EDSServiceParser edsServiceParser = EDSServiceParser.getInstance();
        //没有fusionStorage时，从第一个模板的第一个fusionStorage中获取
        if(fusionStorage == null){
            fusionStorage = ApplicationContext.getTemplate().get(0).getFusionStorage().get(0);
        }
        // Both parse calls read the first template's path; the node-service parse also receives
        // the IP-to-pool mapping built by doFetchPoolInfo.
        edsServiceParser.parseNodeEDSServiceInfo(fusionStorage,
                ApplicationContext.getTemplate().get(0).getPath(), nodeIpPoolIdMapping);
        edsServiceParser.parseObsServiceInfo(fusionStorage, ApplicationContext.getTemplate().get(0).getPath());
    }

    /**
     * Applies the parsed service configuration for fusionStorage through a new EDSService
     * instance.
     */
    private void doConfigEDSService(){
        EDSService edsService = new EDSService();
        edsService.configEDSService(fusionStorage);
    }
}
