/*
 * Adds, deletes and lists CIFS (Windows) user groups by calling the storage REST endpoints through
 * StorageRestService. Every call passes its reply to checkPacificResponse, which throws
 * RestConvertException with code "-1" and the storage description unless result.code is "0".
 * Deletion first asks ConfigService for share configs bound to the group. If any exist, it returns
 * a "-1" CommonResponse and never contacts storage. Listing converts the reply's data array into a
 * CIFSUserGroupsResponse holding a total count and a usergroup list.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.SystemShareConfig;
import com.huawei.rest.model.exception.RestConvertException;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.CIFSUserGroupAddRequest;
import com.huawei.rest.model.resp.CIFSUserGroupsResponse;
import com.huawei.rest.service.CIFSUserGroupService;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.StorageRestService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CIFSUserGroupServiceImpl implements CIFSUserGroupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CIFSUserGroupServiceImpl.class);

    @Autowired
    private StorageRestService storageRestService;

    @Autowired
    private ConfigService configService;

    @Override
    public CommonResponse addCIFSUserGroup(CIFSUserGroupAddRequest cifsUserGroupAddRequest) {
        // 0. 组名称
        String cifsUserGroupName = cifsUserGroupAddRequest.getCifsUserGroupName();
        LOGGER.info("start to add windows group, cifsUserGroupName: {}", cifsUserGroupName);
        JSONObject windowsGroupObject = new JSONObject();
        // The request body carries only the group name.
        windowsGroupObject.put("name", cifsUserGroupName);
        // 1. 发送消息给PACIFIC添加CIFS组
        JSONObject pacificResponseObject = storageRestService.post("/api/v2/file_service/windows_group",
                windowsGroupObject);
        // The failure text is only logged; the thrown exception carries the storage description
        // instead.
        String failDescription = "fail to add windows group, cifsUserGroupName: " + cifsUserGroupName;
        // 2. 处理PACIFIC返回的响应
        checkPacificResponse(pacificResponseObject, failDescription);
        // Reached only when the storage code was "0", so success is a default CommonResponse.
        return new CommonResponse();
    }

    @Override
    public CommonResponse deleteCIFSUserGroup(String cifsUserGroupName) throws RestException {
        LOGGER.info("start to delete windows group, cifsUserGroupName: {}", cifsUserGroupName);
        CommonResponse result = new CommonResponse();
        // 1. 校验CIFS组是否已经被文件系统使用
        List<SystemShareConfig> systemShareConfigList = configService.getSystemShareConfigByGroupName(cifsUserGroupName);
        // A bound group is refused with an error response rather than an exception, so callers
        // must check the returned code.
        if (!systemShareConfigList.isEmpty()) {
            StringBuilder bindSpaces = new StringBuilder();
            systemShareConfigList.forEach(config -> bindSpaces.append(config.getName())
                    .append(":").append(config.getId()).append(" "));
            // Removes the trailing space left by the last entry; the list is non-empty here, so at
            // least one entry exists. For two configs the text goes from "a:1 b:2 " to "a:1 b:2".
            bindSpaces.deleteCharAt(bindSpaces.length() - 1);
            LOGGER.error("cifs group has bind with space {}", bindSpaces);
            result.setCode("-1");
            result.setMessage("cifs group has bind with space " + bindSpaces);
            return result;
        }
        // 2. 发送消息给PACIFIC删除CIFS组
        JSONObject pacificResponseObject = storageRestService.delete("/api/v2/file_service/windows_group?name="
                + cifsUserGroupName, new JSONObject());
        String failDescription = "fail to delete group, cifsUserGroupName: " + cifsUserGroupName;
        // 3. 处理PACIFIC返回的响应
        checkPacificResponse(pacificResponseObject, failDescription);
        return result;
    }

    @Override
    public CommonResponse queryCIFSUserGroups(String cloudId) throws RestException {
        LOGGER.info("start to query windows groups, cloudId: {}", cloudId);
        // 1. 发送消息给PACIFIC查询cifs用户组信息
        JSONObject queryResult = storageRestService.get("/api/v2/file_service/windows_groups");
        String failDescription = "fail to query windows groups, cloudId: " + cloudId;
        // 2. 处理PACIFIC返回的响应
        checkPacificResponse(queryResult, failDescription);
        // Read only after the check has passed, so a failed query never reaches the conversion.
        JSONArray cifsUserGroupsArray = queryResult.getJSONArray("data");
        // 3. 设置响应结果
        return setWindowsGroupsResponse(cifsUserGroupsArray);
    }

    /**
     * 校验pacific的响应，检查是否操作成功
     * @param pacificResponseObject pacific的响应
     * @param failDescription 操作失败时的描述信息
     */
    private void checkPacificResponse(JSONObject pacificResponseObject, String failDescription) {
        // Every storage reply is expected to wrap its status in a "result" object holding a code
        // and a description.
        JSONObject resultObject = pacificResponseObject.getJSONObject("result");
        // getString returns the text form of the value, so a numeric 0 code also counts as
        // success.
        if (!"0".equals(resultObject.getString("code"))) {
            LOGGER.info(failDescription);
            String description = resultObject.getString("description");
            throw new RestConvertException("-1", description);
        }
    }

    private CIFSUserGroupsResponse setWindowsGroupsResponse(JSONArray windowsGroupsArray) {
        CIFSUserGroupsResponse cifsUserGroupsResponse = new CIFSUserGroupsResponse();
        // The count covers every array element, including any non-object entries skipped below, so
        // it can exceed the number of listed names.
        cifsUserGroupsResponse.setTotalNum(String.valueOf(windowsGroupsArray.size()));
        JSONArray groupNameList = new JSONArray();
        // 1. 设置用户组名称列表
        windowsGroupsArray.forEach(object -> {
            // Elements that are not JSON objects are silently left out of the name list.
            if (object instanceof JSONObject) {
                String cifsUserGroupName = ((JSONObject) object).getString("name");
                JSONObject nameDict = new JSONObject();
                // Each name is rewrapped under the lowercase key "cifsusergroupname" rather than
                // the storage's "name" key.
                nameDict.put("cifsusergroupname", cifsUserGroupName);
                groupNameList.add(nameDict);
            }
        });
        // 2. 设置用户组列表
        JSONObject userGroups = new JSONObject();
        // The list is nested under "usergroup" inside a separate object before it is set on the
        // response.
        userGroups.put("usergroup", groupNameList);
        cifsUserGroupsResponse.setUserGroups(userGroups);
        return cifsUserGroupsResponse;
    }
}
