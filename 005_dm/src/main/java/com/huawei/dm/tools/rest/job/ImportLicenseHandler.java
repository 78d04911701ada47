/*
 * Marks the license-import step of the storage-resource configuration phase. handler() does no
 * work, so the step's state comes only from the in-memory deploy status that isRunningStatus
 * inspects.
 */
package com.huawei.dm.tools.rest.job;

import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportLicenseHandler extends DeployJobHandler {
    private static final Logger logger = LogManager.getLogger(ImportLicenseHandler.class);

    public ImportLicenseHandler(String floatIp, String clusterName) {
        super(floatIp, clusterName);
        this.phase = PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue();
        this.step = StepEnum.IMPORT_LICENSE.getValue();
    }

    @Override
    void handler() {
    }

    /**
     * Returns true only when the stored status for this phase has a detail for this step whose
     * status equals success. It returns false when no status is stored.
     */
    @Override
    protected boolean isRunningStatus() {
        DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
        if (deployStatus == null) {
            return false;
        }

        return deployStatus.getDetails().stream().filter(detail -> detail.getStep().equals(step))
            .anyMatch(detail -> detail.getStatus().equals(DeployStatusEnum.SUCCESS.getValue()));
    }
}
