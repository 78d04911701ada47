package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.ServicePackageEnum;
import com.huawei.dm.tools.bean.deploymanager.DeployPackage;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.exception.UploadFileException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.FileUtil;
import com.huawei.dm.tools.rest.PackageValidatyUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.SignatureCheckUtil;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.PackageService;
import com.huawei.dm.tools.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * 热补丁升级部署包资源
 *
 **/
@Restful(url = "/deployment/hotpatch_packages")
public class HotPatchDeploymentPackageResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(HotPatchDeploymentPackageResourceOperator.class);

    private static volatile boolean isCanceled = false;

    private static String tmpPath;

    static {
        try {
            tmpPath = FileUploadResourceOperator.class.getResource("/").toURI().getPath()
                + ".." + File.separator + ".." + File.separator + ".." + File.separator
                + ServicePackageEnum.HOT_PATCH.getTempPath();
        } catch (URISyntaxException e) {
            LOGGER.error("get path error {}", e);
        }
    }


    private static final String DOT_DOT = "..";
    private static final String VERSION_KEY = "version";
    private static final String PACKAGE_NAME_KEY = "package_name";
    private static final String PACKAGE_SUFFIX = ".TAR.GZ";

    /**
     * 获取当前所安装的热补丁部署包信息
     *
     * @param requestInfo 请求信息
     * @return 包含部署包名和部署包版本号的json字符串
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        // 获取已经上传到服务器上的部署包
        JSONObject resultObj = new JSONObject();
        if (InstallServers.getItems() != null && InstallServers.getItems().length != 0) {
            String packageName = (InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()] != null)
                    ? InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()].getName() : "";
            if (StringUtils.isNULLStr(packageName)) {
                packageName = getPackageName(requestInfo);
            }
            LOGGER.info("the packages name is: [{}]", packageName);
            try {
                if (!StringUtils.isNULLStr(packageName)) {
                    LOGGER.info("package name is not null!");
                    resultObj.put(PACKAGE_NAME_KEY, StringUtils.isNULLStr(packageName) ? "" : packageName);
                    if (packageName.toUpperCase(Locale.ENGLISH).contains("SPH")) {
                        // 需要说明这里是以上传文件文件名中的版本为准而不是从zip解压出来的version文件中的版本为准
                        String version = packageName.toUpperCase(Locale.ENGLISH).split("_")[1]
                                .replace(PACKAGE_SUFFIX, "");
                        resultObj.put(VERSION_KEY, StringUtils.isNULLStr(version) ? "" : version.trim());
                        LOGGER.info("package version is: [{}]", version);
                    } else {
                        resultObj.put(VERSION_KEY, "");
                        LOGGER.info("package version is : ");
                    }
                    LOGGER.info("GET /deployment/hotpatch_packages response param:package_name: [{}], version:[{}]",
                            packageName, resultObj.getString(VERSION_KEY));
                }
            } catch (JSONException e) {
                LogUtil.logException(LOGGER, e);
                LOGGER.error("achieve packages information failed");
                throw new CustomException(48322152L);
            }
            RestResult result = new RestResult();
            result.setJson(resultObj);
            return result;
        } else {
            LOGGER.error("InstallServers.getItems() return null or length == 0");
            throw new CustomException(48322152L);
        }

    }

    /**
     * 修改资源不支持
     *
     * @param requestInfo 请求信息
     * @return null
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    /**
     * 取消上传时设置取消上传标志位
     *
     * @param requestInfo 取消上传请求
     * @return 空的结果
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        try {
            // 标记正在取消上传动作
            isCanceled = true;
            // 取消上传成功后从InstallServer中移除文件的信息
            InstallServers.removeItems(ServicePackageEnum.HOT_PATCH.getFileIndex());
        } catch (Exception exception) {
            LOGGER.error("Delete file failed, exception is [{}]", exception);
            throw new CustomException(48322140L);
        }

        LOGGER.info("Delete file success");
        return new RestResult();
    }

    /**
     * 热补丁部署包的上传
     *
     * @param requestInfo 上传hotpatch部署包的请求
     * @return 空的结果
     * @throws RestException 自定义异常信息
     */
    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        HttpServletRequest request = requestInfo.getRequest();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        if (!isMultipart) {
            LOGGER.error("The file upload Request not a Multipart Request");
            throw new CustomException(48322148L);
        }

        // 获取http请求的端口号
        int port = request.getServerPort();
        // http请求端口号加上对应的组件的端口后缀, 每个组件上传 的部署包进行独立管理
        int packagePort = Integer.parseInt(port + ServicePackageEnum.HOT_PATCH.getPortSuffix());
        PackageService packageService = new PackageService();
        // 删除属于此端口下组件的之前已经记录的部署包名缓存内容
        packageService.delPackageInfo(packagePort);
        String path = tmpPath + File.separator + port;
        // 删除此组件之前已经上传的历史的部署包
        FileUtil.deleteTempFile(path);
        InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()] = null;
        // 初始化取消上传标志位
        isCanceled = false;
        // 存储部署包到指定的路径
        storageFile(request, packagePort, packageService, path);
        return new RestResult();
    }

    /**
     * 存储上传的补丁部署包
     *
     * @param request     请求
     * @param packagePort 请求端口
     * @param packageService 部署包名缓存
     * @param path 部署包上传存储的路径
     */
    private void storageFile(HttpServletRequest request, int packagePort, PackageService packageService, String path) {
        try {
            // Create a factory for disk-based file items的临时工厂
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setRepository(new File(path));

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            List<FileItem> items = new ArrayList<>();
            // Parse the request
            items = upload.parseRequest(request);

            LOGGER.info("Items size is : [{}]", items.size());

            LOGGER.info("items.get(items.size()-1 is ): [{}]", items.get(items.size() - 1));

            LOGGER.info("InstallServers.getItems().size() is: [{}]", InstallServers.getItems().length);

            for (FileItem fileItem : items) {
                // 去除名字的空格
                String name = fileItem.getName().trim();
                // 处理中文名字上传乱码
                name = new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);

                PackageValidatyUtil.checkHotPatchPackageName(name);
                // 检查热补丁包的sha256和签名
                checkHotPatchPackageIntegrityAndSha256(fileItem, path);
                // 先删除上一次的热补丁组件的部署包
                InstallServers.removeItems(ServicePackageEnum.HOT_PATCH.getFileIndex());

                if (!isCanceled) {
                    // 存储用户上传的文件部署包到指定的位置
                    InstallServers.addItems(ServicePackageEnum.HOT_PATCH.getFileIndex(), fileItem);
                    LOGGER.info("add    file to item, item[HOT_PATCH] is: [{}]",
                            InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()]);
                }

                // 将上传的部署包名进行归档记录
                if (CollectionUtils.isNotEmpty(items)) {
                    LOGGER.info("After add , Items size is: [{}]", items.get(0).getSize());
                    packageService.storePackageInfo(packagePort,
                        items.get(0).getName().trim());
                }

                LOGGER.info("upload file name is:[{}]", InstallServers.getFileNames());
            }
            LOGGER.info("After add , Items size is: [{}]", items.size());
        } catch (UploadFileException e) {
            LogUtil.logException(LOGGER, e);
            // 上传部署包时失败保证服务器上已经存在的部署包和当前InstallServer 的数据状态的一致性
            FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
            InstallServers.removeItems(ServicePackageEnum.HOT_PATCH.getFileIndex());
            throw new CustomException(e.getErrorId());
        } catch (CustomException e) {
            LogUtil.logException(LOGGER, e);
            FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
            InstallServers.removeItems(ServicePackageEnum.HOT_PATCH.getFileIndex());
            throw new CustomException(e.getErrorId());
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
            InstallServers.removeItems(ServicePackageEnum.HOT_PATCH.getFileIndex());
            throw new CustomException(1000073L);
        }
    }

    /**
     * 检查上传的部署包是否合法且完整
     *
     * @param fileItem    请求上传的部署包
     * @param path 上传文件的路径
     * @throws UploadFileException 自定义上传文件异常
     * @throws IOException 文件读取异常
     * @throws URISyntaxException 文件名无效
     */
    private void checkHotPatchPackageIntegrityAndSha256(FileItem fileItem, String path)
            throws UploadFileException, IOException, URISyntaxException {
        String name = fileItem.getName().trim();
        // 获取实际的包名
        if (name.contains("\\")) {
            String[] split = name.split("\\\\");
            name = split[split.length - 1].trim();
        }
        LOGGER.info("tomcat file size is:[{}]", fileItem.getSize());
        LOGGER.info("upload package name is [{}]:", name);
        // 保存上传的文件名
        InstallServers.setFileNames(name);
        LOGGER.info("start to check local disk space");
        if (!SignatureCheckUtil.checkLocalDiskSpace(fileItem, tmpPath)) {
            LOGGER.error("check local disk space: [{}] failed", tmpPath);
            throw new UploadFileException(1000081L);
        }
        LOGGER.info("start to check product package digital signature");
        // 检验签名是否合法
        if (!SignatureCheckUtil.checkPackageSignatureByCMS(fileItem, path, name)) {
            LOGGER.error("check  package: [{}] failed", name);
            throw new UploadFileException(48322165L);
        }

        if (!SignatureCheckUtil.checkSha256(ApplicationContext.getSha256ListFile(),
            ApplicationContext.getFileItems(), ApplicationContext.getRootEntryName())) {
            throw new UploadFileException(1000073L);
        }

        LOGGER.info("check signature file success, start to delete package dir");
        LOGGER.info("To be deleted dir name is : [{}]", ApplicationContext.getRootEntryName());
        // 删除文件操作
        FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
    }

    /**
     * 当前端口号对应的组件的部署包为null时,则从其他组件的上的部署包名的信息映射获得
     *
     * @param requestInfo 组件的请求对象获取请求体中的端口号
     * @return String 有效的部署包名
     */
    private String getPackageName(RequestInfo requestInfo) {
        // 初始化从部署包名中获取的信息的对象
        String res = "";
        PackageService packageService = new PackageService();
        // 读取所有的部署包名信息
        List<DeployPackage> packageList = packageService.readPackage();
        int port = Integer.parseInt(requestInfo.getRequest().getServerPort()
            + ServicePackageEnum.HOT_PATCH.getPortSuffix());

        if (CollectionUtils.isNotEmpty(packageList)) {
            for (DeployPackage deployPackage : packageList) {
                if (deployPackage.getPort() == port) {
                    res = deployPackage.getName();
                    break;
                }
            }
        }

        // 如果当前端口没有对应的部署包名时(res == ""),从其他端口的部署包名中读取
        if (StringUtils.isNULLStr(res)) {
            res = packageService.getPackageNameFromOtherPort(packageList, "patch");
        }
        return res;
    }
}
