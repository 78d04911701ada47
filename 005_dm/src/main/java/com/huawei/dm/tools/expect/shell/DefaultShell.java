package com.huawei.dm.tools.expect.shell;

import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.expect.driver.MinaConnection;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Interactive shell on a node over an SSH shell channel.
 */
public class DefaultShell implements Shell {
    private static final Logger LOGGER = LogManager.getLogger(DefaultShell.class);

    /**
     * A carriage return acts as the Enter key on the interactive shell.
     */
    private static final String LINUX_LINE_SEPARATOR = "\r";

    private static final int SLEEP_TIME = 50;

    /**
     * Read chunk size in chars. Longer output is taken over several passes of the read loop.
     */
    private static final int CAPACITY = 2 * 1024;

    /**
     * Error code when no end marker arrives but the channel is still open, meaning the command is
     * still running.
     */
    private static final long INSTALLING_TIMEOUT = 48322215L;

    /**
     * Error code when the channel is closed, or when writing to or reading from the shell fails.
     */
    private static final long CONECT_SHEEL_FAILD = 1000057L;

    /**
     * This counter is shared by all shells, so no two commands in this process use the same
     * marker.
     */
    private static final AtomicLong MARKER_ID = new AtomicLong();

    private final MinaConnection connection;

    private final Reader reader;

    /**
     * Output read from the node and not yet taken by an expect or execute.
     */
    private final StringBuilder buffer = new StringBuilder();

    private int commandTimeout;

    public DefaultShell(MinaConnection connection, int commandTimeout) {
        this.connection = connection;
        this.commandTimeout = commandTimeout;
        // Output is decoded with the local default charset, the same one send() uses to encode.
        this.reader = new InputStreamReader(connection.getInput(), Charset.defaultCharset());
    }

    @Override
    public void send(String sendValue) {
        try {
            connection.getOutput().write((sendValue + LINUX_LINE_SEPARATOR).getBytes(Charset.defaultCharset()));
            connection.getOutput().flush();
        } catch (IOException e) {
            LOGGER.error("send to shell failed, error : ", e);
            throw new CustomException(CONECT_SHEEL_FAILD, e);
        }
    }

    @Override
    public CommandResult execute(String sendValue) {
        return execute(sendValue, commandTimeout);
    }

    @Override
    public CommandResult execute(String sendValue, int timeout) {
        // The command runs between two markers that the shell prints; the echoed command line
        // holds them only in quoted form, so it never matches. The end marker carries $?.
        String marker = "__DM_" + MARKER_ID.incrementAndGet() + "_";
        String command = sendValue.trim();
        // A command ending in & or ; already ends its statement. Adding ";" would give "&;" or
        // ";;", both shell syntax errors.
        String separator = command.endsWith("&") || command.endsWith(";") ? " " : ";";
        // Example: with marker __DM_7_ and "ls", this sends echo __DM_7_'BEGIN__';ls; echo
        // __DM_7_'END'$?__ and the shell prints __DM_7_BEGIN__, the listing, then __DM_7_END0__.
        send("echo " + marker + "'BEGIN__';" + command + separator + " echo " + marker + "'END'$?__");
        // The lazy group 1 takes the output between the markers, without the line break after
        // BEGIN. Group 2 takes the exit status.
        Pattern end = Pattern.compile(Pattern.quote(marker + "BEGIN__") + "\\r?\\n?([\\s\\S]*?)"
            + Pattern.quote(marker + "END") + "(\\d+)__");
        String taken = waitFor(end, timeout);
        if (taken == null) {
            LOGGER.error("execute command [{}] got no end, channel open: {}", sendValue,
                connection.getChannel().isOpen());
            // If the channel is still open, the command is treated as timed out; if it is closed,
            // the connection is treated as lost.
            throw new CustomException(connection.getChannel().isOpen() ? INSTALLING_TIMEOUT : CONECT_SHEEL_FAILD);
        }
        Matcher matcher = end.matcher(taken);
        // This find always succeeds: taken is the buffer prefix ending at the first match of this
        // same pattern.
        matcher.find();
        return new CommandResult(sendValue, matcher.group(1), Integer.valueOf(matcher.group(2)));
    }

    @Override
    public CommandResult expect(String regex) {
        return expect(regex, commandTimeout);
    }

    @Override
    public CommandResult expect(String regex, int timeout) {
        // On a match the output up to the end of the match is returned; on a timeout everything
        // read so far is returned as it is, for the caller to judge.
        String taken = waitFor(Pattern.compile(regex), timeout);
        if (taken == null) {
            // On a timeout the whole buffer is taken, so stale output is not matched by the next
            // expect or execute.
            taken = buffer.toString();
            buffer.setLength(0);
        }
        return new CommandResult(regex, taken);
    }

    /**
     * Reads the node's output until the pattern is found in it; null when the timeout (seconds)
     * passes or the channel closes first. A match takes the output up to its end out of the
     * buffer and returns it.
     */
    private String waitFor(Pattern pattern, int timeout) {
        long endTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout);
        char[] chars = new char[CAPACITY];
        try {
            while (true) {
                Matcher matcher = pattern.matcher(buffer);
                if (matcher.find()) {
                    String taken = buffer.substring(0, matcher.end());
                    buffer.delete(0, matcher.end());
                    return taken;
                }
                // ready() keeps read() from blocking, so the deadline and channel state are
                // checked between chunks.
                if (reader.ready()) {
                    int readNum = reader.read(chars);
                    if (readNum > 0) {
                        buffer.append(chars, 0, readNum);
                    }
                    // The pattern is matched again before waiting, so a match is returned as soon
                    // as its text arrives.
                    continue;
                }
                // Buffered text has already been matched at this point, so output read before a
                // close still counts.
                if (!connection.getChannel().isOpen() || System.currentTimeMillis() > endTime) {
                    return null;
                }
                TimeUnit.MILLISECONDS.sleep(SLEEP_TIME);
            }
        } catch (IOException e) {
            LOGGER.error("read from shell failed, error : ", e);
            throw new CustomException(CONECT_SHEEL_FAILD, e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new CustomException(CONECT_SHEEL_FAILD, e);
        }
    }

    @Override
    public void close() {
        connection.close();
    }

    @Override
    public int getCommandTimeout() {
        return commandTimeout;
    }

    @Override
    public void setCommandTimeout(int commandTimeout) {
        this.commandTimeout = commandTimeout;
    }
}
