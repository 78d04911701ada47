/*
 * File helpers for upload handling: copying a disk-backed upload to a target path, extracting a
 * .tar.gz into a directory, recursive deletion, listing, a SHA-256 hex digest and
 * forbidden-substring name checks. Extraction reads the archive twice. checkFileSize first streams
 * the whole archive to cap total uncompressed bytes and the entry count, then deCompressGZipFile
 * reopens it, rejects bad entry names or paths that resolve outside destDir, and writes the files.
 * During extraction it writes shared state into ApplicationContext: it clears the root entry name
 * and sets it to the first entry when that entry is a directory, and it appends each extracted
 * file path to getFileItems().
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.exception.CustomException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <Description>utility class for file interaction, should not be created new
 * instances
 */
public class FileUtil {
    private static final Logger LOGGER = LogManager.getLogger(FileUtil.class);

    /**
     * 10737418240 bytes is 10 × 1024³, the cap on the sum of all uncompressed entry sizes.
     */
    private static final long UNZIPPED_FILE_SIZE_LIMIT = 10737418240L;

    private static final int ENTRY_LIMIT = 1024;

    /**
     * A 1 MiB buffer, used only by the size-counting pass.
     */
    private static final int BUFFER_SIZE = (1024 * 1024);

    /**
     * Each string is matched with contains, so one occurrence anywhere rejects the name: "a..b"
     * fails on "..", and "v1:2" fails on ":".
     */
    private static final String[] NAME_REGEX = {"<", ">", ">>", "&&", ";", "|", "&", "$", "@", "#", "||", "..", "%",
        "^",
        "*", "`", "+", ":"};

    /**
     * delete local temp file
     *
     * @param path concrete temp file path
     */
    public static void deleteTempFile(String path) {
        // A missing path is created as a single directory level and nothing else happens; an
        // existing one has its contents removed while the directory itself is kept.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
            return;
        }

