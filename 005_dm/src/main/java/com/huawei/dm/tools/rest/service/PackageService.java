/*
 * Keeps a JSON list of uploaded deployment package records (port and file name) in the file at
 * ApplicationContext.getPackagePath(). It turns saved package files back into FileItem uploads
 * held by InstallServers. Every change reads the whole list with readPackage, edits it in memory
 * and rewrites it with writeToFile. A basic package record is keyed by the server port, a data
 * pilot record by that port with "99" appended as text, and a hot patch record by the port plus
 * the HOT_PATCH suffix. The refresh methods find the current port from the servlet container's JMX
 * connector beans, and the delete methods remove both the records and the temp folders named after
 * the port.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.DeployStatusEnum;
import com.huawei.dm.tools.bean.commonenum.ServicePackageEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployPackage;
import com.huawei.dm.tools.bean.deploymanager.Detail;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.FileUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.utils.DeployFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PackageService {
    private static final Logger logger = LogManager.getLogger(PackageService.class);

    /**
     * 删除指定端口的部署包信息
     */
    public void delPackageInfo(int port) {
        // With no records it returns without rewriting the file. Otherwise it drops only records
        // whose port equals the given port, so the matching "99" and hot patch records stay.
        List<DeployPackage> packages = readPackage();
        if (!CollectionUtils.isNotEmpty(packages)) {
            return;
        }
        packages = packages.stream().filter(pkg -> pkg.getPort() != port).collect(Collectors.toList());
        writeToFile(JSONArray.toJSONString(packages));
    }

    /**
     * The port is the one the request arrived on. Without a servlet request it stays 0, and then
     * every record and temp folder is wiped instead of one port's set.
     */
    public void delPackageByRequest(RequestInfo requestInfo) {
        int port = 0;
        HttpServletRequest httpServletRequest = requestInfo.getRequest();
        if (httpServletRequest != null) {
            port = httpServletRequest.getServerPort();
        }

        logger.info("request from port is {}, start delete packages", port);
        if (port != 0) {
            delPackageByPort(port);
        } else {
            delAllPackageInfo();
        }
        // the files of the basic, data pilot and hot patch packages are gone: so are their items
        InstallServers.removeItems(ServicePackageEnum.BASIC.getFileIndex());
        InstallServers.removeItems(ServicePackageEnum.DATA_PILOT.getFileIndex());
        InstallServers.removeItems(ServicePackageEnum.HOT_PATCH.getFileIndex());
    }

    private void delPackageByPort(int port) {
        logger.info("start delete package by port {}", port);
        List<DeployPackage> packages = readPackage();
        // 删除之前保存的部署包
        DeployFileUtils.deleteTempFile(ApplicationContext.getTempfilePath() + File.separator + port);

        // 删除datapilot部分
        DeployFileUtils.deleteTempFile(ApplicationContext.getTempDatapilotfilePath() + File.separator + port);

        // 删除patch部分
        DeployFileUtils.deleteTempFile(ApplicationContext.getTempHotPatchFilePath() + File.separator + port);

        // Built by text concatenation, not arithmetic: port 8443 gives "844399". The result is
        // compared with each record's port converted to a string.
        String additionalServicePort = port + "99";

        // 删除patch部分
        DeployFileUtils.deleteTempFile(ApplicationContext.getTempHotPatchFilePath() + File.separator + port);

        // 删除部署包记录
        String hotPatchPort = port + ServicePackageEnum.HOT_PATCH.getPortSuffix();
        // Keeps only records that match none of the three keys. For port 8443 the records 8443,
        // 844399 and 8443 followed by the hot patch suffix are dropped, and the rest are written
        // back.
        List<DeployPackage> savePackages =
                packages.stream()
                        .filter(
                                pkg ->
                                        port != pkg.getPort()
                                                && !additionalServicePort.equals(String.valueOf(pkg.getPort()))
                                                && !hotPatchPort.equals(String.valueOf(pkg.getPort())))
                        .collect(Collectors.toList());
        // The hot patch record, keyed by port plus the HOT_PATCH suffix, is filtered as well.
        writeToFile(JSONArray.toJSONString(savePackages));
    }

    /**
     * 删除所有的部署包
     */
    public void delAllPackageInfo() {
        // For each record it deletes the three temp folders named after that record's port. A data
        // pilot record with port 844399 therefore also deletes folders named 844399 under all
        // three roots. The list is then cleared and "[]" is written.
        List<DeployPackage> packages = readPackage();
        // 删除之前保存的部署包
        packages.forEach(
                pkg -> {
                    String path = ApplicationContext.getTempfilePath() + File.separator + pkg.getPort();
                    DeployFileUtils.deleteTempFile(path);
                    String additionalServicePath =
                            ApplicationContext.getTempDatapilotfilePath() + File.separator + pkg.getPort();
                    // 删除datapilot部分
                    DeployFileUtils.deleteTempFile(additionalServicePath);
                    // 删除patch部分
                    DeployFileUtils.deleteTempFile(
                            ApplicationContext.getTempHotPatchFilePath() + File.separator + pkg.getPort());
                });

        // 删除部署包的记录
        packages.clear();
        writeToFile(JSONArray.toJSONString(packages));
        logger.info("Success to delete all packages.");
    }

    /**
     * 存储部署包信息
     */
    public void storePackageInfo(int port, String name) {
        // Appends without checking for an existing record on the same port, so duplicates can
        // build up. The refresh methods look records up with findFirst, so the earliest matching
        // record wins.
        DeployPackage deployPackage = new DeployPackage();
        deployPackage.setPort(port);
        deployPackage.setName(name);

        List<DeployPackage> packages = readPackage();
        packages.add(deployPackage);
        writeToFile(JSONArray.toJSONString(packages));
    }

    /**
     * Empty content yields a new mutable empty list, which storePackageInfo can add to. Non-empty
     * content is parsed as a JSON array of DeployPackage.
     */
    public List<DeployPackage> readPackage() {
        List<DeployPackage> packages = new ArrayList<>();
        String content = DeployFileUtils.readJsonFile(ApplicationContext.getPackagePath());
        if (StringUtils.isEmpty(content)) {
            logger.info("no package upload");
            return packages;
        }
        return JSONArray.parseArray(content, DeployPackage.class);
    }

    /**
     * Stores the given text as the whole record file. Every caller in this class passes the
     * complete list after its edit.
     */
    public void writeToFile(String jsonBody) {
        DeployFileUtils.storageToFile(jsonBody, ApplicationContext.getPackagePath());
    }

    /**
     * Rebuilds the basic package upload for the current HTTPS port. The record must exist and a
     * temp file must be found under tempfilePath/port, otherwise CustomException is thrown. If the
     * port lookup returned "", no record matches, because a record port turned into text is never
     * empty, so the same exception follows.
     */
    public void refreshDeployPackage() throws CustomException {
        String port = getServerPort(true);
        logger.info("Service Port [{}]", port);
        // 读取部署包记录
        List<DeployPackage> packages = readPackage();

        if (CollectionUtils.isEmpty(packages)) {
            logger.error("The basic software package does not exist.");
            throw new CustomException(48322183L);
        }

        // 判断是不是存在
        DeployPackage deployPackage =
                packages.stream().filter(pkg -> String.valueOf(pkg.getPort()).equals(port)).findFirst().orElse(null);
        if (null != deployPackage) {
            logger.error("deploy package = {name=" + deployPackage.getName() + ",port=" + deployPackage.getPort() + "}");
        } else {
            logger.error("The basic software package does not exist.");
            throw new CustomException(48322183L);
        }
        // 判断部署包是否存在 如果不存在 则抛出异常
        String path = ApplicationContext.getTempfilePath() + File.separator + port;
        File repository = DeployFileUtils.getTempFile(path);
        if (null != repository) {
            // createFileItem copies the temp file into a new item and then deletes the file. If
            // that fails it returns null and nothing is registered.
            FileItem fileItem = createFileItem(path, repository, deployPackage.getName());
            if (fileItem != null) {
                InstallServers.addItems(0, fileItem);
                InstallServers.setFileNames(deployPackage.getName());
            }
        } else {
            logger.error("The basic software Temporary package does not exist.");
            throw new CustomException(48322183L);
        }
    }

    /**
     * 获取data pilot 部署包
     */
    public void refreshDataPilotPackage() throws CustomException {
        // Follows the same flow for the data pilot package: its record key is port + "99", but its
        // folder is named by the plain port. A missing record list or record returns quietly,
        // while a missing temp file raises a CustomException.
        String port = getServerPort(true);
        logger.info("Service Port [{}]", port);

        // 读取部署包记录
        List<DeployPackage> packages = readPackage();
        if (CollectionUtils.isEmpty(packages)) {
            // 暂时不需要报错
            return;
        }

        // 拿data pilot部分包信息
        String portDataPilot = port + "99";
        DeployPackage dataPilotPackage =
                packages.stream().filter(pkg -> String.valueOf(pkg.getPort()).equals(portDataPilot)).findFirst().orElse(null);
        if (null != dataPilotPackage) {
            logger.error("data pilot package = {name=" + dataPilotPackage.getName() + ",port=" + port + "}");
        } else {
            // 暂时不需要报错
            return;
        }
        // data pilot包是否存在 如果不存在 则抛出异常
        String path = ApplicationContext.getTempDatapilotfilePath() + File.separator + port;
        // listFiles returns null when the folder is absent or unreadable, and then the cleanup is
        // skipped. Only subdirectories are removed; plain files stay for the lookup below.
        File[] listFiles = new File(path).listFiles();
        if (listFiles != null) {
            for (File tempFile : listFiles) {
                if (tempFile.isDirectory()) {
                    FileUtil.delDir(tempFile);
                }
            }
        }
        File repository = DeployFileUtils.getTempFile(path);
        if (null == repository) {
            logger.error("The data pilot Temporary package does not exist.");
            throw new CustomException(200064L);
        }
        FileItem fileItem = createFileItem(path, repository, dataPilotPackage.getName());
        if (fileItem != null) {
            InstallServers.addItems(2, fileItem);
            InstallServers.setFileNames(dataPilotPackage.getName());
        }
    }

    /**
     * 获取热补丁部分包
     */
    public void refreshHotPatchPackage() throws CustomException {
        // Hot patch variant: the key is the port plus the HOT_PATCH suffix, and the folder is the
        // plain port under the hot patch temp root. Every missing piece (records, matching record,
        // temp file) returns quietly. Unlike the other two methods, it does not call setFileNames.
        String port = getServerPort(true);
        logger.info("Service Port [{}]", port);

        // 读取部署包记录
        List<DeployPackage> packages = readPackage();
        if (CollectionUtils.isEmpty(packages)) {
            return;
        }

        // 拿热补丁部分包信息
        String portHotPatch = port + ServicePackageEnum.HOT_PATCH.getPortSuffix();
        DeployPackage hotPatchPackage =
                packages.stream().filter(pkg -> String.valueOf(pkg.getPort()).equals(portHotPatch)).findFirst().orElse(null);
        if (null != hotPatchPackage) {
            logger.error("package = {name=" + hotPatchPackage.getName() + ",port=" + port + "}");
        } else {
            return;
        }
        // patch是否存在 如果不存在 则直接返回
        String path = ApplicationContext.getTempHotPatchFilePath() + File.separator + port;
        File[] listFiles = new File(path).listFiles();
        if (listFiles != null) {
            for (File tempFile : listFiles) {
                if (tempFile.isDirectory()) {
                    FileUtil.delDir(tempFile);
                }
            }
        }
        File repository = DeployFileUtils.getTempFile(path);
        if (null == repository) {
            return;
        }
        FileItem fileItem = createFileItem(path, repository, hotPatchPackage.getName());
        if (fileItem != null) {
            InstallServers.addItems(ServicePackageEnum.HOT_PATCH.getFileIndex(), fileItem);
        }
    }

    /**
     * 校验热补丁名称是否合法
     *
     * @param basicPackageName    基线包名称
     * @param hotPatchPackageName 补丁包名称
     * @return 合法返回true 不合法返回false
     */
    public boolean checkHotPatchVersion(String basicPackageName, String hotPatchPackageName) {
        // Example: the patch "ABC_V1SPH12_debug.tar.gz" splits on "SPH" into "ABC_V1" and
        // "12_debug.tar.gz". Stripping ".tar.gz" and then "_debug" leaves "12", which is all
        // digits, and the basic name must then contain "ABC_V1".
        if (StringUtils.isBlank(basicPackageName) || StringUtils.isBlank(hotPatchPackageName)) {
            logger.error("Package name is null str");
            return false;
        }
        // A name without "SPH", or ending in it, gives a single element, because split drops
        // trailing empty strings. With several "SPH" only the first two pieces are used.
        String[] patchSplitParams = hotPatchPackageName.split("SPH");
        if (patchSplitParams.length < 2) {
            logger.error("The patch package name does not comply with the format. " + "hotPatchPackageName:{}",
                    hotPatchPackageName);
            return false;
        }
        String patchVersion = patchSplitParams[1].replace(".tar.gz", "")
                .replace("_debug", "")
                .replace(".debug", "");
        if (!patchVersion.matches("^[0-9]+$")) {
            logger.error("The version is not right hot patch version. patchVersion:[{}]", patchVersion);
            return false;
        }
        // Uses contains, not startsWith, so the patch's prefix may appear anywhere in the basic
        // name.
        if (!basicPackageName.contains(patchSplitParams[0])) {
            logger.error("The base version of the patch package does not match the baseline package. "
                    + "hotPatchPackageName:[{}]", hotPatchPackageName);
            return false;
        }
        // Only one direction is rejected: a debug patch needs a basic name containing "debug",
        // while a non-debug patch is accepted on a debug basic package.
        if (!basicPackageName.contains("debug") && hotPatchPackageName.contains("debug")) {
            logger.error("The debug patch package does not match the debug package. "
                    + "basicPackageName:[{}], hotPatchPackageName[{}]", basicPackageName, hotPatchPackageName);
            return false;
        }
        return true;
    }

    /**
     * Scans the Catalina connector MBeans of the first registered MBeanServer. It returns the port
     * of the first HTTP connector whose scheme and secure flags fit isHttps; any exception or no
     * match yields "". The Set from queryNames has no defined order, so with several matching
     * connectors the one chosen is not fixed.
     */
    private String getServerPort(boolean isHttps) {
        try {
            MBeanServer mBeanServer = null;
            // 获得mBeanServer,该对象可以获取我们自己的一些属性信息
            if (MBeanServerFactory.findMBeanServer(null).size() > 0) {
                mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
            }
            if (mBeanServer == null) {
                logger.info("The query result of findMBeanServer is null");
                return "";
            }
            // 在MBeanServer中通过域和属性，来获取所有的ObjectName
            Set<ObjectName> names;
            try {
                names = mBeanServer.queryNames(new ObjectName("Catalina:type=Connector,*"), null);
            } catch (Exception e) {
                logger.error("[{}]", e.getMessage());
                return "";
            }

            for (ObjectName oName : names) {
                String protocol = null;
                // 获得端口协议，如HTTP/1.1
                protocol = (String) mBeanServer.getAttribute(oName, "protocol");
                // 获取协议方案，一个字符串，http或https，默认情况下，连接器的值是http。
                String scheme = (String) mBeanServer.getAttribute(oName, "scheme");
                // 该值指示当前连接是否安全的(https)。这意味着将它标记为应该等同于https的格式。
                Boolean isSecureEnabled = (Boolean) mBeanServer.getAttribute(oName, "secure");
                Boolean isSslEnabled = (Boolean) mBeanServer.getAttribute(oName, "SSLEnabled");
                logger.info("{protocol = {},scheme = {},secureValue ={}, SSLEnabled={}}", protocol, scheme,
                        isSecureEnabled, isSslEnabled);
                // A connector with SSLEnabled true counts as HTTPS even if its scheme or secure
                // attribute says otherwise.
                if (Boolean.TRUE.equals(isSslEnabled)) {
                    isSecureEnabled = true;
                    scheme = "https";
                }
                logger.info("{port= {}}", mBeanServer.getAttribute(oName, "port"));
                // Any protocol whose lower-cased text contains "http" passes, which already covers
                // "HTTP/1.1". A connector reporting "AJP/1.3" is skipped.
                if (protocol != null && ("HTTP/1.1".equals(protocol) || protocol.toLowerCase(Locale.ENGLISH)
                        .contains("http"))) {
                    if (portParamVerify(isHttps, scheme, isSecureEnabled)) {
                        return mBeanServer.getAttribute(oName, "port").toString();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("get server port error!" + e);
            return "";
        }
        return "";
    }

    /**
     * port校验
     *
     * @param isHttps         是否为https类型
     * @param scheme          连接器的值，http或https，默认情况下，连接器的值是http
     * @param isSecureEnabled 是否为安全的url
     */
    private boolean portParamVerify(boolean isHttps, String scheme, Boolean isSecureEnabled) {
        // An HTTPS match needs scheme "https" and secure exactly TRUE. A plain match needs a
        // scheme other than "https" and secure exactly FALSE, so a null secure value matches
        // neither. Example: scheme "http", secure false, isHttps true gives false.
        if (isHttps && "https".equals(scheme) && Boolean.TRUE.equals(isSecureEnabled)) {
            return true;
        }
        if (!isHttps && !"https".equals(scheme) && Boolean.FALSE.equals(isSecureEnabled)) {
            return true;
        }
        return false;
    }

    /**
     * Wraps a package file on disk as a non-form FileItem with field "file", content type
     * application/gzip and the record's file name. The content is copied with Streams.copy, which
     * closes the item's output stream, and the source file is then deleted. Any error is logged
     * and null is returned, so callers skip registration.
     */
    private FileItem createFileItem(String path, File file, String name) {
        // 使用DiskFileItemFactory 构建 FileItem 需要的参数
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setRepository(new File(path));
        String textFieldName = "file";

        // params org.apache.commons.fileupload.FileItemFactory#createItem(java.lang.String, java.lang.String,
        // boolean, java.lang.String)
        // fieldName - The name of the form field.
        // contentType - The content type of the form field.
        // isFormField - <code>true</code> if this is a plain form field; <code>false</code> otherwise.
        // fileName - The name of the uploaded file.
        FileItem item = factory.createItem(textFieldName, "application/gzip", false, name);

        try (FileInputStream fis = new FileInputStream(file);) {
            org.apache.commons.fileupload.util.Streams.copy(fis, item.getOutputStream(), true);
            file.delete();
            return item;
        } catch (Exception e) {
            logger.error("create FileItem error!" + e);
            return null;
        }
    }

    /**
     * packageList 部署包list
     * packageType 部署包类型
     */
    public String getPackageNameFromOtherPort(List<DeployPackage> packageList, String packageType) {
        // Picks a package name from the list only once the current deployment has advanced far
        // enough. The status key is the first deploy mode's name plus "deployment_phase", and its
        // details decide the stage. A missing mode, name, status entry or details returns "".
        String res = "";
        if (ApplicationContext.getDeployMode() == null || ApplicationContext.getDeployMode().isEmpty()) {
            logger.info("ApplicationContext.getDeployMode() return null or size == 0");
            return res;
        }
        String deployMode = ApplicationContext.getDeployMode().get(0).getMode();
        if (com.huawei.dm.tools.utils.StringUtils.isNULLStr(deployMode)) {
            return res;
        }
        String phase = "deployment_phase";
        if (com.huawei.dm.tools.utils.StringUtils.isNULLStr(ApplicationContext.getDeployMode().get(0).getName())) {
            return res;
        }
        String deployStatusKey = ApplicationContext.getDeployMode().get(0).getName() + phase;
        if (ApplicationContext.getDeployStatus() == null
                || ApplicationContext.getDeployStatus().get(deployStatusKey) == null
                || ApplicationContext.getDeployStatus().get(deployStatusKey).getDetails() == null) {
            logger.info("getDeployStatus == null or no deployStatus with key:deployStatusKey or details == null");
            return res;
        }
        String detailsJSONObject =
                JSONObject.toJSONString(ApplicationContext.getDeployStatus().get(deployStatusKey).getDetails());
        List<Detail> details = JSONArray.parseArray(detailsJSONObject, Detail.class);
        StringBuilder detailsStr = new StringBuilder();
        details.forEach(detail -> detailsStr.append(detail.toString()).append(System.lineSeparator()));
        logger.info(detailsStr);
        List<Detail> runningOrFailedDetails = details.stream()
                .filter(
                        detail ->
                                DeployStatusEnum.RUNNING.getValue().equals(detail.getStatus())
                                        || DeployStatusEnum.FAILED.getValue().equals(detail.getStatus()))
                .collect(Collectors.toList());
        // The first running or failed detail gives the stage order. If that detail has no order,
        // "" is returned; with no running or failed detail, the order stays 0.
        if (!runningOrFailedDetails.isEmpty() && runningOrFailedDetails.get(0).getOrder() == null) {
            logger.info("order == null");
            return res;
        }
        int order = 0;
        if (!runningOrFailedDetails.isEmpty()) {
            order = runningOrFailedDetails.get(0).getOrder();
        }
        List<Detail> successDetails = details.stream()
                .filter(detail -> DeployStatusEnum.SUCCESS.getValue().equals(detail.getStatus()))
                .collect(Collectors.toList());
        // Proceeds when the order is 3 or more, or exactly six details succeeded, and the list
        // holds more than one package. Example: order 0 with 6 successes passes, while order 2
        // with 5 successes returns "".
        if ((order >= 3 || successDetails.size() == 6) && packageList.size() > 1) {
            // 取端口最大的 .tar 包
            List<DeployPackage> deployPackages = packageList.stream()
                    .filter(
                            deployPackage ->
                                    deployPackage != null
                                            && deployPackage.getName() != null
                                            && deployPackage.getName().contains(".tar"))
                    .collect(Collectors.toList());
            // "base" keeps .tar names without "SPH" and "patch" keeps those with it. Any other
            // type returns "".
            if (packageType.equals("base")) {
                deployPackages = deployPackages.stream()
                        .filter(deployPackage -> !deployPackage.getName().contains("SPH"))
                        .collect(Collectors.toList());
            } else if (packageType.equals("patch")) {
                deployPackages = deployPackages.stream()
                        .filter(deployPackage -> deployPackage.getName().contains("SPH"))
                        .collect(Collectors.toList());
            } else {
                logger.info("wrong packageType [{}]", packageType);
                return res;
            }
            // 如果deployPackages为空
            if (deployPackages.isEmpty()) {
                return res;
            }
            // Sorting by port in descending order returns the highest port's name. Among ports
            // 8443 and 844399, for example, the 844399 record's name is returned.
            deployPackages.sort(Comparator.comparingInt(DeployPackage::getPort).reversed());
            res = deployPackages.get(0).getName();
            logger.info("package list [{}], package info [{}]", packageList, res);
        }
        return res;
    }
}
