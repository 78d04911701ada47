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
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Rest resource operator class of data pilot file upload
 *
 */
@Restful(url = "/deployment/dataPilot_packages")
public class DataPilotFileUploadResourceOperator implements ResourceOperator {
    /**
     * Writes from the request thread and reads in the upload loop share this flag, so it is
     * volatile to make a cancel from another request visible at once.
     */
    private static final Logger LOGGER = LogManager.getLogger(DataPilotFileUploadResourceOperator.class);

    /**
     * Cancel the flag bit of the upload package
     */
    private static volatile boolean isCanceled = false;

    /**
     * Stays null if the class-path URI cannot be parsed; later path building would then start with
     * "null".
     */
    private static String tmpPath;

    private static final String DOT_DOT = "..";

    private static final String NAME_STANDARD = "VALUE-ADDEDSERVICE";

    static {
        try {
            // Goes three levels up from the class-path root and then into the DataPilot temp
            // directory, so the location follows where the classes are deployed.
            tmpPath = FileUploadResourceOperator.class.getResource("/").toURI().getPath() + DOT_DOT + File.separator
                    + DOT_DOT + File.separator + DOT_DOT + File.separator + ServicePackageEnum.DATA_PILOT.getTempPath();
        } catch (URISyntaxException e) {
            LOGGER.error("Delete data pilot file failed, exception is [{}]", e);
        }
    }

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    @Override
    public RestResult modifyResource(RequestInfo requestInfo) throws RestException {
        return new RestResult();
    }

    /**
     * The method supports deletion operations，
     * After operating，the uploaded DataPilot item is removed and the cancel flag is set，
     * and the RestResult object is returned。
     *
     * @param requestInfo : Request info
     * @return RestResult
     * @throws RestException : Returned exception
     */
    @Override
    public RestResult deleteResource(RequestInfo requestInfo) throws RestException {
        // The flag is set before the item is removed so that an upload still in its loop skips
        // re-adding its item afterwards.
        isCanceled = true;
        // After deleting the all DataPilot resources, reset the corresponding memory information
        InstallServers.removeItems(2);
        LOGGER.info("Delete data pilot file success");
        return new RestResult();
    }

    /**
     * RESTful：Request，check and upload the DataPilot package in a blocking manner，
     * and store the package information。
     * <p>
     * Will do:
     * 1.Delete the temporary directory for storing package files
     * 2.Reset the uploaded DataPilot item and the cancel flag
     * 3.Upload and check the DataPilot file
     * </p>
     *
     * @param requestInfo : Request info
     * @return RestResult
     * @throws RestException : Returned exception
     */
    @Override
    public RestResult newResource(RequestInfo requestInfo) throws RestException {
        // if product_name not equals pacific，the request is rejected
        if (InstallServers.getHaInfo() == null
                || !"pacific".equals(InstallServers.getHaInfo().getProductSeries())) {
            LOGGER.error("The product isn't pacific, data pilot file is not need.");
            throw new CustomException(1000027L);
        }
        HttpServletRequest request = requestInfo.getRequest();
        int port = request.getServerPort();
        // Appends the digits "99" to the port rather than adding, so port 8080 gives 808099; this
        // is the key under which package info is stored and deleted.
        int packageDataPort = Integer.parseInt(port + "99");
        PackageService packageService = new PackageService();
        // Earlier package info for this port is cleared before any checks, so a rejected request
        // still leaves none behind.
        packageService.delPackageInfo(packageDataPort);
        List<FileItem> items = null;
        // Check whether the upload request is a multipart request
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (!isMultipart) {
            LOGGER.error("The data pilot file upload Request not a Multipart Request");
            throw new CustomException(48322148L);
        }
        if (InstallServers.getHaInfo() == null) {
            LOGGER.error("install Manual Host Server is empty.");
            throw new CustomException(48322127L);
        }
        // DataPilot Upload package  file storage path
        String path = tmpPath + File.separator + port;
        // Each server port has its own upload directory, and it is emptied before parsing so
        // leftover files from an earlier attempt cannot be mixed in.
        FileUtil.deleteTempFile(path);
        // Initialize the upload file object and remove the original DataPilot package
        InstallServers.getItems()[2] = null;
        // Initialize the upload package cancellation flag bit
        isCanceled = false;
        try {
            // Unless the Fusion Storage package is being uploaded or already exists, return an error directly
            if (ApplicationContext.isIsUploadBigPkg() || ApplicationContext.isIsBasicPkgExist()) {
                items = saveFileItems(request, path);
                if (CollectionUtils.isNotEmpty(items)) {
                    LOGGER.info("After add , Items size is: [{}]", items.get(0).getSize());
                    // Only the first parsed item's name is recorded, even if the request held
                    // several files.
                    packageService.storePackageInfo(packageDataPort, items.get(0).getName().trim());
                }
            } else {
                LOGGER.error("Please upload Fusion Storage package first!");
                throw new UploadFileException(48322164L);
            }
        } catch (UploadFileException | FileUploadException | URISyntaxException | IOException | CustomException e) {
            // Catch the exception to the upper level for processing
            dealException(e, items);
        }
        return new RestResult();
    }

