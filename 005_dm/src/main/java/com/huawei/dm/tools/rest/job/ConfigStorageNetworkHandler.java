/*
 * Runs the deployment step that configures the storage network for one cluster: it sends each
 * storage network parsed from the first template, checks that the servers report the expected
 * number of frontend and backend addresses, and then submits the frontend, backend and (in
 * frontend multi-IP mode) control-network settings. handler drives a fixed sequence: the inherited
 * init, session check and storage-node steps, then doConfigNetwork, doNetworkValid and doSubmit,
 * with progress raised after each one. doNetworkValid fills controlNetworks and doSubmit reads it,
 * so the two must run in that order. Every REST call uses the deploy session stored under the
 * float-IP/cluster-name key.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.fsm.ControlNetwork;
import com.huawei.dm.tools.bean.fsm.Network;
import com.huawei.dm.tools.common.Constants;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.service.template.parser.StorageNetworkParser;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * feature:Config Storage Network Handler
 */
public class ConfigStorageNetworkHandler extends DeployManagerJobHandler {

    private static final Logger logger = LogManager.getLogger(ConfigStorageNetworkHandler.class);

    /**
     * Read once when the class loads; doSubmit multiplies it by five and uses it as a per-request
     * wait in minutes.
     */
    private static final int HTTP_TIME_OUT = TimeoutConfigUtil.getInstance().getHttpTimeout();

    private RequestInfo requestInfo;

    /**
     * Replaced wholesale by doConfigNetwork with the parser result.
     */
    private List<Network> networkList = new ArrayList<Network>();

    /**
     * Filled only by parseControlBatchInfo and read only by doSubmit; nothing in this class clears
     * it, so entries from an earlier run on the same instance would remain.
     */
    private List<ControlNetwork> controlNetworks = new ArrayList<>();

