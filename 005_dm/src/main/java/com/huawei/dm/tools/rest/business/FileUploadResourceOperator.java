/*
 * Receives a multipart upload of the basic software package, verifies each file and registers it
 * for installation. newResource first clears the per-port temporary directory, the stored package
 * info and item slot 0. Then, holding the class lock, it parses the request into the static items
 * list and runs uploadFile over it. Each item has its name checked, then its disk space, CMS
 * signature and sha256 verified, and is stored in InstallServers slot 0 and in PackageService. A
 * failure in uploadFile or in parsing deletes the extracted package directory before throwing.
 * Success sets the big-package flag in ApplicationContext.
 */
package com.huawei.dm.tools.rest.business;

import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.ServicePackageEnum;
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

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 软件包上传
 *
 */
@Restful(url = "/deployment/packages")
public class FileUploadResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(FileUploadResourceOperator.class);
    private static final String DOT_DOT = "..";
    /**
     * Resolved once in the static block; it stays null if that resolution fails, since the error
     * is only logged.
     */
    private static String tmpPath;
    /**
     * Uploaded items are held in a static field shared by all requests, so uploads are parsed and
     * processed one at a time under the class lock.
     */
    private static List<FileItem> items = new ArrayList<FileItem>();

    static {
        try {
            URL location = FileUploadResourceOperator.class.getResource("/");
            // Goes three directories up from the classpath root and appends the basic package temp
            // path.
            tmpPath = location.toURI().getPath()
                + DOT_DOT + File.separator + DOT_DOT + File.separator + DOT_DOT + File.separator
                + ServicePackageEnum.BASIC.getTempPath();
        } catch (Exception e) {
            LOGGER.error("get path error {}", e);
        }
    }

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        return null;
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        HttpServletRequest request = requestInfo.getRequest();
        RestResult ret = new RestResult();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (!isMultipart) {
            LOGGER.error("The file upload Request not a Multipart Request");
            throw new CustomException(48322148L);
        }

        int port = request.getServerPort();
        // The temp directory is separated per server port, and the same port keys the stored
        // package info.
        String path = tmpPath + File.separator + port;
        FileUtil.delDirByPath(path);
        FileUtil.deleteTempFile(path);
        PackageService packageService = new PackageService();
        packageService.delPackageInfo(port);
        // Slot 0 is cleared before parsing, so an upload that fails later leaves no earlier
        // package registered there.
        InstallServers.getItems()[0] = null;

        synchronized (FileUploadResourceOperator.class) {
            fetchFileFromRequest(request, path);
            // A multipart request with no parts is rejected with the same code as a non-multipart
            // one.
            if (items.size() == 0) {
                LOGGER.error("The file upload Request contains no file item");
                throw new CustomException(48322148L);
            }

            uploadFile(port, path, packageService);
        }
        // Reached only when every item passed, because any exception above skips it.
        ApplicationContext.setIsUploadBigPkg(true);
        return ret;
    }

    private void uploadFile(int port, String path, PackageService packageService) {
        try {
            // Each item overwrites slot 0 and setFileNames is called once per item, so with
            // several items slot 0 ends up holding the last one.
            for (FileItem fileItem : items) {
                String name = fileItem.getName().trim();
                PackageValidatyUtil.checkBasicPackageName(name);
                checkRocPackageIntegrityAndSha256(fileItem, path, name);

                if (name.contains("\\")) {
                    // Keeps only the text after the last backslash, e.g. C:\pkgs\a.zip becomes
                    // a.zip. storePackageInfo still receives the full trimmed name.
                    String[] split = name.split("\\\\");
                    InstallServers.setFileNames(split[split.length - 1].trim());
                } else {
                    InstallServers.setFileNames(name);
                }

                InstallServers.removeItems(0);
                InstallServers.addItems(0, fileItem);

                packageService.storePackageInfo(port, name);
                LOGGER.info("tomcat file size is: [{}]", fileItem.getSize());
                LOGGER.info("upload file name is: [{}]", InstallServers.getFileNames());
            }
        } catch (CustomException e) {
            dealException(e);
            throw e;
        } catch (Exception e) {
            dealException(e);
            throw new CustomException(1000073L);
        }
    }

    private void fetchFileFromRequest(HttpServletRequest request, String path) {
        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Parts above the factory's in-memory size threshold are written as temporary files
            // under the per-port path.
            factory.setRepository(new File(path));

            ServletFileUpload upload = new ServletFileUpload(factory);

            // Replaces the shared list; newResource calls this and uploadFile inside the same
            // synchronized block.
            items = upload.parseRequest(request);
            LOGGER.info("tomcat file size is:[{}]", items.size());
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
            FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
            // A parse failure reports the space needed, derived from the request headers, through
            // wrapErrorList.
            throw new CustomException(1000082L, wrapErrorList(parseFileSize(request)));
        }
    }

    private long parseFileSize(HttpServletRequest request) {
        // File-Size is preferred over Content-Length. When both are missing, or the chosen one is
        // non-numeric, the fallback of 8589934592 bytes is used, which wrapErrorList turns into
        // 24.00 GB.
        String size = request.getHeader("File-Size");
        if (StringUtils.isEmpty(size)) {
            size = request.getHeader("Content-Length");
        }
        if (StringUtils.isEmpty(size)) {
            return 8589934592L;
        }
        try {
            return Long.parseLong(size);
        } catch (NumberFormatException nfe) {
            LOGGER.warn("The file size format is abnormal. fileSize:[{}]", size);
            return 8589934592L;
        }
    }

    /**
     * Logs the exception, removes the extracted package directory and then deletes the uploaded
     * file items.
     */
    private void dealException(Exception exception) {
        LogUtil.logException(LOGGER, exception);
        FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
        // 删除已上传的文件
        FileUtil.deleteFileItems(items);
    }

    /**
     * ROC包安全校验: 解压后sha256校验; CMS校验
     *
     * @param fileItem
     *            上传的文件
     * @param path
     *            tomcat tmp路径
     * @param name
     *            文件名
     * @throws UploadFileException
     *             签名或sha256校验失败
     */
    private void checkRocPackageIntegrityAndSha256(FileItem fileItem, String path, String name)
        throws UploadFileException, IOException, URISyntaxException {
        // check local disk space
        LOGGER.info("start to check local disk space");
        // Checks run in the order disk space, CMS signature, then sha256, and the first failure
        // throws and skips the rest. Disk space is measured against tmpPath, not the per-port
        // path. The sha256 check reads the list file, file items and root entry name kept in
        // ApplicationContext rather than this method's arguments.
        if (!SignatureCheckUtil.checkLocalDiskSpace(fileItem, tmpPath)) {
            LOGGER.error("check local disk space: [{}] failed", tmpPath);
            throw new CustomException(1000082L, wrapErrorList(fileItem.getSize()));
        }

        // check CMS
        LOGGER.info("start to check product package digital signature");
        if (!SignatureCheckUtil.checkPackageSignatureByCMS(fileItem, path, name)) {
            LOGGER.error("check package: [{}] failed", name);
            throw new UploadFileException(48322165L);
        }

        // check sha256
        if (!SignatureCheckUtil.checkSha256(ApplicationContext.getSha256ListFile(), ApplicationContext.getFileItems(),
            ApplicationContext.getRootEntryName())) {
            throw new UploadFileException(1000073L);
        }
        LOGGER.info("check signature file success, start to delete package dir");

        // del package dir
        LOGGER.info("To be deleted dir name is : [{}]", ApplicationContext.getRootEntryName());
        // The extracted directory is deleted here only after all three checks pass. On a failure,
        // uploadFile's handler removes it through dealException.
        FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
    }

    private List<String> wrapErrorList(long size) {
        List<String> result = new ArrayList<String>();
        // Converts bytes to GiB, multiplies by 3 and formats with two decimals, so 1073741824
        // bytes gives 3.00, followed by the unit GB.
        result.add(String.format("%.2f", size / 1024.0 / 1024.0 / 1024.0 * 3));
        result.add("GB");
        return result;
    }
}
