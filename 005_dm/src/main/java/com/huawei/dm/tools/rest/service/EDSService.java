/*
 * Configures each EDS service entry of a FusionStorage cluster through the cluster's REST API,
 * waiting on each returned task before moving on. For entries whose service type list includes the
 * OBS type, it then drives OBSService through a fixed sequence: cluster init, cname mode, POE
 * settings, region common settings, region, lz and default region, plus location-service and POE
 * domains on multi-cluster paths. Which sequence runs is chosen by the OBSConfigParam flags for
 * single cluster, default cluster and default region. Every REST call reuses the deploy session
 * that ApplicationContext holds under the float IP and cluster name key, so that session must
 * exist before any call.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.fsm.EDSServiceConfig;
import com.huawei.dm.tools.bean.obs.LzDto;
import com.huawei.dm.tools.bean.obs.OBSConfigParam;
import com.huawei.dm.tools.bean.obs.RegionCommonDto;
import com.huawei.dm.tools.bean.obs.RegionForDMDto;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EDSService {
    private static final Logger logger = LogManager.getLogger(EDSService.class);

    /**
     * Service type number that marks an EDS config as carrying OBS; when it is in
     * getServiceTypeList, OBS setup runs right after that config's task check.
     */
    private static final int OBS_SERVICE = 3;

    /**
     * config eds service
     *
     * @param fusionStorage fusionStorage
     */
    public void configEDSService(FusionStorage fusionStorage) {
        logger.info("start config eds service");
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        // The same key is looked up in the deploy session map for every POST, so a session must
        // already be stored under this float IP and cluster name pair.
        String key = Utils.contactFileName(floatIp, clusterName);
        logger.info("eds service map: {}", fusionStorage.getEdsServiceConfigMap());
        // Configs are posted one at a time in map iteration order; a failure on any config throws
        // and leaves later configs unposted, while earlier ones stay applied.
        for (EDSServiceConfig edsServiceConfig : fusionStorage.getEdsServiceConfigMap().values()) {
            RestfulRespBuilder resp = RestConnect.getInstance().post(floatIp,
                    "/api/v2/cluster_service/converged_eds_service",
                    ApplicationContext.getDeploySession().get(key), JSON.toJSONString(edsServiceConfig));
            logger.info("config eds result: {}", JSON.toJSONString(resp));
            // Any result code other than "0" is a failure; the code string becomes the exception's
            // error code, with 200065 used when str2Long cannot parse it.
            if (!resp.getResult().getCode().equals(String.valueOf(0))) {
                logger.error("config eds service [{}]", JSON.toJSONString(resp));
                long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 200065L);
                throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
            }
            // The response data is reserialized and reparsed to read taskId as a string, then
            // parsed to int; the task status check runs before the OBS step, so OBS setup starts
            // only after that check returns.
            int taskId = Integer.parseInt(JSONObject.parseObject(JSON.toJSONString(resp.getData())).getString("taskId"));
            TaskService.getInstance().doCheckTaskStatus(taskId, fusionStorage);
            // OBS setup runs once per config that lists type 3, so two such configs would run it
            // twice.
            if (edsServiceConfig.getServiceTypeList().contains(OBS_SERVICE)) {
                configObsService(fusionStorage);
            }
        }
    }

    /**
     * Picks single- or multi-cluster setup from the OBS param, then records the system operation
     * as "1"/"finished"; that record is written only if the chosen setup returns without throwing.
     */
    private void configObsService(FusionStorage fusionStorage) {
        if (fusionStorage.getObsConfigParam().isSingleCluster()) {
            configSingleCluster(fusionStorage);
        } else {
            configMultiCluster(fusionStorage);
        }
        OBSService.getInstance().initSystemOperationRecord(fusionStorage, "1", "finished");
    }

    /**
     * Points every endpoint and location-service address at the IPv4 loopback, uses the global
     * domain name as both region endpoint and lz cname, and registers a single region with id and
     * name "defaultRegion" marked as default.
     */
    private void configSingleCluster(FusionStorage fusionStorage) {
        String loopIpv4 = "127.0.0.1";
        final OBSConfigParam param = fusionStorage.getObsConfigParam();
        OBSService.getInstance().initCluster(fusionStorage, param.getObsServiceClusterName(), param.getObsServiceClusterName());
        OBSService.getInstance().resolveLzCnameMode(fusionStorage, "1");
        // POE server mode is on only when the auth type is exactly "POE" (case-sensitive);
        // changePOE then gets the loopback address and null certificates.
        OBSService.getInstance().isPOEServer(fusionStorage, "POE".equals(param.getAuthType()));
        OBSService.getInstance().changePOE(fusionStorage, loopIpv4, null, null);

        // Double-brace initialization builds an anonymous subclass whose initializer runs the
        // setters; each such DTO is an inner-class instance tied to this EDSService.
        RegionCommonDto regionCommonDto = new RegionCommonDto() {{
            setGlobalLSPrimaryPublicIP(loopIpv4);
            setGlobalLSPrimaryPrivateIP(loopIpv4);
            setRegionLSPrimaryIP(loopIpv4);
            setGlobalDomainName(param.getGlobalDomainName());
            setAZRemoteDR(0);
            setRegionForDM(0);
            setAddToDefaultCluster(false);
        }};
        OBSService.getInstance().regionCommonSet(fusionStorage, regionCommonDto);

        RegionForDMDto regionForDMDto = new RegionForDMDto() {{
            setId("defaultRegion");
            setName("defaultRegion");
            setEndpoint(param.getGlobalDomainName());
            setbDefault(true);
            setbPrivateRegion(false);
            setRegionType(1);
        }};
        OBSService.getInstance().regionForDM(fusionStorage, regionForDMDto);

        LzDto lzDto = new LzDto() {{
            setId(param.getObsServiceClusterName());
            setName(param.getObsServiceClusterName());
            setCname(param.getGlobalDomainName());
            setMonitorEndpoint(loopIpv4);
            setMgmtEndpoint(loopIpv4);
            setLanEndpoint(loopIpv4);
            setDefault(true);
        }};
        // The filter drops azId from the serialized lz body, so this request sends no azId field,
        // whereas the multi-cluster paths send it as an empty string.
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        filter.getExcludes().add("azId");
        OBSService.getInstance().lz(fusionStorage, lzDto, filter);

        // Both arguments are null here, while the multi-cluster paths pass the region name.
        OBSService.getInstance().defaultRegion(fusionStorage, null, null);
    }

    /**
     * A default cluster gets full region setup, split on whether it is also the default region; a
     * non-default cluster only inits the cluster and sets cname mode "1", with no region, lz or
     * domain calls.
     */
    private void configMultiCluster(FusionStorage fusionStorage) {
        final OBSConfigParam param = fusionStorage.getObsConfigParam();
        if (param.isDefaultCluster()) {
            if (param.isDefaultRegion()) {
                logger.info("is default region: {}", param);
                isDefaultRegion(fusionStorage, param);
            } else {
                logger.info("is not default region: {}", param);
                notDefaultRegion(fusionStorage, param);
            }
        } else {
            OBSService.getInstance().initCluster(fusionStorage, param.getObsServiceClusterName(),
                    param.getObsServiceClusterName());
            OBSService.getInstance().resolveLzCnameMode(fusionStorage, "1");
        }
    }

    /**
     * Turns POE server mode on unconditionally, uses the location service name for all three LS
     * addresses, registers the region and lz from the param, then sets the default region, LS
     * domain and POE domain.
     */
    private void isDefaultRegion(FusionStorage fusionStorage, OBSConfigParam param) {
        OBSService obsService = OBSService.getInstance();
        obsService.initCluster(fusionStorage, param.getObsServiceClusterName(), param.getObsServiceClusterName());
        obsService.resolveLzCnameMode(fusionStorage, "1");
        obsService.isPOEServer(fusionStorage, true);
        obsService.changePOE(fusionStorage, param.getPoeServiceDomainName(), null, null);

        RegionCommonDto regionCommonDto = new RegionCommonDto() {{
            setGlobalLSPrimaryPublicIP(param.getLocationServiceName());
            setGlobalLSPrimaryPrivateIP(param.getLocationServiceName());
            setRegionLSPrimaryIP(param.getLocationServiceName());
            setGlobalDomainName(param.getGlobalDomainName());
            setAZRemoteDR(0);
            setRegionForDM(0);
            setAddToDefaultCluster(false);
        }};
        obsService.regionCommonSet(fusionStorage, regionCommonDto);

        RegionForDMDto regionForDMDto = new RegionForDMDto() {{
            setId(param.getRegionName());
            setName(param.getRegionName());
            setEndpoint(param.getRegionDomainName());
            // The caller reaches this method only when isDefaultRegion() is true, so the region is
            // registered as default.
            setbDefault(param.isDefaultRegion());
            setbPrivateRegion(false);
            setRegionType(1);
        }};
        obsService.regionForDM(fusionStorage, regionForDMDto);

        LzDto lzDto = new LzDto() {{
            setId(param.getObsServiceClusterName());
            setName(param.getObsServiceClusterName());
            setCname(param.getObsServiceDomainName());
            setMonitorEndpoint(param.getObsServiceDomainName());
            // The management endpoint takes the OBS float IP, while cname, monitor and LAN
            // endpoints take the OBS service domain name.
            setMgmtEndpoint(param.getObsFloatIp());
            setLanEndpoint(param.getObsServiceDomainName());
            setDefault(param.isDefaultRegion());
            setAzId("");
        }};
        obsService.lz(fusionStorage, lzDto, null);

        obsService.defaultRegion(fusionStorage, null, param.getRegionName());
        obsService.lsDomain(fusionStorage, param.getLocationServiceName());
        obsService.poeDomain(fusionStorage, param.getPoeServiceDomainName());

        // changePOE runs a second time with the same domain and null certificates, after the POE
        // domain has been set.
        obsService.changePOE(fusionStorage, param.getPoeServiceDomainName(), null, null);
    }

    /**
     * No POE server toggle here; changePOE receives the access and security certificates, the
     * region LS IP comes from the region's LS business address instead of the global LS name, and
     * no POE domain is set.
     */
    private void notDefaultRegion(FusionStorage fusionStorage, OBSConfigParam param) {
        OBSService.getInstance().initCluster(fusionStorage, param.getObsServiceClusterName(), param.getObsServiceClusterName());
        OBSService.getInstance().resolveLzCnameMode(fusionStorage, "1");
        OBSService.getInstance().changePOE(fusionStorage, param.getPoeServiceDomainName(), param.getAccessCert(), param.getSecurityCert());

        RegionCommonDto regionCommonDto = new RegionCommonDto() {{
            setGlobalLSPrimaryPublicIP(param.getLocationServiceName());
            setGlobalLSPrimaryPrivateIP(param.getLocationServiceName());
            setRegionLSPrimaryIP(param.getRegionLocationServiceBusinessAddress());
            setGlobalDomainName(param.getGlobalDomainName());
            setAZRemoteDR(0);
            setRegionForDM(0);
            setAddToDefaultCluster(false);
        }};
        OBSService.getInstance().regionCommonSet(fusionStorage, regionCommonDto);

        RegionForDMDto regionForDMDto = new RegionForDMDto() {{
            setId(param.getRegionName());
            setName(param.getRegionName());
            setEndpoint(param.getRegionDomainName());
            setbDefault(param.isDefaultRegion());
            setbPrivateRegion(false);
            setRegionType(1);
        }};
        OBSService.getInstance().regionForDM(fusionStorage, regionForDMDto);

        LzDto lzDto = new LzDto() {{
            setId(param.getObsServiceClusterName());
            setName(param.getObsServiceClusterName());
            setCname(param.getObsServiceDomainName());
            setMonitorEndpoint(param.getObsServiceDomainName());
            setMgmtEndpoint(param.getObsFloatIp());
            setLanEndpoint(param.getObsServiceDomainName());
            // The lz default flag follows isDefaultCluster, true on this path, while the region
            // default flag follows isDefaultRegion, false on this path.
            setDefault(param.isDefaultCluster());
            setAzId("");
        }};
        OBSService.getInstance().lz(fusionStorage, lzDto, null);

        OBSService.getInstance().defaultRegion(fusionStorage, null, param.getRegionName());
        OBSService.getInstance().lsDomain(fusionStorage, param.getLocationServiceName());
    }
}
