/*
 * Unpacks an uploaded .tar.gz package and checks its CMS signature. It also offers checks of files
 * against a SHA-256 list and of free disk space. checkPackageSignatureByCMS writes the upload to
 * disk, decompresses it into the shared ApplicationContext file list and deletes the archive.
 * getRequiredSigFile then moves the CRL, CMS and sha256sum_sync entries from that list into the
 * static fields that feed CMSVerify. The sha256sum_sync path is also stored in ApplicationContext,
 * and checkSha256 compares a list file of that form against files on disk.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.cms.CMSVerify;
import com.huawei.dm.tools.cms.CrtHardCode;
import com.huawei.dm.tools.exception.UploadFileException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignatureCheckUtil {
    private static final Logger LOGGER = LogManager.getLogger(SignatureCheckUtil.class);

    /**
     * Holds the paths chosen by the latest getRequiredSigFile call. Being static, these fields are
     * shared by every call of checkPackageSignatureByCMS, and each scan resets them to empty
     * before it starts.
     */
    private static String crlFile = "";

    private static String cmsFile = "";

    private static String srcFile = "";

    /**
     * Returns true only when CMSVerify accepts the signature. Save, unpack, naming and
     * missing-file problems throw UploadFileException, while any exception from verify itself is
     * logged and becomes false.
     */
    public static boolean checkPackageSignatureByCMS(FileItem fileItem, String path, String fileName)
        throws UploadFileException, IOException, URISyntaxException {
        LOGGER.info("start to save temp file to concrete file");
        if (!FileUtil.convertTempFile2Concrete(fileItem, path, fileName)) {
            LOGGER.error("convert temp file: [{}] to concrete package failed", fileName);
            throw new UploadFileException(1000073L);
        }

        LOGGER.info("start to uncompress tar.gz file");
        String tarGzFile = path + File.separator + fileName;
        LOGGER.info("tarGzFile is : {0}, path is : {1} {}    {}", tarGzFile, path);

        // Both are reset before decompression so that the emptiness check and the signature-file
        // scan see only entries from this archive.
        ApplicationContext.getFileItems().clear();
        ApplicationContext.setSha256ListFile("");
        FileUtil.deCompressGZipFile(tarGzFile, path);

        if (ApplicationContext.getFileItems().isEmpty()) {
            LOGGER.error("uncompress tar.gz package is empty");
            throw new UploadFileException(48322166L);
        }

        // Every ".tar.gz" occurrence is removed, so "pkg_1.0.tar.gz" gives "pkg_1.0", which must
        // then appear among the entries listed in path.
        String expectPackageName = fileName.replaceAll("\\.tar\\.gz", "");
        List<String> fileList = FileUtil.listDir(path);
        LOGGER.info("expectPackageName: [{}]   fileList: [{}]", expectPackageName, fileList);
        if (!fileList.contains(expectPackageName)) {
            LOGGER.error("unexpect package name.");
            throw new UploadFileException(1000073L);
        }

        File file = new File(tarGzFile);
        // 拿到签名的源文件后拿到源文件（.tar.gz）解压并删除
        FileUtil.deleteFile(file);
        LOGGER.info("uncompress and delete tar.gz success");

        // Must run after decompression, because it reads and prunes the file list filled above.
        getRequiredSigFile();
        CMSVerify cmsVerify = new CMSVerify();
        cmsVerify.addCrtData(CrtHardCode.getCertificationBytes());
        cmsVerify.addCrlFile(crlFile);
        cmsVerify.setSrcFile(srcFile);
        cmsVerify.setSigFile(cmsFile);

        LOGGER.info("start to check signature");

        try {
            if (cmsVerify.verify()) {
                LOGGER.info("verify: ok");
                return true;
            } else {
                LOGGER.error("verify: wrong");
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("verify: error, reason: " + e.toString());
            return false;
        }
    }

    /**
     * Requires free space on the partition of path to be at least twice the upload size, so a 300
     * MB upload needs 600 MB free. File.getFreeSpace returns 0 for a path that does not exist,
     * which fails any non-empty upload.
     */
    public static boolean checkLocalDiskSpace(FileItem fileItem, String path) {
        File tempDir = new File(path);
        long diskSpace = tempDir.getFreeSpace();
        LOGGER.warn("local disk space:[{}] success", diskSpace);

        // 主机磁盘空间至少为源文件两倍
        long threeTimesFileSize = fileItem.getSize() * 2;

        while (diskSpace < threeTimesFileSize) {
            LOGGER.error("local disk space is not enough,Minimum space is more than tmp file size!");
            return false;
        }
        return true;
    }

    /**
     * Each entry is classified by suffix and removed from the shared list, leaving only the other
     * entries. When two entries share a suffix, the later one wins. All three kinds must be
     * present, otherwise UploadFileException 1000077 is thrown.
     */
    private static void getRequiredSigFile() throws UploadFileException {
        crlFile = "";
        cmsFile = "";
        srcFile = "";
        Iterator<String> it = ApplicationContext.getFileItems().iterator();

        while (it.hasNext()) {
            String item = it.next();

            if (item.endsWith(".crl")) {
                LOGGER.info("get crl file:[{}] success", item);
                crlFile = item;
                it.remove();
            }

            if (item.endsWith(".cms")) {
                LOGGER.info("get cms file:[{}] success", item);
                cmsFile = item;
                it.remove();
            }

            if (item.endsWith("sha256sum_sync")) {
                LOGGER.info("get sha256sumList file:[{}] success", item);
                ApplicationContext.setSha256ListFile(item);
                srcFile = item;
                it.remove();
            }
        }

        if (crlFile.isEmpty() || cmsFile.isEmpty() || srcFile.isEmpty()) {
            LOGGER.error("get required signature file from package failed");
            throw new UploadFileException(1000077L);
        }

        LOGGER.info("get required signature file success. crlFile : [{}], cmsFile : [{}], srcFile : [{}]", crlFile,
            cmsFile, srcFile);
    }

    /**
     * Each non-empty line is split on two spaces into a hash and a name, and "./" in the name is
     * replaced by rootEntryName. For example, "./bin/run.sh" with root "/opt/pkg/" becomes
     * "/opt/pkg/bin/run.sh". Every listed name must be in toBeCheckedFileList with a matching
     * hash. Matches are removed from the caller's list, so a name listed twice fails the second
     * time.
     */
    public static boolean checkSha256(String sha256File, List<String> toBeCheckedFileList, String rootEntryName)
        throws IOException {
        try (FileInputStream fis = new FileInputStream(sha256File);
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }

                String[] arrs = line.split(" {2}");
                String name = arrs[1].replace("./", rootEntryName);
                if (toBeCheckedFileList.contains(name)) {
                    File file = new File(name);
                    String fileSHA256 = FileUtil.getFileSHA256(file);
                    if (fileSHA256.equals(arrs[0])) {
                        LOGGER.info("check file : [{}] success", name);
                        toBeCheckedFileList.remove(name);
                    } else {
                        LOGGER.error("check file : [{}] failed", name);
                        return false;
                    }
                } else {
                    LOGGER.error("File:[{}] in the sha256 list does not be found in to be checked list", name);
                    return false;
                }
            }
        }
        // Entries left here were never named in the list file, so the package holds files that the
        // list does not cover.
        if (!toBeCheckedFileList.isEmpty()) {
            LOGGER.error("Some files : [{}] in the to be checked file list missed, please check whether the package "
                + "has been changed.", toBeCheckedFileList);
            return false;
        }

        return true;
    }
}
