/*
 * Restores the deployment tool's state at startup from files on disk into the shared
 * ApplicationContext: sheet definitions, the uploaded template, per-cluster deploy status and
 * deploy mode. It then resumes any deployment or resource configuration run that was left running,
 * and reopens the management session. The static methods share state only through
 * ApplicationContext. refreshDeploy and refreshSession read the template, deploy status and deploy
 * mode from it, and return early while these are empty. Sheet file locations are resolved once, in
 * the static initializer, relative to the classpath root.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.PhaseEnum;
import com.huawei.dm.tools.bean.commonenum.StepEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployMode;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.deploymanager.Template;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.threads.DeployThread;
import com.huawei.dm.tools.threads.LLDTemplateDeployThread;
import com.huawei.dm.tools.threads.LLDTemplateResourceConfigThread;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.Utils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitService {

    private static final Logger logger = LogManager.getLogger(InitService.class);

    /**
     * Absolute path of the Chinese sheet JSON. It stays null if resolving the classpath root fails
     * in the static initializer.
     */
    private static String zhSheet;

    private static String enSheet;

    static {
        try {
            // Both paths climb three directories above the classpath root and then enter the sheet
            // directory, so the files must sit outside the classes directory.
            zhSheet = InitService.class.getResource("/").toURI().getPath() + ".." + File.separator + ".." + File.separator
                    + ".." + File.separator + "sheet"
                    + File.separator + "sheet.json";
            enSheet = InitService.class.getResource("/").toURI().getPath() + ".." + File.separator + ".." + File.separator
                    + ".." + File.separator + "sheet"
                    + File.separator + "en_sheet.json";
        } catch (Exception e) {
            logger.error("get path error {}", e);
        }
    }

    /**
     * Loads the Chinese and English sheet definitions into the application context.
     */
    public static void initSheetType() {
        // Each sheet file is parsed into a list and keyed by FsSheet key, and Collectors.toMap
        // throws IllegalStateException if two entries share a key. When the read returns empty
        // content, the map already held in ApplicationContext is left as it is, so the log line
        // may print an earlier or null map.
        String zhContent = DeployFileUtils.readJsonFile(zhSheet);
        if (StringUtils.isNotEmpty(zhContent)) {
            ApplicationContext.setZhSheet(JSONArray.parseArray(zhContent, FsSheet.class).stream()
                    .collect(Collectors.toMap(FsSheet::getKey, Function.identity())));
        }
        logger.info("ZH SHEET content [{}]", JSON.toJSONString(ApplicationContext.getZhSheet()));

        String enContent = DeployFileUtils.readJsonFile(enSheet);

        if (StringUtils.isNotEmpty(enContent)) {
            ApplicationContext.setEnSheet(JSONArray.parseArray(enContent, FsSheet.class).stream()
                    .collect(Collectors.toMap(FsSheet::getKey, Function.identity())));
        }

        logger.info("EN SHEET content [{}]", JSON.toJSONString(ApplicationContext.getEnSheet()));
    }

    /**
     * Parses the first template file found in the template directory.
     */
    public static void refreshTemplate() {
        File directory = new File(ApplicationContext.getTemplatePath());

        // Only the directory itself is scanned, with no recursion, for files ending in xlsx or
        // xls.
        String[] filter = {"xlsx", "xls"};

        Collection<File> listFiles = FileUtils.listFiles(directory, filter, false);
        if (CollectionUtils.isEmpty(listFiles)) {
            logger.info("template is empty, no need to refresh");
            return;
        }
        // Only one spreadsheet is parsed. When several are present, which one comes first depends
        // on the order returned by FileUtils.listFiles.
        File file = ((List<File>) listFiles).get(0);
        String filename = file.getName();
        DeployTemplateService deployTemplateService = new DeployTemplateService();
        boolean isPreinstall = false;
        // The preinstall flag comes from the serialized storage settings. When that file has no
        // content or parses to null, the template is parsed as a non-preinstall one.
        String content = DeployFileUtils.readJsonFile(ApplicationContext.getFusionstorageSerializePath());
        if (!com.huawei.dm.tools.utils.StringUtils.isNULLStr(content)) {
            FusionStorage fusionStorage = JSON.parseObject(content, FusionStorage.class);
            if (fusionStorage != null && fusionStorage.isProductionPreinstall()) {
                isPreinstall = fusionStorage.isProductionPreinstall();
            }
        }
        logger.info("curent install type is {}", isPreinstall);
        deployTemplateService.parseTemplate(ApplicationContext.getTemplatePath(), filename, isPreinstall);
    }

    /**
     * Creates a deploy status record for each storage entry of the first loaded template, keyed by
     * float IP and cluster name. It returns without effect when no template or no entries are
     * loaded.
     */
    public static void refreshDeployStatus() {
        if (CollectionUtils.isEmpty(ApplicationContext.getTemplate())) {
            logger.info("template is empty, no need to refresh");
            return;
        }

        List<FusionStorage> fusionStorages = ApplicationContext.getTemplate().get(0).getFusionStorage();
        if (CollectionUtils.isEmpty(fusionStorages)) {
            logger.error("template is empty, refresh ");
            return;
        }
        fusionStorages.forEach(fusionStorage -> DeployStatusService.initStatus(fusionStorage.getFloatIp(),
                fusionStorage.getClusterName()));
    }

    /**
     * Delegates to DeployModeService.readMode. refreshDeploy needs the deploy mode to pick the
     * cluster to resume.
     */
    public static void refreshDeployMode() {
        DeployModeService deployModeService = new DeployModeService();
        deployModeService.readMode();
    }

    /**
     * Restarts the deploy or resource config thread that was still running.
     */
    public static void refreshDeploy() {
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

        // The cluster to resume is the one named by the first deploy mode entry. A null here means
        // no name was set or no storage entry matches.
        FusionStorage fusionStorage = getFusionStorage();
        if (fusionStorage == null) {
            return;
        }
        String key = Utils.contactFileName(fusionStorage.getFloatIp(), fusionStorage.getClusterName());
        // Status records are looked up by the cluster key followed by a phase value. The
        // deployment phase is checked before the resource configuration phase, and at most one
        // thread is resubmitted; for example, if deployment is RUNNING, the configuration phase is
        // never examined.
        DeployStatus deployStatus = ApplicationContext.getDeployStatus()
                .get(key + PhaseEnum.DEPLOYMENT_PHASE.getValue());
        if (deployStatus.getTotalStatus().equals(DeployStatusEnum.RUNNING.getValue())) {
            logger.info("deployThread restart");
            RequestInfo requestInfo = new RequestInfo();
            DeployThread deployThread = new LLDTemplateDeployThread(fusionStorage.getFloatIp(),
                    fusionStorage.getClusterName(), requestInfo);
            DeployThreadExecutors.EXECUTOR_SERVICE.execute(deployThread);
            return;
        }

        deployStatus = ApplicationContext.getDeployStatus()
                .get(key + PhaseEnum.CONFIG_STORAGE_RESOURCE.getValue());
        if (deployStatus.getTotalStatus().equals(DeployStatusEnum.RUNNING.getValue())) {
            RequestInfo requestInfo = new RequestInfo();
            logger.info("resourceConfigThread restart");
            DeployThread resourceConfigThread = new LLDTemplateResourceConfigThread(fusionStorage.getFloatIp(),
                    fusionStorage.getClusterName(), requestInfo);
            DeployThreadExecutors.EXECUTOR_SERVICE.execute(resourceConfigThread);
            return;
        }
        // Reached when neither phase is RUNNING. The status logged is the resource configuration
        // phase record.
        logger.error("no step can be restart, deploy status is [{}]", deployStatus);
    }

    /**
     * Re-opens the session once the manager node has been deployed successfully.
     */
    public static void refreshSession() {
        if (CollectionUtils.isEmpty(ApplicationContext.getTemplate())) {
            logger.info("no template");
            return;
        }
        DeploySessionService deploySessionService = new DeploySessionService();

        FusionStorage fusionStorage = getFusionStorage();
        if (fusionStorage == null) {
            return;
        }

        String name = Utils.contactFileName(fusionStorage.getFloatIp(),
                fusionStorage.getClusterName());

        DeployStatus deployStatus = ApplicationContext.getDeployStatus()
                .get(name + PhaseEnum.DEPLOYMENT_PHASE.getValue());
        // The session is reopened only when the DEPLOY_MANAGER_NODE step of the deployment phase
        // has SUCCESS status. A missing detail or any other status leaves it alone.
        Detail detail = deployStatus.getDetailByStep(StepEnum.DEPLOY_MANAGER_NODE.getValue());

        if (detail != null && DeployStatusEnum.SUCCESS.getValue().equals(detail.getStatus())) {
            deploySessionService.getSession(fusionStorage);
        }
    }

    /**
     * Finds the storage entry of the first template whose float IP and cluster name, joined by
     * Utils.contactFileName, equal the name of the first deploy mode entry. Returns null when no
     * deploy mode is loaded, its name is empty, or nothing matches.
     */
    private static FusionStorage getFusionStorage() {
        if (CollectionUtils.isNotEmpty(ApplicationContext.getDeployMode())) {
            DeployMode deployMode = ApplicationContext.getDeployMode().get(0);
            String cluster = deployMode.getName();
            if (StringUtils.isEmpty(cluster)) {
                logger.info("no cluster deploy, no need to restart");
                return null;
            }
            return ApplicationContext.getTemplate().get(0).getFusionStorage().stream()
                    .filter(fs -> Utils
                            .contactFileName(fs.getFloatIp(), fs.getClusterName())
                            .equals(cluster))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }
}
