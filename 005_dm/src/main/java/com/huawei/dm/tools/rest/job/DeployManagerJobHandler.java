/*
 * Adds to the chain step the device-side calls shared by install steps. It builds the node list
 * for a cluster from the template, caches it per cluster key and assigns node roles and
 * authentication modes. It makes sure a valid session exists, starts a service install for the
 * subclass's type on all node IPs, and polls the task until it succeeds, fails or runs out of
 * checks. Typical order: doCheckSession (which runs doInit if needed), then doInitStorageNode,
 * then doInstallSoftware, which calls doCheckProcess. doCheckProcess needs the cached node list
 * for this cluster to exist. Separate helpers sync BMC passwords for the "agent" type and query
 * storage pools.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.TemplateParserInfo;
import com.huawei.dm.tools.bean.fsm.BmcServer;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RestfulRespBuilder;
import com.huawei.dm.tools.rest.service.DeploySessionService;
import com.huawei.dm.tools.rest.service.TokenService;
import com.huawei.dm.tools.rest.service.template.parser.StorageInfoParser;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.TimeoutConfigUtil;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DeployManagerJobHandler extends DeployJobHandler implements DeployJobInterface{
    /**
     * <p>logger</p>
     */
    private static final Logger logger = LogManager.getLogger(AddStorageNodeHandler.class);

    private static final int INSTALL_CHECK_COUNT = TimeoutConfigUtil.getInstance().getInstallSoftwareTimeout();

    /**
     * Sent as service_type in the install request and in the task query; the value "agent" also
     * enables syncBmcPassword.
     */
    protected String type;

    protected List<BlockNodeInfo> blockNodeInfos;

    public DeployManagerJobHandler() {
    }

    public DeployManagerJobHandler(String floatIp, String clusterName) {
        super(floatIp, clusterName);
    }


    /**
     * Only the first call per cluster key parses the template; later calls reuse the cached list,
     * so every handler for that cluster shares the same list object. The list is cached only after
     * the duplicate check passes, so a failed call leaves nothing cached and the next call parses
     * again.
     */
    protected void doInitStorageNode() {
        logger.info("begin doInitStorageNode");
        String name = Utils.contactFileName(this.floatIp, this.clusterName);
        if (CollectionUtils.isEmpty(ApplicationContext.getStorageNodes().get(name))) {
            StorageInfoParser storageInfoParser = new StorageInfoParser();
            String excelSrc = ApplicationContext.getTemplate().get(0).getPath();
            storageInfoParser.parse(TemplateParserInfo.builder().clusterName(clusterName).excelSrc(excelSrc).build());
            blockNodeInfos = new ArrayList<>(this.fusionStorage.getClusterStorageNodeInfo().values());
            blockNodeInfos.forEach(this::setCombineDeployNodeRole);
            int size = blockNodeInfos.size();
            // The HashSet relies on BlockNodeInfo equality. For example, 5 nodes of which 4 are
            // distinct gives 5 != 4, and a CustomException is thrown.
            int dupSize = new HashSet<>(blockNodeInfos).size();
            if (size != dupSize) {
                logger.error("duplicate StorageNode , [{}]", JSON.toJSONString(blockNodeInfos));
                throw new CustomException(48322184L);
            }
            ApplicationContext.getStorageNodes().put(name, blockNodeInfos);
        } else {
            blockNodeInfos = ApplicationContext.getStorageNodes().get(name);
        }
        logger.info("end doInitStorageNode");
    }

    /**
     * Nodes whose management internal IP is the first or second node IP get both roles. For
     * production preinstall, their mode is password when the manager nodes are reinstalled,
     * otherwise the cluster's mode. Any node in the authentication set is then forced to password,
     * overriding that choice.
     */
    private void setCombineDeployNodeRole(BlockNodeInfo blockNodeInfo) {
        if (blockNodeInfo.getManagementInternalIp().equals(fusionStorage.getFirstNodeIp())
                || blockNodeInfo.getManagementInternalIp().equals(fusionStorage.getSecondNodeIp())) {
            blockNodeInfo.setRole(Arrays.asList("management", "storage"));
            if (fusionStorage.isProductionPreinstall()) {
                if (fusionStorage.isReInstallManagerNodes()) {
                    blockNodeInfo.setAuthenticationMode("password");
                } else {
                    blockNodeInfo.setAuthenticationMode(fusionStorage.getAuthenticationMode());
                }
            }
        }
        if (fusionStorage.getAuthenticationSet().contains(blockNodeInfo.getManagementInternalIp())) {
            blockNodeInfo.setAuthenticationMode("password");
            logger.info("change node [{}] authentication mode to password", blockNodeInfo.getManagementInternalIp());
        }
    }

    @Override
    public void doCheckSession() throws CustomException {
        DeploySessionService deploySessionService = new DeploySessionService();
        if (this.fusionStorage == null) {
            doInit();
        }
        String name = Utils.contactFileName(this.floatIp, this.clusterName);
        TokenService tokenService = new TokenService();
        if (ApplicationContext.getDeploySession().get(name) == null || !tokenService.checkToken(this.floatIp, ApplicationContext.getDeploySession().get(name))) {
            deploySessionService.getSession(this.fusionStorage);
        }
    }

    /**
     * <p>Synchronize BMC Password.</p>
     *
     */
    public void syncBmcPassword() throws CustomException {
        if (!"agent".equals(type)) {
            return;
        }
        if (CollectionUtils.isEmpty(ApplicationContext.getBmcServerList())) {
            return;
        }
        logger.info("Begin to synchronize New BMC Password.");
        // Servers missing a management IP, user name or password are dropped; only the rest are
        // sent under server_list.
        List<BmcServer> bmcServerList = ApplicationContext.getBmcServerList().stream().filter(bmcServer ->
                                !StringUtils.isNULLStr(bmcServer.getManagementIp())
                                && !StringUtils.isNULLStr(bmcServer.getUserName())
                                && !StringUtils.isNULLStr(bmcServer.getPassword()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(bmcServerList)) {
            logger.warn("BMC userName or newPassword or managementInternalIp is not found.");
            logger.warn("Fail to synchronize New BMC Password.");
            return;
        }
        List<String> managementIpList = bmcServerList.stream().map(BmcServer::getManagementIp).collect(Collectors.toList());
        logger.info("Synchronize New BMC Password, managementIpList [{}].", managementIpList);

        JSONObject bmcJsonObject = new JSONObject();
        bmcJsonObject.put("server_list", bmcServerList);

        String name = Utils.contactFileName(this.floatIp, this.clusterName);
        RestfulRespBuilder resp = RestConnect.getInstance().put(this.floatIp,
                "/api/v2/hwm/bmc_users",
                ApplicationContext.getDeploySession().get(name),
                JSON.toJSONString(bmcJsonObject));
        // A non-zero code is only logged and the method returns normally, so a failed sync does
        // not stop deployment.
        if (resp.getResult().getCode().equals(String.valueOf(0))) {
            logger.info("End to synchronize New BMC Password.");
            return;
        }
        logger.warn("Fail to synchronize New BMC Password, [{}], [{}], [{}]", resp.getResult().getCode(), resp.getResult().getDescription(), resp.getResult().getSuggestion());
    }

    /**
     * <p>install software for different module.</p>
     * @param url different action url for different module.
     * @throws CustomException error information
     */
    @Override
    public void doInstallSoftware(String url) throws CustomException {
        // Requires blockNodeInfos from doInitStorageNode. The retry URL is sent with PUT and any
        // other URL with POST, both with the same body of service type and node IPs.
        String name = Utils.contactFileName(this.floatIp, this.clusterName);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("service_type", type);
        List<String> ipList = blockNodeInfos.stream().map(BlockNodeInfo::getManagementInternalIp).collect(Collectors.toList());
        jsonObject.put("node_ip_set", ipList);
        RestfulRespBuilder resp = null;
        if (url.equals("/api/v2/deploy_manager/deploy_service/retry")) {
            resp = RestConnect.getInstance().put(this.floatIp, url, ApplicationContext.getDeploySession().get(name), jsonObject.toJSONString());
        } else {
            resp = RestConnect.getInstance().post(this.floatIp, url, ApplicationContext.getDeploySession().get(name), jsonObject.toJSONString());
        }
        String resultCode = resp.getResult().getCode();
        logger.info("current error code for deploy is [{}]", resultCode);

        // Besides 0, the two listed result codes also count as accepted. Progress is set to 70
        // before polling, and a non-numeric code on failure falls back to 37000212.
        if (resultCode.equals(String.valueOf(0)) || resultCode.equals("1088509472") || resultCode.equals("33697317")) {
            updateStepPercent(70);
            doCheckProcess(ApplicationContext.getDeploySession().get(name));
            return;
        }
        logger.error("doInstallSoftware failed , [{}], [{}]", resultCode, resp.getResult().getDescription());
        long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 37000212L);
        throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
    }

    /**
     * check install state
     *
     * @param deploySession deploy session
     * @throws CustomException error information
     */
    protected void doCheckProcess(DeploySession deploySession) throws CustomException {
        int count = 0;
        String name = Utils.contactFileName(this.floatIp, this.clusterName);
        int baseNum = TimeoutConfigUtil.getInstance().getInstallSoftwareTimeout();
        // The poll budget grows by one base unit per started block of 20 nodes. For example, 45
        // nodes with a base of 30 gives (45/20+1)*30 = 3*30 = 90. The timeout is thrown when count
        // reaches 91, after 91 ten-second sleeps.
        int checkCount = (ApplicationContext.getStorageNodes().get(name).size() / 20 + 1) * baseNum;
        RestfulRespBuilder resp;
        while (true) {
            resp = RestConnect.getInstance().get(this.floatIp, "/api/v2/deploy_manager/deploy_service_task?service_type=" + this.type, deploySession);
            if (resp.getResult().getCode().equals(String.valueOf(0))) {
                JSONObject respJson = JSONObject.parseObject(JSONObject.toJSONString(resp.getData()));
                if (respJson.getString("task_status").equals(DeployStatusEnum.SUCCESS.getValue())) {
                    logger.info("deploy agent software success");
                    return;
                } else if (respJson.getString("task_status").equals(DeployStatusEnum.FAILURE.getValue())) {
                    logger.info("deploy agent software failed");
                    throw new CustomException(37000212L);
                } else {
                    logger.warn("neither success nor failed");
                    if (count > checkCount) {
                        logger.error("doCheckProcess failed for [{}] time", count);
                        throw new CustomException(48322170L);
                    }
                }
            } else {
                // A non-zero query result leaves the loop, and the exception below reports that
                // response's code.
                break;
            }
            logger.info("Current count is [{}]", count);
            sleep(10000);
            count++;
        }
        long errorCode = StringUtils.str2Long(resp.getResult().getCode(), 37000212L);
        throw new CustomException(errorCode, resp.getResult().getDescription(), resp.getResult().getSuggestion());
    }

    /**
     * query all pool
     *
     * @param fusionStorage cluster information
     * @return all pool
     */
    public JSONArray queryAllPool(FusionStorage fusionStorage) {
        // doCheckSession works on this handler's own float IP and cluster name, whereas the
        // session key and the request use the argument's values.
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        String name = Utils.contactFileName(floatIp, clusterName);
        doCheckSession();
        DeploySession deploySession = ApplicationContext.getDeploySession().get(name);
        JSONObject resp = RestConnect.getInstance().getJSONResp(floatIp, "/dsware/service/resource/queryStoragePool", deploySession);
        // The result field is compared as the string "0"; on error, a non-numeric errorCode falls
        // back to 37000212.
        if (!resp.getString("result").equals(String.valueOf(0))) {
            logger.error("query pool error [{}]", JSON.toJSONString(resp));
            long errorCode = StringUtils.str2Long(resp.getString("errorCode"), 37000212L);
            throw new CustomException(errorCode, resp.getString("i18n_description"), resp.getString("suggestion"));
        }
        logger.info("query pool result is {}", JSONObject.toJSONString(resp.getString("storagePools")));
        // storagePools arrives as a JSON string and is parsed into an array for the caller.
        return JSONObject.parseArray(resp.getString("storagePools"));
    }

}
