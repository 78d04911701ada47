package com.huawei.dm.tools.rest.job;

import com.huawei.dm.tools.exception.CustomException;

/**
 * <p>Deployment job Interface</p>
 *
 */
public interface DeployJobInterface {

    /**
     * execute init
     */
    void doInit() throws CustomException;

    /**
     * <p>check whether login successful or not</p>
     *
     */
    void doCheckSession() throws CustomException;

    /**
     * <p>install software for different module</p>
     * @param url different action url for different module
     */
    void doInstallSoftware(String url) throws CustomException;
}
