/*
 * Registers an empty Spring service bean that implements AuthService.
 */
package com.huawei.rest.service.impl;

import com.huawei.rest.service.AuthService;

import org.springframework.stereotype.Service;

@Service
public class AuthServiceImpl implements AuthService {


}
