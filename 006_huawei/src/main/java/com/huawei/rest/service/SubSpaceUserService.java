/*
 * Declares sub-space user operations: change users from a typed request, fetch one user by name
 * and sub-space id, or fetch all users of a sub-space.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceUserRequest;

public interface SubSpaceUserService {

    CommonResponse alterSubSpaceUser(SubSpaceUserRequest subSpaceUserRequest);

    CommonResponse getSubSpaceUser(String name, String subSpaceId);

    CommonResponse getAllSubSpaceUser(String subSpaceId);
}
