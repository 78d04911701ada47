/*
 * Holds the deployment tool's process-wide state as public static fields shared by the REST layer.
 * File-system paths are computed once, when the class loads, from the classpath root. The
 * in-memory collections hold templates, sheets, sessions, modes, statuses and storage nodes,
 * alongside upload flags. The getters return the live collections, so callers change the shared
 * state directly rather than through copies. State is reset at two levels: initMemAll also drops
 * templates and the first InstallServers item, while initMemForNext keeps them for the next step.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.Constants;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.deploymanager.BlockNodeInfo;
import com.huawei.dm.tools.bean.deploymanager.DeployMode;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.bean.deploymanager.FsSheet;
import com.huawei.dm.tools.bean.deploymanager.Template;
import com.huawei.dm.tools.bean.fsm.BmcServer;
import com.huawei.dm.tools.rest.service.DeployStatusService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationContext {

    private static final Logger logger = LogManager.getLogger(ApplicationContext.class);

    /**
     * Assigned only in the static block below; it stays null if path resolution failed before
     * reaching its assignment.
     */
    public static String TEMPLATE_PATH;

    public static String DEPLOY_MODE_PATH;

    public static String PACKAGE_PATH;

    public static String TEMPFILE_PATH;

    public static String TEMDATAPILOTFILE_PATH;

    public static String TEMHOTPATCHFILE_PATH;

    public static String APPLICATION_PATH;

    public static String STATUS_FILE_PREFIX;

    public static String DEPLOY_STATUS_PATH;

    public static String RESOURCE_STATUS_PATH;

    public static String FUSIONSTORAGE_SERIALIZE_PATH;

    public static String DEFAULT_CONFIG_CLUSTER_PATH;

    /**
     * Chooses the sheet language independently of Language further down; both start as "zh".
     */
    public static String sheetLanguage = "zh";

    static {
        // Any failure, such as getResource("/") returning null or a URISyntaxException, jumps
        // straight to the catch. Paths assigned before the failure keep their values, and the
        // later ones stay null while the class still loads.
        try {
            // Climbs three levels above the classpath root without normalizing. For a root of
            // /opt/app/WEB-INF/classes/ this yields /opt/app/WEB-INF/classes/../../../temp, which
            // the file system resolves to /opt/temp.
            TEMPFILE_PATH = new StringBuilder(ApplicationContext.class.getResource("/")
                    .toURI().getPath())
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("temp")
                .toString();

            TEMDATAPILOTFILE_PATH = new StringBuilder(ApplicationContext.class.getResource("/")
                    .toURI().getPath())
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("dataPilot_temp")
                .toString();

            TEMHOTPATCHFILE_PATH = new StringBuilder(ApplicationContext.class.getResource("/")
                    .toURI().getPath())
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("hot_patch_temp")
                .toString();

            // Unlike the directory paths above, this points at a single file, package.json, inside
            // the package directory.
            PACKAGE_PATH = new StringBuilder(ApplicationContext.class.getResource("/")
                    .toURI().getPath())
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("package")
                .append(File.separator)
                .append("package.json")
                .toString();

            TEMPLATE_PATH = new StringBuilder(ApplicationContext.class.getResource("/")
                    .toURI().getPath())
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("template")
                .toString();

            // Deploy modes are read from lldmode/deploymode.json, three levels above the classpath
            // root like the other paths.
            DEPLOY_MODE_PATH = new StringBuilder(ApplicationContext.class.getResource("/")
                    .toURI().getPath())
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("lldmode")
                .append(File.separator)
                .append("deploymode.json")
                .toString();

            APPLICATION_PATH =
                new StringBuilder(ApplicationContext.class.getResource("/").toURI()
                        .getPath())
                    .append("..")
                    .append(File.separator)
                    .append("..")
                    .append(File.separator)
                    .append("..")
                    .append(File.separator)
                    .append("mode")
                    .append(File.separator)
                    .append("application.properties")
                    .toString();

            // Resolved from DeployStatusService's class rather than this one; the rest of the path
            // climbs the same three levels to a status directory.
            STATUS_FILE_PREFIX = new StringBuilder(DeployStatusService.class.getResource("/")
                    .toURI().getPath())
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("..")
                .append(File.separator)
                .append("status")
                .toString();

            // Both status files sit directly under the status prefix. For the example root above,
            // this becomes /opt/app/WEB-INF/classes/../../../status/deploy_status.json.
            DEPLOY_STATUS_PATH = STATUS_FILE_PREFIX + File.separator + "deploy_status.json";
            RESOURCE_STATUS_PATH =
                STATUS_FILE_PREFIX + File.separator + "config_resource_status.json";

            FUSIONSTORAGE_SERIALIZE_PATH =
                new StringBuilder(ApplicationContext.class.getResource("/").toURI()
                        .getPath())
                    .append("..")
                    .append(File.separator)
                    .append("..")
                    .append(File.separator)
                    .append("..")
                    .append(File.separator)
                    .append("fusionstorage")
                    .append(File.separator)
                    .append("fusionstorage.json")
                    .toString();

            DEFAULT_CONFIG_CLUSTER_PATH =
                new StringBuilder(ApplicationContext.class.getResource("/").toURI()
                        .getPath())
                    .append("..")
                    .append(File.separator)
                    .append("..")
                    .append(File.separator)
                    .append("..")
                    .append(File.separator)
                    .append("config_cluster_info")
                    .toString();
        } catch (Exception e) {
            // Only the exception message is logged, so the cause and the point of failure must be
            // inferred from which paths are still null.
            logger.error("get path error {}", e.getMessage());
        }
    }

    // save deploy info
    public static List<Template> template = new CopyOnWriteArrayList<>();

    /**
     * Picked by getSheetByLanguage; setZhSheet and setEnSheet replace the whole map rather than
     * its entries.
     */
    public static Map<String, FsSheet> zh_sheet = new ConcurrentHashMap<>();

    public static Map<String, FsSheet> en_sheet = new ConcurrentHashMap<>();

    /**
     * Cleared by both initMemAll and initMemForNext, together with deployStatus, deployMode and
     * storageNodes.
     */
    public static Map<String, DeploySession> deploySession = new ConcurrentHashMap<>();

    /**
     * A plain ArrayList, unlike the concurrent collections around it; cleared by both reset
     * methods.
     */
    public static List<DeployMode> deployMode = new ArrayList<>();

    public static Map<String, DeployStatus> deployStatus = new ConcurrentHashMap<>();

    /**
     * Storage node lists keyed by a string; both reset methods clear it.
     */
    public static Map<String, List<BlockNodeInfo>> storageNodes = new ConcurrentHashMap<>();

    public static String Language = "zh";

    // steps of the uploaded template that are shown and run (StepEnum step -> shown)
    public static Map<Integer, Boolean> displayedStep = new ConcurrentHashMap<>();

    // upload state: files of the unpacked package, its root entry and sha256 list file
    public static List<String> fileItems = new ArrayList<>();

    public static String rootEntryName = "";

    public static String sha256ListFile = "";

    /**
     * Neither this flag nor the two below it are reset by initMemAll or initMemForNext, so they
     * keep their values until set again.
     */
    public static boolean isUploadBigPkg = false;

    public static boolean isBasicPkgExist = false;

    public static boolean preCheckSuccess = false;

    public static Map<String, FsSheet> getSheetByLanguage(String language) {
        // Only the exact string "zh" selects zh_sheet; any other value, including "ZH" or "en",
        // returns en_sheet. A null language throws NullPointerException.
        return language.equals("zh") ? zh_sheet : en_sheet;
    }

    /**
     * clear all data in memory
     */
    public static void initMemAll() {
        // Writes null into the first slot of the array returned by InstallServers.getItems(); an
        // empty array would make this throw ArrayIndexOutOfBoundsException before anything is
        // cleared.
        InstallServers.getItems()[0] = null;
        template.clear();
        deployStatus.clear();
        deployMode.clear();
        deploySession.clear();
        storageNodes.clear();
    }

    /**
     * clear some data in memory for 'Next' step
     */
    public static void initMemForNext() {
        // Same as initMemAll except that templates and the first InstallServers slot are kept, so
        // the uploaded template survives moving to the next step.
        deployStatus.clear();
        deployMode.clear();
        deploySession.clear();
        storageNodes.clear();
    }

    /**
     * Returns the value computed at class load, or null if the static block failed before reaching
     * it; the same holds for each path getter below.
     */
    public static String getTemplatePath() {
        return TEMPLATE_PATH;
    }

    public static String getDeployModePath() {
        return DEPLOY_MODE_PATH;
    }

    public static String getPackagePath() {
        return PACKAGE_PATH;
    }

    public static String getTempfilePath() {
        return TEMPFILE_PATH;
    }

    public static String getTempDatapilotfilePath() {
        return TEMDATAPILOTFILE_PATH;
    }

    public static String getTempHotPatchFilePath() {
        return TEMHOTPATCHFILE_PATH;
    }

    public static String getApplicationPath() {
        return APPLICATION_PATH;
    }

    public static String getStatusFilePrefix() {
        return STATUS_FILE_PREFIX;
    }

    public static String getDeployStatusPath() {
        return DEPLOY_STATUS_PATH;
    }

    public static String getResourceStatusPath() {
        return RESOURCE_STATUS_PATH;
    }

    public static String getFusionstorageSerializePath() {
        return FUSIONSTORAGE_SERIALIZE_PATH;
    }

    public static String getDefaultConfigClusterPath() {
        return DEFAULT_CONFIG_CLUSTER_PATH;
    }

    public static String getSheetLanguage() {
        return sheetLanguage;
    }

    public static void setSheetLanguage(String sheetLanguage) {
        ApplicationContext.sheetLanguage = sheetLanguage;
    }

    /**
     * Returns the live list, so additions by callers are what initMemAll later clears.
     */
    public static List<Template> getTemplate() {
        return template;
    }

    public static Map<String, FsSheet> getZhSheet() {
        return zh_sheet;
    }

    /**
     * Replaces the map reference; later calls to getSheetByLanguage("zh") return this new map.
     */
    public static void setZhSheet(Map<String, FsSheet> zhSheet) {
        zh_sheet = zhSheet;
    }

    public static Map<String, FsSheet> getEnSheet() {
        return en_sheet;
    }

    /**
     * Replaces the map that getSheetByLanguage returns for any language other than "zh".
     */
    public static void setEnSheet(Map<String, FsSheet> enSheet) {
        en_sheet = enSheet;
    }

    public static Map<String, DeploySession> getDeploySession() {
        return deploySession;
    }

    public static List<DeployMode> getDeployMode() {
        return deployMode;
    }

    public static Map<String, DeployStatus> getDeployStatus() {
        return deployStatus;
    }

    public static Map<String, List<BlockNodeInfo>> getStorageNodes() {
        return storageNodes;
    }

    /**
     * The BMC accounts of the template's storage nodes are kept in Constants.bmcServerList.
     */
    public static List<BmcServer> getBmcServerList() {
        // Returns the same list object that Constants holds, so changes made through either are
        // seen by both.
        return Constants.bmcServerList;
    }

    public static String getLanguage() {
        return Language;
    }

    /**
     * Changes only the general language; sheet selection follows sheetLanguage, which is set
     * separately.
     */
    public static void setLanguage(String language) {
        Language = language;
    }

    public static Map<Integer, Boolean> getDisplayedStep() {
        // Returns the live map of step number to shown flag; no method here clears it.
        return displayedStep;
    }

    public static List<String> getFileItems() {
        // Returns the live list of unpacked package files, which neither reset method clears.
        return fileItems;
    }

    public static String getRootEntryName() {
        return rootEntryName;
    }

    public static void setRootEntryName(String rootEntryName) {
        // Replaces the root entry name of the uploaded package, which starts as an empty string
        // and is kept across both resets.
        ApplicationContext.rootEntryName = rootEntryName;
    }

    public static String getSha256ListFile() {
        return sha256ListFile;
    }

    public static void setSha256ListFile(String sha256ListFile) {
        // Replaces the sha256 list file name, which also starts empty and is kept across both
        // resets.
        ApplicationContext.sha256ListFile = sha256ListFile;
    }

    public static boolean isIsUploadBigPkg() {
        return isUploadBigPkg;
    }

    public static void setIsUploadBigPkg(boolean isUploadBigPkg) {
        ApplicationContext.isUploadBigPkg = isUploadBigPkg;
    }

    public static boolean isIsBasicPkgExist() {
        return isBasicPkgExist;
    }

    public static void setIsBasicPkgExist(boolean isBasicPkgExist) {
        ApplicationContext.isBasicPkgExist = isBasicPkgExist;
    }

    public static boolean isPreCheckSuccess() {
        return preCheckSuccess;
    }

    public static void setPreCheckSuccess(boolean preCheckSuccess) {
        // The precheck result stays as set here across both reset methods until it is set again.
        ApplicationContext.preCheckSuccess = preCheckSuccess;
    }
}
