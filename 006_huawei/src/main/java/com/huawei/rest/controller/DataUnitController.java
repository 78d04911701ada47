/*
 * Routes storage-unit requests under /cloudapi/dataunit to DataUnitService: adding a unit from its
 * IP and id, and deleting or fetching one by id. Every value comes from the path as a String and
 * is passed on unchanged, and the service's CommonResponse is returned as is.
 */
package com.huawei.rest.controller;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.service.DataUnitService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/cloudapi/dataunit")
public class DataUnitController {
    private final DataUnitService service;

    @Autowired
    public DataUnitController(DataUnitService service) {
        this.service = service;
    }

    /**
     * CommonResponse addDataUnit(String dataunitip, String dataunitid)
     * /cloudapi/dataunit/add/{dataunitip}/{dataunitid}
     *
     * @param dataunitip 存储单元ip地址
     * @param dataunitid 存储单元id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/add/{dataunitip}/{dataunitid}", method = RequestMethod.POST)
    public CommonResponse addDataUnit(@PathVariable String dataunitip, @PathVariable String dataunitid) {
        // Both values are positional path segments, so the IP must come before the id; the last
        // segment after /add/{ip}/ is always bound as dataunitid.
        return service.addDataUnit(dataunitip, dataunitid);
    }

    /**
     * CommonResponse deleteDataUnit(String dataunitid)
     * /cloudapi/dataunit/{dataunitid}
     *
     * @param dataunitid 存储单元id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/{dataunitid}", method = RequestMethod.DELETE)
    public CommonResponse deleteDataUnit(@PathVariable String dataunitid) {
        // DELETE and GET share the /{dataunitid} path and differ only by HTTP method. The POST
        // /add/... route has more segments and never matches here.
        return service.deleteDataUnit(dataunitid);
    }

    /**
     * CommonResponse getDataUnit(String dataunitid)
     * /cloudapi/dataunit/{dataunitid}
     *
     * @param dataunitid 存储单元id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/{dataunitid}", method = RequestMethod.GET)
    public CommonResponse getDataUnit(@PathVariable String dataunitid) {
        return service.getDataUnit(dataunitid);
    }
}
