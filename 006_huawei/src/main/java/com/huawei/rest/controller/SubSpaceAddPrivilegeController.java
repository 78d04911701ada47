/*
 * Handles POST /cloudapi/subspace/addprivilege by turning the JSON body into a
 * SubSpaceAddPrivilegeRequset and passing it to SubSpaceAddPrivilegeService. The resulting
 * CommonResponse goes back to the caller unchanged.
 */
package com.huawei.rest.controller;

import com.alibaba.fastjson.JSON;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddPrivilegeRequset;
import com.huawei.rest.service.SubSpaceAddPrivilegeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SubSpaceAddPrivilegeController {

    @Autowired
    private SubSpaceAddPrivilegeService subSpaceAddPrivilegeService;

    /**
     * commonResponse subSpaceAddPrivilege(String requsetStr)
     * /cloudapi/subspace/addprivilege
     *
     * @param requsetStr 目录权限请求信息
     * @return commonResponse 请求处理结果
     */
    @PostMapping(value = "/cloudapi/subspace/addprivilege")
    public CommonResponse subSpaceAddPrivilege(@RequestBody String requsetStr){
        // fastjson fills only the properties whose keys appear in the body; the rest keep their
        // defaults. No field is checked in this controller before the service call.
        SubSpaceAddPrivilegeRequset subSpaceAddPrivilegeRequset = JSON.parseObject(requsetStr,SubSpaceAddPrivilegeRequset.class);
        return subSpaceAddPrivilegeService.subSpaceAddPrivilege(subSpaceAddPrivilegeRequset);
    }
}
