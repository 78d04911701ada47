package com.huawei.dm.tools.expect;

/**
 * Ssh Shell interface
 */
public interface Shell {
    /**
     * Send a message
     *
     * @param sendValue message
     */
    void send(String sendValue);

    /**
     * Execute command default timeout time
     *
     * @param sendValue message
     * @return command result
     */
    CommandResult execute(String sendValue);

    /**
     * Execute command custom timeout time
     *
     * @param sendValue message
     * @param timeout   timeout (seconds)
     * @return command result
     */
    CommandResult execute(String sendValue, int timeout);

    /**
     * Listens for data in an shell , default timeout time
     *
     * @param regex regex
     * @return command result
     */
    CommandResult expect(String regex);

    /**
     * Listens for data in an shell , custom timeout time
     *
     * @param regex   regex
     * @param timeout timeout
     * @return command result
     */
    CommandResult expect(String regex, int timeout);

    /**
     * Closes and destroys the shell
     */
    void close();

    /**
     * get default timeout time
     *
     * @return command timeout
     */
    int getCommandTimeout();

    /**
     * set defalt timeout time
     *
     * @param commandTimeout timeout
     */
    void setCommandTimeout(int commandTimeout);
}
