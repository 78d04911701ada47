/*
 * File helpers for deployment. They clear or locate temporary files, persist a DeployStatus or raw
 * JSON text and read a status back, copy files, and read a whole file as UTF-8 text. Both writers
 * create the target when it is absent and replace any existing content. Most I/O failures are
 * logged and reported through the return value (false, null or an empty string). copyFile is the
 * exception: it turns its IOException into a CustomException.
 */
package com.huawei.dm.tools.utils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.exception.CustomException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FileTool
 */
public class DeployFileUtils {
    private static final Logger LOG = LogManager.getLogger(DeployFileUtils.class);

    /**
     * 删除文件，如果是文件夹，只删除其中的文件
     *
     * @param pathName 文件路径
     */
    public static void deleteTempFile(String pathName) {
        // For a directory, only its direct children are removed and the directory itself stays.
        // Delete results are ignored, so non-empty subdirectories remain and nothing is reported.
        File file = new File(pathName);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // listFiles returns null when the path cannot be listed; this guard turns that case
            // into a no-op.
            if (Objects.nonNull(listFiles) && listFiles.length > 0) {
                for (File listFile : listFiles) {
                    listFile.delete();
                }
            }
        } else {
            file.delete();
        }
    }

    /**
     * getTempFile
     *
     * @param pathName 文件路径
     * @return 返回临时文件
     */
    public static File getTempFile(String pathName) {
        File file = new File(pathName);
        File[] listFiles = file.listFiles();
        // Returns the first direct child file whose name ends in .tmp, in listFiles order, which
        // has no fixed sorting. Returns null when the path is not a directory, cannot be listed or
        // holds no such file.
        if (Objects.nonNull(listFiles) && listFiles.length > 0) {
            for (File tempFile : listFiles) {
                if (tempFile.isFile() && tempFile.getName().endsWith(".tmp")) {
                    return tempFile;
                }
            }
        }

        return null;
    }

    /**
     * 存储部署结果到文件中
     *
     * @param deployStatus 部署状态
     * @param path         文件路径
     * @return true表示成功  false表示失败
     */
    public static boolean storageToFile(DeployStatus deployStatus, String path) {
        PrintWriter pw = null;
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                LOG.info("deployStatus file not exist, create it");
                // createNewFile also returns false if the file appeared after the exists check;
                // that race is reported as a failure and the file is not written.
                if (!file.createNewFile()) {
                    LOG.info("deployStatus file not exist, create fail");
                    return false;
                }
            }
            // Opening FileOutputStream without append truncates the file, so it ends up holding
            // only the latest status serialized by fastjson.
            fos = new FileOutputStream(file);
            pw = new PrintWriter(fos);
            pw.write(JSONObject.toJSONString(deployStatus).toCharArray());
            pw.flush();
            return true;
        } catch (Exception e) {
            LOG.error("storage to file [{}] fail", path);
        } finally {
            // Closing the PrintWriter also closes fos. The closeStreams call that follows covers
            // the case where the writer was never created.
            if (pw != null) {
                pw.close();
            }
            StreamUtils.closeStreams(fos);
        }
        return false;
    }

    /**
     * 从文件中获取部署状态
     *
     * @param path 文件路径
     * @return DeployStatus 部署状态
     */
    public static DeployStatus fetchDeployStatusFromFile(String path) {
        BufferedReader br = null;
        FileReader fileReader = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                LOG.error("fetchDeployStatusFromFile file not exist");
                return null;
            }
            StringBuilder builder = new StringBuilder();
            fileReader = new FileReader(file);
            br = new BufferedReader(fileReader);
            String ch;
            // readLine drops line terminators, so a multi-line JSON document is joined into one
            // line; this does not change its parsed value.
            while ((ch = br.readLine()) != null) {
                builder.append(ch);
            }
            fileReader.close();
            // An empty file yields null, just as a missing file or a parse error caught below
            // does.
            if (org.apache.commons.lang3.StringUtils.isEmpty(builder.toString())) {
                return null;
            }
            return JSONObject.parseObject(builder.toString(), DeployStatus.class);
        } catch (Exception e) {
            LOG.error("fetchDeployStatusFromFile error");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LOG.error("close fail [{}]", e);
                }
            }
            StreamUtils.closeStreams(fileReader);
        }

        return null;
    }

    /**
     * copyFile
     *
     * @param srcFileName  源文件
     * @param destFileName 目的文件
     */
    public static void copyFile(String srcFileName, String destFileName) throws CustomException {
        try {
            FileUtils.copyFile(new File(srcFileName), new File(destFileName));
        } catch (IOException e) {
            LOG.error("IOException: ", e);
            // The IOException is logged with its stack trace and replaced by a CustomException
            // carrying this code.
            throw new CustomException(48322168L);
        }
    }

    /**
     * 读取json文件
     *
     * @param filepath 文件路径
     * @return 文件内容
     */
    public static String readJsonFile(String filepath) {
        // Returns an empty string when the file cannot be read, which callers cannot tell apart
        // from an empty file.
        String mode = "";
        try {
            File file = new File(filepath);
            mode = FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            LOG.error("Check Mode ERROR");
        }
        return mode;
    }

    /**
     * 存储忽略配置到文件中
     *
     * @param jsonBody 内容
     * @param path     文件路径
     * @return true表示成功  false表示失败
     */
    public static boolean storageToFile(String jsonBody, String path) {
        // Follows the same create-then-truncate flow as the DeployStatus overload, but writes the
        // given text unchanged.
        PrintWriter pw = null;
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                LOG.info("ignore file not exist, create it");
                if (!file.createNewFile()) {
                    LOG.info("ignore file not exist, create fail");
                    return false;
                }
            }
            fos = new FileOutputStream(file);
            pw = new PrintWriter(fos);
            pw.write(jsonBody.toCharArray());
            pw.flush();
            return true;
        } catch (IOException e) {
            LOG.error("storage to file fail");
        } finally {
            if (pw != null) {
                pw.close();
            }
            StreamUtils.closeStreams(fos);
        }
        return false;
    }
}
