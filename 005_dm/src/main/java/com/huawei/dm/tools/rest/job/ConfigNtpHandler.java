/*
 * Runs the NTP step of the storage-resource phase, after the displayed-step check, the inherited
 * init and the session check. It reads an NTP server IP and time zone from the first template and,
 * if the IP is set, queries the device ESN with a GET. It then sends two PUTs through doConfig:
 * the NTP client settings to a device path containing that ESN, followed by the time-zone setting.
 * Failures are reported to dealException and rethrown as CustomException, with exception-supplied
 * text preferred over the message catalog.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.oamu.NTPConfig;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.service.template.parser.NtpParser;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigNtpHandler extends DeployManagerJobHandler {

    private static final Logger logger = LogManager.getLogger(ConfigNtpHandler.class);

    private RequestInfo requestInfo;

    public ConfigNtpHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        this.phase = PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue();
        this.step = StepEnum.CLOSE_NTP.getValue();
        this.requestInfo = requestInfo;

    }

    @Override
    void handler() {
        try {
            // A missing entry defaults to true, so only an explicit false skips the step.
            boolean needStep = ApplicationContext.getDisplayedStep()
                    .getOrDefault(StepEnum.CLOSE_NTP.getStep(), true);
            if(!needStep){
                logger.info("no need to close ntp");
                return;
            }
            doInit();
            updateStepPercent(10);
            doCheckSession();
            updateStepPercent(30);
            doConfigNtp();
        } catch (CustomException e) {
            logger.error("config Ntp Handler failed");
            // The exception's own reason and suggestion win; catalog text for its error id fills
            // in only empty ones.
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
            String reason = StringUtils.isNULLStr(e.getErrorMessage())? errMsg.getReason() : e.getErrorMessage();
            String suggestion = StringUtils.isNULLStr(e.getSuggestion())? errMsg.getSuggestion() : e.getSuggestion();
            dealException(e.getErrorId(), reason, suggestion);
            throw e;
        } catch (Exception e) {
            logger.error("unknown exception: {}, {}", e.getStackTrace(), e.getCause());
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                    .getErrorMessage(Constants.DEFALT_CODE.longValue(), requestInfo);
            dealException(Constants.DEFALT_CODE.longValue(), errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE.longValue());
        }
    }
    private void doConfigNtp(){
        NtpParser ntpParser = NtpParser.getInstance();
        NTPConfig ntpConfig = ntpParser.parseNTPConfig(ApplicationContext.getTemplate().get(0).getPath());
        // With an empty or null IP nothing is sent, not even the time zone, even if one is
        // present.
        if(org.apache.commons.lang3.StringUtils.isEmpty(ntpConfig.getIp())){
            logger.info("ntpConfig empty [{}]", JSONObject.toJSONString(ntpConfig));
            return;
        }

        String key = Utils.contactFileName(floatIp, clusterName);
        RestfulRespBuilder resp = RestConnect.getInstance().get(floatIp, "/api/v2/common/esn",
                ApplicationContext.getDeploySession().get(key));
        if(!resp.getResult().getCode().equals(String.valueOf(0))){
            logger.error("get esn error [{}]",
                    JSON.toJSONString(resp));
            // An ESN query failure uses the response code, with 48322203 given as str2Long's
            // default.
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 48322203L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
        // Re-serializing the data and parsing it again lets the esn field be read whatever object
        // type getData returns.
        String esn = JSONObject.parseObject(JSON.toJSONString(resp.getData())).getString("esn");
        JSONObject ntpBody = new JSONObject();
        ntpBody.put("CMO_SYS_NTP_CLNT_CONF_SWITCH", 1);
        ntpBody.put("CMO_SYS_NTP_CLNT_CONF_SERVER_IP", ntpConfig.getIp());
        ntpBody.put("CMO_SYS_NTP_CLNT_CONF_AUTH_SWITCH", 0);
        JSONObject timeBody = new JSONObject();
        timeBody.put("time_zone_name", ntpConfig.getTimeZone());
        // The NTP client config is sent first. If it fails, doConfig throws and the time-zone PUT
        // is never sent.
        doConfig(String.format("/deviceManager/rest/%s/ntp_client_config", esn), JSON.toJSONString(ntpBody));
        doConfig("/api/v2/common/time_config", JSON.toJSONString(timeBody));

    }

    /**
     * Shared PUT helper for both settings, using the session stored under the floatIp/clusterName
     * key. Code "0" is success; any other code is thrown, with 48322204 given as str2Long's
     * default.
     */
    private void doConfig(String url, String body){
        String key = Utils.contactFileName(floatIp, clusterName);
        RestfulRespBuilder resp = RestConnect.getInstance().put(floatIp, url,
                ApplicationContext.getDeploySession().get(key), body);
        if(!resp.getResult().getCode().equals(String.valueOf(0))){
            logger.error("get esn error [{}]",
                    JSON.toJSONString(resp));
            long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 48322204L);
            throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
        }
    }
}
