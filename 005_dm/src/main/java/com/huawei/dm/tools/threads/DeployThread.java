package com.huawei.dm.tools.threads;

import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.rest.job.DeployJobHandler;
import com.huawei.dm.tools.rest.service.DeployStatusService;
import com.huawei.dm.tools.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for deployment threads that run a chain of job handlers.
 */
public abstract class DeployThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(DeployThread.class);

    /**
     * floatIp for store cluster.
     */
    protected String floatIp;

    /**
     * name for cluster.
     */
    protected String clusterName;

    /**
     * deployment phase of this thread.
     */
    protected String phase;

    /**
     * phase is left unset; each subclass assigns it in its own constructor.
     */
    DeployThread(String floatIp, String clusterName) {
        this.floatIp = floatIp;
        this.clusterName = clusterName;
    }

    /**
     * method to build handlers.
     *
     * @return DeployJobHandler
     */
    abstract DeployJobHandler buildHandler();

    /**
     * Marks the phase as failed only while its total status still reads running, so a finished or
     * already failed phase is never overwritten. Subclasses must set phase before calling this.
     */
    protected void dealException() {
        DeployStatus deployStatus = Utils.checkMem(floatIp, clusterName, phase);
        // A null status skips the update; getTotalStatus must not be null here or the equals call
        // throws.
        if (deployStatus != null && deployStatus.getTotalStatus().equals(DeployStatusEnum.RUNNING.getValue())) {
            Detail detail = new Detail();
            detail.setStatus(DeployStatusEnum.FAILED.getValue());
            DeployStatusService.updateStatus(floatIp, clusterName, phase, detail);
        }
    }
}
