/*
 * Compresses one log file into a zip beside it on its own thread, then deletes the source once
 * zipping succeeds. setTarget must be called before start; run returns quietly when the target is
 * null, empty or not on disk. The archive path is the target path plus ".zip", and it holds a
 * single renamed entry.
 */
package com.huawei.dm.tools.log;

import com.huawei.dm.tools.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZipThread extends Thread {
    private static final int BUFFEREDSIZE = 1024;
    private static final Logger LOGGER = LogManager.getLogger(ZipThread.class);
    private String target;

    public ZipThread() {
        super.setName("zip thread");
    }

    @Override
    public void run() {
        if (target == null || target.isEmpty()) {
            return;
        }
        File file = new File(target);
        String zipName = target + ".zip";

        if (!file.exists()) {
            return;
        }
        File zipFile = new File(zipName);
        // Creating the archive here is only a first step; a failure is just logged, and the
        // FileOutputStream below creates or truncates the file anyway.
        createFile(zipFile);

        FileOutputStream fout = null;
        ZipOutputStream zos = null;
        FileInputStream in = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            fout = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fout);
            // The entry name is the file name up to the first ".log.", then "_", the current time
            // and ".log", e.g. app.log.1 becomes app_<yyyyMMddHHmmss>.log; a name without ".log."
            // makes indexOf return -1, which throws and lands in the general catch.
            String zipEntryName = new StringBuffer().append(file.getName(), 0, file.getName().indexOf(".log.")).append("_")
                    .append(df.format(new Date())).append(".log").toString();
            zos.putNextEntry(new ZipEntry(zipEntryName));
            in = new FileInputStream(file);
            byte[] by = new byte[BUFFEREDSIZE];
            int index = 0;
            // Copies in chunks of BUFFEREDSIZE bytes, writing only the count each read returned.
            while ((index = in.read(by)) != -1) {
                zos.write(by, 0, index);
            }
            zos.flush();
        } catch (FileNotFoundException e) {
            LOGGER.error("[ZipThread]file not found:");
            return;
        } catch(IOException e){
            LOGGER.error("[ZipThread]IOException occurs when zip file:");
            LogUtil.logException(LOGGER, e);
            return;
        }catch(Exception ex){
            LOGGER.error("[ZipThread]Other Exception occurs when zip file:");
            LogUtil.logException(LOGGER,ex);
            return;
        } finally {
            // Runs on every path, including the early returns in the catches, so all three streams
            // are handed to closeStreams.
            StreamUtils.closeStreams(zos, fout, in);
        }
        // Only reached when zipping succeeded (every catch returns), so a failure keeps the source.
        if (!file.delete()) {
            LOGGER.error("[ZipThread]Failed to delete file:"+ file.getName());
        }
    }

    private void createFile(File zipFile) {
        if (!zipFile.exists()) {
            try {
                if (zipFile.createNewFile()) {
                    LOGGER.info("[ZipThread]Successed to create file: {}", zipFile);
                }
            } catch (IOException e) {
                LOGGER.error("[ZipThread]Failed to create file:" + zipFile);
                LogUtil.logException(LOGGER, e);
            }
        }
    }

    /**
     * 设置压缩目标文件。
     * @param target 目标文件路径。
     */
    public void setTarget(String target) {
        this.target = target;
    }
}
