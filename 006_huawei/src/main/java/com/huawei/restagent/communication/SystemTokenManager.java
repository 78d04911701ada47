/*
 * Logs in to the REST API with a user name and password and stores the returned token, device id
 * and cookie as static state on SendRestMessage. generateToken posts the credentials to the
 * sessions endpoint. It accepts the response only when the error code is "0" and the password
 * status is "1" or "5", and only then records the credentials in this class's static fields.
 * deleteSession sends DELETE to the same endpoint and only logs the outcome.
 */
package com.huawei.restagent.communication;

import com.alibaba.fastjson.JSONObject;
import com.huawei.restagent.bean.CommonRequest;
import com.huawei.restagent.bean.response.GenerateTokenResponse;
import com.huawei.restagent.common.CommonException;
import com.huawei.restagent.utils.JsonUtils;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemTokenManager {

    private static final Logger logger = LogManager.getLogger(SystemTokenManager.class);

    private static String username = StringUtils.EMPTY;

    private static String password = StringUtils.EMPTY;

    /**
     * Null or empty credentials fail with code "401" before any request is sent.
     */
    public static void generateToken(String username, String password) {
        logger.info("start the method generateToken,the username={} and the password=******", username);
        if (StringUtils.isAnyEmpty(username, password)) {
            logger.error("the username or password is empty,authorize is failed!");
            throw new CommonException("401", "Not authorize!");
        }

        CommonRequest req = new CommonRequest("user authority");
        req.setNameforAu(username);
        req.setPasswordForAu(password);

        JSONObject userJson = new JSONObject();
        userJson.put("user_name", username);
        userJson.put("password", password);
        // scope is sent as the number 0, not as a string.
        userJson.put("scope", 0);
        req.setReqBody(userJson.toJSONString());

        GenerateTokenResponse response = SendRestMessage.getInstance().post("/api/v2/aa/sessions",
                req, GenerateTokenResponse.class);
        // The null check comes first so that the two helpers can dereference the response safely.
        if (response == null || !checkAuthCode(response) || !checkPasswordAvail(response)) {
            logger.error("the response code is not zero or password status is not 1 or 5,authorize is failed!");
            throw new CommonException("401", "Not authorize!");
        }

        // The token, device id and cookie are replaced only after every check passes, so a failed
        // login leaves the previous values in place.
        SendRestMessage.setiBaseToken(response.getData().getiBaseToken());
        SendRestMessage.setDeviceId(response.getData().getDeviceId());
        Map<String, Object> headers = JsonUtils.stringToMap(response.getHeaders());
        // If the response has no Set-Cookie header, String.valueOf stores the text "null".
        SendRestMessage.setCookieId(String.valueOf(headers.get("Set-Cookie")));
        SystemTokenManager.username = username;
        SystemTokenManager.password = password;
        logger.info("authorize is succeed!");
        logger.info("exit the method generateToken,the username={} and the password=******", username);
    }

    /**
     * Every exception is swallowed, so this never throws; success and failure differ only in the
     * log line.
     */
    public static void deleteSession() {
        try {
            CommonRequest req = new CommonRequest("user authority");
            GenerateTokenResponse response = SendRestMessage.getInstance().delete("/api/v2/aa/sessions",
                    req, GenerateTokenResponse.class);
            if (response == null || response.getError() == null || !Objects.equals("0", response.getError().getCode())) {
                logger.info("delete sessoin failed");
            } else {
                logger.info("delete sessoin success");
            }
        } catch (Exception e) {
            logger.info("delete sessoin failed");
        }

    }

    /**
     * True only when an error object is present and its code is exactly "0".
     */
    private static boolean checkAuthCode(GenerateTokenResponse response) {
        if (response.getError() == null || !Objects.equals("0", response.getError().getCode())) {
            return false;
        }
        return true;
    }

    /**
     * Passes for password status "1" or "5"; any other status, or missing data, fails.
     */
    private static boolean checkPasswordAvail(GenerateTokenResponse response) {
        if (response.getData() == null ||
                (!Objects.equals("1", response.getData().getPasswordStatus())
                        && !Objects.equals("5", response.getData().getPasswordStatus()))) {
            return false;
        }
        return true;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String username) {
        SystemTokenManager.username = username;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        SystemTokenManager.password = password;
    }
}
