/*
 * Validates a package before upload from a JSON body with package_name, package_type and
 * package_size. The name check depends on the type (basic, datapilot or hot_patch) and is
 * delegated to PackageValidatyUtil, and any other or missing type is rejected. The size must parse
 * as a long greater than zero. Only POST does work, and the other operations return an empty
 * RestResult.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.PackageValidatyUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 软件包校验：按包类型校验包名称，并校验包大小
 *
 */
@Restful(url = "/deployment/package_validaty")
public class FileUploadValidatyResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(FileUploadValidatyResourceOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        JSONObject paramObject = requestInfo.getRequestJsonObject();
        // An empty JSON object fails before any field is read.
        if (paramObject.isEmpty()) {
            LOGGER.error("request is empty.");
            throw new CustomException(50331651L);
        }

        String name = paramObject.getString("package_name");
        String type = paramObject.getString("package_type");

        LOGGER.info("package_validaty input params [{}]", JSONObject.toJSONString(paramObject));
        // A missing type gives code 50331651, while an unknown type gives 1000080.
        if (type == null) {
            LOGGER.error("package_type is null.");
            throw new CustomException(50331651L);
        } else if ("basic".equals(type)) {
            PackageValidatyUtil.checkBasicPackageName(name);
        } else if ("datapilot".equals(type)) {
            PackageValidatyUtil.checkDataPilotPackageName(name);
        } else if ("hot_patch".equals(type)) {
            PackageValidatyUtil.checkHotPatchPackageName(name);
        } else {
            LOGGER.error("package_type is [{}].", type);
            throw new CustomException(1000080L);
        }

        try {
            // Long.valueOf throws NumberFormatException for a missing, empty or non-numeric size,
            // which maps to 50331651. A value such as 0 or -5 parses and is rejected with 1000079.
            Long packageSize = Long.valueOf(paramObject.getString("package_size"));
            if (packageSize <= 0) {
                LOGGER.error("Packet size cannot be zero.");
                throw new CustomException(1000079L);
            }
        } catch (NumberFormatException ex) {
            LOGGER.error("package_size error,[{}]", ex);
            throw new CustomException(50331651L);
        }

        // Passing all checks returns an empty result with no data.
        return new RestResult();
    }
}
