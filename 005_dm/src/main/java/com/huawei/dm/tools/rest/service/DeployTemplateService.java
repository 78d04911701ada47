package com.huawei.dm.tools.rest.service;

import com.huawei.dm.tools.exception.CustomException;

/**
 * Reads the uploaded LLD template (deployment template) into the application context.
 */
public class DeployTemplateService {
    /**
     * parse the template.
     *
     * @param dir template directory
     * @param fileName template file name
     * @param isPreinstall whether the nodes are production preinstalled
     */
    public void parseTemplate(String dir, String fileName, boolean isPreinstall) {
        throw new CustomException("Parsing the deployment template is not available yet; "
            + "the job 'the deployment template' fills it in.");
    }
}
