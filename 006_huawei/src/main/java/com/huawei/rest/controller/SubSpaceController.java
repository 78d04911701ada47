/*
 * Maps subspace lifecycle requests under /cloudapi/subspace to two services. Creation, resizing
 * and deletion go to SubSpaceService, while reading a single subspace goes to
 * SubSpaceQueryService. Creation takes a JSON body parsed by fastjson; the other routes take ids
 * and sizes as path strings and pass them on without conversion.
 */
package com.huawei.rest.controller;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddRequest;
import com.huawei.rest.service.SubSpaceQueryService;
import com.huawei.rest.service.SubSpaceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/cloudapi")
public class SubSpaceController {
    @Autowired
    private SubSpaceService subSpaceService;

    @Autowired
    private SubSpaceQueryService subSpaceQueryService;

    /**
     * commonResponse addSubSpace(String subSpaceAddRequest)
     * /cloudapi/subspace/add
     *
     * @param subSpaceAddRequest 创建子空间请求信息
     * @return commonResponse 请求处理结果
     */
    @PostMapping(value = "/subspace/add")
    public CommonResponse addSubSpace(@RequestBody String subSpaceAddRequest) {
        // JSONObject inherits the static parseObject from fastjson's JSON class, so this binds
        // exactly like JSON.parseObject. Fields absent from the body keep their defaults.
        SubSpaceAddRequest addRequest = JSONObject.parseObject(subSpaceAddRequest, SubSpaceAddRequest.class);
        return subSpaceService.addSubSpace(addRequest);
    }

    /**
     * commonResponse modifySubSpace(String subspaceid, String subspacesize)
     * /cloudapi/subspace/size/{subspaceid}/{subspacesize}
     *
     * @param subspaceid   子空间id
     * @param subspacesize 子空间大小
     * @return commonResponse 请求处理结果
     */
    @PutMapping(value = "/subspace/size/{subspaceid}/{subspacesize}")
    public CommonResponse modifySubSpace(@PathVariable String subspaceid, @PathVariable String subspacesize) {
        // The size arrives as a raw String and is interpreted by the service; PUT
        // /cloudapi/subspace/size/s1/100 passes "s1" and "100".
        return subSpaceService.modifySubSpace(subspaceid, subspacesize);
    }

    /**
     * commonResponse deleteSubSpace(String subspaceid)
     * /cloudapi/subspace/{subspaceid}
     *
     * @param subspaceid 子空间id
     * @return commonResponse 请求处理结果
     */
    @DeleteMapping(value = "/subspace/{subspaceid}")
    public CommonResponse deleteSubSpace(@PathVariable String subspaceid) {
        // DELETE and GET on /subspace/{subspaceid} differ only by HTTP method. Their single
        // trailing segment keeps them apart from multi-segment routes such as
        // /subspace/size/{subspaceid}/{subspacesize}.
        return subSpaceService.deleteSubSpace(subspaceid);
    }

    /**
     * commonResponse subSpaceQuery(String subspaceid)
     * /cloudapi/subspace/{subspaceid}
     *
     * @param subspaceid 子空间id
     * @return commonResponse 请求处理结果
     */
    @GetMapping(value = "/subspace/{subspaceid}")
    public CommonResponse subSpaceQuery(@PathVariable String subspaceid) {
        // Any single segment after /cloudapi/subspace/ matches here on GET, so a bare GET
        // /cloudapi/subspace/getusergroup with nothing after it is read as subspace id
        // "getusergroup".
        return subSpaceQueryService.subSpaceQuery(subspaceid);
    }

}
