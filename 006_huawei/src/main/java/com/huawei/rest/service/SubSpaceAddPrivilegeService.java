/*
 * Declares one operation that takes a SubSpaceAddPrivilegeRequset, spelled as it stands, and
 * returns a CommonResponse.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.SubSpaceAddPrivilegeRequset;

public interface SubSpaceAddPrivilegeService {

    CommonResponse subSpaceAddPrivilege(SubSpaceAddPrivilegeRequset setSubSpaceRequset);
}
