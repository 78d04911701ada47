/*
 * Runs one command in an SSH shell channel that is already open and collects everything the shell
 * prints until the channel closes. The command is written first, then a loop polls the channel
 * output every 500 ms, appends each chunk to the result text, and hands the chunk to doWrite to
 * answer password prompts and to send to write an exit line on success or a known failure. The
 * returned CommandResult carries the command, the full console text and the channel's exit status.
 * The channel is supplied by the caller and is never closed here.
 */
package com.huawei.dm.tools.expect.thread;

import com.huawei.dm.tools.expect.CommandResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;

public class MinaCommandThread
        implements Callable<CommandResult> {
    private static final Logger logger = LogManager.getLogger(MinaCommandThread.class);

    /**
     * Each read takes at most 2048 bytes, so longer output arrives over several loop passes and is
     * joined in consoleResult.
     */
    private static final int CAPACITY = 2 * 1024;
    private static final int SLEEP_TIME = 500;  //500ms
    /**
     * Every line written to the shell ends with this carriage return, the code a terminal sends
     * for Enter.
     */
    private static final String LINUX_LINE_SEPARATOR = "\r";
    private final String user;
    private final String pwd;
    private final String rootPwd;

    private final String command;

    private final ChannelShell channelShell;

    public MinaCommandThread(String user, String pwd, String rootPwd, String command, ChannelShell channelShell) {
        this.user = user;
        this.pwd = pwd;
        this.rootPwd = rootPwd;
        this.command = command;
        this.channelShell = channelShell;
    }

    @Override
    public CommandResult call()
            throws IOException {
        return interactiveStreamHandler(user, pwd, rootPwd, command, channelShell);
    }

    private CommandResult interactiveStreamHandler(String user, String pwd, String rootPwd, String command,
                                                     ChannelShell channelShell)
            throws IOException {
        CommandResult commandResult;
        try {
            commandResult = getCommandResult(user, pwd, rootPwd, command, channelShell);
        }
        finally {
            // Logged in finally so the message appears even when an IOException escapes
            // getCommandResult.
            logger.info("execute command finished");
        }
        return commandResult;
    }

    private CommandResult getCommandResult(String user, String pwd, String rootPwd, String command,
                                           ChannelShell channelShell)
            throws IOException {
        byte[] tmp = new byte[CAPACITY];
        StringBuilder consoleResult = new StringBuilder();
        // The inverted output stream reads what the remote shell prints, and the inverted input
        // stream writes to the shell's input.
        InputStream input = channelShell.getInvertedOut();
        OutputStream output = channelShell.getInvertedIn();
        output.write((command + LINUX_LINE_SEPARATOR).getBytes(Charset.defaultCharset()));
        output.flush();
        // The loop only ends when the channel reports CLOSED (MinaSshUtil closes a shell that is
        // still open after its timeout). An interrupt is logged but does not stop the loop.
        while (true) {
            if (input.available() > 0) {
                // Reading only after available() is positive keeps the read from waiting, and a
                // result of -1 is skipped by the check below.
                int readNum = input.read(tmp, 0, CAPACITY);
                if (readNum >= 0) {
                    String nextStr = new String(tmp, 0, readNum, Charset.defaultCharset());
                    consoleResult.append(nextStr);
                    // Example: a chunk "[sudo] password for admin:" with user "admin" contains
                    // "assword:", so doWrite sends rootPwd; pwd is sent only for text containing
                    // "for admin" but neither "for root" nor "assword:".
                    doWrite(user, pwd, rootPwd, output, nextStr);
                    // keep reading without waiting while the output needs no exit handling
                    if (!send(nextStr, output)) {
                        continue;
                    }
                }
            }
            // Once closed, any output still buffered is drained first so the returned text is
            // complete.
            if (channelShell.getChannelState().contains(ClientChannelEvent.CLOSED)) {
                if (input.available() > 0) {
                    continue;
                }
                int exitCode = channelShell.getExitStatus();
                return new CommandResult(command, consoleResult.toString(), Integer.valueOf(exitCode));
            }
            // Reached when no data was waiting, when send wrote an exit line, or when read
            // returned -1, so the loop waits 500 ms before polling again.
            try {
                TimeUnit.MILLISECONDS.sleep(SLEEP_TIME);
            }
            catch (InterruptedException e) {
                logger.error("Thread sleep is interrupted");
            }
        }
    }

    private void doWrite(String user, String pwd, String rootPwd, OutputStream outputStream, String str)
            throws IOException {
        if (str.contains("for root")) {
            logger.info("Need to enter root password for verification");
            outputStream.write((rootPwd + LINUX_LINE_SEPARATOR).getBytes(Charset.defaultCharset()));
            outputStream.flush();
        }
        else if (str.contains("assword:")) {
            logger.info("Need to enter root password for verification");
            outputStream.write((rootPwd + LINUX_LINE_SEPARATOR).getBytes(Charset.defaultCharset()));
            outputStream.flush();
        }
        else if (str.contains("for " + user)) {
            logger.info("Need to enter {} password for verification", user);
            outputStream.write((pwd + LINUX_LINE_SEPARATOR).getBytes(Charset.defaultCharset()));
            outputStream.flush();
        }
        else {
            logger.warn("unknown command output.");
        }
    }

    private boolean send(String str, OutputStream outputStream)
            throws IOException {
        // The last condition skips a chunk that merely echoes the typed "whoami;echo
        // SUCCESSFULLY_SWITCHED_TO_ROOT_USER", so only printed output with both "root" and the
        // marker counts.
        if (str.contains("root") && str.contains("SUCCESSFULLY_SWITCHED_TO_ROOT_USER") &&
                !str.contains("whoami;echo SUCCESSFULLY_SWITCHED_TO_ROOT_USER")) {
            logger.info("sudo su - root succeeded,executing command");
            // "exit $?" ends the shell with the status of its last command, which getExitStatus
            // then reports.
            sendExitInfo("exit $?", outputStream);
            return true;
        }
        // Each failure check writes "exit 1", so the shell exits with status 1; the success check
        // above runs first.
        if (str.contains("Permission denied")) {
            logger.error("Permission denied");
            sendExitInfo("exit 1", outputStream);
            return true;
        }

        if (str.contains("This incident")) {
            logger.error("Need to configure sudo permissions");
            sendExitInfo("exit 1", outputStream);
            return true;
        }

        if (str.contains("incorrect password")) {
            logger.error("wrong password");
            sendExitInfo("exit 1", outputStream);
            return true;
        }

        // False makes the caller's loop read again at once without sleeping.
        return false;
    }

    private void sendExitInfo(String exitInfo, OutputStream outputStream)
            throws IOException {
        // If the channel is no longer open, the exit line is dropped without error.
        if (channelShell.isOpen()) {
            outputStream.write((exitInfo + LINUX_LINE_SEPARATOR).getBytes(Charset.defaultCharset()));
            outputStream.flush();
        }
    }
}
