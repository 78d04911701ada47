/*
 * Runs the pre-check step of a deployment job and reports progress to the base handler at fixed
 * percentages. The stages run in order. First the template's node data is validated, optionally
 * checking over SSH that every storage node carries the production preinstall marker. Then the
 * template is checked and the manager nodes' reported IP addresses are matched against the
 * template networks. Next the manager node configuration is pushed, the device management user is
 * added, and the deploy package is refreshed when needed. Each stage reloads the FusionStorage
 * template through TemplateCheckService using the float IP and cluster name. The static
 * InstallServers state is cleared at the start and on any failure, and refreshMem replays the same
 * stages after first cleaning the manager nodes remotely.
 */
package com.huawei.dm.tools.rest.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.AccountSetting;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.AccountSettingEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.StorageNetwork;
import com.huawei.dm.tools.bean.fsm.ServerList;
import com.huawei.dm.tools.bean.fsm.StoragePool;
import com.huawei.dm.tools.bean.fsm.VirtualStoragePool;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.util.MinaSshUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.ErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.service.AddManagementUserService;
import com.huawei.dm.tools.rest.service.CheckServersService;
import com.huawei.dm.tools.rest.service.DeploymentServerService;
import com.huawei.dm.tools.rest.service.PackageService;
import com.huawei.dm.tools.rest.service.TemplateCheckService;
import com.huawei.dm.tools.rest.service.template.parser.StoragePoolParser;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
 * Pre Check
 *
 */
public class PreCheckJobHandler extends DeployManagerJobHandler {

    /**
     * Logger
     */
    private static final Logger logger = LogManager.getLogger(PreCheckJobHandler.class);
    /**
     * The shell snippet exits with status 1 when the marker file is absent and otherwise finishes
     * with status 0. checkProductionPreinstallMark returns that status, and checkNodeInfo collects
     * only nodes that answer 1.
     */
    private static final String CHECK_PREINSTALL = "if [ ! -f /opt/fusionstorage/.production_preinstall ]; then exit 1;fi";
    /**
     * Passed to ErrorMessageManager to look up error reasons and suggestions, and forwarded to
     * checkTemplate, configDeployment and ExceptionHandleUtil.
     */
    private RequestInfo requestInfo;

    private String key;

