/*
 * Answers GET with the deployed package name and a version cut from that name. The name comes from
 * the third InstallServers item when that is set. Otherwise it comes from the deploy package whose
 * port is this server's port with 99 appended. When no name is found, the response is an empty
 * JSON object. POST, PUT and DELETE return an empty RestResult.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.deploymanager.DeployPackage;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.PackageService;
import com.huawei.dm.tools.utils.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

@Restful(url = "/deployment/dataPilot_packages_information")
public class DataPilotDeploymentPackegeResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(DataPilotDeploymentPackegeResourceOperator.class);

    private static final int INT_12 = 12;

    /**
     * Marker looked for in the uppercased package name. The version is read from the text after it
     * and stored under the key verion.
     */
    private static final String FUSIONSTORAGEDATAPILOT = "VALUE-ADDEDSERVICE";

    private static final String DATAPILOTPACKAGENAME = "dataPilot_package_name";

    private static final String VERSION = "verion";

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        JSONObject resultObj = new JSONObject();
        String ls = "";
        if (InstallServers.getItems()[2] != null) {
            ls = InstallServers.getItems()[2].getName();
        } else {
            ls = "";
        }
        LOGGER.info("the packages name is: [{}]", ls);
        // A JSONException raised in this block becomes CustomException 48322152.
        try {
            // Falls back to the port lookup when the slot is null or its name fails the isNULLStr
            // check.
            if (StringUtils.isNULLStr(ls)) {
                ls = getPackageName(requestInfo, ls);
            }
            if (!StringUtils.isNULLStr(ls)) {
                LOGGER.info("package name is not null!");
                resultObj.put(DATAPILOTPACKAGENAME, (StringUtils.isNULLStr(ls)) ? "" : ls);
                if (ls.toUpperCase(Locale.ENGLISH).contains(FUSIONSTORAGEDATAPILOT)) {
                    // The version is at most INT_12 characters after the first marker, trimmed and
                    // uppercased. For example, "pkg-value-addedservice_8.1.0.spc100.tar.gz" yields
                    // "_8.1.0.SPC10". A name without the marker gets an empty version.
                    String[] split = ls.toUpperCase(Locale.ENGLISH).split(FUSIONSTORAGEDATAPILOT);
                    String version = split[1].substring(0, Math.min(INT_12, split[1].length()));
                    resultObj.put(VERSION, StringUtils.isNULLStr(version) ? "" : version.trim());
                    LOGGER.info("package version is: [{}]", version);
                } else {
                    resultObj.put(VERSION, "");
                    LOGGER.info("package version is : ");
                }
                LOGGER.info("response param:package_name:[{}],version:[{}]", ls, resultObj.getString(VERSION));
            }
        } catch (JSONException e) {
            LogUtil.logException(LOGGER, e);
            LOGGER.error("achieve packages information failed");
            throw new CustomException(48322152L);
        }
        RestResult result = new RestResult();
        result.setJson(resultObj);
        return result;
    }

    /**
     * Returns ls unchanged when the package list is null or empty, or when no package matches.
     * Otherwise the first match wins.
     */
    private String getPackageName(RequestInfo requestInfo, String ls) {
        String res = ls;
        PackageService packageService = new PackageService();
        List<DeployPackage> packageList = packageService.readPackage();
        int port = requestInfo.getRequest().getServerPort();
        // Appends the digits 99 to the port as text, so 8080 becomes 808099. Even 65535 gives
        // 6553599, which fits in an int.
        port = Integer.parseInt(port + "99");
        if (CollectionUtils.isNotEmpty(packageList)) {
            Iterator<DeployPackage> iterator = packageList.iterator();
            while (iterator.hasNext()) {
                DeployPackage deployPackage = iterator.next();
                if (deployPackage.getPort() == port) {
                    res = deployPackage.getName();
                    break;
                }
            }
        }
        return res;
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
        return new RestResult();
    }
}