    /**
     * If upload failed, remove items
     *
     * @param exception : Exception
     * @param items     : items
     */
    private void dealException(Exception exception, List<FileItem> items) {
        // Any failure clears the extracted package directory, the parsed items and slot 2, so
        // memory never points at a half-checked package.
        LogUtil.logException(LOGGER, exception);
        // Failed to upload data package ， Delete temp  data package files
        FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
        if (items != null) {
            FileUtil.deleteFileItems(items);
        }
        // Upload failed，remove the DataPilot item
        InstallServers.removeItems(2);

        // Upload errors keep their own error id, custom errors pass through unchanged, and every
        // other failure becomes the generic error 1000073.
        if (exception instanceof UploadFileException) {
            throw new CustomException(((UploadFileException) exception).getErrorId());
        } else if (exception instanceof CustomException) {
            throw (CustomException) exception;
        } else {
            throw new CustomException(1000073L);
        }
    }

    /**
     * Store the uploaded file object as a memory object
     *
     * @param request : HttpServletRequest
     * @param path    : Upload packet temporary path
     * @return List<FileItem>
     * @throws FileUploadException : Exception for uploading files
     * @throws UploadFileException : Self defined file upload exception
     */
    private List<FileItem> saveFileItems(HttpServletRequest request, String path)
            throws FileUploadException, UploadFileException, IOException, URISyntaxException {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Large parts are spooled into the per-port temp directory, the same path later passed to
        // the signature check.
        factory.setRepository(new File(path));
        // Obtain a file processing instance
        ServletFileUpload upload = new ServletFileUpload(factory);
        List<FileItem> items = new ArrayList<>();
        try {
            // Parse the request to obtain the parsed List
            items = upload.parseRequest(request);
            LOGGER.info("Items size is : [{}]", items.size());
            // Throws on an empty part list because the last index is -1; that exception is not in
            // the catch below.
            LOGGER.info("items.get(items.size()-1 is ): [{}]", items.get(items.size() - 1));
            LOGGER.info("InstallServers.getItems().size() is: [{}]", InstallServers.getItems().length);
            for (FileItem fileItem : items) {
                // get fileItem name filter
                String name = fileItem.getName().trim();
                // Encoding to UTF-8 and decoding back leaves the name text as it was.
                name = new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                PackageValidatyUtil.checkDataPilotPackageName(name);
                // Check the integrity of the upload package
                checkDataPilotPackageIntegrityAndSha256(fileItem, path);
                // Delete the original DataPilot item file and save the item object list in the memory object
                InstallServers.removeItems(2);
                // A cancel that arrives during the checks stops the item being stored, but the
                // loop and the checks still run.
                if (!isCanceled) {
                    InstallServers.addItems(2, fileItem);
                    LOGGER.info("add data pilot file to item, item[1] is: [{}]",
                            InstallServers.getItems()[2]);
                }
                LOGGER.info("upload file name is: [{}]", InstallServers.getFileNames());
            }
        } catch (CustomException | UploadFileException exception) {
            // Files already spooled to disk are removed before the error is rethrown, so a
            // rejected upload leaves no temp data.
            FileUtil.deleteFileItems(items);
            throw exception;
        }
        return items;
    }

    /**
     * Check data pilot integrity and sha256 value
     *
     * @param fileItem : Uploaded file item
     * @param path : Temporary file store path
     * @throws UploadFileException : Self defined file upload exception
     * @throws IOException         : IO exception related to file
     */
    private void checkDataPilotPackageIntegrityAndSha256(FileItem fileItem, String path)
            throws UploadFileException, IOException, URISyntaxException {
        String name = fileItem.getName().trim();
        if (name.contains("\\")) {
            // Keeps only the part after the last backslash, since some browsers send a full
            // Windows path as the file name.
            String[] split = name.split("\\\\");
            name = split[split.length - 1].trim();
        }
        LOGGER.info("tomcat file size is: [{}]", fileItem.getSize());
        LOGGER.info("upload package name is [{}]:", name);
        LOGGER.info("the name_standard is: [{}]", NAME_STANDARD);
        // The name must contain the fixed marker in any letter case; an empty name or one without
        // it is rejected with 1000085.
        if (!StringUtils.isNULLStr(name) && name.toUpperCase(Locale.ENGLISH).contains(NAME_STANDARD)) {
            InstallServers.setFileNames(name);
            LOGGER.info("start to check local disk space");
            // Disk space is checked against the shared temp root, not the per-port path.
            if (!SignatureCheckUtil.checkLocalDiskSpace(fileItem, tmpPath)) {
                LOGGER.error("check local disk space: [{}] failed", tmpPath);
                throw new UploadFileException(1000081L);
            }
            LOGGER.info("start to check data pilot product package digital signature");
            if (!SignatureCheckUtil.checkPackageSignatureByCMS(fileItem, path, name)) {
                LOGGER.error("check data pilot package: [{}] failed", name);
                throw new UploadFileException(48322165L);
            }
            // check the integrity of the upload file according to sha256 value
            if (!SignatureCheckUtil.checkSha256(
                    ApplicationContext.getSha256ListFile(), ApplicationContext.getFileItems(),
                    ApplicationContext.getRootEntryName())) {
                throw new UploadFileException(1000073L);
            }
            LOGGER.info("check data pilot signature file success, start to delete data pilot package dir");
            LOGGER.info("To be deleted dir name is : [{}]", ApplicationContext.getRootEntryName());
            // Delete the sha256 value information obtained
            FileUtil.delDirByPath(ApplicationContext.getRootEntryName());
        } else {
            // Upload package name is illegal
            LOGGER.error("Upload package name is illegal, please check the package name! ");
            throw new UploadFileException(1000085L);
        }
    }

    private boolean checkChar(String fileName) {
        // Only letters, digits, dots, hyphens and underscores are allowed, up to 256 characters
        if (fileName.matches("^[A-Za-z0-9.\\-_]{0,256}$")) {
            return true;
        }
        return false;
    }
}