    /**
     * Pre Check Job Handler
     * @param floatIp float_ip
     * @param clusterName cluster_name
     * @param requestInfo requestInfo
     */
    public PreCheckJobHandler(String floatIp, String clusterName, RequestInfo requestInfo) {
        // The base class keeps the float IP and cluster name; every stage below uses them as the
        // key to reload the template.
        super(floatIp, clusterName);
        this.requestInfo = requestInfo;
        // phase and step are inherited fields that tag this job as the deployment pre-check for
        // progress and error reporting.
        this.phase = PhaseEnum.DEPLOYMENT_PHASE.getValue();
        this.step = StepEnum.DEPLOY_PRECHECK.getValue();
        // Derived from the float IP and cluster name through Utils.contactFileName.
        this.key = Utils.contactFileName(floatIp, clusterName);

    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    /**
     * Runs the stages in a fixed order, because later stages read what earlier ones validated or
     * registered. Progress reaches 10, 30, 50, 70, 90 and then 99 percent, never 100. A
     * CustomException is reported with its own reason and suggestion when it has them, falling
     * back to the message catalog, and is then rethrown unchanged. Any other exception is reported
     * and rethrown under the generic code 48322127.
     */
    @Override
    void handler() {
        try {
            // Clears install-server state left over from an earlier run, so that
            // refreshInstallServers's file-name check does not see stale data.
            InstallServers.removeAll();
            // check node information
            doCheckNodeInfo();
            updateStepPercent(10);
            // add first node & second node
            addManagerNode();
            updateStepPercent(30);
            // check first node & second node
            checkManagerNodeConfig();
            updateStepPercent(50);
            // config manager node
            configManagerNode();
            updateStepPercent(70);
            // add device user
            addManagementUser();
            updateStepPercent(90);
            // May do nothing; see the early returns in refreshInstallServers.
            refreshInstallServers();
            updateStepPercent(99);
        } catch (CustomException e) {
            logger.error("PreCheckJobHandler error [{}]", e.getMessage());
            // Clears the shared state again on failure, so a half-finished pre-check leaves
            // nothing behind for the next run.
            InstallServers.removeAll();
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(e.getErrorId(), requestInfo);
            // A blank message on the exception means the catalog entry for the same error id
            // supplies the text; the suggestion falls back the same way.
            String reason = StringUtils.isNULLStr(e.getErrorMessage()) ? errMsg.getReason() : e.getErrorMessage();
            String suggestion = StringUtils.isNULLStr(e.getSuggestion()) ? errMsg.getSuggestion() : e.getSuggestion();
            dealException(e.getErrorId(), reason, suggestion);
            // The original exception is rethrown, so the caller sees the specific error id rather
            // than the generic one.
            throw e;
        } catch (Exception e) {
            logger.error("PreCheckJobHandler error: ", e);
            InstallServers.removeAll();
            // Unexpected exceptions are all mapped to the fixed code 48322127, using the catalog's
            // reason and suggestion for the current request.
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(48322127L, requestInfo);
            dealException(48322127L, errMsg.getReason(), errMsg.getSuggestion());
            throw new CustomException(errMsg.getReason(), 48322127L);
        }
    }

    /**
     * Rebuilds in-memory deployment state when the install tool restarts. It kills and cleans up
     * installer state on the manager nodes, then replays the handler's stages except
     * doCheckNodeInfo, without progress updates and without the handler's exception handling. A
     * failure therefore propagates as thrown and leaves InstallServers as it was when the failure
     * happened. The ever-installed flag is set before configManagerNode runs.
     */
    public void refreshMem(FusionStorage fusionStorage) {
        logger.info("reboot install tool need refresh memory");
        InstallServers.removeAll();
        initHost(fusionStorage);
        addManagerNode();
        checkManagerNodeConfig();
        InstallServers.setIsEverInstalledFlag(true);
        configManagerNode();
        addManagementUser();
        refreshInstallServers();
        logger.info("reboot install tool refresh memory success");
    }

    private void initHost(FusionStorage fusionStorage) {
        // Kills running install.sh processes matched by the grep filters, deletes the preinstall
        // info file and the production preinstall marker, and runs clear_all_for_fsm_node.sh from
        // each of three locations where it exists.
        String command = "ps -ef | grep install.sh | grep -v DFV_PSWD|grep DSwareSoft|awk '{print $2}'|"
            + "xargs kill -9;rm -rf /opt/fusionstorage/.preinstall_info; rm -f /opt/fusionstorage/.production_preinstall;"
            + " if [ -f /opt/fusionstorage/deploymanager/clouda/clear_all_for_fsm_node.sh ]; then bash "
            + "/opt/fusionstorage/deploymanager/clouda/clear_all_for_fsm_node.sh;fi;if [ -f /tmp/clear_all_for_fsm_node"
            + ".sh ]; then bash /tmp/clear_all_for_fsm_node.sh; fi;if [ -f /opt/fusionstorage/repository/deploymanager"
            + "_pkg/DSwareSoft/clear_all_for_fsm_node.sh ]; then bash /opt/fusionstorage/repository/deploymanager_"
            + "pkg/DSwareSoft/clear_all_for_fsm_node.sh; fi;";
        cleanNode(fusionStorage.getFirstManagerNode(), command, fusionStorage);
        // The second manager node is cleaned only when the service float IP differs from the first
        // node's internal management IP, as judged by Utils.checkManagementIpSame. When the two
        // match, the layout is treated as having one manager node.
        if (!Utils.checkManagementIpSame(fusionStorage.getServiceFloatIp(),
            fusionStorage.getFirstManagerNode().getManagementInternalIp())) {
            cleanNode(fusionStorage.getSecondManagerNode(), command, fusionStorage);
        }
    }

    /**
     * Opens a fresh SSH session to one manager node and runs the cleanup command. The address is
     * the external management IP when the manager plane is isolated and the internal one
     * otherwise.
     */
    private void cleanNode(BlockNodeInfo node, String command, FusionStorage fusionStorage) {
        Host host = new Host();
        if (fusionStorage.isManagerPlaneIsolation()) {
            host.setNodeMgrIp(node.getManagementExternalIp());
        } else {
            host.setNodeMgrIp(node.getManagementInternalIp());
        }
        host.setLoginUsername(node.getUserName());
        host.setLoginPassword(node.getPassword());
        host.setRootPassword(node.getRootPassword());
        // Drops any sockets the new Host might hold before connecting, and again after the
        // command, so each cleanup uses exactly one session.
        host.disconnectAllSocket();
        host.connectSshSocket();
        CommandResult commandResult = host.executeMinaCommand(command);
        // A null result means the command could not be run at all and fails with 48322159. A
        // non-zero exit code is only logged and does not stop the refresh.
        if (commandResult == null) {
            logger.error("execute node clean command on {} failed", host.getNodeMgrIp());
            throw new CustomException(48322159L);
        } else {
            logger.info("commandResult is {}", commandResult.getExitCode());
        }
        host.disconnectAllSocket();
    }

    /**
     * The template must already be registered for this float IP and cluster. Otherwise the job
     * fails with 48322182 before any node is contacted.
     */
    private void doCheckNodeInfo() {
        TemplateCheckService templateCheckService = new TemplateCheckService();
        Optional<FusionStorage> fsOpt = templateCheckService.getFusionStorage(this.floatIp, this.clusterName);
        if (fsOpt.isPresent()) {
            parseTemplateNodeInfo(fsOpt.get());
            checkNodeInfo(fsOpt.get());
        } else {
            logger.error("doCheckNodeInfo error");
            throw new CustomException(48322182L);
        }
    }

    private void parseTemplateNodeInfo(FusionStorage fs) {
        logger.info("production preinstall scenes");
        // Only the first template entry is parsed, whatever else ApplicationContext holds.
        String path = ApplicationContext.getTemplate().get(0).getPath();
        StoragePoolParser storagePoolParser = StoragePoolParser.getInstance();
        storagePoolParser.parseParentStoragePool(path, fs);
        Map<String, VirtualStoragePool> virtualStoragePoolMap = fs.getVirtualStoragePoolMap();
        logger.info("fusionStorage is {}, virtualStoragePoolMap is {}", fs, virtualStoragePoolMap);
        for (VirtualStoragePool virtualStoragePool : virtualStoragePoolMap.values()) {
            logger.info("start check: storage pool: {}", virtualStoragePool.getStoragePoolName());
            List<StoragePool> diskPoolList = new ArrayList<>(virtualStoragePool.getDiskPoolMap().values());
            List<String> poolIps = diskPoolList.stream()
                .flatMap(storagePool -> storagePool.getServerList().stream())
                .map(ServerList::getNodeMgrIp).collect(Collectors.toList());
            // The storage IP list does not depend on the pool, so this check gives the same answer
            // on every iteration.
            List<String> nodeIps = fs.getStorageIps();
            HashSet<String> nodeSet = new HashSet<>(nodeIps);
            if (nodeSet.size() != nodeIps.size()) {
                logger.error("storage ips are duplication, nodeIps is {}, nodeSet is {}", nodeIps, nodeSet);
                throw new CustomException(48322180L);
            }
            HashSet<String> poolSet = new HashSet<>(poolIps);
            if (poolSet.size() != poolIps.size()) {
                logger.error("storage  pool ips are duplication, poolIp is {}, poolSet is {}", poolIps, poolSet);
                throw new CustomException(48322181L);
            }
        }
    }

    private void checkNodeInfo(FusionStorage fusionStorage) {
        // The marker check runs only for production-preinstalled clusters without an isolated
        // manager plane. Every node is reached by its internal management IP.
        if (fusionStorage.isProductionPreinstall() && !fusionStorage.isManagerPlaneIsolation()) {
            // Futures are keyed by internal IP, so two nodes sharing an IP leave only the later
            // future to be awaited.
            Map<String, Future<Integer>> preinstallMarkFutures = new HashMap<>();
            for (BlockNodeInfo blockNodeInfo : fusionStorage.getClusterStorageNodeInfo().values()) {
                preinstallMarkFutures.put(blockNodeInfo.getManagementInternalIp(),
                    DeployThreadExecutors.DEPLOY_EXECUTOR.submit(() -> checkProductionPreinstallMark(blockNodeInfo)));
            }
            Set<Map.Entry<String, Future<Integer>>> entries = preinstallMarkFutures.entrySet();
            List<String> failNodeIpList = new ArrayList<>();
            for (Map.Entry<String, Future<Integer>> future : entries) {
                String ip = future.getKey();
                // -1 marks a node that could not be checked, either because SSH failed inside the
                // task or because waiting for the future failed.
                Integer result = -1;
                try {
                    result = future.getValue().get(5L, TimeUnit.MINUTES);
                    logger.info("check ip {} result is {}", ip, result);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger.error("An exception occurred while connect for valid with node [{}]", future.getKey());
                    ExceptionHandleUtil.throwErrorCode(ip, requestInfo, 48322186L);
                }
                if (result == -1) {
                    logger.error("node [{}] connect for valid failed!", ip);
                    ExceptionHandleUtil.throwErrorCode(ip, requestInfo, 1088509442L);
                }
                // Only exit code 1, the marker-missing status of CHECK_PREINSTALL, is collected.
                // Any other non-zero code is neither reported nor collected.
                if (result == 1) {
                    failNodeIpList.add(ip);
                }
            }
            if (!failNodeIpList.isEmpty()) {
                logger.error("node [{}] absent of production preinstall mark, maybe not be installed correctly",
                    failNodeIpList);
                String ipInfo;
                // At most three IPs are named in the error. With five failing nodes a, b, c, d and
                // e, the text is "a, b, c...".
                if (failNodeIpList.size() <= 3) {
                    ipInfo = String.join(", ", failNodeIpList);
                } else {
                    ipInfo = String.join(", ", failNodeIpList.subList(0, 3))  + "...";
                }
                ExceptionHandleUtil.throwErrorCode(ipInfo, requestInfo, 48322111L);
            }
        } else {
            logger.info("not production preinstall or management network is not isolation,no need to check "
                + "preinstall mark");
        }

    }

    /**
     * Runs CHECK_PREINSTALL on one node and never throws, so a future fails only on timeout or
     * interruption. It returns 0 on success, the command's exit code when that is non-zero, and -1
     * when SSH yields no result or anything throws. An empty or root user name logs in with the
     * root password alone. Any other user logs in with its own password, and the root password is
     * supplied as well.
     */
    private Integer checkProductionPreinstallMark(BlockNodeInfo blockNodeInfo) {
        try {
            logger.info("Start check {}", blockNodeInfo.getManagementInternalIp());
            CommandResult commandResult;
            if (org.apache.commons.lang3.StringUtils.isEmpty(blockNodeInfo.getUserName())
                || "root".equals(blockNodeInfo.getUserName())) {
                commandResult = MinaSshUtil.executeCommand(blockNodeInfo.getManagementInternalIp(), CHECK_PREINSTALL,
                    blockNodeInfo.getRootPassword());
            } else {
                commandResult = MinaSshUtil.executeCommand(blockNodeInfo.getManagementInternalIp(), CHECK_PREINSTALL,
                    blockNodeInfo.getUserName(), blockNodeInfo.getPassword(), blockNodeInfo.getRootPassword());
            }
            if (commandResult == null) {
                logger.error("some error when ssh to {}", blockNodeInfo.getManagementInternalIp());
                return -1;
            } else if (commandResult.getExitCode() == 0) {
                logger.info("check {} success", blockNodeInfo.getManagementInternalIp());
                return 0;
            } else {
                logger.error("exit code is not 0: {}", commandResult.getExitCode());
                return commandResult.getExitCode();
            }
        } catch (Exception ex) {
            logger.error("some error when ssh to {}: {}", blockNodeInfo.getManagementInternalIp(), ex.getStackTrace());
            return -1;
        }
    }

    /**
     * addManagerNode
     */
    private void addManagerNode() throws CustomException {
        // Despite its name, it only delegates to TemplateCheckService.checkTemplate with the
        // current request and cluster key.
        TemplateCheckService templateCheckService = new TemplateCheckService();
        templateCheckService.checkTemplate(requestInfo, this.floatIp, this.clusterName);
    }

    /**
     * Every entry carries an empty serial number and only the management IP. With an isolated
     * manager plane, the node is listed twice, once by internal IP and once by external IP, so the
     * node check covers both planes.
     */
    private void addFirstNodeInfo(FusionStorage fs, JSONArray jsonArray) {
        logger.info("first manager ip in template = {}", fs.getFirstNodeIp());
        String firstIp = fs.getFirstNodeIp();
        JSONObject firstNode = new JSONObject();
        firstNode.put("serial_number", "");
        firstNode.put("management_ip", firstIp);
        jsonArray.add(firstNode);

        if (fs.isManagerPlaneIsolation()) {
            String firstExIp = fs.getFirstManagerNode().getManagementExternalIp();
            JSONObject firstExNode = new JSONObject();
            firstExNode.put("serial_number", "");
            firstExNode.put("management_ip", firstExIp);
            jsonArray.add(firstExNode);
        }
    }

    /**
     * Mirrors addFirstNodeInfo for the second manager node; called only in double HA mode.
     */
    private void addSecondNodeInfo(FusionStorage fs, JSONArray jsonArray) {
        String secondIp = fs.getSecondNodeIp();
        JSONObject secondNode = new JSONObject();
        secondNode.put("serial_number", "");
        secondNode.put("management_ip", secondIp);
        jsonArray.add(secondNode);

        if (fs.isManagerPlaneIsolation()) {
            String secondExIp = fs.getSecondManagerNode().getManagementExternalIp();
            JSONObject secondExNode = new JSONObject();
            secondExNode.put("serial_number", "");
            secondExNode.put("management_ip", secondExIp);
            jsonArray.add(secondExNode);
        }
    }

    /**
     * checkManagerNode
     *
     * @throws CustomException customException
     */
    private void checkManagerNodeConfig() throws CustomException {
        // Asks CheckServersService for the IP addresses configured on the manager nodes, then has
        // checkResult count how many match template networks. A non-isolated double setup sends
        // two server entries; an isolated double setup sends four.
        JSONObject requestParams = new JSONObject();
        TemplateCheckService templateCheckService = new TemplateCheckService();
        Optional<FusionStorage> fusionStorageOpt = templateCheckService.getFusionStorage(this.floatIp, this.clusterName);
        if (fusionStorageOpt.isPresent()) {
            FusionStorage fs = fusionStorageOpt.get();
            JSONArray jsonArray = new JSONArray();
            addFirstNodeInfo(fs, jsonArray);
            // Only the exact value "double" adds the second node; any other HA mode checks the
            // first node alone.
            if ("double".equals(fs.getHaMode())) {
                addSecondNodeInfo(fs, jsonArray);
            }
            requestParams.put("servers", jsonArray);
            logger.info("node info for check is [{}]", JSON.toJSONString(requestParams));
        }
        // The request is empty only when the template could not be loaded, so the get() calls
        // below run only with a present template.
        if (requestParams.isEmpty()) {
            logger.error("checkManagerNodeConfig empty, cluster = "  + this.clusterName);
            ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(48322127L, requestInfo);
            // The catalog reason contains a {0} placeholder that is filled with the cluster name.
            throw new CustomException(errMsg.getReason().replace("{0}", this.clusterName), 48322127L);
        }
        logger.info("check manager network, request param is [{}]", requestParams.toJSONString());
        CheckServersService checkServersService = new CheckServersService();
        RestResult result = checkServersService.getRestResult(requestParams);
        checkResult(result, fusionStorageOpt.get());
        // check secondaryManagerIp is contain in one of Nodes
        if ("single".equals(fusionStorageOpt.get().getHaMode()) && fusionStorageOpt.get().isDualStack()) {
            Optional<StorageNetwork> secondaryManagement = fusionStorageOpt.get().getNetwork().stream()
                .filter(network -> "secondary_management_external_float".equals(network.getNetPlaneName()))
                .findFirst();
            if (!secondaryManagement.isPresent()) {
                logger.warn("secondary float ip params can't be found.");
            }
            String secondaryManagerIp = secondaryManagement.get().getIp();
            if (!checkIpBelongNode(secondaryManagerIp, requestParams, checkServersService)) {
                logger.error("secondary float ip {} don't belong to single fsm node.", secondaryManagerIp);
                throw new CustomException(48322128L);
            }
        }
    }

    /**
     * Adds ip_type to the caller's request object, which still holds the servers list, and queries
     * host environment info. The type is "ipv4" when Utils.isValidIPV4 accepts the address and
     * "ipv6" otherwise. Every ip_address under every server's ip_address_list is gathered into one
     * set. The result is true when that set contains the given IP as an exact string.
     */
    private boolean checkIpBelongNode(String secondaryManagerIp, JSONObject requestParams, CheckServersService checkServersService) {
        String ipType = Utils.isValidIPV4(secondaryManagerIp) ? "ipv4" : "ipv6";
        requestParams.put("ip_type", ipType);
        RestResult result = checkServersService.fetchHostEnvInfo(requestParams);
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(result.getData()));
        logger.info("server info is {}", jsonArray);
        Set<String> ipAddressSet = jsonArray.stream()
            .filter(obj -> ((JSONObject) obj).containsKey("ip_address_list"))
            .flatMap(obj -> ((JSONObject) obj).getJSONArray("ip_address_list")
                .stream()
                .filter(ips -> ((JSONObject) ips).containsKey("ip_address"))
                .map(adr -> ((JSONObject) adr).getString("ip_address"))
                .collect(Collectors.toSet())
                .stream())
            .collect(Collectors.toSet());
        return ipAddressSet.contains(secondaryManagerIp);
    }

