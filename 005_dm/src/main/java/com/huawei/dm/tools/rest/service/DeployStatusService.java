/*
 * Keeps per-cluster deployment progress in two JSON files, one for the deployment phase and one
 * for storage resource configuration. Each file is mirrored into the ApplicationContext status map
 * under the combined cluster name plus the phase value. storeStatus creates the files by copying
 * the template files at the ApplicationContext paths, and initStatus reloads files that already
 * exist. updateStatus merges one step Detail into a file and rewrites it, and removeStatus deletes
 * both files and both map entries. After each write or copy, writeToMem reads the file back, so
 * the map reflects what is on disk.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeployStatusService {
    private static final Logger logger = LogManager.getLogger(DeployStatusService.class);

    /**
     * init deploy status
     *
     * @param floatIp floatIp
     * @param clusterName clusterName
     */
    static void initStatus(String floatIp, String clusterName) {
        // Errors in this method are logged and not rethrown, so the caller gets no sign of a
        // failure.
        try {
            String name = Utils.contactFileName(floatIp, clusterName);
            // A path is the status prefix, a separator, the combined name and a fixed suffix
            // joined with no separator between them. For example, name N gives
            // <prefix>/Ndeploy_status.json.
            String deployStatusDest = ApplicationContext.getStatusFilePrefix() + File.separator + name
                    + "deploy_status.json";
            String resourceStatusDest = ApplicationContext.getStatusFilePrefix() + File.separator + name
                    + "config_resource_status.json";
            File deployStatusFile = new File(deployStatusDest);
            File resourceStatusFile = new File(resourceStatusDest);
            // Both files must exist; if either is missing, nothing is loaded and the map keeps its
            // previous entries.
            if (!deployStatusFile.exists() || !resourceStatusFile.exists()) {
                logger.error("status file not exist");
                return;
            }
            writeToMem(floatIp, clusterName, PhaseEnum.DEPLOYMENT_PHASE.getValue(), deployStatusDest);
            writeToMem(floatIp, clusterName, PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue(), resourceStatusDest);
        } catch (Exception e) {
            logger.error("initStatus error [{}]", e);
        }
    }

    /**
     * update json file after completing install step.
     *
     * @param floatIp floatIp
     * @param clusterName clusterName
     * @param phase phase
     * @param detail detail
     * @throws CustomException
     */
    public static void updateStatus(String floatIp, String clusterName, String phase, Detail detail)
            throws CustomException {
        // Runs outside the try block, so its own error code reaches the caller instead of being
        // replaced by the update error code below.
        checkDetailParam(detail);
        try {
            String name = Utils.contactFileName(floatIp, clusterName);
            String statusFileDest = ApplicationContext.getStatusFilePrefix();
            // Any phase other than the deployment phase value selects the resource status file.
            if (phase.equals(PhaseEnum.DEPLOYMENT_PHASE.getValue())) {
                statusFileDest = statusFileDest + File.separator + name + "deploy_status.json";
            } else {
                statusFileDest = statusFileDest + File.separator + name + "config_resource_status.json";
            }
            String statusString = DeployFileUtils.readJsonFile(statusFileDest);
            DeployStatus deployStatus = JSON.parseObject(statusString, DeployStatus.class);
            // A detail with no step acts as a failure report for the whole file: running steps and
            // the total are marked failed, and all percentages stay unchanged.
            if (StringUtils.isEmpty(detail.getStep())) {
                setFailed(deployStatus);
            } else {
                setDetail(detail, deployStatus);
                // The total status is derived after the step has been merged, and the total
                // percent is computed after that from all steps.
                updateTotalStatus(detail, deployStatus);
                updateTotalPercent(deployStatus);
            }
            // The file is rewritten first, and writeToMem then reloads it into the map.
            DeployFileUtils.storageToFile(JSON.toJSONString(deployStatus), statusFileDest);
            writeToMem(floatIp, clusterName, phase, statusFileDest);
        } catch (Exception e) {
            logger.error("updateStatus error [{}]", e);
            throw new CustomException(48322176L);
        }
    }

    /**
     * Only steps still in RUNNING become FAILED; steps in any other status keep it, while the
     * total is set to FAILED regardless.
     */
    private static void setFailed(DeployStatus deployStatus) {
        deployStatus.getDetails().forEach(statusDetail -> {
            if (statusDetail.getStatus().equals(DeployStatusEnum.RUNNING.getValue())) {
                statusDetail.setStatus(DeployStatusEnum.FAILED.getValue());
            }
        });
        deployStatus.setTotalStatus(DeployStatusEnum.FAILED.getValue());
    }

    /**
     * Merges the reported detail into each stored detail with the same step. A step already at
     * SUCCESS or IGNORE keeps its status. Error code, failure reason and suggestion are always
     * copied, so null values clear them. Start time is copied only when non-empty, end time only
     * when non-null, and a step ending at SUCCESS or IGNORE is set to 100 percent.
     */
    private static void setDetail(Detail detail, DeployStatus deployStatus) {
        for (Detail statusDetail : deployStatus.getDetails()) {
            if (detail.getStep().equals(statusDetail.getStep())) {
                if (!DeployStatusEnum.SUCCESS.getValue().equals(statusDetail.getStatus())
                        && !DeployStatusEnum.IGNORE.getValue().equals(statusDetail.getStatus())) {
                    statusDetail.setStatus(detail.getStatus());
                }
                if (detail.getStepPercent() != null) {
                    statusDetail.setStepPercent(detail.getStepPercent());
                }
                statusDetail.setErrorCode(detail.getErrorCode());
                statusDetail.setFailureReason(detail.getFailureReason());
                statusDetail.setSuggestion(detail.getSuggestion());
                if (StringUtils.isNotEmpty(detail.getStartTime())) {
                    statusDetail.setStartTime(detail.getStartTime());
                }
                if (detail.getEndTime() != null) {
                    statusDetail.setEndTime(detail.getEndTime());
                }
                if (DeployStatusEnum.SUCCESS.getValue().equals(statusDetail.getStatus())
                        || DeployStatusEnum.IGNORE.getValue().equals(statusDetail.getStatus())) {
                    statusDetail.setStepPercent(100);
                }
            }
        }
    }

    /**
     * Integer average of the step percents, rounded down: steps at 100, 50 and 0 give 150 / 3 =
     * 50. With no details the division by zero throws, and updateStatus turns that into its
     * CustomException.
     */
    private static void updateTotalPercent(DeployStatus deployStatus) {
        int sum = deployStatus.getDetails().stream().mapToInt(Detail::getStepPercent).sum();
        int count = deployStatus.getDetails().size();
        deployStatus.setTotalPercent(sum / count);
    }

    /**
     * Decided from the reported detail alone, not from all steps. A FAILED report sets the total
     * to FAILED, and SUCCESS or IGNORE on the CREATE_CONTROL_CLUSTER or CONFIG_EDS_SERVICE step
     * sets SUCCESS. Any other report sets RUNNING, including one that arrives after an earlier
     * failure.
     */
    private static void updateTotalStatus(Detail detail, DeployStatus deployStatus) {
        if (DeployStatusEnum.FAILED.getValue().equals(detail.getStatus())) {
            deployStatus.setTotalStatus(DeployStatusEnum.FAILED.getValue());
        } else if ((DeployStatusEnum.SUCCESS.getValue().equals(detail.getStatus())
                    || DeployStatusEnum.IGNORE.getValue().equals(detail.getStatus())) &&
                (detail.getStep().equals(StepEnum.CREATE_CONTROL_CLUSTER.getValue())
                    || detail.getStep().equals(StepEnum.CONFIG_EDS_SERVICE.getValue()))) {
            deployStatus.setTotalStatus(DeployStatusEnum.SUCCESS.getValue());
        } else {
            deployStatus.setTotalStatus(DeployStatusEnum.RUNNING.getValue());
        }
    }

    /**
     * Rejects a detail only when status, start time and end time are all empty; any one of them is
     * enough to pass. The step is not checked, since an empty step is the failure case handled in
     * updateStatus.
     */
    private static void checkDetailParam(Detail detail) {
        if (StringUtils.isEmpty(detail.getStatus()) && StringUtils.isEmpty(detail.getStartTime())
                && StringUtils.isEmpty(detail.getEndTime())) {
            throw new CustomException(48322128L);
        }
    }

    /**
     * store deploy status to file
     *
     * @param floatIp floatIp
     * @param clusterName clusterName
     * @param phase phase
     * @throws CustomException
     */
    public static void storeStatus(String floatIp, String clusterName, String phase) throws CustomException {
        try {
            String name = Utils.contactFileName(floatIp, clusterName);
            // An empty phase creates both files from their templates. Any non-empty phase,
            // whatever its value, recreates and reloads only the deployment status file.
            if (StringUtils.isEmpty(phase)) {
                String deployStatusDest = ApplicationContext.getStatusFilePrefix() + File.separator + name
                        + "deploy_status.json";
                String resourceStatusDest = ApplicationContext.getStatusFilePrefix() + File.separator + name
                        + "config_resource_status.json";
                DeployFileUtils.copyFile(ApplicationContext.getDeployStatusPath(), deployStatusDest);
                DeployFileUtils.copyFile(ApplicationContext.getResourceStatusPath(), resourceStatusDest);
                writeToMem(floatIp, clusterName, PhaseEnum.DEPLOYMENT_PHASE.getValue(), deployStatusDest);
                writeToMem(floatIp, clusterName, PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue(), resourceStatusDest);
            } else {
                String deployStatusDest = ApplicationContext.getStatusFilePrefix() + File.separator + name
                        + "deploy_status.json";
                DeployFileUtils.copyFile(ApplicationContext.getDeployStatusPath(), deployStatusDest);
                writeToMem(floatIp, clusterName, PhaseEnum.DEPLOYMENT_PHASE.getValue(), deployStatusDest);
            }

        } catch (Exception e) {
            // Any copy or load failure is logged and replaced by the store error code.
            logger.error("storeStatus error [{}]", e);
            throw new CustomException(48322179L);
        }
    }

    /**
     * Reads the file back and sets the float IP and cluster name from the arguments on the loaded
     * object. A null result from the read is still put into the map under the name plus the phase.
     */
    private static void writeToMem(String floatIp, String clusterName, String phase, String statusDest) {
        String name = Utils.contactFileName(floatIp, clusterName);
        DeployStatus deployStatus = DeployFileUtils.fetchDeployStatusFromFile(statusDest);
        if (deployStatus != null) {
            deployStatus.setFloatIp(floatIp);
            deployStatus.setClusterName(clusterName);
        }
        ApplicationContext.getDeployStatus().put(name + phase, deployStatus);
    }

    /**
     * remove status from map and delete file
     *
     * @param floatIp floatIp
     * @param clusterName clusterName
     */
    public void removeStatus(String floatIp, String clusterName) {
        // Builds the same paths and map keys as the store and write methods, so both phases are
        // removed for the given pair.
        String name = Utils.contactFileName(floatIp, clusterName);
        String deployStatusDest = ApplicationContext.getStatusFilePrefix() + File.separator + name
                + "deploy_status.json";
        String resourceStatusDest = ApplicationContext.getStatusFilePrefix() + File.separator + name
                + "config_resource_status.json";
        DeployFileUtils.deleteTempFile(deployStatusDest);
        DeployFileUtils.deleteTempFile(resourceStatusDest);
        ApplicationContext.getDeployStatus().remove(name + PhaseEnum.DEPLOYMENT_PHASE.getValue());
        ApplicationContext.getDeployStatus().remove(name + PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue());
    }
}
