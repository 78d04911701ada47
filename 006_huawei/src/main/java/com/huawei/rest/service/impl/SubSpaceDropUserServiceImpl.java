/*
 * Deletes a Windows (CIFS) user from the storage system by name under account 0. subSpaceDropUser
 * rejects an empty name and sends the name in the body of a DELETE request through
 * StorageRestService. It returns code 200 once responseCheck accepts the reply, and any failure is
 * raised as a RestException.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.SubSpaceDropUserService;
import com.huawei.rest.util.VerifyUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSpaceDropUserServiceImpl implements SubSpaceDropUserService {
    private final static Logger LOGGER = LoggerFactory.getLogger(SubSpaceDropUserServiceImpl.class);
    @Autowired
    private StorageRestService storageRestService;

    @Override
    public CommonResponse subSpaceDropUser(String userName) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Request userName " + userName);
        }
        if (VerifyUtil.isEmpty(userName)) {
            LOGGER.error("Param username is empty.");
            throw new RestException("Param username is empty.");
        }

        Map<String, Object> windowsUser = new HashMap<>();
        windowsUser.put("name", userName);
        windowsUser.put("account_id", 0);
        JSONObject windowsUserObject = new JSONObject(windowsUser);
        // The user is identified only by name and account id, and both are carried in the request
        // body rather than in the URL.
        JSONObject deleteResp = storageRestService.delete("/api/v2/file_service/windows_user", windowsUserObject);
        VerifyUtil.responseCheck(deleteResp);
        CommonResponse response = new CommonResponse();
        response.setCode("200");
        return response;
    }
}
