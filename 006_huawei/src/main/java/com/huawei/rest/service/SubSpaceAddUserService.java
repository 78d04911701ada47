/*
 * Declares one operation that takes a SubSpaceAddUserRequest and returns a CommonResponse.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddUserRequest;

public interface SubSpaceAddUserService {

    CommonResponse subSpaceAddUser(SubSpaceAddUserRequest subSpaceAddUserRequest);
}
