package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.SubSpaceUserRequest;
import com.huawei.rest.model.resp.SubSpaceUserResponse;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.SubSpaceUserService;
import com.huawei.rest.util.VerifyUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for windows users used by CIFS sub-spaces. All queries use account 0, as namespace
 * creation does.
 */
@Service
public class SubSpaceUserServiceImpl implements SubSpaceUserService {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            SubSpaceUserServiceImpl.class);

    @Autowired
    private StorageRestService storageRestService;

    @Override
    public CommonResponse alterSubSpaceUser(SubSpaceUserRequest subSpaceUserRequest) {
        LOGGER.info("[alterUser]alter user start");
        checkAlterSubSpaceUserRequest(subSpaceUserRequest);

        Map<String, Object> userMapReq = new HashMap<>();
        userMapReq.put("name", subSpaceUserRequest.getUserName());
        userMapReq.put("password", subSpaceUserRequest.getPassWord());
        JSONObject userJsonObject = new JSONObject(userMapReq);
        // The user is addressed by name only. The password is replaced with the one in the
        // request.
        JSONObject jsonObject = storageRestService.put("/api/v2/file_service/windows_user", userJsonObject);
        VerifyUtil.responseCheck(jsonObject);
        LOGGER.info("[alterUser]alter user end");
        return new CommonResponse();
    }

    @Override
    public SubSpaceUserResponse getSubSpaceUser(String cloudID, String cifsUserGroupName) {
        LOGGER.info("[getUser]get user start");
        // The group name is appended to the query without encoding. Names containing characters
        // reserved in URLs change the query.
        JSONObject jsonObject = storageRestService.get(
                "/api/v2/file_service/windows_user_group_map?account_id=0&account_type=0&group_name="
                + cifsUserGroupName);
        VerifyUtil.responseCheck(jsonObject);
        JSONArray data = jsonObject.getJSONArray("data");
        JSONObject user = new JSONObject();
        JSONArray userNames = new JSONArray();
        // If the group has no members, "user" is left out of the response and the total is "0".
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject userName = new JSONObject();
                JSONObject jsonObjectName = data.getJSONObject(i);
                userName.put("username", jsonObjectName.get("name"));
                userNames.add(userName);
            }
            user.put("user", userNames);
        }
        SubSpaceUserResponse subSpaceUserResponse = new SubSpaceUserResponse();
        subSpaceUserResponse.setTotalNum(String.valueOf(userNames.size()));
        subSpaceUserResponse.setUsers(user);
        LOGGER.info("[getUser]subSpaceUserResponse [{}]", subSpaceUserResponse);
        LOGGER.info("[getUser]get user end");
        return subSpaceUserResponse;
    }

    @Override
    public CommonResponse getAllSubSpaceUser(String cloudid) {

        JSONObject countRsp = storageRestService.get("/api/v2/file_service/windows_user_count?account_id=0");
        LOGGER.info("get count result {}", countRsp);
        VerifyUtil.responseCheck(countRsp);
        // The count is read but its value is not used. The total is taken from the size of the
        // user page fetched next.
        countRsp.getJSONObject("data").getIntValue("count");

        SubSpaceUserResponse subSpaceUserResponse = new SubSpaceUserResponse();
        JSONObject userResp = new JSONObject();
        // The encoded range is offset 0 and limit 100. So at most 100 users are returned, and the
        // total never goes above 100.
        JSONObject getUserResp = storageRestService.get(
                "/api/v2/file_service/windows_user?account_id=0&range=%7B%22offset%22%3A0%2C%22limit%22%3A100%7D");
        VerifyUtil.responseCheck(getUserResp);
        JSONArray pacificUsers = getUserResp.getJSONArray("data");
        // If the data array is missing, the response has an empty users object and no total number
        // is set.
        if (pacificUsers == null) {
            subSpaceUserResponse.setUsers(userResp);
            return subSpaceUserResponse;
        }
        JSONArray userNames = new JSONArray();
        subSpaceUserResponse.setTotalNum("" + pacificUsers.size());
        for (int i = 0; i < pacificUsers.size(); i++) {
            JSONObject pacificUser = pacificUsers.getJSONObject(i);
            JSONObject userName = new JSONObject();
            userName.put("username", pacificUser.get("name"));
            userNames.add(userName);
        }
        userResp.put("user", userNames);
        subSpaceUserResponse.setUsers(userResp);
        return subSpaceUserResponse;
    }

    private void checkAlterSubSpaceUserRequest(SubSpaceUserRequest subSpaceUserRequest) {
        // Both name and password must be non-blank before any request is sent to storage.
        if (subSpaceUserRequest == null || StringUtils.isBlank(subSpaceUserRequest.getUserName())
                || StringUtils.isBlank(subSpaceUserRequest.getPassWord())) {
            LOGGER.error("[alterUser]Param userName and passWord is must not be empty.");
            throw new RestException("Param userName and passWord is must not be empty.");
        }
    }
}
