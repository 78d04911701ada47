package com.huawei.dm.tools;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class asking one copy of the built Tomcat (DmTomcat), started before its tests and
 * stopped after them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class WithDmTomcat {
    @TempDir
    protected static Path tmp;

    protected DmTomcat dm;

    @BeforeAll
    protected void startTomcat() throws Exception {
        // No template or step files are laid out here. Tomcat starts with what the copy holds.
        dm = new DmTomcat(tmp);
        dm.start();
    }

    @AfterAll
    protected void stopTomcat() throws Exception {
        dm.stop();
    }
}
