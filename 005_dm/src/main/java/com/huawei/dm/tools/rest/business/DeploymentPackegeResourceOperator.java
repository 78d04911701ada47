/*
 * Reports the deployment package name plus a version and release time parsed from that name. The
 * name comes from the first InstallServers item; when that is blank, it comes from stored package
 * records matched to the request's server port, and failing that from the "base" package on
 * another port. The version is the twelve characters after the first "Storage_". The release time
 * is the fourteen characters just before the first ".tar", kept only if they parse as
 * yyyyMMddHHmmss. Fields without a marker are empty strings, and a blank name gives an empty
 * response object.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.deploymanager.DeployPackage;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.PackageService;
import com.huawei.dm.tools.utils.StringUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

@Restful(url = "/deployment/packages_information")
public class DeploymentPackegeResourceOperator implements ResourceOperator {
    private static final String VERSION = "verion";

    private static final String RELEASE_TIME = "release_time";

    /**
     * Length of the version text cut from just after "Storage_".
     */
    private static final int TWELVE = 12;

    /**
     * Length of the release-time text, matching the fourteen characters of yyyyMMddHHmmss.
     */
    private static final int FOURTEEN = 14;

    private static final Logger LOGGER = LogManager.getLogger(DeploymentPackegeResourceOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject resultObj = new JSONObject();
        // No install items at all is treated as a failure with error 48322152 rather than an empty
        // answer.
        if (InstallServers.getItems() == null || InstallServers.getItems().length == 0) {
            LOGGER.error("InstallServers.getItems() return null or length == 0");
            throw new CustomException(48322152L);
        }
        // A null first item yields an empty name, which sends the lookup to the stored package
        // records.
        String ls = InstallServers.getItems()[0] != null ? InstallServers.getItems()[0].getName() : "";
        try {
            if (StringUtils.isNULLStr(ls)) {
                // Reached only when the first item's name is blank; the blank value is passed in
                // as the starting result.
                ls = getPackageName(requestInfo, ls);
            }
            if (!StringUtils.isNULLStr(ls)) {
                resultObj.put("package_name", StringUtils.isNULLStr(ls) ? "" : ls);

                if (ls.contains("Storage_")) {
                    // split[1] is the text after the first "Storage_"; its first twelve characters
                    // are taken, so that many must follow the marker.
                    String[] split = ls.split("Storage_");
                    String version = split[1].substring(0, TWELVE);
                    resultObj.put("verion", StringUtils.isNULLStr(version) ? "" : version);
                } else {
                    resultObj.put("verion", "");
                }

                if (ls.contains(".tar")) {
                    String[] split3 = ls.split("\\.tar");
                    // Takes the last fourteen characters of the text before the first ".tar";
                    // anything that does not parse with the date pattern is replaced by an empty
                    // string.
                    String time = split3[0].substring(split3[0].length() - FOURTEEN, split3[0].length());
                    resultObj.put(
                        "release_time",
                        StringUtils.isDateFormat(time, "yyyyMMddHHmmss") ? time : "");
                } else {
                    resultObj.put("release_time", "");
                }
                LOGGER.info(
                        "GET /deployment/packages_information response param:"
                        + "package_name = [{}], version = [{}], release_time = [{}]",
                        resultObj.getString("package_name"),
                        resultObj.getString("verion"),
                        resultObj.getString("release_time"));

            }
        } catch (JSONException e) {
            // Parsing failures are logged and reported with the same error code as a missing item
            // list.
            LogUtil.logException(LOGGER, e);
            LOGGER.error("achieve packages information failed");
            throw new CustomException(48322152L);
        }
        RestResult result = new RestResult();
        result.setJson(resultObj);
        return result;
    }

    /**
     * Returns the name of the first package record whose port equals the port this request arrived
     * on, and records in ApplicationContext that a basic package exists. When no record matches or
     * the list is empty, it asks PackageService for the "base" package from another port. A blank
     * result is still possible, and the caller then returns an empty object.
     */
    private String getPackageName(RequestInfo requestInfo, String ls) {
        String res = ls;
        PackageService packageService = new PackageService();
        List<DeployPackage> packageList = packageService.readPackage();
        int port = requestInfo.getRequest().getServerPort();
        if (CollectionUtils.isNotEmpty(packageList)) {
            for (DeployPackage deployPackage : packageList) {
                if (deployPackage.getPort() == port) {
                    res = deployPackage.getName();
                    ApplicationContext.setIsBasicPkgExist(true);
                    break;
                }
            }
        }
        if (StringUtils.isNULLStr(res)) {
            res = packageService.getPackageNameFromOtherPort(packageList, "base");
        }
        return res;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Returns null; package information is read-only here.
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
