/*
 * Declares a service interface with no methods, so implementers gain no operations from it.
 */
package com.huawei.rest.service;

public interface AuthService {
}
