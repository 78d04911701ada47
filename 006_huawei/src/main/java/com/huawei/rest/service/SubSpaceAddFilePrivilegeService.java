/*
 * Declares one operation that takes a SubSpaceAddFilePrivilegeRequest and returns the outcome as a
 * CommonResponse.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddFilePrivilegeRequest;

public interface SubSpaceAddFilePrivilegeService {

    CommonResponse subSpaceAddFilePrivilege(SubSpaceAddFilePrivilegeRequest subSpaceAddFilePrivilegeRequest);
}
