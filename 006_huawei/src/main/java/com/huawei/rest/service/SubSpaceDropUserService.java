/*
 * Declares one operation that takes the raw request body text and returns a CommonResponse.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;

public interface SubSpaceDropUserService {

    CommonResponse subSpaceDropUser(String reqBody);
}
