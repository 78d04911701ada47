/*
 * Copies a local file or stream to a remote host over SFTP, using a password-authenticated SSH
 * session on port 22. connect must run first to open the session. Each upload then opens its own
 * SFTP file system on that session, creates the destination directory if it is missing, copies the
 * data and closes that file system. close releases the last file system and the session, and IO
 * failures during upload become CustomException 36002015.
 */
package com.huawei.dm.tools.expect.driver;

import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.entity.MinaTarget;
import com.huawei.dm.tools.expect.util.MinaSshUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.fs.SftpFileSystem;

/**
 * Sftp driver class
 */
public class SftpDriver {
    /**
     * LOG
     */
    private static final Logger logger = LogManager.getLogger(SftpDriver.class);

    /**
     * Default SSH port
     */
    private static final int SSH_DEFAULT_PORT = 22;

    /**
     * Holds the file system of the latest upload; upload closes it in its finally block, and close
     * closes it again if it is non-null.
     */
    private SftpFileSystem sftpFileSystem;

    /**
     * Set only by connect; upload passes it to createSftpFileSystem, so connect must come before
     * any upload.
     */
    private ClientSession session;

    private final MinaTarget target = new MinaTarget();

    public SftpDriver(String host, String loginName, String pwd, Properties properties) {
        // The properties are stored on the target, but connect passes only login name, host, port
        // and password.
        target.setHost(host).setLoginName(loginName).setLoginPassword(pwd).setProperties(properties)
                .setPort(SSH_DEFAULT_PORT);

    }


    /**
     * connect to sftp
     */
    public void connect() {
        this.session = MinaSshUtil.createMinaSession(target.getLoginName(), target.getHost(), target.getPort(),
                target.getLoginPassword());
    }

    /**
     * upload file by file
     *
     * @param file file
     * @param dst  destination path
     * @param name file name
     */
    public void upload(File file, String dst, String name) {
        // A fresh SFTP file system is opened on the shared session for each call.
        sftpFileSystem = MinaSshUtil.createSftpFileSystem(session);
        // Sets the InstallServers internet-error value to 0 before each transfer.
        InstallServers.setInternetError(0);
        try {
            // dst resolves against the remote default directory, so a relative dst lands under it,
            // while an absolute dst is used as given.
            if (Files.exists(sftpFileSystem.getDefaultDir().resolve(dst))) {
                logger.info(" dir {} is exists in node: {}", dst, target.getHost());
            } else {
                // if the destination path does not exist, create the directory
                Files.createDirectories(sftpFileSystem.getDefaultDir().resolve(dst));
            }
            // The target path joins dst and name with '/', so dst "opt/pkg" and name "a.tar" give
            // opt/pkg/a.tar. With no REPLACE_EXISTING option, an existing target raises
            // FileAlreadyExistsException, an IOException that gets wrapped below.
            Files.copy(Paths.get(file.toURI()), sftpFileSystem.getDefaultDir().resolve(dst + "/" + name));
        } catch (IOException e) {
            throw new CustomException(36002015L,
                "Failed to put file to node", e);
        } finally {
            // Runs even on failure, but only the file system is closed; the session stays open for
            // further uploads.
            closeFileSystem(sftpFileSystem);
        }
    }

    /**
     * upload file by inpuStream
     *
     * @param input inpuStream
     * @param dst   destination path
     * @param name  name
     */
    public void upload(InputStream input, String dst, String name) {
        sftpFileSystem = MinaSshUtil.createSftpFileSystem(session);
        InstallServers.setInternetError(0);
        try {
            if (Files.exists(sftpFileSystem.getDefaultDir().resolve(dst))) {
                logger.info(" dir {} is exists in node: {}", dst, target.getHost());
            } else {
                // if the destination path does not exist, create the directory
                Files.createDirectories(sftpFileSystem.getDefaultDir().resolve(dst));
            }
            // Reads the stream to its end without closing it, so the caller still owns the stream.
            Files.copy(input, sftpFileSystem.getDefaultDir().resolve(dst + "/" + name));
        } catch (IOException e) {
            logger.error("upload file {} to {} failed, exception : {}", name, dst, e);
            throw new CustomException(36002015L,
                "Failed to put file to node", e);
        } finally {
            closeFileSystem(sftpFileSystem);
        }

    }


    /**
     * close sftp
     */
    public void close() {
        // If closing the file system throws, the error is logged and the session close is not
        // attempted.
        try {
            if (sftpFileSystem != null) {
                sftpFileSystem.close();
            }
            if (this.session != null) {
                this.session.close();
            }
        } catch (IOException e) {
            logger.error("close sftp io error, error : ", e);
        }
    }

    /**
     * close file system
     *
     * @param fileSystem file system
     */
    private void closeFileSystem(SftpFileSystem fileSystem) {
        // Close errors are logged and swallowed, so they never replace the upload's result or its
        // exception.
        try {
            if (fileSystem != null) {
                fileSystem.close();
            }
        } catch (IOException e) {
            logger.error("close sftp fileSystem io error, error : ", e);
        }
    }
}
