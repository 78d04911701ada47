/*
 * Overwrites a file in the "config" folder under the classpath root with the UTF-8 bytes of a JSON
 * string, logging with the caller's host and user name and turning any IOException into
 * CommonException.
 */
package com.huawei.restagent.utils;

import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.common.CommonException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WriteFileUtil JSON
 *
 */
public class WriteFileUtil {
    private static final Logger logger = LoggerFactory.getLogger(WriteFileUtil.class);

    /**
     * synchronized locks this instance, so only calls on the same WriteFileUtil object are
     * serialized against each other.
     */
    public synchronized void writeFile(String fileName, String jsonParam,UserBean userSessionBean) {

        FileOutputStream fop = null;
        try {
            logger.info("[{}][{}]  writeFile method start,fileName={} and jsonParam={}",
                    userSessionBean.getRemoteHost(), userSessionBean.getUsername(), fileName,jsonParam);
            // Same base folder that ReadFileUtil.readFile reads, so content written here is what
            // it later returns.
            String path = Thread.currentThread().getContextClassLoader().getResource("").getPath() + "config";
            File file = new File(path + File.separator + fileName);

            // Opening the stream creates or truncates the file, and a missing config folder raises
            // FileNotFoundException, which becomes CommonException below.
            fop = new FileOutputStream(file);
            if (!file.exists() && file.createNewFile()) {
                logger.info("[{}][{}]  Create a file that does not exist {}",
                        userSessionBean.getRemoteHost(),userSessionBean.getUsername(),fileName);
            }
            byte[] contentInBytes = jsonParam.getBytes(StandardCharsets.UTF_8);
            fop.write(contentInBytes);
            fop.flush();
            fop.close();
            // Both log lines record the whole jsonParam, so large payloads appear in full in the
            // log.
            logger.info("[{}][{}]  writeFile method end,fileName={} and jsonParam={}",
                    userSessionBean.getRemoteHost(), userSessionBean.getUsername(), fileName,jsonParam);

        } catch (IOException e) {
            logger.error("[{}][{}]  {}",
                    userSessionBean.getRemoteHost(), userSessionBean.getUsername(), e.getMessage());
            e.printStackTrace();
            throw new CommonException("acl_0004", "Json persistent failure");
        } finally {
            try {
                if (fop != null) {
                    // Closing again after the close above does nothing for FileOutputStream; this
                    // path matters when write or flush threw first.
                    fop.close();
                }
            } catch (IOException e) {
                logger.error("[{}][{}]  {}",
                        userSessionBean.getRemoteHost(), userSessionBean.getUsername(), e.getMessage());
                e.printStackTrace();
                throw new CommonException("acl_0004", "Json persistent failure");
            }
        }
    }
}