    /**
     * A non-zero error code from the node check fails with 48322167. The expected count of matched
     * addresses depends on the layout. A non-isolated plane whose float IP equals the first node
     * IP expects 1. An isolated plane whose service float IP equals the first internal IP and
     * whose float IP equals the first external IP expects 2. Otherwise the expectation is 2
     * without isolation and 4 with it. Any other count fails through delWrongManagementNum.
     */
    private void checkResult(RestResult result, FusionStorage fusionStorage) throws CustomException {
        if (result.getErrorCode() == 0) {
            logger.info("network info in nodes is [{}]", result.getData());
            List<StorageNetwork> networks = fusionStorage.getNetwork();
            logger.info("network info in template is [{}]", networks);
            JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(result.getData()));
            long count = getCount(networks, jsonArray);
            logger.info("check management node count is [{}], is manager plane isolation result is [{}]", count,
                fusionStorage.isManagerPlaneIsolation());
            if (!fusionStorage.isManagerPlaneIsolation() && Utils.checkManagementIpSame(
                fusionStorage.getFloatIp(), fusionStorage.getFirstNodeIp())) {
                if (count != 1) {
                    delWrongManagementNum(count);
                }
            } else if (fusionStorage.isManagerPlaneIsolation() && Utils.checkManagementIpSame(
                fusionStorage.getServiceFloatIp(), fusionStorage.getFirstNodeIp())
                && Utils.checkManagementIpSame(fusionStorage.getFloatIp(),
                fusionStorage.getFirstManagerNode().getManagementExternalIp())) {
                if (count != 2) {
                    delWrongManagementNum(count);
                }
            } else if ((!fusionStorage.isManagerPlaneIsolation() && count != 2)
                || (fusionStorage.isManagerPlaneIsolation() && count != 4)) {
                delWrongManagementNum(count);
            }
        } else {
            logger.error("result is empty");
            throw new CustomException(48322167L);
        }
    }

    /**
     * Always throws 48322212, with the cluster name filled into the reason's {0} placeholder.
     */
    private void delWrongManagementNum(long count) {
        logger.error("network config is error, count = {}", count);
        ErrorMessage errMsg = ErrorMessageManager.getInstance().getErrorMessage(48322212L, requestInfo);
        throw new CustomException(errMsg.getReason().replace("{0}", this.clusterName), 48322212L);
    }

    /**
     * Counts the ip_address_list entries, across all servers, that match some template network. An
     * entry counts once even if several networks match, because the filter returns on the first
     * match. Entries without a subnet prefix or address are skipped. As a side effect, each
     * matched template network takes the node's port name and its raw mask and address.
     * buildIpList later reads the port name and mask when configManagerNode builds its request.
     */
    private long getCount(List<StorageNetwork> networks, JSONArray jsonArray) {
        return jsonArray.stream().flatMap(jsonObject -> JSON.parseObject(JSONObject.toJSONString(jsonObject))
            .getJSONArray("ip_address_list")
            .stream())
            .filter(jsonStream -> {
                JSONObject temp = JSON.parseObject(JSONObject.toJSONString(jsonStream));
                String subnetPrefix = temp.getString("subnet_prefix");
                String ipAddress = temp.getString("ip_address");
                if (org.apache.commons.lang3.StringUtils.isEmpty(subnetPrefix)
                    || (org.apache.commons.lang3.StringUtils.isEmpty(ipAddress))) {
                    return false;
                }
                // The address is normalised with Utils.checkManagementIp before comparison, while
                // the raw form is what gets stored back.
                String ipAddressNormal = Utils.checkManagementIp(ipAddress);
                String prefix;
                // A dotted IPv4 mask is converted to a prefix with Utils.ipv4MaskToPrefix. The
                // template mask may then equal either the converted form or the raw form reported
                // by the node.
                if (Utils.isValidIPV4(subnetPrefix)) {
                    prefix = Utils.ipv4MaskToPrefix(subnetPrefix);
                } else {
                    prefix = subnetPrefix;
                }
                String name = temp.getString("port_name");
                String defaultGateway = temp.getString("default_gateway");
                for (StorageNetwork storageNetwork : networks) {
                    // Because && binds tighter than ||, an internal-plane network matches on IP
                    // and mask alone. Any other plane also needs a non-empty node gateway that
                    // equals the template gateway after normalisation.
                    if (ipAddressNormal.equals(storageNetwork.getIp())
                        && (prefix.equals(storageNetwork.getServiceMask())
                        || subnetPrefix.equals(storageNetwork.getServiceMask()))
                        && ("network_platform_internal".equals(storageNetwork.getNetPlaneName())
                        || !org.apache.commons.lang3.StringUtils.isEmpty(defaultGateway)
                        && Utils.checkManagementIp(defaultGateway).equals(storageNetwork.getServiceGateway()))) {
                        storageNetwork.setPortName(name);
                        storageNetwork.setServiceMask(subnetPrefix);
                        storageNetwork.setIp(ipAddress);
                        logger.info("ip ([{},{}])'s network is right, change port name to [{}] subnetPrefix"
                            + " to [{}]",  ipAddressNormal, ipAddress, name, subnetPrefix);
                        return true;
                    }
                }
                return false;
            }).count();
    }

    /**
     * With an isolated manager plane, the external IP becomes the node's management IP and the
     * internal IP is kept for the internal-plane entries. Without isolation, the internal IP alone
     * is used and internalIp stays null.
     */
    private void buildFirstConfigBody(FusionStorage fs, JSONArray jsonArray) {
        String firstIp;
        String firstInternalIp = null;
        if (fs.isManagerPlaneIsolation()) {
            firstIp = fs.getFirstManagerNode().getManagementExternalIp();
            firstInternalIp = fs.getFirstNodeIp();
        } else {
            firstIp = fs.getFirstNodeIp();
        }
        buildConfigBody(jsonArray, fs, firstIp, firstInternalIp, fs.getFloatIp());
    }

    /**
     * Mirrors buildFirstConfigBody for the second manager node; called only in double HA mode.
     */
    private void buildSecondConfigBody(FusionStorage fs, JSONArray jsonArray) {
        String secondIp;
        String secondInternalIp = null;
        if (fs.isManagerPlaneIsolation()) {
            secondIp = fs.getSecondManagerNode().getManagementExternalIp();
            secondInternalIp = fs.getSecondNodeIp();
        } else {
            secondIp = fs.getSecondNodeIp();
        }
        buildConfigBody(jsonArray, fs, secondIp, secondInternalIp, fs.getFloatIp());
    }

    /**
     * configManagerNode
     *
     * @throws CustomException customException
     */
    private void configManagerNode() throws CustomException {
        // Sends the manager node configuration to DeploymentServerService: the server list plus
        // product series, deploy scene, preinstall flag, the device admin account and deploy mode
        // "lld". A missing template or a non-zero result code both fail with 48322167.
        JSONObject requestParams = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        TemplateCheckService templateCheckService = new TemplateCheckService();
        Optional<FusionStorage> opt = templateCheckService.getFusionStorage(this.floatIp, this.clusterName);
        if (opt.isPresent()) {
            FusionStorage fs = opt.get();
            // 放入第一个节点
            buildFirstConfigBody(fs, jsonArray);
            // 如果是双机，把第二个节点也放进去
            if ("double".equals(fs.getHaMode())) {
                buildSecondConfigBody(fs, jsonArray);
            }
            requestParams.put("server_list", jsonArray);
        }
        if (requestParams.isEmpty()) {
            logger.error("checkManagerNodeConfig empty");
            throw new CustomException(48322167L);
        }
        // Reached only when the server list was added, so opt is present here.
        requestParams.put("product_name", opt.get().getProductSeries());
        requestParams.put("solution_scenario", opt.get().getDeployScene());
        requestParams.put("preinstall", opt.get().isProductionPreinstall());
        List<AccountSetting> accountList = getAccountSettingList(opt);
        // The account list is sent as a serialised JSON string, not as a nested array.
        requestParams.put("account_settings", JSONArray.toJSONString(accountList));
        requestParams.put("deploy_mode", "lld");
        DeploymentServerService deploymentServerService = new DeploymentServerService();
        RestResult result = deploymentServerService.configDeployment(requestInfo, requestParams);
        if (result.getErrorCode() != 0) {
            logger.error("checkManagerNodeConfig empty");
            throw new CustomException(48322167L);
        }
    }


    /**
     * Builds a one-element list holding the DM admin account type and name with the template's
     * device login password. The password is null when opt is empty.
     */
    private List<AccountSetting> getAccountSettingList(Optional<FusionStorage> opt) {
        List<AccountSetting> accountList = new ArrayList<>();
        AccountSetting dmCliAccount  = new AccountSetting();
        dmCliAccount.setType(AccountSettingEnum.DM_ADMIN.getType());
        dmCliAccount.setName(AccountSettingEnum.DM_ADMIN.getName());
        dmCliAccount.setPassword(opt.map(FusionStorage::getDeviceLoginPwd).orElse(null));
        accountList.add(dmCliAccount);
        return accountList;
    }

    /**
     * Builds one server entry and appends it to jsonArray, also returning it. The name and serial
     * number come from the first manager node when ip is its internal or external IP and it has a
     * name. Failing that, they come from the second manager node under the same rule, and
     * otherwise both are empty. Each matching template network adds two address entries, a node IP
     * and a float IP, which share that network's mask, gateway and port name.
     */
    private JSONObject buildConfigBody(JSONArray jsonArray, FusionStorage fs, String ip, String internalIp,
                                       String floatIp) {
        JSONObject node = new JSONObject();
        if ((ip.equals(fs.getFirstNodeIp())
            || ip.equals(fs.getFirstManagerNode().getManagementExternalIp()))
            && org.apache.commons.lang3.StringUtils.isNotEmpty(fs.getFirstManagerNode().getName())) {
            node.put("name", fs.getFirstManagerNode().getName());
            node.put("serial_number", fs.getFirstManagerNode().getSerialNumber());
        } else if ((ip.equals(fs.getSecondNodeIp())
            || ip.equals(fs.getSecondManagerNode().getManagementExternalIp()))
            && org.apache.commons.lang3.StringUtils.isNotEmpty(fs.getSecondManagerNode().getName())) {
            node.put("name", fs.getSecondManagerNode().getName());
            node.put("serial_number", fs.getSecondManagerNode().getSerialNumber());
        } else {
            node.put("name", "");
            node.put("serial_number", "");
        }
        node.put("role", "management");
        node.put("management_ip", ip);
        JSONArray firstIpList = new JSONArray();
        // A new-format template with an isolated plane splits addresses by plane. An
        // external-plane network at ip yields the management_external and
        // management_external_float entries using the template float IP. An internal-plane network
        // at internalIp yields the management_internal and management_internal_float entries using
        // the service float IP.
        if (fs.isNewTemplate() && fs.isManagerPlaneIsolation()) {
            fs.getNetwork()
                .stream().filter(network ->
                    network.getIp().equals(ip)
                        && "network_platform_external".equals(network.getNetPlaneName()))
                .forEach(network -> {
                    buildIpList(firstIpList, network, "management_external", ip);
                    buildIpList(firstIpList, network, "management_external_float", fs.getFloatIp());
                });
            fs.getNetwork()
                .stream().filter(network ->
                    network.getIp().equals(internalIp)
                        && "network_platform_internal".equals(network.getNetPlaneName()))
                .forEach(network -> {
                    buildIpList(firstIpList, network, "management_internal", internalIp);
                    buildIpList(firstIpList, network, "management_internal_float", fs.getServiceFloatIp());
                });
            logger.info("buildConfigBody: {}", firstIpList);
        } else {
            // Otherwise any network whose IP equals ip, whatever its plane, yields the external
            // node and float entries, using the floatIp argument.
            fs.getNetwork()
                .stream().filter(network -> network.getIp().equals(ip))
                .forEach(network -> {
                    buildIpList(firstIpList, network, "management_external", ip);
                    buildIpList(firstIpList, network, "management_external_float", floatIp);
                });
        }
        // configured in dual stack network.
        configSecondaryManagement(fs, firstIpList);
        node.put("ip_address_list", firstIpList);
        jsonArray.add(node);
        return node;
    }

    /**
     * On dual stack, the first network on the secondary management float plane is appended with
     * its own IP. Every server entry therefore carries the same secondary float address.
     */
    private void configSecondaryManagement(FusionStorage fs, JSONArray firstIpList) {
        if (fs.isDualStack()) {
            Optional<StorageNetwork> secondaryManagement = fs.getNetwork().stream()
                .filter(network -> "secondary_management_external_float".equals(network.getNetPlaneName()))
                .findFirst();
            if (secondaryManagement.isPresent()) {
                buildIpList(firstIpList, secondaryManagement.get(),
                    "secondary_management_external_float", secondaryManagement.get().getIp());
            }
        }
    }

    /**
     * Appends one address entry. Mask, gateway and port name come from the network, while the
     * address itself is the ip argument, which may be a float IP rather than the network's own.
     */
    private void buildIpList(JSONArray ipAddressList, StorageNetwork network, String usage, String ip) {
        JSONObject ipObj = new JSONObject();
        ipObj.put("ip_usage", usage);
        ipObj.put("subnet_prefix", network.getServiceMask());
        ipObj.put("default_gateway", network.getServiceGateway());
        ipObj.put("ip_address", ip);
        ipObj.put("port_name", network.getPortName());
        ipAddressList.add(ipObj);
    }

    /**
     * addManagementUser
     *
     * @throws CustomException customException
     */
    private void addManagementUser() throws CustomException {
        // Registers the template's device login name and password as the management user through
        // AddManagementUserService.
        AddManagementUserService addManagementUserService = new AddManagementUserService();
        JSONObject paramObject = new JSONObject();
        TemplateCheckService templateCheckService = new TemplateCheckService();
        Optional<FusionStorage> fusionStorageOpt = templateCheckService.getFusionStorage(this.floatIp, this.clusterName);
        paramObject.put("user_name", fusionStorageOpt.get().getDeviceLoginName());
        paramObject.put("password", fusionStorageOpt.get().getDeviceLoginPwd());
        addManagementUserService.addManagementUser(paramObject);
    }

    /**
     * refresh
     *
     * @throws CustomException customException
     */
    public void refreshInstallServers() throws CustomException {
        // Refreshes the deploy package only when no install file names are recorded and templates,
        // deploy status and deploy mode are all non-empty. It also skips production-preinstalled
        // clusters. Each skip is logged and returns without error.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(InstallServers.getFileNames())) {
            logger.info("file  is not empty, no need to refreshDeploy");
            return;
        }
        if (CollectionUtils.isEmpty(ApplicationContext.getTemplate())) {
            logger.info("template is empty, no need to refreshDeploy");
            return;
        }
        if (CollectionUtils.isEmpty(ApplicationContext.getDeployStatus().keySet())) {
            logger.info("deployStatus is empty, no need to refreshDeploy");
            return;
        }
        if (CollectionUtils.isEmpty(ApplicationContext.getDeployMode())) {
            logger.info("deployMode is empty, no need to refreshDeploy");
            return;
        }
        TemplateCheckService templateCheckService = new TemplateCheckService();
        Optional<FusionStorage> fusionStorageOpt = templateCheckService.getFusionStorage(this.floatIp, this.clusterName);
        if (fusionStorageOpt.isPresent() && fusionStorageOpt.get().isProductionPreinstall()) {
            logger.info("production preinstall, return");
            return;
        }
        PackageService packageService = new PackageService();
        packageService.refreshDeployPackage();
    }
}
