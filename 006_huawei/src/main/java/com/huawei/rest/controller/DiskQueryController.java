/*
 * Offers one POST endpoint that passes a cluster id and a storage-unit id from the path to
 * DiskQueryService and returns its CommonResponse. There is no class-level mapping, so the method
 * carries the full /cloudapi path.
 */
package com.huawei.rest.controller;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.service.DiskQueryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DiskQueryController {
    /**
     * Field-injected rather than set through a constructor, so the reference is filled in only
     * after Spring has built the bean.
     */
    @Autowired
    private DiskQueryService diskQueryService;

    /**
     * commonResponse diskQuery(String cloudid, String dataunitid)
     * /cloudapi/disk/{cloudid}/{dataunitid}
     *
     * @param cloudid    集群id
     * @param dataunitid 存储单元id
     * @return commonResponse 请求处理结果
     */
    @PostMapping(value = "/cloudapi/disk/{cloudid}/{dataunitid}")
    public CommonResponse diskQuery(@PathVariable String cloudid, @PathVariable String dataunitid) {
        return diskQueryService.diskQuery(cloudid, dataunitid);
    }
}
