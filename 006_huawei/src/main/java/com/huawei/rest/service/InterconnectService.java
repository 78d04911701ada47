/*
 * Declares system-level operations that all return CommonResponse: setting and showing system and
 * node configuration, registering and unregistering the system, and adding or removing nodes by
 * IP.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.constant.Constant;

public interface InterconnectService {

    CommonResponse configSystem(String propertyName, String propertyValue);

    CommonResponse showSystemConfig();

    CommonResponse showAllNodeConfig();

    CommonResponse showNodeConfig(String nodeId);

    CommonResponse registerSystem();

    CommonResponse unregisterSystem();

    CommonResponse addNode(String nodeIp);

    CommonResponse deleteNode(String nodeIp);

    /**
     * propertyName is a Constant.NodeProperty, so only names that enum defines can be passed,
     * while configSystem accepts any string.
     */
    CommonResponse configNode(String nodeId, Constant.NodeProperty propertyName, String propertyValue);

}
