package com.huawei.dm.tools.expect.driver;

import com.huawei.dm.tools.expect.Shell;

/**
 * the driver interface for the Shell
 *
 */
public interface ShellDriver {

    /**
     * get the instance of shell
     * @return
     */
    Shell open();

    /**
     * set host for shell
     * @param host
     */
    ShellDriver setHost(String host);

    /**
     * set port for shell
     * @param port
     */
    ShellDriver setPort(int port);

    /**
     * Setters return a ShellDriver so settings can be chained before open() returns the Shell.
     */
    ShellDriver setAutoLogin(String loginName, String loginPrompt, String loginPassword);

    /**
     * The su user, prompt and password are set together in one call.
     */
    ShellDriver setAutoSU(String suUser, String suPrompt, String suPassword);

    ShellDriver setCommandTimeout(int commandTimeout);

    /**
     * set arg sendInitialCR
     * @param sendInitialCR
     */
    ShellDriver setSendInitialCR(boolean sendInitialCR);
}
