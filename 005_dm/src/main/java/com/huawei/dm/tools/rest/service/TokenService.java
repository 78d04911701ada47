/*
 * Asks the deploy manager whether a DeploySession is still valid by requesting its current
 * session.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.rest.RestfulRespBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TokenService {
    private static final Logger logger = LogManager.getLogger(TokenService.class);

    /**
     * Returns true only when the code is "0" and the first data element has user_name. Any
     * exception, such as empty or non-array data, yields false. resp starts as an empty builder,
     * so the log can still serialize it if the request itself throws.
     */
    public boolean checkToken(String floatIp, DeploySession deploySession) {
        RestfulRespBuilder resp = new RestfulRespBuilder();
        try {
            // 调用接口询问token是否有效
            resp =
                RestConnect.getInstance().get(floatIp, "/api/v2/aa/current_session", deploySession);
            String errorCode = resp.getResult().getCode();
            if ("0".equals(errorCode) && JSONObject.parseArray(JSONObject.toJSONString(resp.getData()))
                .getJSONObject(0)
                .containsKey("user_name")) {
                return true;
            } else {
                logger.error("response error [{}]",errorCode);
                return false;
            }
        } catch (Exception e) {
            logger.error("responseData = {}, check token meet exception = {}", JSONObject.toJSONString(resp), e);
            return false;
        }
    }
}
