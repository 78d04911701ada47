/*
 * Handles /deployment/template for an Excel deployment template. GET returns the first template
 * held in ApplicationContext as JSON. POST takes a multipart upload and proceeds in order: it
 * empties the template directory, checks the first part's extension and size, and writes it into
 * that directory. It then clears the cached templates and storage nodes and hands the file to
 * DeployTemplateService.parseTemplate with the "preinstall" flag. Failures surface as
 * CustomException codes. The upload's temporary storage is released in a finally block on every
 * outcome.
 */
package com.huawei.dm.tools.rest.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.InstallErrorInfo;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.RestException;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.ResourceOperator;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.rest.annotator.Restful;
import com.huawei.dm.tools.rest.service.DeployTemplateService;
import com.huawei.dm.tools.utils.DeployFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件上传相关操作
 *
 */
@Restful(url = "/deployment/template")
public class LLDTemplateUploadOperator implements ResourceOperator {

    private static final Logger logger = LogManager.getLogger(LLDTemplateUploadOperator.class);

    @Override
    public RestResult getResource(RequestInfo requestInfo) throws RestException {
        RestResult result = new RestResult();
        // With no parsed template the result has no JSON body set.
        if (CollectionUtils.isNotEmpty(ApplicationContext.getTemplate())) {
            // The template bean is serialized to a JSON string and parsed back to get a JSONObject
            // for the result.
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(ApplicationContext.getTemplate().get(0)));
            result.setJson(jsonObject);
        }
        return result;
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
        // The "language" header wins over Accept-Language. The chosen value, possibly null when
        // neither is sent, is stored on the shared InstallErrorInfo instance before any check
        // runs.
        String languageString = requestInfo.getRequest().getHeader("language");
        if (languageString == null) {
            languageString = requestInfo.getRequest().getHeader("Accept-Language");
        }
        InstallErrorInfo.getInstance().setLanguageString(languageString);
        HttpServletRequest request = requestInfo.getRequest();
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (!isMultipart) {
            logger.error("The file upload Request not a Multipart Request");
            // Anything other than a multipart request is rejected before the template directory is
            // touched.
            throw new CustomException(48322218L);
        }
        FileItem item = null;
        try {
            // first,delete temp dir File
            String path = ApplicationContext.getTemplatePath();
            // The template directory is cleared before the new upload is parsed or written.
            DeployFileUtils.deleteTempFile(path);

            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            // Only the first part is used. A request with no parts makes get(0) throw
            // IndexOutOfBoundsException, which the generic catch turns into 48322127.
            List<FileItem> items = upload.parseRequest(request);
            item = items.get(0);
            String filename = item.getName();
            // second,check template file format and size
            checkTemplate(item, filename);
            // third,process input stream,upload template
            processUploadField(item);
            // fourth,clear the LLD template and storage nodes
            ApplicationContext.getTemplate().clear();
            // The caches are cleared after the file is saved but before parsing, so a parse
            // failure leaves them empty.
            ApplicationContext.getStorageNodes().clear();

            // parse and check the template
            DeployTemplateService deployTemplateService = new DeployTemplateService();
            String preinstallFromDm = request.getParameter("preinstall");
            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
            // parameter gives false.
            boolean isPreinstall = Boolean.parseBoolean(preinstallFromDm);
            logger.info("current preinstall status is {}", isPreinstall);
            deployTemplateService.parseTemplate(path, filename, isPreinstall);
        } catch (FileUploadException e) {
            // the upload file is not right
            logger.error(e);
            // A malformed multipart body also clears the template directory again before reporting
            // 48322139.
            DeployFileUtils.deleteTempFile(ApplicationContext.getTemplatePath());
            throw new CustomException(48322139L);
        } catch (CustomException customException) {
            // CustomExceptions from the checks and the copy are rethrown as they are, so their own
            // codes are not replaced by 48322127 in the next catch.
            throw customException;
        } catch (Exception exception) {
            logger.error(exception);
            logger.error("Exception [{}] happened in parsing template", exception.getMessage());
            throw new CustomException(48322127L);
        } finally {
            // delete() releases whatever DiskFileItemFactory stored for the part, on success and
            // on failure alike.
            if(item != null)
                item.delete();
        }
        logger.info("upload template success.");
        return new RestResult();
    }

    /**
     * Check whether the file type and size are legal
     */
    private void checkTemplate(FileItem item, String filename) {
        // check the input file extended name, only support xls or xlsx format
        String suffix = filename.substring(filename.lastIndexOf(".") + 1);
        // The suffix is the text after the last dot, compared case-sensitively. "a.XLSX" is
        // rejected. A name with no dot gives lastIndexOf -1, so the whole name becomes the suffix
        // and is rejected.
        if (!"xls".equals(suffix) && !"xlsx".equals(suffix)) {
            logger.error("Input file format is {}, not excel format xls or xlsx!", suffix);
            throw new CustomException(48322173L);
        }
        // check the input file size
        if (item.getSize() >= (100 * 1024 * 1024)) {
            // The limit is 100 * 1024 * 1024 = 104857600 bytes, and a file of exactly that size is
            // refused because the test is >=.
            logger.error("The size of input file exceed the maximum size!");
            throw new CustomException(48322172L);
        }
    }

    /**
     * Copies the part's content into the template directory under the client-supplied file name.
     */
    private void processUploadField(FileItem fileItem) {
        String name = fileItem.getName();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        String realPath = null;
        try {
            inputStream = fileItem.getInputStream();
            realPath = ApplicationContext.getTemplatePath();

            File directory = new File(realPath);
            // whether the save path exists
            if (!directory.exists()) {
                // mkdirs also creates any missing parent directories.
                directory.mkdirs();
            }
            File file = new File(directory, name);

            String canonicalFilePath = file.getCanonicalPath();
            String canonicalDirFile = directory.getCanonicalPath();
            // The target must resolve strictly inside the directory. A name such as "../x.xls"
            // canonicalizes outside it and is refused. Appending the separator stops a sibling
            // such as "templates2" from passing as a prefix of "templates".
            if (!canonicalFilePath.startsWith(canonicalDirFile + File.separator)) {
                logger.error("validate upload file name failed, file name : {}", name);
                throw new CustomException(48322139L);
            }

            fileOutputStream = new FileOutputStream(file);
            int len = 0;
            // The content is copied in 1024-byte chunks until read returns -1.
            byte[] bt = new byte[1024];
            while ((len = inputStream.read(bt)) != -1) {
                fileOutputStream.write(bt, 0, len);
            }
        } catch (IOException e) {
            logger.error(e);
            // A read or write failure reports the same code as a bad upload.
            throw new CustomException(48322139L);
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not leave
            // the output open.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }
}
