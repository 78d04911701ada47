/*
 * Declares CIFS user group operations: adding takes a typed request, while querying and deleting
 * take the raw request body. Each returns a CommonResponse or throws RestException.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.CIFSUserGroupAddRequest;

public interface CIFSUserGroupService {

    CommonResponse addCIFSUserGroup(CIFSUserGroupAddRequest cifsUserGroupAddRequest) throws RestException;

    CommonResponse queryCIFSUserGroups(String requestBody) throws RestException;

    CommonResponse deleteCIFSUserGroup(String requestBody) throws RestException;
}
