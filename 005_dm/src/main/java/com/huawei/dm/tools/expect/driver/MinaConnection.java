/*
 * Bundles the four handles of one open SSH shell (session, channel and its input and output
 * streams) so they travel together and can be released in one call.
 */
package com.huawei.dm.tools.expect.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.session.ClientSession;

public class MinaConnection {
    /**
     * LOG
     */
    private static final Logger logger = LogManager.getLogger(MinaConnection.class);

    private final OutputStream output;
    private final ClientChannel channel;
    private final ClientSession session;
    private final InputStream input;

    public MinaConnection(OutputStream output, ClientChannel channel, ClientSession session, InputStream input) {
        this.output = output;
        this.channel = channel;
        this.session = session;
        this.input = input;
    }

    /**
     * get OutputStream
     *
     * @return output stream
     */
    public OutputStream getOutput() {
        return output;
    }

    /**
     * get ClientChannel
     *
     * @return client channel
     */
    public ClientChannel getChannel() {
        return channel;
    }

    /**
     * get ClientSession
     *
     * @return session
     */
    public ClientSession getSession() {
        return session;
    }

    /**
     * get InputStream
     *
     * @return inputStream
     */
    public InputStream getInput() {
        return input;
    }

    /**
     * close
     */
    public void close() {
        // Closes the streams first, then the channel, then the session; an IOException at any step
        // ends the sequence there, and the error is logged rather than rethrown.
        try {
            output.close();
            input.close();
            channel.close();
            session.close();
        } catch (IOException e) {
            logger.error("close connection error, error : ", e);
        }
    }
}
