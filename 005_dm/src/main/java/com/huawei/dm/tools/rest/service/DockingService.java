/*
 * Builds Cinder configuration files and sets up iSCSI for a FusionStorage cluster held in the
 * first template of ApplicationContext. configClusterInfo takes the first cluster and fills its
 * virtual storage pools from the template file. It then loads item templates from
 * config/mobile.xml on the classpath and writes one file per config entry, or one file per pool
 * for the cinderpools entry. configIscsi looks up a cluster by float IP and cluster name and gets
 * a new session through DeploySessionService when the cached one fails TokenService's check. It
 * then makes two ISCSIService calls. Item values are changed in place on the loaded MobileConfig
 * before each file is written.
 */
package com.huawei.dm.tools.rest.service;

import com.huawei.dm.tools.bean.deploymanager.FusionStorage;
import com.huawei.dm.tools.bean.fsm.IscsiPortDto;
import com.huawei.dm.tools.bean.fsm.VirtualStoragePool;
import com.huawei.dm.tools.bean.mobile.ConfigFile;
import com.huawei.dm.tools.bean.mobile.ConfigItem;
import com.huawei.dm.tools.bean.mobile.MobileConfig;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.service.template.parser.StoragePoolParser;
import com.huawei.dm.tools.utils.DeployFileUtils;
import com.huawei.dm.tools.utils.StreamUtils;
import com.huawei.dm.tools.utils.Utils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DockingService {
    private static final Logger logger = LogManager.getLogger(DockingService.class);

    /**
     * generate configuration files
     *
     * @param path path
     */
    public void configClusterInfo(String path) {

        // Pools must be parsed into the cluster before generateConfigFiles reads its virtual
        // storage pool map, so this order is required.
        FusionStorage fusionStorage = init();
        parseStoragePool(fusionStorage);
        MobileConfig config = getMobileConfigItems();
        generateConfigFiles(config, fusionStorage, path);
    }

    /**
     * configure target ip
     *
     * @param floatIp   floatIp
     * @param clusterName clusterName
     * @throws CustomException CustomException
     */
    public void configIscsi(String floatIp, String clusterName) throws CustomException {
        FusionStorage fusionStorage = init(floatIp, clusterName);
        // Ensures the cached session passes the token check before the first ISCSIService call.
        doCheckSession(fusionStorage);
        ISCSIService iscsiService = ISCSIService.getInstance();
        // Keys of the iSCSI info map are BMC IPs; each one is mapped to the node's manager IP for
        // the switch call.
        List<String> omIps =
                fusionStorage.getIscsiInfo().keySet().stream()
                        .map(ip -> fusionStorage.getManagerIpByBmcIp(ip))
                        .collect(Collectors.toList());

        // The literal 0 is passed through unchanged as the switch value.
        iscsiService.setIscsiSwitch(fusionStorage, 0, omIps);

        // The session is checked again so the port call also starts with a session that has passed
        // the token check.
        doCheckSession(fusionStorage);
        List<IscsiPortDto> param = new ArrayList<>();
        // All per-node port lists are flattened into one request list.
        for (List<IscsiPortDto> subList : fusionStorage.getIscsiInfo().values()) {
            param.addAll(subList);
        }
        iscsiService.addIscsiPort(fusionStorage, param);
    }

    private MobileConfig getMobileConfigItems() {
        InputStream input = null;
        try {
            // XStream uses its default security plus an allow-list of the three bean types. The
            // aliases map the XML elements root, configfile and item onto those types.
            XStream stream = new XStream(new DomDriver("UTF-8"));
            XStream.setupDefaultSecurity(stream);
            stream.allowTypes(new Class[] {MobileConfig.class, ConfigFile.class, ConfigItem.class});
            stream.alias("root", MobileConfig.class);
            stream.alias("configfile", ConfigFile.class);
            stream.alias("item", ConfigItem.class);
            // The file is located in the config folder under the classpath root. Going through
            // toURI().getPath() decodes escaped characters such as %20 in the directory path.
            String mobilePath = DockingService.class.getResource("/").toURI().getPath() + "config/mobile.xml";
            File mobileFile = new File(mobilePath);
            input = new FileInputStream(mobileFile);
            Object obj = stream.fromXML(input);
            // A root of any other type, or a path or missing-file error, ends in the
            // CustomException below after the finally block closes the stream.
            if (obj instanceof MobileConfig) {
                return (MobileConfig) obj;
            }
        } catch (URISyntaxException e) {
            logger.error("get mobile.xml path error");
        } catch (FileNotFoundException ex) {
            logger.error("parses mobile.xml file error");
        } finally {
            StreamUtils.closeStreams(input);
        }
        throw new CustomException(48322210L);
    }

    /**
     * The key uses the raw float IP and cluster name, the same key DeploySessionService.writeToMem
     * stores under. When the cached session fails the token check, getSession logs in again and
     * replaces the cached entry.
     */
    private void doCheckSession(FusionStorage fusionStorage) throws CustomException {
        String floatIp = fusionStorage.getFloatIp();
        String clusterName = fusionStorage.getClusterName();
        DeploySessionService deploySessionService = new DeploySessionService();
        String key = Utils.contactFileName(floatIp, clusterName);
        TokenService tokenService = new TokenService();
        if (!tokenService.checkToken(floatIp, ApplicationContext.getDeploySession().get(key))) {
            deploySessionService.getSession(fusionStorage);
        }
    }

    /**
     * Only the first FusionStorage of the first template is used; an empty list is logged and
     * raised as a CustomException.
     */
    private FusionStorage init() {
        Optional<FusionStorage> opt =
                ApplicationContext.getTemplate().get(0).getFusionStorage().stream().findFirst();
        if (opt.isPresent()) {
            return opt.get();
        }
        logger.error(
                "cannot fetch fusion storage from memory: {}",
                ApplicationContext.getTemplate().get(0).getFusionStorage());
        throw new CustomException(48322210L);
    }

    private void parseStoragePool(FusionStorage fusionStorage) {
        StoragePoolParser storagePoolParser = StoragePoolParser.getInstance();
        String path = ApplicationContext.getTemplate().get(0).getPath();
        // parse storage pools from the template file
        storagePoolParser.parseParentStoragePool(path, fusionStorage);
    }

    /**
     * Both the float IP and the cluster name must equal the stored values, and the first match is
     * returned.
     */
    private FusionStorage init(String floatIp, String clusterName) {
        Optional<FusionStorage> opt =
                ApplicationContext.getTemplate().get(0).getFusionStorage().stream()
                        .filter(
                                storage ->
                                        storage.getFloatIp().equals(floatIp)
                                                && storage.getClusterName().equals(clusterName))
                        .findFirst();
        if (opt.isPresent()) {
            return opt.get();
        }
        logger.error(
                "cannot fetch fusion storage from memory: {}",
                ApplicationContext.getTemplate().get(0).getFusionStorage());
        throw new CustomException(48322210L);
    }

    private void generateConfigFiles(MobileConfig config, FusionStorage fusionStorage, String path) {
        List<ConfigFile> configFiles = config.getConfigFileList();
        // A null or empty file list writes nothing, and null entries in the list are skipped.
        if (configFiles == null || configFiles.isEmpty()) {
            logger.info("configuration files is empty. No needs to be generated.");
            return;
        }
        configFiles.forEach(
                configFile -> {
                    if (configFile == null) {
                        return;
                    }
                    logger.info("config file= {}", configFile.toString());
                    // Only the entry named cinderpools is expanded per pool; every other entry
                    // produces a single file.
                    if ("cinderpools".equals(configFile.getName())) {
                        generateCinderPoolConfigFiles(configFile, fusionStorage, path);
                    } else {
                        generateOtherConfigFiles(configFile, fusionStorage, path);
                    }
                });
    }

    private void generateCinderPoolConfigFiles(ConfigFile configFile, FusionStorage fusionStorage, String path) {
        // For each pool, the same ConfigFile items are rewritten in place and written out before
        // the next pool, so each file carries its own pool's values. san_ip gets the raw float IP,
        // while the URL item gets the address in brackets when it is IPv6.
        Collection<VirtualStoragePool> poolList = fusionStorage.getVirtualStoragePoolMap().values();
        String floatIp = fusionStorage.getFloatIp();
        if (Utils.isValidIPV6(fusionStorage.getFloatIp())) {
            floatIp = "[".concat(fusionStorage.getFloatIp()).concat("]");
        }
        // Copied into a variable that is never reassigned, because the lambda below can only
        // capture effectively final locals.
        String ip = floatIp;
        for (VirtualStoragePool virtualStoragePool : poolList) {
            String storagePoolName =
                    "backend_" + virtualStoragePool.getStoragePoolName();
            configFile
                    .getItems()
                    .forEach(
                            configItem -> {
                                if ("volume_backend_name".equals(configItem.getName())) {
                                    configItem.setValue(storagePoolName);
                                }
                                if ("san_ip".equals(configItem.getName())) {
                                    configItem.setValue(fusionStorage.getFloatIp());
                                }
                                if ("san_login".equals(configItem.getName())) {
                                    configItem.setValue(fusionStorage.getDeviceLoginName());
                                }
                                if ("san_password".equals(configItem.getName())) {
                                    configItem.setValue(fusionStorage.getDeviceLoginPwd());
                                }
                                if ("storage_pools".equals(configItem.getName())) {
                                    configItem.setValue(virtualStoragePool.getStoragePoolName());
                                }
                                if ("dsware_rest_url".equals(configItem.getName())) {
                                    // The item's current value acts as a format pattern filled
                                    // with the address. For example, a %s pattern receives
                                    // [fe80::1] for an IPv6 float IP.
                                    configItem.setValue(String.format(Locale.ROOT, configItem.getValue(), ip));
                                }
                                if ("dsware_storage_pools".equals(configItem.getName())) {
                                    configItem.setValue(virtualStoragePool.getStoragePoolName());
                                }
                            });
            logger.info("change config file= {}", configFile.toString());
            // Pool p1 gives volume_backend_name backend_p1 and the file cinder.conf.backend_p1
            // under the given path.
            String destPath =
                    path + File.separator + "cinder.conf.backend_" + virtualStoragePool.getStoragePoolName();
            storageConfigItem(configFile.getItems(), destPath);
        }
    }

    private void generateOtherConfigFiles(ConfigFile configFile, FusionStorage fusionStorage, String path) {
        // For the cinder entry, enabled_backends lists every pool as backend_ plus its name,
        // joined by commas. Pools p1 and p2 give backend_p1,backend_p2, matching the per-pool file
        // suffixes, in the iteration order of the pool map's values.
        if ("cinder".equals(configFile.getName())) {
            List<String> storageNameList =
                    fusionStorage.getVirtualStoragePoolMap().values().stream()
                            .map(pool -> "backend_" + pool.getStoragePoolName())
                            .collect(Collectors.toList());
            String poolnames = String.join(",", storageNameList);
            configFile
                    .getItems()
                    .forEach(
                            configItem -> {
                                if ("enabled_backends".equals(configItem.getName())) {
                                    configItem.setValue(poolnames);
                                }
                            });
        }
        logger.info("change config file= {}", configFile.toString());
        // Every other entry is written once, under the filename given for it in mobile.xml.
        String destPath = path + File.separator + configFile.getFilename();
        storageConfigItem(configFile.getItems(), destPath);
    }

    /**
     * Writes one "name = value" line per item, each ending with the platform line separator; a
     * null or empty item list writes no file. A second copy of the text, with the san_password
     * value replaced by asterisks, is the one that gets logged.
     */
    private void storageConfigItem(List<ConfigItem> items, String destPath) {
        if (items == null || items.isEmpty()) {
            logger.info("configuration items is empty. No needs to be generated.");
            return;
        }
        StringBuffer sb = new StringBuffer("");
        StringBuffer logContent = new StringBuffer("");
        items.forEach(
                item -> {
                    sb.append(item.getName())
                            .append(" = ")
                            .append(item.getValue())
                            .append(System.lineSeparator());
                    // keep the storage password out of the log
                    logContent.append(item.getName())
                            .append(" = ")
                            .append("san_password".equals(item.getName()) ? "******" : item.getValue())
                            .append(System.lineSeparator());
                });
        logger.info("configuration items content={}", logContent.toString());

        DeployFileUtils.storageToFile(sb.toString(), destPath);
    }
}
