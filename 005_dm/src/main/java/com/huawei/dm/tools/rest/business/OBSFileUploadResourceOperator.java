/*
 * Accepts an OBS package upload as a multipart POST and registers it as the OBS item in the shared
 * InstallServers state once its name, architecture, disk space, signature and SHA-256 checks pass.
 * newResource prepares a per-port temporary directory, parses the request and hands each part to
 * fileItemHandler, which validates the name and calls checkOBSPackageIntegrityAndSha256. A DELETE
 * sets the static isCanceled flag and clears item slot 1, so a cancel that arrives during an
 * upload stops that upload from being registered. Any failure goes through exceptionHandler, which
 * removes the unpacked root entry directory and clears slot 1 before raising a CustomException.
 */
package com.huawei.dm.tools.rest.business;

import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.ServicePackageEnum;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.exception.UploadFileException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.FileUtil;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.SignatureCheckUtil;
import com.huawei.dm.tools.rest.annotator.Restful;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OBS uploaded file processing class
 */
@Restful(url = "/deployment/obs_packages")
public class OBSFileUploadResourceOperator implements ResourceOperator {
    private static final Logger LOGGER = LogManager.getLogger(OBSFileUploadResourceOperator.class);

    /**
     * Shared by every request thread. deleteResource sets it, newResource resets it, and
     * fileItemHandler reads it just before registering the package.
     */
    private static volatile boolean isCanceled = false;

    private static String tmpPath;

    private static final String DOT_DOT = "..";

    private static final String NAME_STANDARD = "OBS";

