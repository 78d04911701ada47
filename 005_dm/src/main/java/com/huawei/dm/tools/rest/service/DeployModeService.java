/*
 * Keeps the deploy mode in two places and keeps them in step: a JSON file at the context's
 * deploy-mode path and the mode list held in ApplicationContext. Each writing method builds a
 * one-entry list and writes the file first. Only after that does it clear and refill the in-memory
 * list, so a failed write leaves memory as it was. readMode goes the other way, replacing the
 * in-memory list with the parsed file contents. Any exception is logged and rethrown as a
 * CustomException with a fixed code.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.huawei.dm.tools.bean.deploymanager.DeployMode;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeployModeService {
    private static final Logger logger = LogManager.getLogger(DeployModeService.class);

    public void storeMode(String floatIp, String clusterName, String mode) throws CustomException {
        try {
            // The name is the float-IP/cluster-name key, and the file and list are replaced
            // wholesale, so only the most recently stored cluster's mode is kept.
            String name = Utils.contactFileName(floatIp, clusterName);
            DeployMode deployMode = new DeployMode();
            deployMode.setName(name);
            deployMode.setMode(mode);
            List<DeployMode> deployModes = new ArrayList<>();
            deployModes.add(deployMode);
            DeployFileUtils.storageToFile(JSON.toJSONString(deployModes), ApplicationContext.getDeployModePath());
            clearMode();
            writeToMem(deployModes);
        } catch (Exception e) {
            logger.error("storeStatus error [{}]", e);
            throw new CustomException(48322179L);
        }
    }

    public void removeMode() {
        try {
            DeployMode deployMode = new DeployMode();
            deployMode.setName("");
            deployMode.setMode("");
            List<DeployMode> deployModes = new ArrayList<>();
            deployModes.add(deployMode);
            // The file gets a single empty JSON object, while memory gets one entry with blank
            // name and mode.
            DeployFileUtils.storageToFile("[{}]", ApplicationContext.getDeployModePath());
            clearMode();
            writeToMem(deployModes);
        } catch (Exception e) {
            logger.error("storeStatus error [{}]", e);
            throw new CustomException(48322169L);
        }
    }

    /**
     * Appends rather than replaces, so every caller runs clearMode first to leave only the new
     * entries.
     */
    private void writeToMem(List<DeployMode> deployModes) {
        ApplicationContext.getDeployMode().addAll(deployModes);
    }

    private void clearMode() {
        ApplicationContext.getDeployMode().clear();
    }

    public void readMode() throws CustomException {
        try {
            String content = DeployFileUtils.readJsonFile(ApplicationContext.getDeployModePath());
            // The parsed list replaces memory only after reading and parsing succeed. A read or
            // parse failure leaves the current list untouched.
            List<DeployMode> deployModes = JSONArray.parseArray(content, DeployMode.class);
            clearMode();
            writeToMem(deployModes);
        } catch (Exception e) {
            logger.error("storeStatus error [{}]", e);
            throw new CustomException(48322169L);
        }
    }
}
