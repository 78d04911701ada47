/*
 * Guards every public method of InterconnectController with a token check, but only when the
 * server.cli.auth.switch property is set. init reads the switch once after injection and stores it
 * in a flag. For each call, the around advice either proceeds at once, or reads the x-auth-token
 * header from the current request and passes it to StorageRestService.auth. The call proceeds only
 * when result.code in the reply is 0; in every other case it throws RestException("Permission
 * Deny").
 */
package com.huawei.rest.controller.aspect;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.service.StorageRestService;

import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * interconnect functions access control
 */
@Aspect
@Component
public class CliAuthAspect {
    private static final Logger log = LoggerFactory.getLogger(CliAuthAspect.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private StorageRestService storageRestService;

    /**
     * Written once in init and read on every intercepted request; volatile so request threads see
     * the value set at startup.
     */
    private volatile boolean isAuth;

    @PostConstruct
    public void init() {
        String authSwitch = applicationContext.getEnvironment()
            .getProperty("server.cli.auth.switch");
        // A missing, blank or "0" value turns checking off; any other value, such as "1", turns it
        // on.
        if (StringUtils.isBlank(authSwitch) || authSwitch.equals("0")) {
            log.info("server.cli.auth.switch is off");
            isAuth = false;
        } else {
            log.info("server.cli.auth.switch is on");
            isAuth = true;
        }
    }

    @Pointcut("execution(public * com.huawei.rest.controller.InterconnectController.*(..))")
    public void checkPermission() {
        log.info("checkPermission Pointcut");
    }

    @Around("checkPermission()")
    public Object exeuctedPermissionCheck(ProceedingJoinPoint joinPoint) throws Throwable {
        if (!isAuth) {
            log.info("[CliAuth]server.cli.auth is off");
            return joinPoint.proceed();
        }

        log.info("[CliAuth]server.cli.auth entered");
        HttpServletRequest httpRequest = getHttpServletRequest();
        String token = httpRequest.getHeader("x-auth-token");
        // A missing or whitespace-only header is refused before the storage service is called.
        if (StringUtils.isBlank(token)) {
            log.error("cannot get token from request");
            throw new RestException("Permission Deny");
        }
        JSONObject jsonObject = storageRestService.auth(token);
        JSONObject resultObj = jsonObject.getJSONObject("result");
        // The call goes ahead only on code 0; otherwise RestException is thrown, which
        // ControllerErrorHandler turns into a CommonResponse.
        int code = resultObj.getIntValue("code");
        log.info("check current session result {}", jsonObject);
        if (code == 0) {
            return joinPoint.proceed();
        } else {
            throw new RestException("Permission Deny");
        }

    }

    /**
     * Gets the request that Spring has bound to the current thread; requireNonNull throws
     * NullPointerException when there is no bound request, as on a thread outside request
     * handling.
     */
    private HttpServletRequest getHttpServletRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        return ((ServletRequestAttributes) Objects.requireNonNull(requestAttributes)).getRequest();
    }

}
