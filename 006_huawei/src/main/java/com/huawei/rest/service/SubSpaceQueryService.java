/*
 * Declares one query operation that takes the raw request body text and returns a CommonResponse.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;

public interface SubSpaceQueryService {

    CommonResponse subSpaceQuery(String reqBody);
}
