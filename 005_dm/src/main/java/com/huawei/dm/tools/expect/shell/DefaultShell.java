package com.huawei.dm.tools.expect.shell;

import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.expect.driver.MinaConnection;

/**
 * Interactive shell on a node over an SSH shell channel.
 */
public class DefaultShell implements Shell {
    private static final String NOT_YET = "Commands on nodes over SSH are not available yet; "
        + "the job 'nodes over SSH' fills them in.";

    private final MinaConnection connection;

    private int commandTimeout;

    public DefaultShell(MinaConnection connection, int commandTimeout) {
        this.connection = connection;
        this.commandTimeout = commandTimeout;
    }

    @Override
    public void send(String sendValue) {
        throw new CustomException(NOT_YET);
    }

    @Override
    public CommandResult execute(String sendValue) {
        throw new CustomException(NOT_YET);
    }

    @Override
    public CommandResult execute(String sendValue, int timeout) {
        throw new CustomException(NOT_YET);
    }

    @Override
    public CommandResult expect(String regex) {
        throw new CustomException(NOT_YET);
    }

    @Override
    public CommandResult expect(String regex, int timeout) {
        throw new CustomException(NOT_YET);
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
