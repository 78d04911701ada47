/*
 * Exposes one POST endpoint, /cloudapi/subspace/addfileprivileges, that parses the JSON body into
 * a SubSpaceAddFilePrivilegeRequest and passes it to SubSpaceAddFilePrivilegeService. That
 * service's CommonResponse is returned unchanged.
 */
package com.huawei.rest.controller;

import com.alibaba.fastjson.JSON;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddFilePrivilegeRequest;
import com.huawei.rest.service.SubSpaceAddFilePrivilegeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SubSpaceAddFilePrivilegeController {

    @Autowired
    private SubSpaceAddFilePrivilegeService subSpaceAddFilePrivilegeService;

    /**
     * commonResponse subSpaceAddFilePrivilege(String requsetStr)
     * /cloudapi/subspace/addfileprivileges
     *
     * @param requsetStr 目录更改用户请求信息
     * @return commonResponse 请求处理结果
     */
    @PostMapping(value = "/cloudapi/subspace/addfileprivileges")
    public CommonResponse subSpaceAddFilePrivilege(@RequestBody String requsetStr){
        // Parsing is done by fastjson on the raw String body instead of Spring's binding. Keys
        // missing from the JSON leave fields at their defaults, and malformed JSON throws here,
        // before the service runs.
        SubSpaceAddFilePrivilegeRequest request = JSON.parseObject(requsetStr,SubSpaceAddFilePrivilegeRequest.class);
        return subSpaceAddFilePrivilegeService.subSpaceAddFilePrivilege(request);
    }
}
