package com.huawei.dm.tools.expect;

import com.huawei.dm.tools.exception.CustomException;

/**
 * Command result object
 */
public class CommandResult {
    /**
     * input command
     */
    private final String command;

    /**
     * return command value
     */
    private final String commandResult;

    /**
     * exit code
     */
    private final Integer exitCode;

    /**
     * Command result construction
     *
     * @param command       input command
     * @param commandResult return command value
     * @param exitCode      exit code
     */
    public CommandResult(String command, String commandResult, Integer exitCode) {
        this.command = command;
        this.commandResult = commandResult;
        this.exitCode = exitCode;
    }

    /**
     * Command result construction
     *
     * @param command       input command
     * @param commandResult return command value
     */
    public CommandResult(String command, String commandResult) {
        // A result built without an exit code counts as success, with code 0.
        this(command, commandResult, 0);
    }

    /**
     * Command result construction
     *
     * @param command  input command
     * @param exitCode exit code
     */
    public CommandResult(String command, int exitCode) {
        // No output is stored, so getCommandResult() returns null.
        this(command, null, exitCode);
    }

    public String getCommand() {
        return command;
    }

    public String getCommandResult() {
        return commandResult;
    }

    /**
     * get SSH exit code
     *
     * @return exit code
     */
    public int getExitCode() {
        // The int getter cannot return null, so a missing code is thrown as an error instead of
        // being unboxed.
        if (exitCode == null) {
            throw new CustomException(50331651L, "exitCode is null");
        }
        return exitCode;
    }

}
