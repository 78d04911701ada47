/*
 * Reads text files under the classpath root and checks whether a directory exists. readFile reads
 * from the "config" folder and readFileExtend from a named folder; both join lines without
 * separators and turn a missing file into CommonException. isDirExist asks NorootUtils in non-root
 * mode and uses java.io.File otherwise.
 */
package com.huawei.restagent.utils;

import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.common.CommonException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read config  JSON
 */
public class ReadFileUtil {
    private static final Logger logger = LoggerFactory.getLogger(ReadFileUtil.class);

    public static String readFile(String fileName, UserBean userSessionBean) {
        // userSessionBean must be non-null, since every log line here reads its remote host and
        // user name.
        logger.info("[{}][{}]  Start the method readFile,the filename={}",
                userSessionBean.getRemoteHost(),
                userSessionBean.getUsername(),
                fileName);
        String originalReturnData = "";
        // getResource("") resolves the classpath root of the context class loader, the same base
        // WriteFileUtil.writeFile writes under, so files stored there can be read back here.
        String path = Thread.currentThread().getContextClassLoader().getResource("").getPath() + "config";
        try (InputStream in = new FileInputStream(new File(path + File.separator + fileName));
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));) {
            StringBuilder sb = new StringBuilder();
            String temp;
            // readLine strips line breaks, so a file with the lines "{" and "}" yields "{}".
            while (null != (temp = br.readLine())) {
                sb.append(temp);
            }
            // The result is set only after the whole file is read, so a read failure partway
            // leaves the return value "".
            originalReturnData = sb.toString();
            br.close();
            logger.info("[{}][{}]  ReadFile is successful", userSessionBean.getRemoteHost(), userSessionBean.getUsername());

        } catch (FileNotFoundException e) {
            logger.error("[{}][{}]  File {} does not exist {}",
                    userSessionBean.getRemoteHost(),
                    userSessionBean.getUsername(),
                    fileName,
                    e.getMessage());
            e.printStackTrace();
            // A missing file is the one case that fails the caller; other IO errors are only
            // logged.
            throw new CommonException("acl_0004", "Failed to set permissions," +
                    "The file" + fileName + " does not exist");
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            logger.error("[{}][{}]  {}",
                    userSessionBean.getRemoteHost(),
                    userSessionBean.getUsername(),
                    e.getMessage());
            e.printStackTrace();
        }
        logger.info("[{}][{}]  Exit the method readFile,the filename={}",
                userSessionBean.getRemoteHost(),
                userSessionBean.getUsername(),
                fileName);
        return originalReturnData;
    }

    public static String readFileExtend(String fileName, String floder) {
        logger.info("start the method readFile,the filename={} and the floder={}", fileName, floder);
        String originalReturnData = "";
        // Same as readFile except the folder comes from floder and a missing file reports
        // acl_0010.
        String path = Thread.currentThread().getContextClassLoader().getResource("").getPath() + floder;
        try (InputStream in = new FileInputStream(new File(path + File.separator + fileName));
                BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));) {
            StringBuilder sb = new StringBuilder();
            String temp;
            while (null != (temp = br.readLine())) {
                sb.append(temp);
            }
            originalReturnData = sb.toString();
            br.close();
        } catch (FileNotFoundException e) {
            logger.error("File：{} does not exist {}",
                    fileName,
                    e.getMessage());
            e.printStackTrace();
            throw new CommonException("acl_0010", "Failed to set permissions," +
                    "The file " + fileName + " does not exist");
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
        logger.info("exit the method readFile,the filename={} and the floder={}", fileName, floder);
        return originalReturnData;
    }
    
    public static Boolean isDirExist(String dir) {
		// In non-root mode the "querydir" call goes through the sudo script, and only the output
		// "2" counts as an existing directory; any other output, including "", gives false.
		if (NorootUtils.isSupportNoRoot()) {
			String result = NorootUtils.createDirectory(dir, "querydir");
			if ("2".equals(result)) {
				return true;
			}
			return false;
		} else {
			File file = new File(dir);	      
			// isDirectory is false both for a missing path and for one that is a regular file.
			return file.isDirectory(); 
		}
	}
}
