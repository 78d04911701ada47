/*
 * Handles POST /authorize: it stores the posted AuthBean in the HTTP session under "authInfo" when
 * both its username and password are non-empty, then calls SystemTokenManager.generateToken with
 * those credentials, and returns no body.
 */
package com.huawei.restagent.controller;

import com.huawei.restagent.bean.domain.AuthBean;
import com.huawei.restagent.communication.SystemTokenManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/authorize")
public class AuthorizeController
{

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public void authorize(HttpServletRequest request, @RequestBody AuthBean auth)
    {
        if (null != auth)
        {
            if (StringUtils.isNotEmpty(auth.getUsername())
                && StringUtils.isNotEmpty(auth.getPassword()))
            {
                /* 记录session */
                request.getSession().setAttribute("authInfo", auth);
            }
        }

        /** 生成系统Token */
        SystemTokenManager.generateToken(auth.getUsername(), auth.getPassword());
    }

}
