/*
 * Declares sub-space add, delete and modify. Adding takes a typed request, the other two take raw
 * body text, and modify also takes a user id.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddRequest;

public interface SubSpaceService {

    CommonResponse addSubSpace(SubSpaceAddRequest subSpaceAddRequest);

    CommonResponse deleteSubSpace(String reqBody);

    CommonResponse modifySubSpace(String reqBody, String userId1);
}
