/*
 * Opens an interactive SSH shell on port 22 and can drive it through a login prompt and then a
 * user switch with su, falling back to sudo su. open checks the settings, builds a session and a
 * PTY shell channel, and wraps them in DefaultShell. It raises the command timeout to 600 seconds
 * for the login steps and restores the default afterwards. Each prompt wait uses a 30-second
 * expect. A password or permission failure throws error 1000059, with the host substituted into
 * the message.
 */
package com.huawei.dm.tools.expect.driver;

import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.expect.entity.MinaTarget;
import com.huawei.dm.tools.expect.shell.DefaultShell;
import com.huawei.dm.tools.expect.util.MinaSshUtil;
import com.huawei.dm.tools.rest.ErrorMessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;

/**
 * Ssh driver class
 */
public class SshDriver {
    /**
     * LOG
     */
    private static final Logger logger = LogManager.getLogger(SshDriver.class);

    /**
     * Milliseconds to wait for the shell channel to open.
     */
    private static final int SESSION_TIMEOUT = 30000;
    /**
     * Seconds passed to every expect during login and user switching.
     */
    private static final int LOGIN_TIME_OUT = 30;
    private static final int SSH_DEFAULT_PORT = 22;

    private final MinaTarget target;

    /**
     * Whether to fall back to sudo su when su fails
     */
    private boolean isSudo = true;

    /**
     * The Param values are copied once into target, with shellPrompt becoming the login prompt; su
     * settings arrive only through setAutoSu.
     */
    public SshDriver(SshDriver.Param param) {
        this.target = new MinaTarget();
        target.setHost(param.getHost()).setLoginName(param.getLoginName()).setLoginPrompt(param.getShellPrompt())
                .setLoginPassword(param.getLoginPassword()).setRootPassword(param.getRootPassword())
                .setProperties(param.getProperties()).setPort(SSH_DEFAULT_PORT);
    }


    /**
     * open shell
     *
     * @return shell
     */
    public Shell open() {
        // Validation runs before any network connection, so missing prompts fail fast.
        checkLoginParam();
        Shell shell = createMinaShell();
        int defaultTimeout = shell.getCommandTimeout();
        // Shell timeouts are in seconds; this higher value applies only while logging in and is
        // restored before the shell is returned.
        shell.setCommandTimeout(600);

        try {
            if (target.isAutoLogin()) {
                autoLogin(shell);
            }

            if (target.isAutoSu()) {
                executeAutoSu(shell);
            }
        } catch (CustomException exception) {
            // The shell is closed before rethrowing, so a failed login does not leave the session
            // open.
            shell.close();
            throw exception;
        }

        // restore default timeout
        shell.setCommandTimeout(defaultTimeout);
        return shell;
    }

    private void executeAutoSu(Shell shell) {
        // When isSudo is true (the default), a failed su is logged and retried as sudo su on the
        // same shell; when false, the su failure propagates unchanged.
        if (isSudo) {
            try {
                autoSu(shell);
            } catch (CustomException e) {
                logger.error(e);
                autoSudo(shell);
            }
        } else {
            autoSu(shell);
        }
    }

    /**
     * Always forces a login shell ("su -"), and shellPrompt becomes the success prompt that
     * checkLoginParam requires.
     */
    public void setAutoSu(String suName, String suPassword, String shellPrompt) {
        this.target.setAutoSu(true).setSuName(suName).setSuPassword(suPassword).setSuPrompt(shellPrompt)
                .setSuWithLoginShell(true);
    }

    public void setSudo(boolean isSudo) {
        this.isSudo = isSudo;
    }

    public void setCommandTimeout(int commandTimeout) {
        // Stored on the target and used when createMinaShell builds the DefaultShell; open
        // overrides it only during login.
        this.target.setDefaultCommandTimeout(commandTimeout);
    }

    private Shell createMinaShell() {
        ClientSession session = createMinaSession(target.getLoginName(), target.getHost(), target.getPort(),
                target.getLoginPassword());
        MinaConnection connection = createMinaShellChannel(session);
        return new DefaultShell(connection, target.getDefaultCommandTimeout());
    }

    /**
     * create mina shell channel
     *
     * @param session ssh client session
     * @return Channel
     */
    private MinaConnection createMinaShellChannel(ClientSession session) {
        try {
            ChannelShell channel = session.createShellChannel();
            // The PTY settings are applied before open, because they are sent when the channel
            // opens.
            MinaSshUtil.channelPtyConfig(channel);
            // Waits up to 30 seconds; a failed or timed-out open surfaces as IOException and
            // becomes error 48322214.
            channel.open().verify(SESSION_TIMEOUT);
            if (!channel.isOpen()) {
                throw new CustomException(1000057L);
            }
            // The inverted streams face the caller: the input reads the remote output, and the
            // output writes to the remote input.
            InputStream inputStream = channel.getInvertedOut();
            OutputStream outputStream = channel.getInvertedIn();
            return new MinaConnection(outputStream, channel, session, inputStream);
        } catch (IOException e) {
            logger.error("create shell connect failed, error {}", e);
            throw new CustomException(48322214L);
        }

    }

    private ClientSession createMinaSession(String user, String host, int port, String pwd) {
        return MinaSshUtil.createMinaSession(user, host, port, pwd);
    }

    private void checkLoginParam() {
        // Only a null login name is rejected, with error 1; an empty string passes.
        Optional.ofNullable(target.getLoginName())
                .orElseThrow(() -> new CustomException(1L, "ssh must have a login name when open the shell"));

        // Each prompt is required only when its feature is enabled.
        if (target.isAutoLogin()) {
            Optional.ofNullable(target.getLoginPrompt())
                    .orElseThrow(() -> new CustomException("loginPrompt can't be null when autoLogin"));
        }

        if (target.isAutoSu()) {
            Optional.ofNullable(target.getSuPrompt())
                    .orElseThrow(() -> new CustomException("suPrompt can't be null when autoSU"));
        }
    }

