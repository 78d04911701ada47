/*
 * Runs the data-cluster step of the storage-resource phase. If the step is displayed, it runs the
 * inherited init and session check, reporting 10% and then 30% progress. It then reads
 * data-cluster entries from the first template's spreadsheet and lists the existing entries with
 * one GET to the direct_planes endpoint. Each entry whose IP is not already listed is POSTed to
 * that same endpoint. Any failure is passed to dealException with a reason and a suggestion and is
 * then thrown as a CustomException.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.bean.fsm.DataClusterConfig;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.service.template.parser.DataClusterParser;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigDataClusterHandler extends DeployManagerJobHandler {

    private static final Logger logger = LogManager.getLogger(ConfigDataClusterHandler.class);

    /**
     * Used only as the context for ErrorMessageManager lookups when building error reasons and
     * suggestions.
     */
    private RequestInfo requestInfo;

    /**
     * Sets the inherited phase and step identifiers for this job and keeps requestInfo for error
     * reporting.
     */
    public ConfigDataClusterHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        this.phase = PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue();
        this.step = StepEnum.CONFIG_DATA_CLUSTER_MODULES.getValue();
        this.requestInfo = requestInfo;

    }

    @Override
    void handler() {
        try {
            // A step absent from the displayed-step map defaults to true and still runs. Only an
            // explicit false skips it, and then no init, session check or progress update happens.
            boolean needStep = ApplicationContext.getDisplayedStep()
                    .getOrDefault(StepEnum.CONFIG_DATA_CLUSTER_MODULES.getStep(), true);
            if(!needStep){
                logger.info("data cluster modules is empty, no need to config");
                return;
            }
            // Init and the session check run before the REST calls in doConfigDataClusterInfo,
            // which read the deploy session stored under the floatIp/clusterName key.
            doInit();
            updateStepPercent(10);
            doCheckSession();
            updateStepPercent(30);
            doConfigDataClusterInfo();
        } catch (CustomException e) {
            logger.error("config data cluster modules Handler failed");
            // A reason or suggestion carried by the exception takes precedence. The catalog entry
            // for its error id fills in only the ones StringUtils.isNULLStr finds empty. The
            // original exception is then rethrown unchanged.
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
            String reason = StringUtils.isNULLStr(e.getErrorMessage())? errMsg.getReason() : e.getErrorMessage();
            String suggestion = StringUtils.isNULLStr(e.getSuggestion())? errMsg.getSuggestion() : e.getSuggestion();
            dealException(e.getErrorId(), reason, suggestion);
            throw e;
        } catch (Exception e) {
            logger.error("Config data cluster Handler Failure: [{}] [{}]", e.getStackTrace(), e.getMessage());
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                    .getErrorMessage(Constants.DEFALT_CODE.longValue(), requestInfo);
            dealException(Constants.DEFALT_CODE.longValue(), errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE.longValue());
        }
    }

    private void doConfigDataClusterInfo(){
        DataClusterParser service = DataClusterParser.getInstance();
        // Only the first template is read, so ApplicationContext.getTemplate() must hold at least
        // one entry.
        List<DataClusterConfig> dataClusterConfigs = service.parseDataClusterConfig(TemplateParserInfo.builder()
                .excelSrc(ApplicationContext.getTemplate().get(0).getPath()).build());
        // CollectionUtils.isEmpty also covers a null list; in both cases no REST call is made.
        if(CollectionUtils.isEmpty(dataClusterConfigs)){
            logger.info("data cluster modules is empty, no need to config");
            return;
        }
        logger.info("data cluster modules is not empty, need to config");
        String key = Utils.contactFileName(floatIp, clusterName);
        // query exist data cluster
        RestfulRespBuilder respForQuery = RestConnect.getInstance().get(floatIp, "/api/v2/hwm/direct_planes",
                ApplicationContext.getDeploySession().get(key));
        // The set stays empty when the query returns a non-zero code or null data, so every
        // configured entry is then POSTed; a failed query is not itself an error.
        Set<String> dataClusterConfigIpSet = new HashSet<>();
        if (respForQuery.getResult().getCode().equals(String.valueOf(0)) && respForQuery.getData() != null) {
            // collect the ips of the data clusters that already exist
            JSONArray clusterModuleInformation = (JSONArray) respForQuery.getData();
            clusterModuleInformation.forEach(dataClusterInfo ->{
                JSONObject jsonObject = (JSONObject) dataClusterInfo;
                dataClusterConfigIpSet.add(jsonObject.getString("ip"));
            });
        }
        for (DataClusterConfig dataClusterConfig : dataClusterConfigs) {
            String ip = dataClusterConfig.getIp();
            logger.info("data cluster modules ip is [{}]", ip);
            if (dataClusterConfigIpSet.contains(ip)){
                logger.info("data cluster modules ip has added, no need add again");
                continue;
            }
            RestfulRespBuilder resp = RestConnect.getInstance().post(floatIp, "/api/v2/hwm/direct_planes",
                    ApplicationContext.getDeploySession().get(key),JSON.toJSONString(dataClusterConfig));
            // The first failed POST throws: entries posted before it stay configured, and later
            // entries are not attempted.
            checkResult(resp);
        }
    }

    /**
     * Result code "0" means success. Any other code is converted to a long with 48322204 given as
     * str2Long's default, and thrown with the response's description and suggestion.
     */
    private void checkResult(RestfulRespBuilder resp){
        if(!resp.getResult().getCode().equals(String.valueOf(0))){
            logger.error("config data cluster modules error [{}]",
                    JSON.toJSONString(resp));
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 48322204L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
    }
}