        File[] listFiles = file.listFiles();
        if ((listFiles != null) && (listFiles.length > 0)) {
            for (File listFile : listFiles) {
                delDir(listFile);
            }
        }
        LOGGER.info("delete local temp file success.");
    }

    /**
     * delete files
     *
     * @param dirPath files path
     */
    public static void delDirByPath(String dirPath) {
        // Only the empty string is caught here; a null path would throw NullPointerException on
        // isEmpty.
        if (dirPath.isEmpty()) {
            return;
        }
        File file = new File(dirPath);
        delDir(file);
    }

    /**
     * delete dir
     *
     * @param file the files path to delete
     */
    public static void delDir(File file) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; failures are only logged by deleteFile.
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delDir(f);
                }
            }
        }
        deleteFile(file);
    }

    /**
     * convert temp file to concrete file
     *
     * @param fileItem temp file
     * @param path concrete path
     * @param fileName concrete file name
     */
    public static boolean convertTempFile2Concrete(FileItem fileItem, String path,
        String fileName) {
        LOGGER.info("start to save temp file to concrete file use FileUtils");
        try {
            // Only a DiskFileItem exposes a store location to copy from, so any other FileItem
            // yields false rather than an exception.
            if (!(fileItem instanceof DiskFileItem)) {
                LOGGER.error("fileItem can not convert to DiskFileItem");
                return false;
            }
            File fin = ((DiskFileItem) fileItem).getStoreLocation();
            if (fin == null) {
                LOGGER.error("can not get copyFile src from fileItem");
                return false;
            }

            LOGGER.info("copyFile src : {}", fin.getPath());
            // The destination is path plus separator plus fileName, with no check on fileName
            // here.
            File fout = new File(path + File.separator + fileName);
            LOGGER.info("copyFile dest : {}", fout.getPath());

            FileUtils.copyFile(fin, fout);
            return true;
        } catch (IOException e) {
            LOGGER.error(e);
            return false;
        }
    }

    /**
     * decompress files.
     *
     * @param tarGzFile g compression file
     * @param destDir decompressed path
     * @throws IOException file handling exception
     */
    public static void deCompressGZipFile(String tarGzFile, String destDir)
        throws IOException {
        // The size and count pass runs to the end before anything is written, so an oversized
        // archive leaves destDir untouched.
        checkFileSize(tarGzFile);
        // This reset keeps a root name from an earlier extraction from lingering when this
        // archive's first entry is not a directory.
        ApplicationContext.setRootEntryName("");
        OutputStream out = null;
        FileInputStream fis = null;
        GzipCompressorInputStream gis = null;
        TarArchiveInputStream taris = null;
        TarArchiveEntry entry;
        // i counts entries; i == 1 marks the first entry, the only one that can become the root
        // entry name.
        int i = 0;

        try {
            fis = new FileInputStream(tarGzFile);
            gis = new GzipCompressorInputStream(fis);
            taris = new TarArchiveInputStream(gis);
            while ((entry = taris.getNextTarEntry()) != null) {
                String entryFileName = destDir + File.separator + entry.getName();
                File entryFile = new File(entryFileName);
                i++;
                // Name checks run before any write; a rejected entry throws CustomException, which
                // the outer catch logs and rethrows, ending extraction midway.
                checkChar(entry.getName());
                // Both paths are canonicalized before the prefix comparison, so "." segments or
                // symbolic links in the joined path are resolved first.
                validateFilePath(entryFileName, destDir);
                if (entry.isDirectory()) {
                    if (!entryFile.exists()) {
                        // mkdir creates one level only, so the archive must list a directory
                        // before any entry inside it, or writing that child fails.
                        entryFile.mkdir();
                    }
                    if (i == 1) {
                        LOGGER.info("package dir name is : {}", entryFileName);
                        ApplicationContext.setRootEntryName(entryFileName);
                    }
                } else {
                    // The path is recorded before the copy, so it stays in the list even when
                    // writing fails.
                    ApplicationContext.getFileItems().add(entryFileName);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(entryFile)) {
                        // TarArchiveInputStream reports end of stream at the end of the current
                        // entry, so copy writes exactly this entry's bytes.
                        IOUtils.copy(taris, fileOutputStream);
                    } catch (Exception e) {
                        LOGGER.error("deCompressing file failed:" + entryFileName + "in" + tarGzFile);
                        throw e;
                    }
                }
            }
            // An archive with no entries is only logged, and the method returns normally.
            if (i == 0) {
                LOGGER.error("there is no entry in " + tarGzFile);
            }
        } catch (Exception e) {
            LOGGER.error("decompress failed", e);
            throw e;
        } finally {
            // The streams are closed outermost first; closeAllStream skips the ones that are still
            // null because opening failed partway.
            closeAllStream(taris);
            closeAllStream(gis);
            closeAllStream(fis);
        }
    }

    /**
     * total is summed over all entries, not per entry, and i counts entries, so the 1025th entry
     * triggers the count error.
     */
    private static void checkFileSize(String tarGzFile) throws IOException {
        long total = 0;
        int i = 0;
        TarArchiveEntry entry;
        byte[] data = new byte[BUFFER_SIZE];
        try (FileInputStream fis = new FileInputStream(tarGzFile)) {
            TarArchiveInputStream taris = new TarArchiveInputStream(new GzipCompressorInputStream(fis));
            while ((entry = taris.getNextTarEntry()) != null) {
                int count;
                // The total < limit guard stops reading once the cap is reached, so at most one
                // more buffer of up to 1 MiB is counted past it; getNextTarEntry skips any unread
                // rest of the entry.
                while (total < UNZIPPED_FILE_SIZE_LIMIT && (count = taris.read(data)) != -1) {
                    total = total + count;
                }
                i++;
                // The checks run after each entry has been read, so the exception is thrown as
                // soon as the running total passes the cap, before later entries are read.
                if (total > UNZIPPED_FILE_SIZE_LIMIT) {
                    LOGGER.error(tarGzFile + " decompressed size is " + total);
                    throw new IOException("File being unzipped is too big.");
                }
                if (i > ENTRY_LIMIT) {
                    LOGGER.error(tarGzFile + " has entries " + i);
                    throw new IOException("Too many files to unzip.");
                }
            }

            LOGGER.info("package total size is: {}", total);
            LOGGER.info("package total entrise is: {}", i);
        }

    }

    private static void deCompressGZipFileExtend(String entryFileName, TarArchiveEntry entry, OutputStream out,
        TarArchiveInputStream taris, String tarGzFile) throws IOException {
        TarArchiveEntry[] subEntries;
        subEntries = entry.getDirectoryEntries();
        for (int i = 0; i < subEntries.length; i++) {
            try {
                File subEntryFile = new File(entryFileName + File.separator + subEntries[i].getName());
                ApplicationContext.getFileItems().add(entryFileName + File.separator + subEntries[i].getName());
                out = new FileOutputStream(subEntryFile);
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = taris.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                LOGGER.error("deCompressing file failed:" + subEntries[i].getName()
                    + "in" + tarGzFile);
            } finally {
                if (out != null) {
                    out.close();
                }
                out = null;
            }
        }
    }

    /**
     * get the file hash value.
     *
     * @param file file
     * @return file hash value
     */
    public static String getFileSHA256(File file) {
        // An empty string means failure here and in both catch blocks, so callers must treat "" as
        // no hash.
        if (file == null || !file.exists() || !file.isFile() || !file.canRead()) {
            LOGGER.error("getFileSHA256 Source file is an error file");
            return "";
        }
        byte[] buffer = new byte[1024];
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int len;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            // SHA-256 gives 32 bytes, which getFileSHA256Extend turns into 64 lowercase hex
            // characters.
            byte[] b1 = digest.digest();
            StringBuilder buff = new StringBuilder();
            getFileSHA256Extend(b1, buff);
            return buff.toString();
        } catch (IOException e) {
            LOGGER.error("getFileSHA256 IOException", e);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("getFileSHA256 NoSuchAlgorithmException", e);
        }
        return "";
    }

    /**
     * Each signed byte is shifted into 0–255 and written as two hex digits: -1 becomes 255, giving
     * "ff", and 10 is padded to "0a".
     */
    private static void getFileSHA256Extend(byte[] b1, StringBuilder buff) {
        for (int offset = 0; offset < b1.length; offset++) {
            int index = b1[offset];
            if (index < 0) {
                index += 256;
            }
            if (index < 16) {
                buff.append(0);
            }
            buff.append(Integer.toHexString(index));
        }
    }

    /**
     * Close errors are logged and not rethrown, so a failure on one stream still lets the rest
     * close.
     */
    private static void closeAllStream(Closeable... streams) {
        if (streams == null) {
            return;
        }
        for (int i = 0; i < streams.length; i++) {
            if (streams[i] != null) {
                try {
                    streams[i].close();
                } catch (IOException e) {
                    LOGGER.error("IO Exception:" + streams[i]);
                }
            }
        }
    }

    /**
     * list the file names of the path.
     *
     * @param filePath path
     * @return file list
     */
    public static List<String> listDir(String filePath) {
        // A missing path or a plain file gives an empty list; only the names are returned, in the
        // order listFiles gives.
        if (!isDir(filePath)) {
            return new ArrayList<>();
        }

        File[] fileArr = new File(filePath).listFiles();
        List<String> fileNameList = new ArrayList<>();
        // listFiles returns null on an I/O error even for a directory, which also gives an empty
        // list.
        if (fileArr == null) {
            return new ArrayList<>();
        }
        for (File file : fileArr) {
            fileNameList.add(file.getName());
        }
        return fileNameList;
    }

    /**
     * check whether the path is folder.
     *
     * @param filePath path
     * @return is folder
     */
    public static boolean isDir(String filePath) {
        return new File(filePath).isDirectory();
    }

    /**
     * deletes the specified local file
     *
     * @param file deletes the specified file
     */
    public static void deleteFile(File file) {
        // A missing file is ignored silently; a failed delete is logged by name and not thrown.
        if (!file.exists()) {
            return;
        }
        if (!file.delete()) {
            LOGGER.error("delete file failed:" + file.getName());
        }

    }

    /**
     * entryName is the full joined path, and destDir is resolved the same way, so the two
     * canonical strings can be compared.
     */
    private static void validateFilePath(String entryName, String destDir) throws IOException {
        File destFile = new File(entryName);
        String canonicalPath = destFile.getCanonicalPath();
        File destDirFile = new File(destDir);
        String canonicalDestDir = destDirFile.getCanonicalPath();

        if (!canonicalPath.startsWith(canonicalDestDir)) {
            LOGGER.error("validateFilePath failed, entryName path: {}, destDir: {}", canonicalPath, canonicalDestDir);
            throw new CustomException(48322166L);
        }
    }

    /**
     * Uses the same list as checkName but throws code 48322166 for archive entries, where
     * checkName throws 48322173 for file names.
     */
    private static void checkChar(String packageName) {
        for (String str : NAME_REGEX) {
            if (packageName.contains(str)) {
                LOGGER.error("illegal entry packageName, packageName: {}", packageName);
                throw new CustomException(48322166L);
            }
        }
    }

    /**
     * check for special characters.
     *
     * @param name file name
     */
    public static void checkName(String name) {
        for (String str : NAME_REGEX) {
            if (name.contains(str)) {
                LOGGER.error("file name is invalid., name: {}", name);
                throw new CustomException(48322173L);
            }
        }
    }

    /**
     * delete file list.
     *
     * @param fileItems file list
     */
    public static void deleteFileItems(List<FileItem> fileItems) {
        // Each item's delete is called in list order; a null list is logged and skipped.
        if (fileItems == null) {
            LOGGER.info("file items is null, no need delete");
            return;
        }
        for (FileItem fileItem : fileItems) {
            fileItem.delete();
        }
    }


}
