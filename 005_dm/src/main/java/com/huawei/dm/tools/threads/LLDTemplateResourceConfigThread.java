/*
 * Runs the storage resource configuration phase for one cluster on its own thread, using the same
 * pattern as the deployment thread with a different chain. buildHandler sets the request language,
 * then builds six handlers and links them in order: license import, deduplication, pool creation,
 * NTP, data cluster and EDS service. It returns the license handler as the head of the chain. run
 * starts the chain, and any exception from building or running it leads to dealException, which
 * marks this phase failed if its status is still running.
 */
package com.huawei.dm.tools.threads;

import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.Template;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.job.CloseDeDuplicationHandler;
import com.huawei.dm.tools.rest.job.ConfigDataClusterHandler;
import com.huawei.dm.tools.rest.job.ConfigEdsServiceHandler;
import com.huawei.dm.tools.rest.job.ConfigNtpHandler;
import com.huawei.dm.tools.rest.job.CreatePoolHandler;
import com.huawei.dm.tools.rest.job.DeployJobHandler;
import com.huawei.dm.tools.rest.job.ImportLicenseHandler;
import com.huawei.dm.tools.utils.StringUtils;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LLDTemplateResourceConfigThread
 */
public class LLDTemplateResourceConfigThread  extends DeployThread {

    private static final Logger logger = LogManager.getLogger(LLDTemplateResourceConfigThread.class);

    /**
     * REQUEST INFO
     */
    private RequestInfo requestInfo;

    public LLDTemplateResourceConfigThread(String floatIp, String clusterName, RequestInfo requestInfo) {
        super(floatIp, clusterName);
        // The phase selects which status record dealException checks and updates on failure.
        this.phase = PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue();
        this.requestInfo = requestInfo;
    }

    /**
     * run method.
     */
    @Override
    public void run() {
        try {
            DeployJobHandler handler = buildHandler();
            handler.doHandler();
        } catch (Exception e) {
            logger.error("LLDTemplateResourceConfigThread ERROR [{}]", e);
            dealException();
        }
    }

    @Override
    DeployJobHandler buildHandler() {

        // Here the fallback is "en", and it survives only if the header read throws before the
        // assignment; a missing header otherwise replaces it with whatever getHeader returned.
        String languageString = "en";

        try {
            languageString = requestInfo.getRequest().getHeader("language");
            if (StringUtils.isNULLStr(languageString)) {
                languageString = requestInfo.getRequest().getHeader("Accept-Language");
            }
        } catch (Exception ex) {

            logger.warn("ex is {}", ex);
        }

        if (!StringUtils.isNULLStr(languageString)) {
            ApplicationContext.setLanguage(languageString);
        }

        logger.info("language:[{}]", languageString);

        //find fusionstorage bean
        List<FusionStorage> fusionStorageList = ApplicationContext.getTemplate().get(0).getFusionStorage();
        // The lookup reads only the first template returned by ApplicationContext; among its
        // storage entries, the first one whose float IP and cluster name both match is taken, and
        // later duplicates are ignored.
        Optional<FusionStorage> fusionStorageOptional = fusionStorageList.stream()
                .filter(storage -> storage.getFloatIp().equals(floatIp)
                        && storage.getClusterName().equals(clusterName)).findFirst();

        // ImportLicenseHandler is the only handler here built without requestInfo.
        DeployJobHandler importLicenseHandler = new ImportLicenseHandler(floatIp, clusterName);
        DeployJobHandler createPoolHandler = new CreatePoolHandler(floatIp, clusterName, requestInfo);
        DeployJobHandler closeNtpHandler = new ConfigNtpHandler(floatIp, clusterName, requestInfo);
        DeployJobHandler configDataClusterHandler = new ConfigDataClusterHandler(floatIp, clusterName, requestInfo);
        DeployJobHandler closeDeDuplicationHandler = new CloseDeDuplicationHandler(floatIp, clusterName, requestInfo);
        DeployJobHandler configEdsService = new ConfigEdsServiceHandler(floatIp, clusterName, requestInfo);

        // The run order follows these links: license import, deduplication, pool creation,
        // ConfigNtpHandler, data cluster, then EDS service last.
        importLicenseHandler.setHandler(closeDeDuplicationHandler);
        closeDeDuplicationHandler.setHandler(createPoolHandler);
        createPoolHandler.setHandler(closeNtpHandler);
        closeNtpHandler.setHandler(configDataClusterHandler);
        configDataClusterHandler.setHandler(configEdsService);

        return importLicenseHandler;
    }
}
