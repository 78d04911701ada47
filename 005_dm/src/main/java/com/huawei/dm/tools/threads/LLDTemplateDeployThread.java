/*
 * Runs the deployment phase for one storage cluster, identified by float IP and cluster name, on
 * its own thread. buildHandler first pushes the request's language header into ApplicationContext.
 * It then links six handlers with setHandler: precheck, manager node deployment, adding storage
 * nodes, storage network setup, storage software deployment and control cluster creation. run
 * starts the chain at its head with doHandler. Any exception from building or running the chain
 * goes to dealException, which marks the phase failed only if its recorded status is still
 * running.
 */
package com.huawei.dm.tools.threads;

import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.job.AddStorageNodeHandler;
import com.huawei.dm.tools.rest.job.ConfigStorageNetworkHandler;
import com.huawei.dm.tools.rest.job.CreateControlClusterHandler;
import com.huawei.dm.tools.rest.job.DeployJobHandler;
import com.huawei.dm.tools.rest.job.DeployManagerNodeHandler;
import com.huawei.dm.tools.rest.job.DeployStorageSoftwareHandler;
import com.huawei.dm.tools.rest.job.PreCheckJobHandler;
import com.huawei.dm.tools.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LLDTemplateDeployThread extends DeployThread {
    private static final Logger logger = LogManager.getLogger(LLDTemplateDeployThread.class);

    /**
     * RequestInfo
     */
    private RequestInfo requestInfo;

    public LLDTemplateDeployThread(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        // The phase must be set before run, because dealException looks up and updates the status
        // record keyed by float IP, cluster name and phase.
        this.phase = PhaseEnum.DEPLOYMENT_PHASE.getValue();
        this.requestInfo = requestInfo;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    /**
     * run
     */
    @Override
    public void run() {
        // Any exception from building or running the chain is logged and marks the phase failed.
        try {
            DeployJobHandler handler = buildHandler();
            handler.doHandler();
        } catch (Exception e) {

            logger.error("LLDTemplateDeployThread ERROR [{}]", e);
            dealException();
        }
    }

    @Override
    DeployJobHandler buildHandler() {

        // "zh" is kept only if reading the header throws before the assignment; otherwise it is
        // replaced by whatever the language header returns, and Accept-Language is read when
        // StringUtils.isNULLStr rejects that value.
        String languageString = "zh";

        try {
            languageString = requestInfo.getRequest().getHeader("language");
            if (StringUtils.isNULLStr(languageString)) {
                languageString = requestInfo.getRequest().getHeader("Accept-Language");
            }
        } catch (Exception ex) {

            logger.error("ex is {}", ex);
        }

        // ApplicationContext keeps its current language unless a non-blank header value was found.
        if (!StringUtils.isNULLStr(languageString)) {
            ApplicationContext.setLanguage(languageString);
        }

        logger.info("language:[{}]", languageString);

        DeployJobHandler preCheckHandler = new PreCheckJobHandler(floatIp, clusterName, requestInfo);
        DeployJobHandler deployManagerNodeHandler = new DeployManagerNodeHandler(floatIp, clusterName, requestInfo);
        DeployJobHandler addStorageNodeHandler = new AddStorageNodeHandler(floatIp, clusterName, requestInfo);
        DeployJobHandler configStorageNetworkHandler = new ConfigStorageNetworkHandler(floatIp, clusterName,
                requestInfo);
        DeployJobHandler deployStorageSoftwareHandler = new DeployStorageSoftwareHandler(floatIp, clusterName,
                requestInfo);
        DeployJobHandler createControlClusterHandler = new CreateControlClusterHandler(floatIp, clusterName,
                requestInfo);

        // Each setHandler names the next step, so these links, not the order of construction, set
        // the order the steps run in once the chain starts at preCheckHandler.
        preCheckHandler.setHandler(deployManagerNodeHandler);
        deployManagerNodeHandler.setHandler(addStorageNodeHandler);
        addStorageNodeHandler.setHandler(configStorageNetworkHandler);
        configStorageNetworkHandler.setHandler(deployStorageSoftwareHandler);
        deployStorageSoftwareHandler.setHandler(createControlClusterHandler);

        // Returning the head is enough, since the other handlers are reached only through the
        // links set above.
        return preCheckHandler;
    }
}
