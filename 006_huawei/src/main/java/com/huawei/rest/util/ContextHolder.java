/*
 * A process-wide singleton that holds one ApplicationContext for code Spring does not create.
 * Until setApplicationContext is called, getApplicationContext returns null.
 */
package com.huawei.rest.util;

import org.springframework.context.ApplicationContext;

/**
 * Holds the running application context for code outside Spring injection.
 */
public class ContextHolder {
    private static final ContextHolder INSTANCE = new ContextHolder();

    /**
     * Volatile, so a context set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile ApplicationContext applicationContext;

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
