package com.huawei.dm.tools.rest.handler;

import com.huawei.dm.tools.exception.CustomException;

/**
 * Handle RESTful job class
 */
public abstract class AbstractJobHandler {
    /**
     * do job
     *
     * @throws CustomException job exception
     */
    public abstract void doJob() throws CustomException;
}
