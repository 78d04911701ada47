package com.huawei.dm.tools.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory whose threads are named after the pool: name prefix followed by a sequence number.
 */
public class ToolThreadFactory implements ThreadFactory {
    /**
     * Starts at 1 and counts atomically, so threads made at the same time still get distinct
     * names: prefix + "1", prefix + "2".
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String namePrefix;

    public ToolThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // No separator is added between the prefix and the number.
        return new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
    }
}
