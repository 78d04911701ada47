/*
 * Validates the management-platform account from a request body and records it in InstallServers
 * for later use. A missing body, user name or password each throws its own CustomException. A
 * password found exactly in the weak-password dictionary is also rejected. Only when every check
 * passes are the user name and then the password stored.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.common.DeployEncry;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.utils.StringUtils;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 添加管理节点用户
 *
 */

public class AddManagementUserService {

    private static final Logger LOGGER = LogManager.getLogger(AddManagementUserService.class);

    /**
     * addManagementUser
     *
     * @param paramsJson paramsJson
     * @throws CustomException CustomException
     */
    public void addManagementUser(JSONObject paramsJson) throws CustomException {

        if (paramsJson == null) {
            LOGGER.error("param JSONObject is null.");
            throw new CustomException(48322128L);
        }
        String username = paramsJson.getString("user_name");
        if (StringUtils.isNULLStr(username)) {
            LOGGER.error("manager Platform user name is null");
            throw new CustomException(100006L);
        }

        String password = null;
        if (StringUtils.isNULLStr(paramsJson.getString("password"))) {
            LOGGER.error("manager Platform password is null");
            throw new CustomException(48322206L);
        }

        password = paramsJson.getString("password");
        LOGGER.info("Begin to Load weak password dictionary");
        Set<String> weakPasswordSet = null;
        // The dictionary is loaded again on every call of this method.
        weakPasswordSet = DeployEncry.readWeakPasswordFile();
        LOGGER.info("End to Load weak password dictionary");

        // A null or empty dictionary skips this check, so any non-blank password is accepted.
        // Matching is exact set membership of the whole password string.
        if ((CollectionUtils.isNotEmpty(weakPasswordSet)) && weakPasswordSet.contains(password)) {
            LOGGER.error("{} password is in the weak password dictionary", username);
            throw new CustomException(33606145L);

        }
        // Reached only after all checks pass, so a rejected request leaves the stored
        // InstallServers account untouched.
        InstallServers.setUserName(username);
        InstallServers.setPassword(password);
    }
}
