/*
 * Reports, for the first loaded template, every storage cluster's status in two phases: deployment
 * and storage-resource configuration. It reads shared state from ApplicationContext, namely the
 * template list, the current deploy mode and the in-memory deploy-status map. The cluster whose
 * key matches the current deploy-mode name gets live statuses from that map. Every other cluster
 * gets its statuses from per-cluster JSON files under the status file prefix. Only getResource
 * builds a response; the other verbs return null.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.Template;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.Utils;

import java.io.File;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Restful(url = "/deployment/deploy_phase")
public class DeployPhaseOperator extends DeployCommonOperator implements ResourceOperator {

    private static final Logger logger = LogManager.getLogger(DeployPhaseOperator.class);

    /**
     * getResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        // With no template there are no clusters to describe, so an empty result is returned
        // before any deploy-mode or status lookup.
        if (CollectionUtils.isEmpty(ApplicationContext.getTemplate())) {
            logger.info("no template, no need to fetch");
            return result;
        }
        // Left empty when no usable deploy mode exists, so addCluster matches no cluster and reads
        // every status from files.
        String name = "";
        String deployMode = "";
        // Only the first deploy-mode entry is used, and only when its name is non-empty; its mode
        // string is copied along with the name.
        if (CollectionUtils.isNotEmpty(ApplicationContext.getDeployMode())
                && StringUtils.isNotEmpty(ApplicationContext.getDeployMode().get(0).getName())) {
            name = ApplicationContext.getDeployMode().get(0).getName();
            deployMode = ApplicationContext.getDeployMode().get(0).getMode();
        }

        // Only the first template is reported, even if several are loaded.
        Template template = ApplicationContext.getTemplate().get(0);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lld_name", template.getName());

        JSONArray jsonArray = new JSONArray();
        addCluster(name, deployMode, template, jsonArray);
        jsonObject.put("cluster", jsonArray);
        // The round trip through a JSON string sets a separately parsed object tree on the result
        // rather than the one built here.
        result.setJson(JSONObject.parseObject(JSON.toJSONString(jsonObject)));
        return result;
    }

    /**
     * Appends one entry per FusionStorage of the template, in template order, each with float IP,
     * cluster name, deploy mode, two phase details and a combined cluster_status.
     */
    private void addCluster(String name, String deployMode, Template template, JSONArray jsonArray) {
        for (FusionStorage fs : template.getFusionStorage()) {
            // The key serves two purposes: it is compared with the active deploy-mode name, and it
            // is the prefix of this cluster's status file names.
            String key = Utils.contactFileName(fs.getFloatIp(), fs.getClusterName());
            JSONObject cluster = new JSONObject();
            cluster.put("float_ip", fs.getFloatIp());
            cluster.put("cluster_name", fs.getClusterName());
            JSONObject deployStatus = new JSONObject();
            // For the active cluster the live status is looked up under the name followed by the
            // phase value, so an entry for that key must already be in the map.
            if (StringUtils.isNotEmpty(name) && key.equals(name)) {
                cluster.put("deploy_mode", deployMode);
                deployStatus.put("status", ApplicationContext.getDeployStatus().get(name
                        + PhaseEnum.DEPLOYMENT_PHASE.getValue()).getTotalStatus());
            } else {
                cluster.put("deploy_mode", "");
                // The path is prefix, separator, key, then "deploy_status.json", with no separator
                // between key and suffix.
                DeployStatus status = DeployFileUtils.fetchDeployStatusFromFile(
                        ApplicationContext.getStatusFilePrefix() + File.separator + key + "deploy_status.json");
                // A null status, meaning no status was read for that file, is reported as WAITING.
                if (status == null) {
                    deployStatus.put("status", DeployStatusEnum.WAITING.getValue());
                } else {
                    deployStatus.put("status", status.getTotalStatus());
                }
            }
            deployStatus.put("phase", PhaseEnum.DEPLOYMENT_PHASE.getValue());

            JSONObject configStatus = new JSONObject();
            // Same choice as for the deployment phase: live map for the active cluster, otherwise
            // the "config_resource_status.json" file, with WAITING when none is read.
            if (StringUtils.isNotEmpty(name) && key.equals(name)) {
                configStatus.put("status", ApplicationContext.getDeployStatus().get(name
                        + PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue()).getTotalStatus());
            } else {
                DeployStatus status = DeployFileUtils.fetchDeployStatusFromFile(
                        ApplicationContext.getStatusFilePrefix() + File.separator
                                + key + "config_resource_status.json");
                if (status == null) {
                    configStatus.put("status", DeployStatusEnum.WAITING.getValue());
                } else {
                    configStatus.put("status", status.getTotalStatus());
                }
            }
            configStatus.put("phase", PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue());

            // Details always list the deployment phase first and the configuration phase second.
            JSONArray clusterStatus = new JSONArray();
            clusterStatus.add(deployStatus);
            clusterStatus.add(configStatus);
            cluster.put("details", clusterStatus);
            // The cluster counts as SUCCESS only when both phases are SUCCESS; for example,
            // deployment SUCCESS with configuration WAITING yields NOT_SUCCESS.
            if (deployStatus.getString("status").equals(DeployStatusEnum.SUCCESS.getValue())
                    && configStatus.getString("status").equals(DeployStatusEnum.SUCCESS.getValue())) {
                cluster.put("cluster_status", DeployStatusEnum.SUCCESS.getValue());
            } else {
                cluster.put("cluster_status", DeployStatusEnum.NOT_SUCCESS.getValue());
            }
            jsonArray.add(cluster);
        }
    }

    /**
     * modifyResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Returns null; this endpoint yields data only through getResource.
        return null;
    }

    /**
     * deleteResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * newResource
     *
     * @param  requestInfo requestInfo
     * @return             restResult
     * @throws RestException e
     */
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        return null;
    }
}