    private void autoLogin(Shell shell) {
        // Optionally sends an empty string first, before waiting for the login prompt.
        if (target.isInitialCr()) {
            shell.send("");
        }
        // Only waits for the prompt; no password is sent here, because the session itself already
        // authenticated.
        shell.expect(target.getLoginPrompt(), LOGIN_TIME_OUT);
    }

    private void autoSu(Shell shell) {
        // A null su name defaults to root.
        String suName = target.getSuName() == null ? "root" : target.getSuName();
        String suCommand;
        if (target.isSuWithLoginShell()) {
            // Forces LANG=en_US so that su's prompts match the English patterns used below.
            suCommand = "export LANG=en_US;su - " + suName;
        } else {
            suCommand = "export LANG=en_US;su " + suName;
        }
        shell.send(suCommand);
        // Matches "Password:" as well as "password:", since the leading letter is left out of the
        // pattern.
        CommandResult commandResult = shell.expect(".*assword.*:", LOGIN_TIME_OUT);

        // Root gets the root password; any other target gets the su password.
        if (suName.equals("root")) {
            logger.info("for root password.");
            shell.send(target.getRootPassword());
        }

        // For any su target other than root, the su password is sent.
        if (!suName.equals("root")) {
            logger.info("for loginuser password.");
            shell.send(target.getSuPassword());
        }

        // The su prompt is joined unescaped into this regex alternation, so any regex characters
        // in it act as regex. Whichever alternative matches first ends the wait.
        commandResult = shell.expect(target.getSuPrompt() + "|assword|This incident|Permission denied",
            LOGIN_TIME_OUT);
        logger.info("{}|assword", target.getSuPrompt());

        // The checks run in order, and each one throws, so the first marker found decides the
        // error.
        if (commandResult.getCommandResult().contains("assword")) {
            logger.error("su " + suName + " error , wrong password!");
            throwConnectException(target.getHost());
        }
        if (commandResult.getCommandResult().contains("This incident")) {
            logger.error("loginuser need change.");
            // Both "This incident" and "Permission denied" also set the InstallServers sudo-root
            // flag to true before throwing.
            InstallServers.setHasSudoRootPermission(true);
            throwConnectException(target.getHost());
        }
        if (commandResult.getCommandResult().contains("Permission denied")) {
            logger.error("su: Permission denied.");
            InstallServers.setHasSudoRootPermission(true);
            throwConnectException(target.getHost());
        }
    }

    private void autoSudo(Shell shell) {
        String suName = target.getSuName() == null ? "root" : target.getSuName();
        String suCommand;
        if (target.isSuWithLoginShell()) {
            suCommand = "export LANG=en_US;sudo su - " + suName;
        } else {
            suCommand = "export LANG=en_US;sudo su " + suName;
        }
        shell.send(suCommand);
        // Unlike autoSu, this pattern is lowercase "password", and the match is case-sensitive.
        CommandResult commandResult = shell.expect(".*password.*:", LOGIN_TIME_OUT);

        // The prompt text picks the password: "for root" sends the root password, and a prompt
        // naming the login user (for example "password for admin:") sends the su password. The two
        // checks are independent, so both can fire.
        if (commandResult.getCommandResult().contains("for root")) {
            logger.info("Need to enter root password for verification");
            shell.send(target.getRootPassword());
        }

        if (commandResult.getCommandResult().contains(target.getLoginName())) {
            logger.info("Need to enter loginuser password for verification");
            shell.send(target.getSuPassword());
        }

        // Unlike autoSu, this wait has no "Permission denied" alternative.
        commandResult = shell.expect(target.getSuPrompt() + "|assword|This incident", LOGIN_TIME_OUT);
        logger.info("su - success prompt is [{}]", target.getSuPrompt());
        if (commandResult.getCommandResult().contains("assword")) {
            logger.error("su " + suName + " error , wrong password!");
            throwConnectException(target.getHost());
        }
        if (commandResult.getCommandResult().contains("This incident")) {
            logger.error("loginuser need change.");
            InstallServers.setHasSudoRootPermission(true);
            throwConnectException(target.getHost());
        }
    }

    private void throwConnectException(String ip) {
        String reason =
            ErrorMessageManager.getInstance().getErrorMessage(1000059L).getReason();
        throw new CustomException(ip, reason.replace("{0}", ip), 1000059L);
    }

    /**
     * Plain holder that the SshDriver constructor reads once; changing a Param afterwards does not
     * affect an existing driver.
     */
    public static class Param {
        private String host;
        private String loginName;
        private String loginPassword;
        private String rootPassword;
        private String shellPrompt;
        private Properties properties;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getLoginName() {
            return loginName;
        }

        public void setLoginName(String loginName) {
            this.loginName = loginName;
        }

        public String getLoginPassword() {
            return loginPassword;
        }

        public void setLoginPassword(String loginPassword) {
            this.loginPassword = loginPassword;
        }

        public String getRootPassword() {
            return rootPassword;
        }

        public void setRootPassword(String rootPassword) {
            this.rootPassword = rootPassword;
        }

        public String getShellPrompt() {
            return shellPrompt;
        }

        public void setShellPrompt(String shellPrompt) {
            this.shellPrompt = shellPrompt;
        }

        public Properties getProperties() {
            return properties;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }
    }
}
