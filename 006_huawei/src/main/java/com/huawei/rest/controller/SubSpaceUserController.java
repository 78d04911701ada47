/*
 * Maps user requests under /cloudapi/subspace across three services. Adding a user goes to
 * SubSpaceAddUserService, dropping one goes to SubSpaceDropUserService, and altering or listing
 * users goes to SubSpaceUserService. Add and alter parse a JSON body with fastjson into typed
 * requests, while drop and both lookups take names and ids from the path. The controller holds no
 * state besides the injected service references.
 */
package com.huawei.rest.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddUserRequest;
import com.huawei.rest.model.req.SubSpaceUserRequest;
import com.huawei.rest.service.SubSpaceAddUserService;
import com.huawei.rest.service.SubSpaceDropUserService;
import com.huawei.rest.service.SubSpaceUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SubSpaceUserController {

    @Autowired
    private SubSpaceAddUserService subSpaceAddUserService;

    @Autowired
    private SubSpaceUserService subSpaceUserService;

    @Autowired
    private SubSpaceDropUserService subSpaceDropUserService;

    /**
     * commonResponse subSpaceAddUser(String requsetStr)
     * /cloudapi/subspace/adduser
     *
     * @param requsetStr 创建用户请求信息
     * @return commonResponse 请求处理结果
     */
    @PostMapping(value = "/cloudapi/subspace/adduser")
    public CommonResponse subSpaceAddUser(@RequestBody String requsetStr) {
        // fastjson binds the body to SubSpaceAddUserRequest. Missing keys leave fields at their
        // defaults, and malformed JSON throws before the add service is reached.
        SubSpaceAddUserRequest request = JSON.parseObject(requsetStr, SubSpaceAddUserRequest.class);
        return subSpaceAddUserService.subSpaceAddUser(request);
    }

    /**
     * commonResponse subSpaceDropUser(String username)
     * /cloudapi/subspace/dropuser/{username}
     *
     * @param username 用户名
     * @return commonResponse 请求处理结果
     */
    @DeleteMapping("/cloudapi/subspace/dropuser/{username}")
    public CommonResponse subSpaceDropUser(@PathVariable String username) {
        // A user is dropped by name alone, with no cluster id in the path; DELETE
        // /cloudapi/subspace/dropuser/u1 passes "u1".
        return subSpaceDropUserService.subSpaceDropUser(username);
    }

    /**
     * alterSubSpaceUser(String subSpaceUserRequest)
     * /cloudapi/subspace/alteruser
     *
     * @param subSpaceUserRequest 修改用户请求信息
     * @return commonResponse 请求处理结果
     */
    @PutMapping(value = "/cloudapi/subspace/alteruser")
    public CommonResponse alterSubSpaceUser(@RequestBody String subSpaceUserRequest) {
        // Uses the static parse inherited by JSONObject, which is the same as JSON.parseObject, so
        // alter requests bind the same way as the add request above.
        SubSpaceUserRequest alterRequest = JSONObject.parseObject(subSpaceUserRequest, SubSpaceUserRequest.class);
        return subSpaceUserService.alterSubSpaceUser(alterRequest);
    }

    /**
     * getSubSpaceUser(String cloudid, String cifsusergroupname)
     * /cloudapi/subspace/getuser/{cloudid}/{cifsusergroupname}
     *
     * @param cloudid           集群id
     * @param cifsusergroupname 用户组名
     * @return commonResponse 请求处理结果
     */
    @GetMapping(value = "/cloudapi/subspace/getuser/{cloudid}/{cifsusergroupname}")
    public CommonResponse getSubSpaceUser(@PathVariable String cloudid, @PathVariable String cifsusergroupname) {
        // The two getuser routes differ only in segment count: /getuser/c1/g1 lands here with
        // cloudid "c1" and group "g1", while /getuser/c1 goes to getSubSpaceUserAll.
        return subSpaceUserService.getSubSpaceUser(cloudid, cifsusergroupname);
    }

    /**
     * getSubSpaceUserAll(String cloudid)
     * /cloudapi/subspace/getuser/{cloudid}
     *
     * @param cloudid 集群id
     * @return commonResponse 请求处理结果
     */
    @GetMapping(value = "/cloudapi/subspace/getuser/{cloudid}")
    public CommonResponse getSubSpaceUserAll(@PathVariable String cloudid) {
        // Lists users for the whole cluster through getAllSubSpaceUser; only the cluster id is
        // passed, with no group name.
        return subSpaceUserService.getAllSubSpaceUser(cloudid);
    }
}
