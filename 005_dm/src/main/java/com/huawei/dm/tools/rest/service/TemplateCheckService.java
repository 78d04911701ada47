/*
 * Registers and then checks the manager nodes of one FusionStorage entry through AddServerService.
 * The entry is found among the ApplicationContext templates by float IP and cluster name. The
 * first node is always handled, and the second only in double HA mode. For each handled node, a
 * connection object and a server-list object are built and sent with addServer and then
 * checkServer. Both objects take shared fields from buildJsonObject, which draws credentials per
 * manager node for new templates and uses the cluster-wide login fields otherwise.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.Template;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fixed values are written into the request bodies; nodeFirst and nodeSecond only select which
 * manager node's data is used.
 */
public class TemplateCheckService {
    static String authenticationMode = "password";
    static String management = "management";
    static String nodeFirst = "first";
    static String nodeSecond = "second";
    private static final Logger logger = LogManager.getLogger(TemplateCheckService.class);

    /**
     * getFusionStorage throws when nothing matches, so the Optional passed on here always holds a
     * value.
     */
    public void checkTemplate(RequestInfo requestInfo, String floatIp, String clusterName) throws CustomException {
        Optional<FusionStorage> fusionStorageOpt = getFusionStorage(floatIp, clusterName);
        doCheck(requestInfo, fusionStorageOpt.get());
    }

    /**
     * Searches every FusionStorage of every template and returns the first one whose float IP and
     * cluster name are equal to the arguments. No match throws CustomException instead of
     * returning an empty Optional.
     */
    public Optional<FusionStorage> getFusionStorage(String floatIp, String clusterName) {
        List<Template> templates = ApplicationContext.getTemplate();
        Optional<FusionStorage> fusionStorageOpt = templates.stream()
            .flatMap(template -> template.getFusionStorage().stream())
            .filter(
                fusionStorage -> fusionStorage.getFloatIp().equals(floatIp) && fusionStorage.getClusterName()
                    .equals(clusterName)).findFirst();
        if (!fusionStorageOpt.isPresent()) {
            logger.error("the clusterName {} and floatIp {}", clusterName, floatIp);
            throw new CustomException(48322167L);
        }
        return fusionStorageOpt;
    }

    /**
     * Each node is added before it is checked. The second manager node is handled only when haMode
     * is "double", so single-mode entries need no second-node data.
     */
    private void doCheck(RequestInfo requestInfo, FusionStorage fusionStorage) throws CustomException {
        AddServerService addServerService = new AddServerService();
        JSONObject serverConnection = buildServerConnection(fusionStorage, nodeFirst);
        JSONObject managementServers = buildManagementServers(fusionStorage, nodeFirst);
        addServerService.addServer(requestInfo, serverConnection);
        addServerService.checkServer(requestInfo, managementServers);
        if ("double".equals(fusionStorage.getHaMode())) {
            serverConnection = buildServerConnection(fusionStorage, nodeSecond);
            managementServers = buildManagementServers(fusionStorage, nodeSecond);
            addServerService.addServer(requestInfo, serverConnection);
            addServerService.checkServer(requestInfo, managementServers);
        }
    }

    /**
     * Any node value other than nodeFirst selects the second node. With manager plane isolation,
     * the manager node's management external IP is used; otherwise the plain first or second node
     * IP is used. For example, isolation false and node "first" gives getFirstNodeIp().
     */
    private JSONObject buildServerConnection(FusionStorage fusionStorage, String node) {
        String ip;
        String serialNumber;
        if (node.equals(nodeFirst)) {
            if (fusionStorage.isManagerPlaneIsolation()) {
                ip = fusionStorage.getFirstManagerNode().getManagementExternalIp();
            } else {
                ip = fusionStorage.getFirstNodeIp();
            }
            serialNumber = fusionStorage.getFirstManagerNode().getSerialNumber();
        } else {
            if (fusionStorage.isManagerPlaneIsolation()) {
                ip = fusionStorage.getSecondManagerNode().getManagementExternalIp();
            } else {
                ip = fusionStorage.getSecondNodeIp();
            }
            serialNumber = fusionStorage.getSecondManagerNode().getSerialNumber();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("serial_number", serialNumber);
        jsonObject.put("management_ip", ip);
        // For new templates, this rewrites serial_number with the same manager-node value and adds
        // the cabinet and that node's credentials.
        buildJsonObject(fusionStorage, node, jsonObject);
        return jsonObject;
    }

    /**
     * Wraps one server, with role management and the same IP choice as buildServerConnection, in a
     * server_list array. Here serial_number appears only for new templates.
     */
    private JSONObject buildManagementServers(FusionStorage fusionStorage, String node) {
        String ip;
        if (node.equals(nodeFirst)) {
            if (fusionStorage.isManagerPlaneIsolation()) {
                ip = fusionStorage.getFirstManagerNode().getManagementExternalIp();
            } else {
                ip = fusionStorage.getFirstNodeIp();
            }
        } else {
            if (fusionStorage.isManagerPlaneIsolation()) {
                ip = fusionStorage.getSecondManagerNode().getManagementExternalIp();
            } else {
                ip = fusionStorage.getSecondNodeIp();
            }
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("role", management);
        jsonObject.put("management_ip", ip);
        buildJsonObject(fusionStorage, node, jsonObject);
        jsonArray.add(jsonObject);
        JSONObject result = new JSONObject();
        result.put("server_list", jsonArray);
        return result;
    }

    /**
     * New templates carry a serial number, cabinet and credentials for each manager node. Older
     * templates use the cluster-wide login name and passwords for both nodes and add no serial
     * number or cabinet here.
     */
    private void buildJsonObject(FusionStorage fusionStorage, String node, JSONObject jsonObject) {
        jsonObject.put("authentication_mode", authenticationMode);
        if (fusionStorage.isNewTemplate()) {
            if (node.equals(nodeFirst)) {
                jsonObject.put("serial_number", fusionStorage.getFirstManagerNode().getSerialNumber());
                jsonObject.put("cabinet", fusionStorage.getFirstManagerNode().getCabinet());
                jsonObject.put("user_name", fusionStorage.getFirstManagerNode().getUserName());
                jsonObject.put("password", fusionStorage.getFirstManagerNode().getPassword());
                jsonObject.put("root_password", fusionStorage.getFirstManagerNode().getRootPassword());
            } else {
                jsonObject.put("serial_number", fusionStorage.getSecondManagerNode().getSerialNumber());
                jsonObject.put("cabinet", fusionStorage.getSecondManagerNode().getCabinet());
                jsonObject.put("user_name", fusionStorage.getSecondManagerNode().getUserName());
                jsonObject.put("password", fusionStorage.getSecondManagerNode().getPassword());
                jsonObject.put("root_password", fusionStorage.getSecondManagerNode().getRootPassword());
            }
        } else {
            jsonObject.put("user_name", fusionStorage.getLoginName());
            jsonObject.put("password", fusionStorage.getLoginPwd());
            jsonObject.put("root_password", fusionStorage.getRootPwd());
        }
    }

}
