/*
 * Contract for a connection exposing input and output byte streams, with open, close and activity
 * checks.
 */
package com.huawei.dm.tools.expect.driver;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

    void open();

    void close();

    OutputStream getOutputStream();

    InputStream getInputStream();

    boolean isActive();
}
