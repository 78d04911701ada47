/*
 * Turns off the cluster's HDD and SSD deduplication and compression switches as a storage-resource
 * configuration step, unless the step is hidden or the customer chose to keep those features.
 * handler() checks the displayed-step flag and runs the inherited init and session checks.
 * doDeDuplication then sends one global-parameter modify request per switch with value 0. Failures
 * are recorded and rethrown as a CustomException.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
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
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloseDeDuplicationHandler extends DeployManagerJobHandler {
    private static final Logger logger = LogManager.getLogger(CloseDeDuplicationHandler.class);
    private static final String HDD_DEDUPLICATION = "deduplication_function_switch";
    private static final String HDD_COMPRESSION = "compression_function_switch";
    private static final String SSD_DEDUPLICATION = "ssd_deduplication_function_switch";
    private static final String SSD_COMPRESSION = "ssd_compression_function_switch";
    /**
     * The switches are sent in this order. The first one that fails stops the rest, and the
     * earlier ones stay changed.
     */
    private static final List<String> PARAMLIST = Arrays
        .asList(HDD_DEDUPLICATION, HDD_COMPRESSION, SSD_DEDUPLICATION, SSD_COMPRESSION);
    /**
     * Used only to look up catalog error text when a failure is reported.
     */
    private RequestInfo requestInfo;

    public CloseDeDuplicationHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        phase = PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue();
        step = StepEnum.CLOSE_DEDUPLICATION.getValue();
        this.requestInfo = requestInfo;
    }

    /**
     * A missing entry for this step counts as displayed, so only an explicit false skips the step,
     * with no init and no percentage update. A CustomException keeps its id and prefers its own
     * text over the catalog. Any other exception is reported under Constants.DEFALT_CODE and
     * rethrown as a new CustomException without a cause.
     */
    @Override
    void handler() {
        try {
            if (!ApplicationContext.getDisplayedStep()
                .getOrDefault(StepEnum.CLOSE_DEDUPLICATION.getStep(), true)) {
                logger.info("customer need use dedup compress.");
                return;
            }
            doInit();
            updateStepPercent(10);
            doCheckSession();
            updateStepPercent(30);
            doDeDuplication();
        } catch (CustomException e) {
            logger.error("Close DeDuplication Handler failed");
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
            String reason = StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason() : e.getErrorMessage();
            String suggestion = StringUtils.isNULLStr(e.getSuggestion()) ? errMsg.getSuggestion() : e.getSuggestion();
            dealException(e.getErrorId(), reason, suggestion);
            throw e;
        } catch (Exception e) {
            logger.error("unknown exception:", e);
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                .getErrorMessage(Constants.DEFALT_CODE.longValue(), requestInfo);
            dealException(Constants.DEFALT_CODE.longValue(), errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE.longValue());
        }
    }

    /**
     * Reads floatIp and clusterName from fusionStorage, shadowing the handler's fields, to pick
     * the DeploySession. A non-zero result throws the response's errorCode, defaulting to
     * 48322202, with its i18n_description. A response without a result field makes equals throw
     * NullPointerException, which handler reports under the default code.
     */
    private void doDeDuplication() {
        if (fusionStorage.isUseDedupeCompress()) {
            logger.info("customer need use dedup compress. {}", fusionStorage.isUseDedupeCompress());
            return;
        }
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterName);
        DeploySession deploySession = ApplicationContext.getDeploySession().get(key);
        for (String string : PARAMLIST) {
            JSONObject body = buildBody(string);
            JSONObject resp = RestConnect.getInstance()
                .postJSONResp(floatIp, "/dsware/service/cluster/globalParametersOperation", deploySession,
                    JSON.toJSONString(body));
            if (!resp.getString("result").equals(String.valueOf(0))) {
                logger.error("doDeDuplication error");
                long errorCode = StringUtils.str2Long(resp.getString("errorCode")
                    , 48322202L);
                throw new CustomException(errorCode, resp.getString("i18n_description"),
                    resp.getString("suggestion"));
            }
        }
    }

    /**
     * For compression_function_switch, the body holds parameter [{paraName:
     * compression_function_switch, value: "0"}], opType "modify", forDlun "false" and ip []. The
     * value and forDlun are strings, not a number or boolean, and the ip list is always empty.
     */
    private JSONObject buildBody(String paraName) {
        JSONObject body = new JSONObject();
        List<String> ips = new ArrayList<String>();
        JSONArray parameter = new JSONArray();
        JSONObject param = new JSONObject();
        param.put("paraName", paraName);
        param.put("value", "0");
        parameter.add(param);
        body.put("parameter", parameter);
        body.put("opType", "modify");
        body.put("forDlun", "false");
        body.put("ip", ips);
        return body;
    }
}
