/*
 * Decides whether deployment is complete and tears down its saved state. isAllFinished walks every
 * cluster entry of the first template in ApplicationContext. For each cluster it looks up two
 * status records, keyed by the combined float IP and cluster name plus a phase suffix. doFinish()
 * clears package info, the deploy mode, each cluster's status, the template file and the
 * serialized cluster file, in that order, while the two-argument doFinish only resets the deploy
 * mode. Each method acts only when the context holds at least one template.
 */
package com.huawei.dm.tools.rest.service;

import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.TemplateUtils;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.Utils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DeployFinishService {
    /**
     * Returns true when no template is loaded. Otherwise it returns false as soon as one cluster
     * lacks its deployment-phase or storage-config status, or has either total status other than
     * SUCCESS, compared ignoring case.
     */
    public Boolean isAllFinished() {
        if (CollectionUtils.isNotEmpty(ApplicationContext.getTemplate())) {
            List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0).getFusionStorage();
            for (FusionStorage fusionStorage : fusionStorages) {
                String floatIp = fusionStorage.getFloatIp();
                String clusterName = fusionStorage.getClusterName();
                String key = Utils.contactFileName(floatIp, clusterName);
                DeployStatus deployStatus =
                        ApplicationContext.getDeployStatus().get(key + PhaseEnum.DEPLOYMENT_PHASE.getValue());
                DeployStatus configStatus =
                        ApplicationContext.getDeployStatus().get(key + PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue());

                // A missing record counts as unfinished, so a cluster whose phase never recorded a
                // status blocks completion.
                if (deployStatus == null || configStatus == null) {
                    return false;
                }
                if (!deployStatus.getTotalStatus().equalsIgnoreCase(DeployStatusEnum.SUCCESS.getValue())
                        || !configStatus.getTotalStatus().equalsIgnoreCase(DeployStatusEnum.SUCCESS.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resets only the deploy mode, and only when the first template lists at least one cluster.
     */
    public void doFinish(String floatIp, String clusterName) {
        if (CollectionUtils.isNotEmpty(ApplicationContext.getTemplate())) {
            List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0).getFusionStorage();
            if (CollectionUtils.isNotEmpty(fusionStorages)) {
                DeployModeService deployModeService = new DeployModeService();
                deployModeService.removeMode();
            }
        }
    }

    public void doFinish() {
        if (CollectionUtils.isNotEmpty(ApplicationContext.getTemplate())) {
            PackageService packageService = new PackageService();
            DeployModeService deployModeService = new DeployModeService();
            packageService.delAllPackageInfo();
            deployModeService.removeMode();
            List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0).getFusionStorage();
            if (CollectionUtils.isNotEmpty(fusionStorages)) {
                DeployStatusService deployStatusService = new DeployStatusService();
                fusionStorages.forEach(fs -> deployStatusService.removeStatus(fs.getFloatIp(), fs.getClusterName()));
            }
            TemplateUtils.removeTemplate(ApplicationContext.getTemplate().get(0).getPath());
            // Overwrites the serialized cluster file with an empty string instead of deleting it.
            DeployFileUtils.storageToFile("", ApplicationContext.getFusionstorageSerializePath());
        }
    }
}
