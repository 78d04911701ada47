/*
 * Manages Windows users on a storage system through its REST API: it changes a user's password,
 * lists the users of a group, and pages through all users. Each call sends a request, checks the
 * response, and for the listing calls turns every returned entry's "name" into a {"username":
 * name} object under a "user" key.
 */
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSpaceUserServiceImpl implements SubSpaceUserService {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            SubSpaceUserServiceImpl.class);

    @Autowired
    private StorageRestService storageRestService;

    /**
     * Sends the user name and new password in one PUT, after the request check confirms neither is
     * blank.
     */
    @Override
    public CommonResponse alterSubSpaceUser(SubSpaceUserRequest subSpaceUserRequest) {
        LOGGER.info("[alterUser]alter user start");
        checkAlterSubSpaceUserRequest(subSpaceUserRequest);

        Map<String, Object> userMapReq = new HashMap<>();
        userMapReq.put("name", subSpaceUserRequest.getUserName());
        userMapReq.put("password", subSpaceUserRequest.getPassWord());
        JSONObject userJsonObject = new JSONObject(userMapReq);
        JSONObject jsonObject = storageRestService.put("/api/v2/file_service/windows_user", userJsonObject);
        VerifyUtil.responseCheck(jsonObject);
        LOGGER.info("[alterUser]alter user end");
        return new CommonResponse();
    }

    /**
     * Lists the members of one group. totalNum is the number of entries returned, or "0" when
     * there are none.
     */
    @Override
    public SubSpaceUserResponse getSubSpaceUser(String cloudID, String cifsUserGroupName) {
        LOGGER.info("[getUser]get user start");
        // The group name is URL-encoded before it is appended to the query.
        JSONObject jsonObject = storageRestService.get(
                "/api/v2/file_service/windows_user_group_map?account_id=0&account_type=0&group_name="
                + encodeQueryValue(cifsUserGroupName));
        VerifyUtil.responseCheck(jsonObject);
        JSONArray data = jsonObject.getJSONArray("data");
        JSONObject user = new JSONObject();
        JSONArray userNames = new JSONArray();
        // The "user" key is set only when the response has entries, so an empty group yields an
        // empty users object instead of an empty array.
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

    /**
     * Reads the user count first, then fetches users in pages of 100 and maps every entry to a
     * username object.
     */
    @Override
    public CommonResponse getAllSubSpaceUser(String cloudid) {

        JSONObject countRsp = storageRestService.get("/api/v2/file_service/windows_user_count?account_id=0");
        LOGGER.info("get count result {}", countRsp);
        VerifyUtil.responseCheck(countRsp);
        // The count decides how many user pages are fetched next.
        int count = countRsp.getJSONObject("data").getIntValue("count");

        SubSpaceUserResponse subSpaceUserResponse = new SubSpaceUserResponse();
        JSONObject userResp = new JSONObject();
        // The encoded range has limit 100. Pages are fetched until the count is reached.
        JSONArray pacificUsers = null;
        // The loop runs at least once, even for a count of 0. It stops when a page is missing,
        // when a page has fewer than 100 entries, or when the offset reaches the count. For
        // example, a count of 250 fetches offsets 0, 100 and 200, and stops after the third page
        // of 50.
        for (int offset = 0; offset == 0 || offset < count; offset += 100) {
            JSONObject getUserResp = storageRestService.get(
                    "/api/v2/file_service/windows_user?account_id=0&range=%7B%22offset%22%3A" + offset
                    + "%2C%22limit%22%3A100%7D");
            VerifyUtil.responseCheck(getUserResp);
            JSONArray page = getUserResp.getJSONArray("data");
            if (page == null) {
                break;
            }
            // The first page's array becomes the accumulator, and later pages are appended to it.
            if (pacificUsers == null) {
                pacificUsers = page;
            } else {
                pacificUsers.addAll(page);
            }
            if (page.size() < 100) {
                break;
            }
        }
        // When no page came back, the response has an empty users object and totalNum is left
        // unset.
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

    /**
     * Encodes a query value as UTF-8 form data, e.g. "my group" becomes "my+group". UTF-8 is
     * always supported, so the checked exception is only rethrown unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rejects a null request or a blank user name or password before any remote call is made.
     */
    private void checkAlterSubSpaceUserRequest(SubSpaceUserRequest subSpaceUserRequest) {
        if (subSpaceUserRequest == null || StringUtils.isBlank(subSpaceUserRequest.getUserName())
                || StringUtils.isBlank(subSpaceUserRequest.getPassWord())) {
            LOGGER.error("[alterUser]Param userName and passWord is must not be empty.");
            throw new RestException("Param userName and passWord is must not be empty.");
        }
    }
}
