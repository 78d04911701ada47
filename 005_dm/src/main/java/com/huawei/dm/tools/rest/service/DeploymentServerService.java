package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.AccountSetting;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestResult;

import java.util.List;

/**
 * Configures the deployment on the management servers: pre-checks and account settings.
 */
public class DeploymentServerService {
    private static final String NOT_YET = "The deployment configuration of the management servers (pre-checks and "
        + "account settings) is not available yet; the job 'pre-checks and accounts' fills it in.";

    /**
     * configure the deployment (servers, product, scenario, accounts) on the management servers.
     *
     * @param requestInfo request info
     * @param requestParams deployment parameters
     * @return result of the configuration
     */
    public RestResult configDeployment(RequestInfo requestInfo, JSONObject requestParams) {
        throw new CustomException(NOT_YET);
    }

    /**
     * write the account settings of the management servers again.
     *
     * @param haInfo management servers
     * @param requestInfo request info
     * @param accountSettings accounts and their passwords
     * @param pkb key the passwords are protected with
     */
    public void reGeneralAccountSetting(HaInfo haInfo, RequestInfo requestInfo, List<AccountSetting> accountSettings,
        String pkb) {
        throw new CustomException(NOT_YET);
    }
}