    /**
     * constructor
     *
     * @param floatIp     Deploy manager floating ip
     * @param clusterName cluster name
     * @param requestInfo requespt info
     */
    public ConfigStorageNetworkHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        // phase and step are inherited fields that tag this job's progress reports.
        this.phase = PhaseEnum.DEPLOYMENT_PHASE.getValue();
        this.step = StepEnum.CONFIG_STORAGE_NETWORK.getValue();
        this.requestInfo = requestInfo;
    }

    /**
     * method:handler
     *
     * @throws CustomException custom Exception
     */
    @Override
    void handler() {
        try {
            // Progress is raised only after each stage returns, so the last reported percentage
            // shows how far a failed run got.
            doInit();
            updateStepPercent(10);
            doCheckSession();
            updateStepPercent(20);
            doInitStorageNode();
            updateStepPercent(40);
            doConfigNetwork();
            updateStepPercent(60);
            doNetworkValid();
            updateStepPercent(80);
            doSubmit();
            updateStepPercent(90);
        } catch (CustomException e) {
            // For a CustomException, its own message and suggestion take priority; the catalog
            // entry for its error id fills in whichever one is blank.
            logger.error("Config Storage Network Handler Failure: [{}] [{}]", e.getErrorMessage(), e.getSuggestion());
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                .getErrorMessage(e.getErrorId(), requestInfo);
            String reason =
                StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason() : e.getErrorMessage();
            String suggestion =
                StringUtils.isNULLStr(e.getSuggestion()) ? errMsg.getSuggestion() : e.getSuggestion();
            dealException(e.getErrorId(), reason, suggestion);
            // Rethrown after dealException so the caller still sees the failure.
            throw e;
        } catch (Exception e) {
            logger
                .error("Config Storage Network Handler Failure: [{}] [{}]", e.getStackTrace(), e.getMessage());
            // Anything other than a CustomException is reported with the default error code and
            // its catalog text, and the original exception is not chained.
            ErrorMessage errMsg = ErrorMessageManager.getInstance()
                .getErrorMessage(Constants.DEFALT_CODE.longValue(), requestInfo);
            dealException(Constants.DEFALT_CODE.longValue(), errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), Constants.DEFALT_CODE.longValue());
        }
    }

    private void doConfigNetwork() throws CustomException {
        logger.info("begin doConfigNetwork");
        StorageNetworkParser storageNetworkParser = StorageNetworkParser.getInstance();
        try {
            // 1 获取所有存储网络信息
            networkList = storageNetworkParser.parse(fusionStorage,
                ApplicationContext.getTemplate().get(0).getPath());
            if (CollectionUtils.isEmpty(networkList)) {
                logger.error("cannnot find network need to config");
                throw new CustomException(48322127L);
            }
            // 2 下发存储网络配置
            doConfig(networkList);
        } catch (CustomException e) {
            logger.error("config storage network error:", e);
            throw e;
        } catch (Exception e) {
            logger.error("config storage network error:", e);
            // Any non-CustomException from parsing or sending is collapsed into the same code used
            // for an empty network list.
            throw new CustomException(48322127L);
        }
        logger.info("end doConfigNetwork");
    }

    /**
     * Sends one PUT per network, one after another. All of them are sent before any result is
     * checked, so a failure found later leaves the networks already sent configured.
     */
    private void doConfig(List<Network> networks) {
        logger.info("begin doConfig");
        String name = Utils.contactFileName(floatIp, clusterName);
        // 定义一个map用于保存所有的返回结果
        Map<Network, RestfulRespBuilder> networkFutureHashMap = new HashMap<>(10);
        logger.info("all network params: {}", networks);
        for (Network network : networks) {
            logger.info("post params: {}", JSON.toJSONString(network,
                SerializerFeature.DisableCircularReferenceDetect));
            RestfulRespBuilder resp = RestConnect.getInstance()
                .put(floatIp, "/api/v2/network_service/network_platform",
                    ApplicationContext.getDeploySession().get(name),
                    JSON.toJSONString(network, SerializerFeature.DisableCircularReferenceDetect));
            networkFutureHashMap.put(network, resp);
        }
        Set<Map.Entry<Network, RestfulRespBuilder>> entries = networkFutureHashMap.entrySet();
        for (Map.Entry<Network, RestfulRespBuilder> future : entries) {
            RestfulRespBuilder resp = future.getValue();
            Network network = future.getKey();
            // The result code is compared as text against "0"; a null response is checked first so
            // that getResult is never called on it.
            if (resp == null || !String.valueOf(0).equals(resp.getResult().getCode())) {
                logger.error("node [{}] connect for valid failed!", JSON.toJSONString(network));
                if (resp == null) {
                    logger.error("config storage networks response is empty.");
                    throw new CustomException(37000212L);
                }
                // Uses the server's numeric code when it parses; otherwise 48322127.
                long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 48322127L);
                throw new CustomException(errorCode, resp.getResult().getDescription(),
                    resp.getResult().getSuggestion());
            }
            // A call that returns code "0" still fails if the serialized data contains the
            // substring "error" anywhere. The details are then read from the first element of the
            // data, which is treated as a JSON array; 48322212 is used when its errorCode does not
            // parse.
            if (resp.getData() != null && JSONObject.toJSONString(resp.getData()).contains("error")) {
                logger.error("Config storage networks [{}] failed! response data [{}]",
                    future.getKey(), resp.getData());
                JSONObject respDataObj = JSONArray.parseArray(JSON.toJSONString(resp.getData()))
                    .getJSONObject(0);
                long errorCode =
                    StringUtils.str2Long(respDataObj.getString("errorCode"), 48322212L);
                String description = respDataObj.getString("description");
                String suggestion = respDataObj.getString("suggestion");
                throw new CustomException(errorCode, description, suggestion);
            }
        }
        logger.info("end doConfig");
    }

    private void doNetworkValid() throws CustomException {
        logger.info("begin doNetworkValid");
        String name = Utils.contactFileName(floatIp, clusterName);
        // 拼接参数
        JSONObject params = new JSONObject();
        // Each server is identified to the network service only by its management internal IP.
        List<JSONObject> ips = blockNodeInfos
                .stream()
                .map(blockNodeInfo -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("management_internal_ip",
                            blockNodeInfo.getManagementInternalIp());
                    return jsonObject;
                })
                .collect(Collectors.toList());
        params.put("servers", ips);
        RestfulRespBuilder resp = RestConnect.getInstance()
                .post(floatIp, "/api/v2/network_service/servers",
                        ApplicationContext.getDeploySession().get(name), JSON.toJSONString(params));
        // Unlike doConfig, this response is not null-checked before its code is read.
        if (!resp.getResult().getCode().equals(String.valueOf(0))) {
            logger.error("doNetworkValid failed! [{}]", JSON.toJSONString(resp));
            long errorCode =
                StringUtils.str2Long(resp.getResult().getCode(), 37000212L);
            throw new CustomException(errorCode, resp.getResult().getDescription(),
                resp.getResult().getSuggestion());
        }
        JSONArray data = JSONArray.parseArray(JSON.toJSONString(resp.getData()));
        // Counts address entries across all servers whose serialized form contains the usage text.
        // An entry listing both usages is counted in both totals. Example: 3 servers, each with
        // one frontend and one backend entry, give front=3 and backend=3.
        long front = data.stream()
            .flatMap(obj -> ((JSONObject) obj).getJSONArray("ip_address_list").stream())
            .filter(array -> JSON.toJSONString(array).contains("storage_frontend")).count();
        long backend = data.stream()
            .flatMap(obj -> ((JSONObject) obj).getJSONArray("ip_address_list").stream())
            .filter(array -> JSON.toJSONString(array).contains("storage_backend")).count();
        // 判断网络是否校验通过
        if (!isNetWorkVailed(ips, front, backend)) {
            logger.error("doNetworkValid failed! [{}]", JSON.toJSONString(resp));
            throw new CustomException(48322127L);
        }
        // Control-network details are collected only in frontend multi-IP mode and only after the
        // counts have passed.
        if (fusionStorage.isFrontUseMultiIp()) {
            parseControlBatchInfo(data);
        }
        logger.info("end doNetworkValid");
    }

    /**
     * Builds one ControlNetwork per server in the response. Frontend port names go into a HashSet,
     * so duplicates are dropped and the "@"-joined interface name has no guaranteed order. If a
     * server lists several control entries, the last one overwrites the earlier ones. If it lists
     * none, the control IP, gateway, prefix and version stay unset.
     */
    private void parseControlBatchInfo(JSONArray data) {
        data.forEach(node -> {
            ControlNetwork controlNetwork = new ControlNetwork();
            Set<String> portNameList = new HashSet<>();
            JSONObject nodeInfo = (JSONObject) node;
            controlNetwork.setManagementIp(nodeInfo.getString("management_internal_ip"));
            JSONArray ipAddressList = nodeInfo.getJSONArray("ip_address_list");
            ipAddressList.forEach(address -> {
                JSONObject addressInfo = (JSONObject) address;
                String ipUsage = addressInfo.getString("ip_usage");
                if (ipUsage.contains("storage_frontend")) {
                    portNameList.add(addressInfo.getString("port_name"));
                }
                if (ipUsage.contains("storage_ctrl_network")) {
                    String ipAddress = addressInfo.getString("ip_address");
                    String subnetPrefix = addressInfo.getString("subnet_prefix");
                    String defaultGateway = addressInfo.getString("default_gateway");
                    defaultGateway =
                        StringUtils.isNULLStr(defaultGateway) ? (ipAddress.contains(":") ? "::" : "0.0.0.0")
                            : defaultGateway;
                    String ipVersion = ipAddress.contains(":") ? "IPv6" : "IPv4";
                    controlNetwork.setCtrlIp(ipAddress);
                    controlNetwork.setDefaultGateWay(defaultGateway);
                    controlNetwork.setSubnetPrefix(subnetPrefix);
                    controlNetwork.setIpVersion(ipVersion);
                }
            });
            controlNetwork.setIfaceName(String.join("@", portNameList));
            controlNetworks.add(controlNetwork);
        });
    }

    /**
     * When neither side uses multiple IPs, each server must report exactly one frontend and one
     * backend address. Example: with 4 servers, the check passes only when front=4 and backend=4.
     */
    private boolean isNetWorkVailed(List<JSONObject> ips, long front, long backend) {
        boolean isNetWorkVailed = true;
        if (fusionStorage.isFrontUseMultiIp() || fusionStorage.isBackendUseMutiIp()) {
            isNetWorkVailed = isMultiIpNetWorkVailed(ips, front, backend);
        } else if (front != backend || front != ips.size()) {
            isNetWorkVailed = false;
        }
        return isNetWorkVailed;
    }

    /**
     * A side in multi-IP mode is checked against its configured total; a side in single-IP mode
     * must equal the server count. Example: 3 servers with only the frontend in multi-IP mode and
     * storage_frontend_ip_num=6 need front=6 and backend=3.
     */
    private boolean isMultiIpNetWorkVailed(List<JSONObject> ips, long front, long backend) {
        boolean isNetWorkVailed = true;
        try {
            if (fusionStorage.isFrontUseMultiIp() && fusionStorage.isBackendUseMutiIp()) {
                // The configured counts are cast to Long. A missing key (null unboxing) or a value
                // of another type throws, and the catch turns that into a failed check rather than
                // an error.
                if (front != ((Long) fusionStorage.getNetworkParam().get("storage_frontend_ip_num")).longValue() || backend != ((Long) fusionStorage.getNetworkParam().get("storage_backend_ip_num")).longValue())
                {
                    isNetWorkVailed = false;
                }
            } else if (fusionStorage.isFrontUseMultiIp()) {
                if (front != ((Long) fusionStorage.getNetworkParam().get("storage_frontend_ip_num")).longValue() || backend != ips.size())
                {
                    isNetWorkVailed = false;
                }
            } else if (front != ips.size() || backend != ((Long) fusionStorage.getNetworkParam().get("storage_backend_ip_num")).longValue()) {
                isNetWorkVailed = false;
            }
            return isNetWorkVailed;
        } catch (Exception exception) {
            logger.error("doNetworkValid failed! [{}]", exception.fillInStackTrace());
            return false;
        }
    }

    /**
     * Sends the frontend and backend validity requests, plus the control-IP batch when one was
     * collected, concurrently on the deploy executor, then waits for each result in turn.
     */
    private void doSubmit() throws CustomException {
        String name = Utils.contactFileName(floatIp, clusterName);
        // 拼接参数
        JSONObject frontParams = new JSONObject();
        buildParam(frontParams, "storage_frontend");
        JSONObject backendParams = new JSONObject();
        buildParam(backendParams, "storage_backend");
        Map<String, Future<RestfulRespBuilder>> submitMap = new HashMap<>();
        // Skipped when the validity step found no servers, so no empty batch is sent.
        if (fusionStorage.isFrontUseMultiIp() && !controlNetworks.isEmpty()) {
            logger.info("ctr network param is {}", JSON.toJSONString(controlNetworks));
            submitMap.put("storage_ctrl_network", DeployThreadExecutors.DEPLOY_EXECUTOR
                    .submit(() -> RestConnect.getInstance().post(floatIp,
                            "/api/v2/network_service/ctrl_ip/batch",
                            ApplicationContext.getDeploySession().get(name),
                            JSON.toJSONString(controlNetworks))));
        }
        submitMap.put("storage_frontend", DeployThreadExecutors.DEPLOY_EXECUTOR
                .submit(() -> RestConnect.getInstance().post(floatIp,
                    "/api/v2/network_service/validity",
                    ApplicationContext.getDeploySession().get(name),
                    JSON.toJSONString(frontParams))));
        submitMap.put("storage_backend", DeployThreadExecutors.DEPLOY_EXECUTOR
                .submit(() -> RestConnect.getInstance().post(floatIp,
                    "/api/v2/network_service/validity",
                    ApplicationContext.getDeploySession().get(name),
                    JSON.toJSONString(backendParams))));

        Set<Map.Entry<String, Future<RestfulRespBuilder>>> entries = submitMap.entrySet();
        for (Map.Entry<String, Future<RestfulRespBuilder>> future : entries) {
            RestfulRespBuilder resp = null;
            try {
                // The wait applies to each future separately, so the total wait across the
                // requests can exceed the limit. A timeout, an interruption or an exception inside
                // the task all map to 48322195.
                resp = future.getValue().get(HTTP_TIME_OUT * 5, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error("An exception occurred while doSubmit with body [{}]", future.getKey());
                logger.error("An exception occurred while doSubmit with timeout [{}]", e.getMessage());
                throw new CustomException(48322195L);
            }
            // This reads getResult directly from the future's value, so it depends on the POST
            // call returning a non-null response.
            if (!resp.getResult().getCode().equals(String.valueOf(0))) {
                logger.error("network [{}] connect for valid failed!", future.getKey());
                long errorCode =
                    StringUtils.str2Long(resp.getResult().getCode(), 48322194L);
                throw new CustomException(errorCode, resp.getResult().getDescription(),
                    resp.getResult().getSuggestion());
            }
            // As in doConfig, a reply with code "0" still fails if its data text contains "error",
            // but here the fixed code 48322194 is used instead of one from the data.
            if (resp.getData() != null && JSONObject.toJSONString(resp.getData()).contains("error")) {
                logger.error("network [{}] connect for valid failed!", future.getKey());
                throw new CustomException(48322194L);
            }
        }
    }

    /**
     * Fills the given object in place with the network type and the same management-IP server list
     * that doNetworkValid sends; both the frontend and backend parameters are built through the
     * same parameter.
     */
    private void buildParam(JSONObject frontParams, String network_type) {
        List<JSONObject> ips = blockNodeInfos
                .stream()
                .map(blockNodeInfo -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("management_internal_ip",
                            blockNodeInfo.getManagementInternalIp());
                    return jsonObject;
                })
                .collect(Collectors.toList());
        frontParams.put("network_type", network_type);
        frontParams.put("servers", ips);
    }
}
