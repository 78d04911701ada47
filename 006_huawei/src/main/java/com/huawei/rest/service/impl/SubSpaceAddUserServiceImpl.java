/*
 * Creates a Windows (CIFS) user on the storage system and adds it to an existing user group. After
 * checkParams confirms that the user name, password and group name are present, subSpaceAddUser
 * looks up the group by name. It then creates the user with its password and posts a user-to-group
 * mapping, all under account 0 through the injected StorageRestService. Each failed check throws
 * RestException, so a response with code 200 means all three storage calls passed responseCheck.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.Params;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.SubSpaceAddUserRequest;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.SubSpaceAddUserService;
import com.huawei.rest.util.StringUtils;
import com.huawei.rest.util.VerifyUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSpaceAddUserServiceImpl implements SubSpaceAddUserService {
    private final static Logger LOGGER = LoggerFactory.getLogger(SubSpaceAddUserServiceImpl.class);
    @Autowired
    private StorageRestService storageRestService;

    @Override
    public CommonResponse subSpaceAddUser(SubSpaceAddUserRequest subSpaceAddUserRequest) {
        checkParams(subSpaceAddUserRequest);

        // The group lookup comes before user creation, so a missing group stops the request before
        // any user is created.
        JSONObject windowsGroupJsonObject = storageRestService.get("/api/v2/file_service/windows_group",
                Params.create().param("account_id", "0").param("name", subSpaceAddUserRequest.getCifsUserGroupName()));
        VerifyUtil.responseCheck(windowsGroupJsonObject);
        JSONObject windowsGroup = windowsGroupJsonObject.getJSONObject("data");
        // A reply with no data object is taken to mean that the named group does not exist.
        if (windowsGroup == null) {
            LOGGER.error("No userGroups cifsusergroupname.");
            throw new RestException("No userGroups cifsusergroupname.");
        }

        Map<String, Object> windowsUser = new HashMap<>();
        windowsUser.put("account_id", 0);
        windowsUser.put("name", subSpaceAddUserRequest.getUserName());
        windowsUser.put("password", subSpaceAddUserRequest.getPassWord());
        JSONObject windowsUserObject = new JSONObject(windowsUser);
        // Creates the user. The mapping below refers to this user by the same name, so this call
        // must come first.
        JSONObject putResponse = storageRestService.post("/api/v2/file_service/windows_user", windowsUserObject);
        VerifyUtil.responseCheck(putResponse);

        Map<String, Object> groupMap = new HashMap<>();
        groupMap.put("account_id", 0);
        groupMap.put("name", subSpaceAddUserRequest.getUserName());
        groupMap.put("group_name", subSpaceAddUserRequest.getCifsUserGroupName());
        groupMap.put("account_type", 0);
        JSONObject groupMapObject = new JSONObject(groupMap);
        // Links the new user to the group by both names, sending account_type 0 as given.
        JSONObject postResponse = storageRestService.post("/api/v2/file_service/windows_user_group_map", groupMapObject);
        VerifyUtil.responseCheck(postResponse);
        CommonResponse response = new CommonResponse();
        response.setCode("200");
        return response;
    }

    private void checkParams(SubSpaceAddUserRequest subSpaceAddUserRequest) {
        if (VerifyUtil.isEmpty(subSpaceAddUserRequest)) {
            LOGGER.error("[SubSpace] Param is empty.");
            throw new RestException("Param id is empty.");
        }
        String userName = subSpaceAddUserRequest.getUserName();
        String passWord = subSpaceAddUserRequest.getPassWord();
        String cifsUserGroupName = subSpaceAddUserRequest.getCifsUserGroupName();
        // The info log records the user and group names but leaves the password out.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[SubSpace] Request userName: " + userName + " , cifsUserGroupName: " + cifsUserGroupName);
        }
        // If hasNULLStr flags any of the three fields, the request is rejected.
        if (StringUtils.hasNULLStr(userName, passWord, cifsUserGroupName)) {
            LOGGER.error("[SubSpace] Param is empty.");
            throw new RestException("Param is empty.");
        }
    }
}
