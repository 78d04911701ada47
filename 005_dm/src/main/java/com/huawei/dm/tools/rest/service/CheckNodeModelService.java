/*
 * Checks whether the hardware model of the primary node, and in double HA mode the standby node,
 * allows the requested solution scenario. Each node's allowed scenes come from the scene spec JSON
 * file by exact model match, or otherwise from a model-name prefix rule. IPs of nodes whose list
 * lacks the scenario are collected, and one error naming all of them is raised after both nodes
 * are checked. The class is a stateless singleton reached through getInstance.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.HardwareInfo;
import com.huawei.dm.tools.bean.commonenum.DeployScenesEnum;
import com.huawei.dm.tools.bean.commonenum.SceneSpec;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.handler.checkhandle.HardwareCheckHandler;
import com.huawei.dm.tools.utils.DeployFileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 检查节点型号
 *
 */
public class CheckNodeModelService {

    private static final Logger LOGGER = LogManager.getLogger(HardwareCheckHandler.class);

    private static final CheckNodeModelService INSTANCE = new CheckNodeModelService();

    private CheckNodeModelService() {
    }

    public static CheckNodeModelService getInstance() {
        return INSTANCE;
    }

    /**
     * 检查节点型号是否支持方案场景
     *
     * @param solutionScenario 方案场景
     * @param haInfo haInfo
     * @param requestInfo 请求信息
     */
    public void checkNodeModel(String solutionScenario, HaInfo haInfo, RequestInfo requestInfo) {

        // 输出主备点的型号
        HardwareInfo primaryHardwareInfo = haInfo.getHardwareInfoMap().get("primary");
        // Outside double mode a fresh HardwareInfo is used for the standby. checkDeployScenes
        // checks the standby only when its model is non-empty.
        HardwareInfo standbyHardwareInfo = new HardwareInfo();
        if ("double".equals(haInfo.getHaMode())) {
            standbyHardwareInfo = haInfo.getHardwareInfoMap().get("standby");
        }
        LOGGER.info("primary node model is {} and standby node model is {}",
            primaryHardwareInfo.getModel(), standbyHardwareInfo.getModel());

        checkDeployScenes(solutionScenario, primaryHardwareInfo, standbyHardwareInfo, requestInfo);
    }

    /**
     * 检查当前部署场景是否可行
     *
     * @param solutionScenario solutionScenario
     * @param primaryHardwareInfo primaryHardwareInfo
     * @param standbyHardwareInfo standbyHardwareInfo
     * @param requestInfo requestInfo
     */
    private void checkDeployScenes(String solutionScenario, HardwareInfo primaryHardwareInfo,
        HardwareInfo standbyHardwareInfo, RequestInfo requestInfo) {
        List<String> errorIps = new ArrayList<>();
        List<String> primaryNodeSupportScenes = getModelSupportScenes(primaryHardwareInfo, solutionScenario);
        checkIfSolutionScenesSupport(primaryNodeSupportScenes, solutionScenario, errorIps, primaryHardwareInfo.getNodeIp());
        if (StringUtils.isNotEmpty(standbyHardwareInfo.getModel())) {
            List<String> standbyNodeSupportScenes = getModelSupportScenes(standbyHardwareInfo, solutionScenario);
            checkIfSolutionScenesSupport(standbyNodeSupportScenes, solutionScenario, errorIps, standbyHardwareInfo.getNodeIp());
        }
        // Both nodes are checked before failing, so the error carries every rejected IP joined
        // with commas, e.g. "ipA,ipB".
        if (CollectionUtils.isNotEmpty(errorIps)) {
            LOGGER.error("find error ips: {}", errorIps);
            ExceptionHandleUtil.throwErrorCode(String.join(",", errorIps), requestInfo, 1356944900L);
        }
    }

    /**
     * 获取节点型号支持的部署场景
     *
     * @param hardwareInfo hardwareInfo
     * @param solutionScenario solutionScenario
     * @return List<String> 节点的可部署的场景
     */
    private List<String> getModelSupportScenes(HardwareInfo hardwareInfo, String solutionScenario) {
        // Only the archive scenario reads the archive_standard section. Every other scenario,
        // including null, reads video_standard.
        String licenseType = DeployScenesEnum.ARCHIVE_SCENES.getValue().equals(solutionScenario)
                ? "archive_standard" : "video_standard";
        // The spec file is read and parsed on every call, so once per node checked.
        List<SceneSpec> specList =
                JSON.parseArray(JSON.parseObject(DeployFileUtils.readJsonFile(HardwareCheckHandler.getSceneSpecFile()))
                        .getString(licenseType), SceneSpec.class);
        // Model matching is exact and case-sensitive, and only the first matching spec is used
        // below.
        List<SceneSpec> resultByModel =
                specList.stream()
                        .filter(e -> e.getModel().equals(hardwareInfo.getModel()))
                        .collect(Collectors.toList());
        LOGGER.info("find node config by model result is {}", resultByModel);
        if (CollectionUtils.isEmpty(resultByModel)) {
            LOGGER.warn("cannot find {} support deploy scenes from config", hardwareInfo.getModel());
            return getSpecModelScenes(hardwareInfo.getModel());
        }

        // supportScenario is split on commas without trimming: "a,b" gives ["a","b"], but "a, b"
        // gives "a" and " b", and " b" does not equal a scenario "b".
        return StringUtils.isEmpty(resultByModel.get(0).getSupportScenario())
                ? getSpecModelScenes(hardwareInfo.getModel())
                : Arrays.asList(resultByModel.get(0).getSupportScenario().split(","));
    }

    /**
     * 根据型号前缀获取服务器支持的场景
     *
     * @param model model
     * @return modelsupportScenes
     */
    private List<String> getSpecModelScenes(String model) {
        // Fallback on the lowercased, trimmed model. A name starting with the prefix ending in 93
        // supports only the video scene, one ending in 91 only the archive scene. Any other model,
        // including one missing from the spec file, gets every scene from getAllDeployScenes.
        if (model.toLowerCase(Locale.ENGLISH).trim().startsWith("oceanstor pacific 93")) {
            return Collections.singletonList(DeployScenesEnum.VIDEO_SCENES.getValue());
        } else if (model.toLowerCase(Locale.ENGLISH).trim().startsWith("oceanstor pacific 91")) {
            return Collections.singletonList(DeployScenesEnum.ARCHIVE_SCENES.getValue());
        } else {
            return DeployScenesEnum.getAllDeployScenes();
        }
    }

    /**
     * 检查部署方式是否满足
     *
     * @param supportScenes
     * @param solutionScenario
     * @param errorIpList
     * @param ip
     */
    private void checkIfSolutionScenesSupport(List<String> supportScenes, String solutionScenario, List<String> errorIpList, String ip) {
        // Only records the failing IP; raising the error is left to checkDeployScenes.
        if (!supportScenes.contains(solutionScenario)) {
            LOGGER.error("primary node support scenes is {}, does not contains {}", supportScenes, solutionScenario);
            errorIpList.add(ip);
        }
    }
}