    static {
        try {
            // Built once from the classpath root, three levels up, plus the OBS temp path from
            // ServicePackageEnum. If the resolution throws, the error is logged and tmpPath stays
            // null.
            tmpPath = FileUploadResourceOperator.class.getResource("/").toURI().getPath() + DOT_DOT
                    + File.separator + DOT_DOT + File.separator + DOT_DOT + File.separator
                    + ServicePackageEnum.OBS.getTempPath();
        } catch (Exception e) {
            LOGGER.error("get path error {}", e);
        }
    }

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        // Return null, not supported
        return null;
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        // Return null, not supported
        return null;
    }

    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        // Cancels any upload in progress and empties item slot 1. Any failure here is reported as
        // error 48322140.
        try {
            isCanceled = true;
            InstallServers.removeItems(1);
        } catch (Exception exception) {
            LOGGER.error("Delete OBS file failed, exception is [{}]", exception);
            throw new CustomException(48322140L);
        }
        LOGGER.info("Delete OBS file success");
        return new RestResult();
    }

    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        HttpServletRequest request = requestInfo.getRequest();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (!isMultipart) {
            LOGGER.error("The OBS file upload Request not a Multipart Request");
            throw new CustomException(48322148L);
        }
        // HA info has to exist because checkVersion opens an SSH shell on its primary host.
        if (InstallServers.getHaInfo() == null) {
            LOGGER.error("install Manual Host Server is empty.");
            throw new CustomException(48322127L);
        }
        int port = request.getServerPort();
        // The directory is specific to the server port, e.g. tmpPath/8443, so listeners on
        // different ports do not share temporary files.
        String path = tmpPath + File.separator + port;
        // Before executing the file, delete the existing content of the local temporary file directory
        FileUtil.deleteTempFile(path);
        // Clears the previous OBS item and the cancel flag before parsing, so a cancel from an
        // earlier request does not block this one.
        InstallServers.getItems()[ServicePackageEnum.OBS.getFileIndex()] = null;
        isCanceled = false;
        try {
            // This check is inside the try, so its UploadFileException passes through
            // exceptionHandler like the other failures.
            if (!ApplicationContext.isIsUploadBigPkg()) {
                LOGGER.error("Please upload Fusion Storage package first!");
                throw new UploadFileException(48322164L);
            }
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Parsed parts that are spooled to disk go under the per-port directory that was just
            // emptied.
            factory.setRepository(new File(path));
            ServletFileUpload upload = new ServletFileUpload(factory);
            List<FileItem> items = new ArrayList<>();
            items = upload.parseRequest(request);
            LOGGER.info("Items size is : [{}]", items.size());
            // If the request has no parts, this get throws, and the generic catch maps that to
            // error 1000073.
            LOGGER.info("items.get(items.size()-1 is ): [{}]", items.get(items.size() - 1));
            LOGGER.info("InstallServers.getItems().size() is: [{}]", InstallServers.getItems().length);
            for (FileItem fileItem : items) {
                fileItemHandler(path, fileItem);
            }
            LOGGER.info("After add , Items size is: [{}]", items.size());
        } catch (UploadFileException e) {
            // Each catch keeps the exception's own error id. Any other exception becomes 1000073.
            exceptionHandler(e, e.getErrorId());
        } catch (CustomException e) {
            exceptionHandler(e, e.getErrorId());
        } catch (Exception e) {
            exceptionHandler(e, 1000073L);
        }
        return new RestResult();
    }

    /**
     * Always throws, so callers never continue after it. The unpacked directory and slot 1 are
     * cleared first so no partial OBS state is left behind.
     */
    private void exceptionHandler(Exception exception, long errorId) {
        LogUtil.logException(LOGGER, exception);
        FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
        InstallServers.removeItems(1);
        throw new CustomException(errorId);
    }

    private void fileItemHandler(String path, FileItem fileItem) throws UploadFileException, IOException,
            URISyntaxException {
        // Checks run in order: name contains OBS (any case) → 1000080, suffix tar.gz → 1000079,
        // allowed characters → 1000079, architecture → 1088509471, then integrity and signature.
        String name = fileItem.getName().trim();
        name = new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        if (!name.toUpperCase(Locale.ENGLISH).contains("OBS")) {
            LOGGER.info("upload file name is:[{}]", name);
            throw new CustomException(1000080L);
        }
        if (!name.endsWith("tar.gz")) {
            LOGGER.info("Pkg name should end in tar.gz, upload file name is:[{}]", name);
            throw new CustomException(1000079L);
        }
        if (!checkChar(name)) {
            LOGGER.info("Pkg name should end in tar.gz, upload file name is:[{}]", name);
            throw new CustomException(1000079L);
        }
        if (!checkVersion(name)) {
            LOGGER.info("upload file name is:[{}]", name);
            throw new CustomException(1088509471L);
        }
        checkOBSPackageIntegrityAndSha256(fileItem, path);
        // Empty the original data first
        InstallServers.removeItems(1);
        // A DELETE that arrives while the checks are running sets isCanceled, so slot 1 stays
        // empty even though the package passed.
        if (!isCanceled) {
            InstallServers.addItems(1, fileItem);
            LOGGER.info("add OBS file to item, item[1] is: [{}]", InstallServers.getItems()[1]);
        }
        LOGGER.info("upload file name is:[{}]", InstallServers.getFileNames());
    }

    /**
     * Names without an architecture tag always pass. For example, "OBS_aarch64.tar.gz" fails when
     * uname -m on the primary host prints x86_64. The check also passes when the command exits
     * non-zero or prints nothing.
     */
    private boolean checkVersion(String name) {
        // Check that the package architecture matches the primary host
        if (!(name.contains("x86_64") || name.contains("aarch64"))) {
            return true;
        }
        Shell shell = InstallServers.getHaInfo().getHostPrimary().getSshDriver().open();
        // The sed removes leading whitespace from the uname output before it is compared.
        String command = "uname -m | sed 's/^\\s\\{1,\\}//'";
        CommandResult result = shell.execute(command, 300);
        if (result.getExitCode() == 0) {
            String sysname = result.getCommandResult().trim();
            LOGGER.info("system name [{}]", sysname);
            return StringUtils.isEmpty(sysname) || name.contains(sysname);
        }
        return true;
    }

    /**
     * checkOBSPackageIntegrityAndSha256
     *
     * @param fileItem       fileItem
     * @param path           path
     * @throws UploadFileException UploadFileException
     * @throws IOException         IOException
     * @throws URISyntaxException  URISyntaxException
     */
    private void checkOBSPackageIntegrityAndSha256(FileItem fileItem, String path)
            throws UploadFileException, IOException, URISyntaxException {
        String name = fileItem.getName().trim();
        // Keeps only the last backslash-separated segment, e.g. "C:\pkg\OBS_1.tar.gz" becomes
        // "OBS_1.tar.gz".
        if (name.contains("\\")) {
            String[] split = name.split("\\\\");
            name = split[split.length - 1].trim();
        }
        LOGGER.info("tomcat file size is:[{}]", fileItem.getSize());
        LOGGER.info("upload package name is [{}]:", name);
        LOGGER.info("the name_standard is: [{}]", NAME_STANDARD);
        if (!com.huawei.dm.tools.utils.StringUtils.isNULLStr(name)
                && name.toUpperCase(Locale.ENGLISH).contains("OBS")) {
            InstallServers.setFileNames(name);
            LOGGER.info("start to check local disk space");
            // Free space is checked before the signature check, and it is checked against tmpPath,
            // not the per-port path.
            if (!SignatureCheckUtil.checkLocalDiskSpace(fileItem, tmpPath)) {
                LOGGER.error("check local disk space: [{}] failed", tmpPath);
                throw new UploadFileException(1000081L);
            }
            // digital signature
            LOGGER.info("start to check OBS product package digital signature");
            if (!SignatureCheckUtil.checkPackageSignatureByCMS(fileItem, path, name)) {
                LOGGER.error("check OBS package: [{}] failed", name);
                throw new UploadFileException(48322165L);
            }
            // The SHA-256 check uses the list file, file items and root entry name held in
            // ApplicationContext, not this fileItem directly.
            if (!SignatureCheckUtil.checkSha256(ApplicationContext.getSha256ListFile(), ApplicationContext.getFileItems(),
                    ApplicationContext.getRootEntryName())) {
                throw new UploadFileException(1000073L);
            }
            LOGGER.info("check OSB signature file success, start to delete OBS package dir");
            LOGGER.info("To be deleted dir name is : [{}]", ApplicationContext.getRootEntryName());
            // After all checks pass, the root entry directory is removed; the uploaded file item
            // itself is left in place.
            FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
        } else {
            LOGGER.error("Upload package name is illegal, please check the package name! ");
            throw new UploadFileException(1000079L);
        }
    }

    /**
     * check package name
     *
     * @param packageName package name
     * @return boolean value
     */
    private boolean checkChar(String packageName) {
        // Allows 0 to 256 characters from letters, digits, dot, hyphen and underscore, so
        // "OBS_8.1.tar.gz" passes and any name with a space or slash fails.
        if (packageName.matches("^[A-Za-z0-9.\\-_]{0,256}$")) {
            return true;
        }
        return false;
    }
}
