/*
 * Holds shared checks for deployment operators that work on one storage cluster, named by its
 * float IP and cluster name. Utils.contactFileName joins that pair into the key for the session
 * and status maps in ApplicationContext. checkTemplate confirms that the pair exists in the first
 * loaded template. checkSession fetches a fresh deploy session when none is cached or the cached
 * token fails TokenService. checkDeployStatus reads the deployment-phase result, and
 * filterDisplayed trims a progress report's details down to the steps set to be shown.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.service.DeploySessionService;
import com.huawei.dm.tools.rest.service.TokenService;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeployCommonOperator {
    private static final Logger logger = LogManager.getLogger(DeployCommonOperator.class);

    /**
     * Read once when the object is built and used only to pick the language of the 48322178 error
     * text.
     */
    private String languageString;

    public DeployCommonOperator() {
        languageString = InstallErrorInfo.getInstance().getLanguageString();
    }

    protected void checkTemplate(JSONObject body) {
        String clusterName = body.getString("cluster_name");
        String floatIp = body.getString("float_ip");
        logger.info("JSONObject is {clusterName = {},floatIp= {}}", clusterName, floatIp);
        // This guard must come before get(0) below, so that an empty template gives error 48322177
        // and not an index exception.
        if (CollectionUtils.isEmpty(ApplicationContext.getTemplate())) {
            // 内存中模板为空
            logger.error("template in mem is empty");
            throw new CustomException(48322177L);
        }
        List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0).getFusionStorage();
        List<String> names = new ArrayList<>();
        // These "floatIp,clusterName" strings exist only for the log line that follows.
        fusionStorages.stream().forEach(fusionStorage -> {names.add(
                fusionStorage.getFloatIp() + "," + fusionStorage.getClusterName());});
        logger.info("template fusionStorages is {}", names);
        // A match needs both the float IP and the cluster name to be equal exactly, and only the
        // first template's storage list is searched.
        if(!fusionStorages.stream().anyMatch(fusionStorage ->
                fusionStorage.getFloatIp().equals(floatIp)
                        && fusionStorage.getClusterName().equals(clusterName))) {
            logger.error("template has no floatIp {} and clusterName {}", floatIp, clusterName);
            String resStr =
                    ErrorMessageManager.getInstance().getErrorMessage(48322178L,
                            languageString).getReason();
            // The localised reason carries placeholders: {0} becomes the cluster name and {1} the
            // float IP. With cluster "c1", for example, "{0}" in the text reads "c1".
            throw new CustomException(resStr.replace("{0}", clusterName)
                    .replace("{1}", floatIp), 48322178L);
        }
    }

    /**
     * check deploy session if expired or not 当前部署session超时则重新获取
     */
    public void checkSession(String floatIp, String clusterName) {
        // The same joined key is used by doCheck to find the matching storage entry in the
        // template.
        String key = Utils.contactFileName(floatIp, clusterName);
        TokenService tokenService = new TokenService();
        if (ApplicationContext.getDeploySession() == null
                || ApplicationContext.getDeploySession().get(key) == null) {
            // 当前session为空
            doCheck(key);
        } else if (!tokenService.checkToken(floatIp,
                ApplicationContext.getDeploySession().get(key))) {
            // session超时
            doCheck(key);
        } else {
            logger.info("do not check session");
        }
    }

    /**
     * A missing session and an expired session are handled the same way, by asking
     * DeploySessionService for a new one.
     */
    private void doCheck(String key) {
        // Only the first template is searched. When no storage entry's joined key equals the key,
        // nothing is fetched and the cached session stays as it was.
        FusionStorage fusionStorage = ApplicationContext.getTemplate().get(0).getFusionStorage().stream()
                .filter(fs -> Utils.contactFileName(fs.getFloatIp(), fs.getClusterName())
                        .equals(key))
                .findFirst()
                .orElse(null);
        DeploySessionService deploySessionService = new DeploySessionService();
        if (fusionStorage != null) {
            deploySessionService.getSession(fusionStorage);
        }
    }

    protected boolean checkDeployStatus(String floatIp, String clusterName) {
        String key = Utils.contactFileName(floatIp, clusterName);
        // Status entries are stored under the cluster key with the deployment-phase value added to
        // its end, so other phases are not consulted here.
        String status = ApplicationContext.getDeployStatus()
                .get(key + PhaseEnum.DEPLOYMENT_PHASE.getValue()).getTotalStatus();
        // Returns true only when the total status equals the success value, and false for any
        // other state such as running or failed.
        return status.equals(DeployStatusEnum.SUCCESS.getValue());
    }

    /**
     * filter displayed step 过滤需要展示的步骤
     */
    protected void filterDisplayed(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        JSONArray jsonArray = jsonObject.getJSONArray("details");
        if (jsonArray == null) {
            return;
        }
        // A detail is dropped only when it is one of the five listed steps and that step is set to
        // be hidden. Every other entry keeps its order.
        JSONArray filterArray = new JSONArray(); // 过滤后需要展示的步骤
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            if (needDisplayStep(StepEnum.CLOSE_DEDUPLICATION, json)
                    && needDisplayStep(StepEnum.CREATE_POOL, json)
                    && needDisplayStep(StepEnum.CLOSE_NTP, json)
                    && needDisplayStep(StepEnum.CONFIG_DATA_CLUSTER_MODULES, json)
                    && needDisplayStep(StepEnum.CONFIG_EDS_SERVICE, json)) {
                filterArray.add(json);
            }
        }
        jsonObject.put("details", filterArray);
    }

    /**
     * 判断当前步骤是否要显示 需要显示返回true 不需要展示返回false
     */
    private boolean needDisplayStep(StepEnum step, JSONObject json) {
        // A failed step is always shown, even when its step is set to be hidden, so failures are
        // never filtered out of the report.
        if ("failed".equals(json.getString("status"))) {
            // 当前步骤失败 返回失败信息
            return true;
        }
        if (step.getValue().equals(json.getString("step"))) {
            // 当前步骤为step
            return ApplicationContext.getDisplayedStep().getOrDefault(step.getStep(), true);
        }
        return true;
    }
}
