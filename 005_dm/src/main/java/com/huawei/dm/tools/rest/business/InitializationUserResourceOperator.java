package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.AddManagementUserService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 租户初始化
 *
 **/
@Restful(url = "/initialization/management_user")
public class InitializationUserResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(InitializationUserResourceOperator.class);

    /**
     * 不支持
     *
     * @param requestInfo 请求信息
     * @return null
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * <添加管理用户>
     *
     * @param requestInfo 请求信息
     * @return RestResult 空的结果
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // 获取请求参数
        JSONObject paramsJson = requestInfo.getRequestJsonObject();
        AddManagementUserService addManagementUserService = new AddManagementUserService();
        addManagementUserService.addManagementUser(paramsJson);
        return new RestResult();
    }

    /**
     * 不支持
     *
     * @param requestInfo 请求信息
     * @return null
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * 不支持
     *
     * @param requestInfo 请求信息
     * @return null
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        return null;
    }
}
