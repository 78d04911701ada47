/*
 * Sends object-storage and LS configuration requests to a storage cluster's REST interface through
 * one shared instance. Each public method builds a session key from the cluster's float IP and
 * cluster name and uses it to fetch the deploy session. It then builds a JSON body, either with a
 * string template or by fastjson serialization of a DTO, and sends a POST or PUT to a fixed path
 * on the float IP. Every response then goes to parseResponse, which returns when the call
 * succeeded and throws CustomException otherwise. The class keeps no mutable state, so callers
 * must have stored a session under the matching key beforehand.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.obs.DefaultRegionDto;
import com.huawei.dm.tools.bean.obs.LzDto;
import com.huawei.dm.tools.bean.obs.RegionCommonDto;
import com.huawei.dm.tools.bean.obs.RegionForDMDto;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.utils.Utils;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class OBSService {
    private static final Logger logger = LogManager.getLogger(OBSService.class);

    /**
     * Eagerly created single instance; with no instance fields it can be shared by all callers.
     */
    private static final OBSService INSTANCE = new OBSService();

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private OBSService() {

    }

    public static OBSService getInstance() {
        return INSTANCE;
    }

    /**
     * Uses POST, unlike most methods here. clusterId and clusterName are placed as-is between
     * quotes in the JSON template.
     */
    public void initCluster(FusionStorage fusionStorage, String clusterId, String clusterName) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        // The same float IP and cluster name derivation appears in every method, so the session
        // must have been stored under exactly this combined key.
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        JSONObject resp = RestConnect.getInstance().postJSONResp(floatIp, "/gui/dfv/service/LS/initCluster",
                ApplicationContext.getDeploySession().get(key),
                String.format(Locale.ROOT, "{\"clusterId\": \"%s\",\"clusterName\": \"%s\"}",
                        clusterId, clusterName));
        parseResponse(resp);
    }

    public void resolveLzCnameMode(FusionStorage fusionStorage, String resolveLzCnameMode) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/LS/resolveLzCnameMode",
                ApplicationContext.getDeploySession().get(key),
                String.format(Locale.ROOT, "{\"resolveLzCnameMode\": \"%s\"}",
                        resolveLzCnameMode));
        parseResponse(resp);
    }

    /**
     * The boolean is formatted with %s, so the body carries a quoted string. For example, true
     * gives {"isPOEServer": "true"}.
     */
    public void isPOEServer(FusionStorage fusionStorage, boolean isPOEServer) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/obsCommonCfg/isPOEServer/",
                ApplicationContext.getDeploySession().get(key),
                String.format(Locale.ROOT, "{\"isPOEServer\": \"%s\"}",
                        isPOEServer));
        parseResponse(resp);
    }

    public void changePOE(FusionStorage fusionStorage, String poeActiveIp, String poeAk, String poeSk) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        String param;
        // The credentials are sent only when both are non-empty. For example, poeAk "a" with an
        // empty poeSk sends only poe_active_url.
        if (!StringUtils.isEmpty(poeAk) && !StringUtils.isEmpty(poeSk)) {
            param = String.format(Locale.ROOT, "{\"poe_active_url\": \"%s\",\"poe_ak\":\"%s\",\"poe_sk\":\"%s\"}",
                    poeActiveIp, poeAk, poeSk);
        } else {
            param = String.format(Locale.ROOT, "{\"poe_active_url\": \"%s\"}",
                    poeActiveIp);
        }
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/obsCommonCfg/changePOE/",
                ApplicationContext.getDeploySession().get(key),
                param);
        parseResponse(resp);
    }

    public void regionCommonSet(FusionStorage fusionStorage, RegionCommonDto dto) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        // The whole DTO is serialized with fastjson's default property rules.
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/obsCommonCfg/regionCommonSet/",
                ApplicationContext.getDeploySession().get(key),
                JSON.toJSONString(dto));
        parseResponse(resp);
    }

    public void regionForDM(FusionStorage fusionStorage, RegionForDMDto regionForDMDto) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/LS/regionForDM",
                ApplicationContext.getDeploySession().get(key),
                JSON.toJSONString(regionForDMDto));
        parseResponse(resp);
    }

    public void lz(FusionStorage fusionStorage, LzDto lzDto, SimplePropertyPreFilter filter) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);

        String param;
        // A filter limits which lzDto properties go into the body. With null, every property
        // fastjson serializes by default is sent.
        if (filter != null) {
            param = JSON.toJSONString(lzDto, filter);
        } else {
            param = JSON.toJSONString(lzDto);
        }

        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/LS/lz/",
                ApplicationContext.getDeploySession().get(key),
                param);
        parseResponse(resp);
    }

    public void defaultRegion(FusionStorage fusionStorage, DefaultRegionDto defaultRegionDto, String regionName) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);

        String param;
        // A missing DTO still sends a valid empty JSON object as the body.
        if (defaultRegionDto == null) {
            param = "{}";
        } else {
            param = JSON.toJSONString(defaultRegionDto);
        }

        // An empty or null region name falls back to defaultRegion. For example, "r1" gives
        // /gui/dfv/service/LS/region/enable/r1, and "" gives .../enable/defaultRegion.
        JSONObject resp = RestConnect.getInstance().postJSONResp(floatIp,
                "/gui/dfv/service/LS/region/enable/${region_name}"
                        .replace("${region_name}", StringUtils.isEmpty(regionName)
                                ? "defaultRegion" : regionName),
                ApplicationContext.getDeploySession().get(key),
                param);
        parseResponse(resp);
    }

    public void regionEnable(FusionStorage fusionStorage, String regionName) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);

        // regionName is substituted without a fallback, and String.replace throws
        // NullPointerException when it is null. For example, "r1" gives
        // .../enable/defaultRegion/r1 with an empty-object body.
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/LS/region/enable/defaultRegion/${regionId}"
                        .replace("${regionId}", regionName),
                ApplicationContext.getDeploySession().get(key),
                "{}");
        parseResponse(resp);
    }

    public void lsDomain(FusionStorage fusionStorage, String lsDomain) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        // The request key is lowercase lsdomain.
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/LS/lsDomain",
                ApplicationContext.getDeploySession().get(key),
                String.format(Locale.ROOT, "{\"lsdomain\": \"%s\"}",
                        lsDomain));
        parseResponse(resp);
    }

    public void poeDomain(FusionStorage fusionStorage, String poeDomain) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        // Same request shape as lsDomain, with the lowercase key poedomain.
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/LS/poeDomain",
                ApplicationContext.getDeploySession().get(key),
                String.format(Locale.ROOT, "{\"poedomain\": \"%s\"}",
                        poeDomain));
        parseResponse(resp);
    }

    public void initSystemOperationRecord(FusionStorage fusionStorage, String operations, String status) {
        String floatIp = fusionStorage.getFloatIp();
        String clusterNameKey = fusionStorage.getClusterName();
        String key = Utils.contactFileName(floatIp, clusterNameKey);
        // The body uses the capitalized key Operations next to the lowercase status.
        JSONObject resp = RestConnect.getInstance().putJSONResp(floatIp,
                "/gui/dfv/service/obsCommonCfg/initSystemOperationRecord",
                ApplicationContext.getDeploySession().get(key),
                String.format(Locale.ROOT, "{\"Operations\": \"%s\",\"status\": \"%s\"}",
                        operations, status));
        parseResponse(resp);
    }

    /**
     * Turns a REST reply into either a normal return or a CustomException; the request methods
     * rely on it as their only result check.
     */
    private void parseResponse(JSONObject resp) {
        logger.info("response is {}", resp);
        // fastjson's getLongValue yields 0 when "result" is absent, so a reply without that field
        // counts as success too.
        if (resp.getLongValue("result") == 0) {
            return;
        }

        // On failure the reply is expected to carry a data object; getJSONObject gives null when
        // it is missing.
        JSONObject dataJsonObject = resp.getJSONObject("data");
        if (dataJsonObject.containsKey("errorCode")) {
            long errorCode = dataJsonObject.getLongValue("errorCode");
            // The server's errorMsg becomes the exception's description, and its description field
            // becomes the suggestion. For example, data
            // {"errorCode":5,"errorMsg":"x","description":"y"} throws CustomException(5, "x",
            // "y").
            String description = dataJsonObject.getString("errorMsg");
            // The suggestion stays empty when the reply carries no description.
            String suggestion = "";
            if (dataJsonObject.containsKey("description")) {
                suggestion = dataJsonObject.getString("description");
            }

            throw new CustomException(errorCode, description, suggestion);
        }

        // Failures without an errorCode are reported with the generic Constants.DEFALT_CODE, so
        // the caller still gets an exception.
        logger.warn("cannot find error code in response, throw default error code.");
        throw new CustomException(Constants.DEFALT_CODE);
    }
}
