/*
 * Represents an uploaded installation archive as a File and deploys it to one or two manager hosts
 * described by HaInfo. uploadFiles sets the shared install progress and logs a running
 * decompression entry for each host. It then unzips the uploaded archive over SSH on the primary
 * and, in "double" HA mode, on the standby. Success entries are logged for each host only when
 * every command exits with 0. uploadFilesDetail pushes a single zip entry to the same hosts over
 * SFTP, and isFileValid decides from the file name or the zip entries whether the archive is
 * acceptable.
 */
package com.huawei.dm.tools.bean;

import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RpmPackage extends File {
    private static final long serialVersionUID = -740219922629006643l;
    private static final Logger LOGGER = LogManager.getLogger(RpmPackage.class);
    /**
     * Progress value published to InstallServers at the start of uploadFiles, before any remote
     * command runs.
     */
    private static final int UNZIP_FILE_PROGRESS = 5;

    /**
     * Remote directory that receives SFTP uploads; it is the same directory the unzip command in
     * uploadFiles extracts into, here written with a trailing slash.
     */
    private static final String FILE_DEST_PATH =
            "/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/";

    List<FileItem> items = new ArrayList<>();

    private String version;

    private String releaseTime;

    /**
     * Primary and optional standby host details. Constructors that do not take it leave it null,
     * and both uploadFiles and uploadFilesDetail dereference it, so it must be set, directly or
     * through setHaInfo, before either runs.
     */
    private HaInfo haInfo;

    public RpmPackage(String pathname, String version, String releaseTime,
                      HaInfo haInfo, List<FileItem> items) {
        super(pathname);
        this.version = version;
        this.releaseTime = releaseTime;
        this.haInfo = haInfo;
        this.items = items;

    }

    public RpmPackage(File parent, String child) {
        super(parent, child);
    }

    public RpmPackage(String pathname) {
        super(pathname);
    }

    /**
     * Builds a package with an empty path, so getName returns an empty string and any task log
     * written by uploadFiles would carry an empty component name.
     */
    public RpmPackage(List<FileItem> items) {
        super("");
        this.items = items;
    }

    public RpmPackage(String pathname, HaInfo haInfo) {
        super(pathname);
        this.haInfo = haInfo;
    }

    /**
     * Any failing remote command ends the method with a CustomException, so the success entries at
     * the end are written only when every unzip exited with 0.
     */
    public void uploadFiles() {
        // The log codes 0 and 2 written next match TaskLog.ActionType.DECOMPRESSION and
        // TaskLog.ActionStatus.RUNNING; the standby gets its own entry only in "double" mode.
        InstallServers.setProgress(UNZIP_FILE_PROGRESS);
        // 解压开始
        InstallServers.addLog(new TaskLog(new Date(), getName(),
            haInfo.getHostPrimary().getNodeMgrIp(), 0, 2));
        if ("double".equals(haInfo.getHaMode())) {
            InstallServers.addLog(new TaskLog(new Date(), getName(),
                haInfo.getHostStandby().getNodeMgrIp(), 0, 2));
        }
        Shell prisshShell = haInfo.getHostPrimary().getSshDriver().open();
        // The wildcard in the archive path is expanded by the remote shell, not by Java, and the
        // same command string is reused for the standby below.
        String pricommand3 = "unzip /tmp/uploadpath/Fusion*.zip -d "
                + "/opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft";
        CommandResult pricommandResult3;
        // The finally closes the primary shell even when execute throws, so the session is
        // released before the exit code is examined.
        try {
            pricommandResult3 = prisshShell.execute(pricommand3);
        } finally {
            prisshShell.close();
        }
        // A non-zero exit throws before the standby is processed and before the success logs, so a
        // primary failure leaves the standby untouched. The primary shell is closed once the command has run.
        if (pricommandResult3.getExitCode() != 0) {
            LOGGER.error("Delete DSwareSoft failed. Host:"
                    + haInfo.getHostPrimary().getNodeMgrIp() + " Detail:"
                    + pricommandResult3.getCommandResult());
            throw new CustomException(
                    "Delete DSwareSoft failed. Detail:" + pricommandResult3.getCommandResult());
        }
        if ("double".equals(haInfo.getHaMode())) {
            // The standby gets its own shell, opened only after the primary succeeded, and that
            // shell is closed as soon as the command returns.
            Shell sshShell = haInfo.getHostStandby().getSshDriver().open();
            CommandResult commandResult = sshShell.execute(pricommand3);
            sshShell.close();
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("Change uploaded files permission failed. Host:"
                        + haInfo.getHostStandby().getNodeMgrIp() + " Detail:"
                        + commandResult.getCommandResult());
                throw new CustomException(
                        "Change uploaded files permission failed. Host:" + haInfo.getHostStandby().getNodeMgrIp() + " Detail:"
                                + commandResult.getCommandResult());
            }
        }
        // Status 3 matches TaskLog.ActionStatus.SUCCESS; these entries pair with the running
        // entries written at the start for the same hosts.
        InstallServers.addLog(new TaskLog(new Date(), getName(),
            haInfo.getHostPrimary().getNodeMgrIp(), 0, 3));
        if ("double".equals(haInfo.getHaMode())) {
            InstallServers.addLog(new TaskLog(new Date(), getName(),
                haInfo.getHostStandby().getNodeMgrIp(), 0, 3));
        }
    }

    /**
     * Connects the SFTP drivers up front, the standby only in "double" mode, and then routes the
     * entry by its name. Names containing "OMA" or "dsware-manager" are uploaded as they are, and
     * a name containing both strings is uploaded by both branches.
     */
    private void uploadFilesDetail(ZipFile zipFile, ZipEntry ze) throws IOException {
        haInfo.getHostPrimary().getSftpDriver().connect();
        if (haInfo.getHaMode().equals("double")) {
            haInfo.getHostStandby().getSftpDriver().connect();
        }
        String fileName = ze.getName();
        // try-with-resources closes the entry stream after all uploads for this entry, including
        // when an upload throws.
        try (InputStream inputStream = zipFile.getInputStream(ze)) {
            if (fileName.contains("OMA")) {
                haInfo.getHostPrimary().getSftpDriver().upload(inputStream, FILE_DEST_PATH,
                        fileName);
                if ("double".equals(haInfo.getHaMode())) {
                    haInfo.getHostStandby().getSftpDriver().upload(inputStream,
                            FILE_DEST_PATH, fileName);
                }
            }
            if (fileName.contains("dsware-manager")) {
                haInfo.getHostPrimary().getSftpDriver().upload(inputStream, FILE_DEST_PATH,
                        fileName);
                if ("double".equals(haInfo.getHaMode())) {
                    haInfo.getHostStandby().getSftpDriver().upload(inputStream,
                            FILE_DEST_PATH, fileName);
                }
            }
            // Any other entry sets the flag through setNewFusionBlockScene(true). After each
            // host's upload, a line is appended to that host's install log through a freshly
            // opened SSH shell, which echoUploadLog closes.
            if (!fileName.contains("dsware-manager") && !fileName.contains("OMA")) {
                haInfo.setNewFusionBlockScene(true);
                haInfo.getHostPrimary().getSftpDriver().upload(inputStream, FILE_DEST_PATH,
                        fileName);
                echoUploadLog(fileName, haInfo.getHostPrimary().getSshDriver().open(),
                        haInfo.getHostPrimary().getNodeMgrIp());
                if ("double".equals(haInfo.getHaMode())) {
                    haInfo.getHostStandby().getSftpDriver().upload(inputStream,
                            FILE_DEST_PATH, fileName);
                    echoUploadLog(fileName, haInfo.getHostStandby().getSshDriver().open(),
                            haInfo.getHostStandby().getNodeMgrIp());
                }
            }
        }
    }

    /**
     * Takes ownership of the given shell and closes it in every case. A non-zero exit is logged
     * with the command output and then raised as a CustomException carrying a fixed code.
     */
    private void echoUploadLog(String fileName, Shell sshShell, String ip) {
        try {
            // quote the entry name so the shell treats it as plain text
            String quotedName = "'" + fileName.replace("'", "'\\''") + "'";
            // For example, the entry name a'b.rpm becomes 'a'\''b.rpm', which the remote shell
            // echoes back as a'b.rpm.
            String command = "echo Upload file: " + quotedName + " success >> /home/installtool.log";
            CommandResult commandResult = sshShell.execute(command);
            if (commandResult.getExitCode() != 0) {
                LOGGER.error("upload file " + fileName + " refresh progress detall "
                        + commandResult.getCommandResult());
                throw new CustomException(48322139l);
            }
        } finally {
            if (sshShell != null) {
                sshShell.close();
            }
        }
    }

    /**
     * Names with the prefix tested below are accepted without opening the file. Any other file is
     * read as a zip stream and is valid only when its file entries include one whose name contains
     * "OMA" and one whose name contains "dsware-manager"; both can be the same entry.
     */
    public boolean isFileValid() throws ZipException, IOException {

        if (getName().startsWith("FusionStorage")) {
            return true;
        }

        boolean isOma = false;
        boolean isManager = false;

        try (InputStream in = new BufferedInputStream(new FileInputStream(this));
             ZipInputStream zin = new ZipInputStream(in)) {

            ZipEntry ze;
            // Directory entries are skipped, so only file entry names count, though a file's name
            // includes its folder path, so a file inside an "OMA" folder still matches. An archive
            // with no entries ends the loop at once and yields false.
            while ((ze = zin.getNextEntry()) != null) {

                if (ze.isDirectory()) {
                    continue;
                }
                if (ze.getName().contains("OMA")) {
                    isOma = true;
                }
                if (ze.getName().contains("dsware-manager")) {
                    isManager = true;
                }
            }
            zin.closeEntry();

            return (isOma && isManager);
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public HaInfo getHaInfo() {
        return haInfo;
    }

    public void setHaInfo(HaInfo haInfo) {
        this.haInfo = haInfo;
    }

}
