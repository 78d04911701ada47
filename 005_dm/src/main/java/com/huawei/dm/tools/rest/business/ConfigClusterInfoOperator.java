/*
 * Handles POST by picking a target directory, creating it when missing and handing it to
 * DockingService.configClusterInfo. checkPath falls back to the ApplicationContext default
 * cluster-config path when no "path" is sent. Otherwise it canonicalizes and validates the given
 * path, and each validation failure surfaces as CustomException 50331651.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DockingService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Restful(url = "/deployment/config_cluster_info")
public class ConfigClusterInfoOperator implements ResourceOperator {
    private static final Logger logger = LogManager.getLogger(ConfigClusterInfoOperator.class);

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
        // CustomException is rethrown as is so its code reaches the caller. Any IOException from
        // the block, such as from getCanonicalPath, is mapped to 37000212.
        try {
            JSONObject param = requestInfo.getRequestJsonObject();
            logger.info("input param is {}", param);

            String path = checkPath(param);

            // A missing directory is created together with its parents. A failed mkdirs, or an
            // existing path that is not a directory, ends in error 50331651.
            File outputDir = new File(path);
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                logger.error("Failed to create the {} directory.", path);
                throw new CustomException(50331651L);
            }
            if (outputDir.isDirectory()) {
                DockingService dockingService = new DockingService();
                dockingService.configClusterInfo(path);
            } else {
                throw new CustomException(50331651L);
            }
        } catch (CustomException ex) {
            throw ex;
        } catch (IOException ex) {
            logger.info("unknown exception:", ex);
            throw new CustomException(37000212L);
        }

        return new RestResult();
    }

    /**
     * A null or empty body, or a body without "path", yields the default. A path that is blank
     * after trimming is refused.
     */
    private String checkPath(JSONObject param) throws IOException {
        String path = ApplicationContext.getDefaultConfigClusterPath();
        if (param == null || param.isEmpty()) {
            return path;
        }
        String paramPath = param.getString("path");
        if (paramPath == null) {
            return path;
        }
        if (StringUtils.isEmpty(paramPath.trim())) {
            logger.error("The path is empty.");
            throw new CustomException(50331651L);
        }
        // Length is measured after resolving to the canonical absolute form, so a short relative
        // path such as "out" can exceed 256 characters once the working directory is prefixed.
        paramPath = new File(paramPath).getCanonicalPath();
        if (paramPath.length() > 256) {
            logger.error("The path length exceeds 256 characters.");
            throw new CustomException(50331651L);
        }
        // rejects any character from the special set
        String regex = "^[*?\"<>|]*$";
        // Each character is matched alone against the bracket set, so the path fails if it holds
        // any of * ? " < > |. For example, "/data/a*b" is refused while "/data/ab" passes.
        for (char ch : paramPath.toCharArray()) {
            if (String.valueOf(ch).matches(regex)) {
                logger.error("The path contains special characters or Chinese characters.");
                throw new CustomException(50331651L);
            }
        }
        return paramPath;
    }
}
