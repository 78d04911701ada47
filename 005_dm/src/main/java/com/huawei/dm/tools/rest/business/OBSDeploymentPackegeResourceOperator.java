/*
 * Serves GET /deployment/obs_packages_information with the name and a version string of the
 * package held at index 1 of InstallServers.getItems(). The version is the text after the first
 * "OBS" in the upper-cased name, cut to at most 12 characters and trimmed, and is stored under the
 * key "verion". When no name is present, the JSON body is empty. Other verbs return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.utils.StringUtils;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

@Restful(url = "/deployment/obs_packages_information")
public class OBSDeploymentPackegeResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(OBSDeploymentPackegeResourceOperator.class);

    private static final int INT_2 = 2;

    private static final int INT_12 = 12;

    private static final String FUSIONSTORAGEOBS = "OBS";

    private static final String OBSPACKAGENAME = "obs_package_name";

    private static final String VERSION = "verion";

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject resultObj = new JSONObject();

        // get packages name and set into return param
        String ls = "";
        // Only the item at index 1 is consulted; a null entry there yields an empty name.
        ls = InstallServers.getItems()[1] != null ? InstallServers.getItems()[1].getName() : "";
        LOGGER.info("the packages name is: [{}]", ls);
        try {
            // set package name and version
            if (!StringUtils.isNULLStr(ls)) {
                LOGGER.info("package name is not null!");
                // Inside this branch the name is never null or empty, so the name itself is always
                // stored.
                resultObj.put(OBSPACKAGENAME, StringUtils.isNULLStr(ls) ? "" : ls);
                // to get package version
                if (ls.toUpperCase(Locale.ENGLISH).contains(FUSIONSTORAGEOBS)) {
                    // Example: "pkg_obs_1.2.3.zip" upper-cases to "PKG_OBS_1.2.3.ZIP", which
                    // splits into "PKG_" and "_1.2.3.ZIP". That second part is 10 characters, so
                    // it is kept whole, leading underscore and upper case included.
                    String[] split = ls.toUpperCase(Locale.ENGLISH).split(FUSIONSTORAGEOBS);
                    // At most INT_12 characters are kept; a name with nothing after "OBS" throws,
                    // which the JSONException handler does not catch.
                    String version = split[INT_2 - 1].substring(0, Math.min(INT_12, split[INT_2 - 1].length()));
                    // trim removes only surrounding whitespace, not the separator left after
                    // "OBS".
                    resultObj.put(VERSION, StringUtils.isNULLStr(version) ? "" : version.trim());
                    LOGGER.info("package version is: [{}]", version);
                } else {
                    // A name without "OBS" in any letter case still gets the version key, with an
                    // empty value.
                    resultObj.put(VERSION, "");
                    LOGGER.info("package version is : ");
                }
                LOGGER.info("GET /deployment/obs_packages_information response param:package_name: [{}], version:[{}]", ls,
                        resultObj.getString(VERSION));
            }

        } catch (JSONException e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error("achieve packages information failed");
            // A JSONException while building the reply is logged and reported as 48322152.
            throw new CustomException(48322152L);

        }
        RestResult result = new RestResult();
        result.setJson(resultObj);
        return result;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Only GET is supported, as with deleteResource and newResource below.
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

}
