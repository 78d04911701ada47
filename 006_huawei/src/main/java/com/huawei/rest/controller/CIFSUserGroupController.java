/*
 * Exposes REST endpoints under /cloudapi/subspace for creating, deleting and listing CIFS user
 * groups. Each handler only turns the request into arguments and returns the CommonResponse built
 * by the injected CIFSUserGroupService. Only the add route takes a JSON body; delete and list each
 * take one path segment.
 */
package com.huawei.rest.controller;

import com.alibaba.fastjson.JSON;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.CIFSUserGroupAddRequest;
import com.huawei.rest.service.CIFSUserGroupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cloudapi/subspace")
public class CIFSUserGroupController {

    /**
     * Final and set once by constructor injection, so every request to this controller bean uses
     * the same service instance.
     */
    private final CIFSUserGroupService service;

    @Autowired
    public CIFSUserGroupController(CIFSUserGroupService service) {
        this.service = service;
    }

    /**
     * commonResponse addCIFSUserGroup(String cifsUserGroupAddRequestStr)
     * /cloudapi/subspace/addcifsusergroup
     *
     * @param cifsUserGroupAddRequestStr 创建用户组请求信息
     * @return commonResponse 请求处理结果
     */
    @PostMapping(value = "/addcifsusergroup")
    public CommonResponse addCIFSUserGroup(@RequestBody String cifsUserGroupAddRequestStr) {
        // The raw body is bound as a String and parsed by fastjson rather than by Spring's message
        // conversion. Keys missing from the JSON leave the matching CIFSUserGroupAddRequest fields
        // at their defaults, and malformed JSON makes fastjson throw before the service runs.
        CIFSUserGroupAddRequest cifsUserGroupAddRequest = JSON.parseObject(cifsUserGroupAddRequestStr, CIFSUserGroupAddRequest.class);
        return service.addCIFSUserGroup(cifsUserGroupAddRequest);
    }

    /**
     * commonResponse deleteCIFSUserGroup(String cifsusergroupname)
     * /cloudapi/subspace/dropusergroup/{cifsusergroupname}
     *
     * @param cifsusergroupname 用户组名称
     * @return commonResponse 请求处理结果
     */
    @DeleteMapping(value = "/dropusergroup/{cifsusergroupname}")
    public CommonResponse deleteCIFSUserGroup(@PathVariable String cifsusergroupname) {
        // The name comes straight from the last path segment; DELETE
        // /cloudapi/subspace/dropusergroup/g1 passes "g1".
        return service.deleteCIFSUserGroup(cifsusergroupname);
    }

    /**
     * commonResponse queryCIFSUserGroups(String cloudid)
     * /cloudapi/subspace/getusergroup/{cloudid}
     *
     * @param cloudid 集群id
     * @return commonResponse 请求处理结果
     */
    @GetMapping(value = "/getusergroup/{cloudid}")
    public CommonResponse queryCIFSUserGroups(@PathVariable String cloudid) {
        return service.queryCIFSUserGroups(cloudid);
    }
}
