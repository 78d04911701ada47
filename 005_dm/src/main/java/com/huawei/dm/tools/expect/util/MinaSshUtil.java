package com.huawei.dm.tools.expect.util;

import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.executor.DeployThreadExecutors;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.thread.MinaCommandThread;
import com.huawei.dm.tools.rest.ErrorMessageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.channel.PtyCapableChannelSession;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.fs.SftpFileSystem;

/**
 * Mina SSH Util
 *
 */
public class MinaSshUtil {

    private static final Logger LOGGER = LogManager.getLogger(MinaSshUtil.class);

    /**
     * Default SSH port
     */
    public static final int DEFAULT_PORT = 22;

    public static final int DEFAULT_COMMAND_TIMEOUT = 300; // 300秒的超时设置

    /**
     * 会话超时时间为30秒
     */
    private static final long TIME_OUT = 30000L;

    private static final int WAIT_TIME_MINUTE = 4;

    /**
     * 支持的加密算法
     */
    private static final List<String> CIPHERS = Collections.unmodifiableList(
            Arrays.asList("aes128-ctr", "aes192-ctr", "aes256-ctr", "chacha20-poly1305@openssh.com",
                    "aes128-gcm@openssh.com", "aes256-gcm@openssh.com"));

    /**
     * One client is shared by every caller. Sessions from createMinaSession all come from it, and
     * it is started lazily, not at class load.
     */
    private static SshClient client = SshClient.setUpDefaultClient();

    static {
        // The cipher list is set once, before any start, so every session offers only these
        // ciphers.
        client.setCipherFactoriesNames(CIPHERS);
    }

    /**
     * 创建 SshClient
     *
     * @return SshClient
     */
    public static SshClient createMinaClient() {
        // There is no lock around this check, so two threads calling at the same moment can both
        // see the client as not started.
        if (!client.isStarted()) {
            client.start();
        }
        return client;
    }

    /**
     * 获取 mina client
     *
     * @param host   服务器地址
     * @param userId 用户名
     * @param pwd    密码
     * @return mina client session
     */
    public static ClientSession getMinaSession(String userId, String host, String pwd) {
        return createMinaSession(userId, host, DEFAULT_PORT, pwd);
    }

    /**
     * 创建端口可指定的 mina client session
     *
     * @param userId 用户名
     * @param host   服务器地址
     * @param port   端口
     * @param pwd    密码
     * @return mina client session
     */
    public static ClientSession createMinaSession(String userId, String host, int port, String pwd) {
        client = createMinaClient();
        try {
            ConnectFuture connectFuture = client.connect(userId, host, port).verify();
            ClientSession session = connectFuture.getClientSession();
            session.addPasswordIdentity(pwd);
            session.auth().verify(TIME_OUT);
            return session;
        } catch (IOException e) {
            // This assumes the IOException has a message. A null message would throw
            // NullPointerException here.
            if (e.getMessage().contains("No more authentication")) {
                // Error 1000059 means password auth was rejected. Its reason text has a {0}
                // placeholder, which is filled with the host.
                String error = ErrorMessageManager.getInstance().getErrorMessage(1000059L).getReason();
                throw new CustomException(host, error.replace("{0}", host), 1000059L);
            }
            throw new CustomException(48322146L, e.getMessage(), e);
        }
    }

    /**
     * 创建 SFTP 文件系统
     *
     * @param session session
     * @return SFTP 文件系统
     */
    public static SftpFileSystem createSftpFileSystem(ClientSession session) {
        try {
            return SftpClientFactory.instance().createSftpFileSystem(session);
        } catch (IOException e) {
            LOGGER.error("create sftpFileSystem error, error : ", e);
            throw new CustomException(48322149L);
        }
    }

    /**
     * Mina ssh command, 以root用户登录执行
     *
     * @param host    服务器地址
     * @param cmd     执行的命令
     * @param rootPwd root密码
     * @return 执行结果
     */
    public static CommandResult executeCommand(String host, String cmd, String rootPwd) {
        // The session is always closed here. The inner call only borrows it.
        try (ClientSession session = MinaSshUtil.createMinaSession("root", host, DEFAULT_PORT, rootPwd)) {
            return executeCommand(session, cmd);
        } catch (IOException e) {
            LOGGER.error("mina ssh error:", e);
        }
        // The fallback result has an empty cmd and exit code -1. CustomException from session
        // creation is not caught and reaches the caller.
        return new CommandResult("", "", -1);
    }

    /**
     * mina ssh执行命令, 不通过交互模式, 有超时时间
     *
     * @param session 会话
     * @param cmd     执行的命令
     * @return 执行结果
     * @throws IOException IO异常
     * @throws CustomException 通道打开失败
     */
    public static CommandResult executeCommand(ClientSession session, String cmd) throws IOException,
            CustomException {
        LOGGER.info("Start execute {}", cmd);
        try (ChannelExec channelExec = session.createExecChannel(cmd)) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ByteArrayOutputStream errStream = new ByteArrayOutputStream();
            channelExec.setErr(errStream);
            channelExec.setOut(outStream);
            channelPtyConfig(channelExec);
            channelExec.open().verify(TIME_OUT);
            // verify can return while the channel is already closed. This check turns that case
            // into error 1000057 rather than a silent empty result.
            if (!channelExec.isOpen()) {
                LOGGER.error("open channelExec failed, the network is abnormal");
                throw new CustomException(1000057L);
            }
            // This waits for at most 300 s (300 * 1000 ms). On timeout it goes on without an
            // error, so the exit status may still be missing.
            channelExec.waitFor(Collections.singletonList(ClientChannelEvent.CLOSED), DEFAULT_COMMAND_TIMEOUT * 1000);
            // getExitStatus returns an Integer. If no exit status has arrived, exit code -1 is
            // used.
            Integer exitStatus = channelExec.getExitStatus();
            int exitCode = exitStatus == null ? -1 : exitStatus;

            String result = outStream.toString();
            String error = errStream.toString();

            // On success only stdout is returned. On failure stderr is returned, or stdout when
            // stderr is empty (a PTY merges stderr into stdout).
            if (exitCode == 0) {
                return new CommandResult(cmd, result, exitCode);
            } else {
                return new CommandResult(cmd, error.isEmpty() ? result : error, exitCode);
            }
        }
    }

    /**
     * mina ssh command, 以普通用户登录后切换到root用户执行
     *
     * @param host     服务器地址
     * @param cmd      执行的命令
     * @param user     user
     * @param pwd      用户密码
     * @param authCode root密码
     * @return 执行结果
     */
    public static CommandResult executeCommand(String host, String cmd, String user, String pwd, String authCode) {
        try (ClientSession session = createMinaSession(user, host, DEFAULT_PORT, pwd)) {
            // The whoami line and the marker echo run before cmd. This lets the output show
            // whether the switch to root worked.
            String command = "export LANG=en_US;" + "su - root -c " + "\"" + "whoami;" + "echo " + "SUCCESSFULLY_SWITCHED_TO_ROOT_USER" + ";" + cmd + "\"";
            CommandResult cmdResult = executeCommand(session, command, user, pwd, authCode);
            // If the plain su attempt fails, the same session tries sudo su once. The second
            // result is returned whatever its outcome.
            if (cmdResult.getExitCode() != 0) {
                command = "export LANG=en_US;" + "sudo su - root -c " + "\"" + "whoami;" + "echo " + "SUCCESSFULLY_SWITCHED_TO_ROOT_USER" + ";" + cmd + "\"";
                cmdResult = executeCommand(session, command, user, pwd, authCode);
            }
            return cmdResult;
        } catch (IOException e) {
            LOGGER.error("close session error, error : ", e);
        }
        return new CommandResult(cmd, "", -1);
    }

    /**
     * mina ssh执行命令, 用输入流输入文本
     * <p></p>
     * mina ssh使用shell输入root密码，切换到root用户执行命令
     *
     * @param session 会话
     * @param cmd     执行的命令
     * @param user    user
     * @return 执行结果
     */
    public static CommandResult executeCommand(ClientSession session, String cmd, String user, String pwd, String authCode) {
        CommandResult commandResult;
        try (ChannelShell channelShell = session.createShellChannel()) {
            channelPtyConfig(channelShell);
            channelShell.open().verify(TIME_OUT);
            MinaCommandThread minaCommandThread = new MinaCommandThread(user, pwd, authCode, cmd, channelShell);
            Future<CommandResult> future = DeployThreadExecutors.SHELL_SERVICE.submit(minaCommandThread);
            // Closing the shell is left to MinaCommandThread. A shell still open after
            // DEFAULT_COMMAND_TIMEOUT seconds (no exit was sent) is closed here, which ends the worker.
            if (channelShell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), DEFAULT_COMMAND_TIMEOUT * 1000L)
                    .contains(ClientChannelEvent.TIMEOUT)) {
                channelShell.close(true);
            }
            // After the shell closes, the worker gets up to 4 more minutes to produce its result.
            commandResult = future.get(WAIT_TIME_MINUTE, TimeUnit.MINUTES);
        } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
            // IO, execution, interrupt and timeout failures all become exit code -1 with no
            // output. The interrupt flag is not restored.
            commandResult = new CommandResult(cmd, -1);
            LOGGER.error("execute command {} failed, error {}", cmd, e);
        }
        return commandResult;
    }

    /**
     * 设置 channelPty 配置
     * 说明: 具体含义可查阅 PtyCapableChannelSession 的 Pty 同名方法注释
     *
     * @param channel Channel实例
     */
    public static <T extends PtyCapableChannelSession> void channelPtyConfig(T channel) {
        // A PTY is requested for both exec and shell channels. With a PTY, stderr may be merged
        // into stdout.
        channel.setUsePty(true);
        if (channel instanceof ChannelShell) {
            // Only shell channels get the vt220 terminal type. Exec channels keep the library
            // default.
            channel.setPtyType("vt220");
        }
        // The 4096-column width keeps long output lines from being wrapped by the remote terminal.
        channel.setPtyColumns(4096);
        channel.setPtyLines(50);
        channel.setPtyWidth(1280);
        channel.setPtyHeight(800);
    }
}
