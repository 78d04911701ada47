/*
 * Guards the public methods of eight REST controllers with a request signature check, run as
 * AspectJ around-advice. init reads a switch property once at startup and stores it in isAuth.
 * When the switch is on, each intercepted call builds a canonical string in a fixed order: HTTP
 * method, a fixed version, the Date and StorageKeyID headers, configured path variables, the query
 * and then the body. That string is signed with the decrypted stored key and compared to the
 * Signature header. The Date header must be fresh, and the cluster must be registered unless
 * ClusterController is the target.
 */
package com.huawei.rest.controller.aspect;

import com.huawei.rest.controller.ClusterController;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.util.AuthUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class AuthenticationAspect {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationAspect.class);

    /**
     * Fifteen minutes, 15 * 60 * 1000 = 900000 ms, allowed either side of this server's clock.
     */
    private static final long MAX_DATE_SKEW_MILLIS = 15 * 60 * 1000L;

    @Autowired
    private ConfigService configService;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Volatile so a setAuth call from one thread is seen by request threads; the advice reads it
     * on every intercepted call.
     */
    private volatile boolean isAuth;

    /**
     * Runs once after injection; a blank value or exactly "0" turns checking off, and any other
     * value, even "false", turns it on.
     */
    @PostConstruct
    public void init() {
        String authSwitch = applicationContext.getEnvironment()
            .getProperty("server.signature.auth.switch");
        if (StringUtils.isBlank(authSwitch) || authSwitch.equals("0")) {
            log.info("server.signature.auth.switch is off");
            isAuth = false;
        } else {
            log.info("server.signature.auth.switch is on");
            isAuth = true;
        }
    }

    /**
     * Matches every public method of the listed controller classes; the advice below binds to this
     * method by its name, so renaming it breaks the binding.
     */
    @Pointcut("execution(public * com.huawei.rest.controller.CIFSUserGroupController.*(..)) " + "|| execution(public * " + "com" +
            ".huawei.rest.controller.ClusterController.*(..)) || execution(public * "
            + "com.huawei.rest.controller.DataUnitController.*(..)) || execution" + "(public * com.huawei.rest.controller.DiskQueryController" + ".*(..)) " +
            "|| execution(public * com.huawei.rest.controller.SubSpaceController.*(..)) || execution(public * com" +
            ".huawei.rest.controller.SubSpaceUserController.*(..)) || execution" + "(public * com.huawei.rest.controller" + ".SubSpaceAddFilePrivilegeController.*(..)) || execution(public * com.huawei.rest.controller" + ".SubSpaceAddPrivilegeController.*(..))")
    public void checkPermission() {
        log.info("checkPermission Pointcut");
    }

    @Around("checkPermission()")
    public Object exeuctedPermissionCheck(ProceedingJoinPoint joinPoint) throws Throwable {
        // With checking off, the call proceeds without the signature, date or registration checks.
        if (!isAuth) {
            log.info("[Permission Aspect]Permission Check is off");
            return joinPoint.proceed();
        }
        try {
            log.info("[Permission Aspect]PermissionCheck entered");
            HttpServletRequest httpRequest = getHttpServletRequest();
            String method = httpRequest.getMethod()
                .toUpperCase(Locale.ROOT);

            // For example, a POST with id 5 starts as "POST&version=4.0&date=<Date
            // header>&storagekeyid=5"; a missing header appends "null", and the client must build
            // the identical string.
            StringBuilder sb = new StringBuilder(method).append("&version=4.0")
                .append("&date=")
                .append(httpRequest.getHeader(HttpHeaders.DATE))
                .append("&storagekeyid=")
                .append(httpRequest.getHeader("StorageKeyID"));

            // path variables configured for this controller method
            getPathVaribleParam(joinPoint, sb);

            String queryParaString = httpRequest.getQueryString();
            // The query part is appended straight after the path variables, with no separator
            // added here, so the order path, query, body is part of the signed form.
            getQueryParam(joinPoint, sb, queryParaString);

            String requestBodyStr = IOUtils.toString(httpRequest.getReader());
            getBodyParam(joinPoint, sb, requestBodyStr);

            SystemConfig systemConfig = configService.getSystemConfig();
            // The stored key is fetched and decrypted on every call rather than held in this
            // class.
            String storageKey = AuthUtil.kmcDecrypt(systemConfig.getStorageKey());

            String encryptText = sb.toString();
            log.info("[Permission Aspect]Whole param string is assembled");
            String encrypt = AuthUtil.hmacSha1Encrypt(encryptText, storageKey);
            String signature = httpRequest.getHeader("Signature");
            log.info("[Permission Aspect]client: {}", signature);
            // The signed date must also be near this server's time, so a request replayed later fails.
            if (signature == null || !MessageDigest.isEqual(encrypt.getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8)) || !isRecent(httpRequest)) {
                throw new RestException("Permission Deny");
            }

            // Unless the cluster is registered, only ClusterController calls are allowed.
            checkClusterRegister(joinPoint);
            return joinPoint.proceed();

        } catch (RestException e) {
            throw e;
        }
    }

    /**
     * getDateHeader returns -1 when the header is absent, which date >= 0 rejects, and throws
     * IllegalArgumentException when it can't parse it; for example, with the server at 12:00:00, a
     * date of 11:46:00 passes and 11:44:00 fails.
     */
    private static boolean isRecent(HttpServletRequest httpRequest) {
        try {
            long date = httpRequest.getDateHeader(HttpHeaders.DATE);
            return date >= 0 && Math.abs(System.currentTimeMillis() - date) <= MAX_DATE_SKEW_MILLIS;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Compares the target's exact class, so only ClusterController itself bypasses the check; any
     * other controller needs the system switch to equal exactly "1".
     */
    private void checkClusterRegister(ProceedingJoinPoint joinPoint) {
        if (joinPoint.getTarget()
            .getClass()
            .equals(ClusterController.class)) {
            return;
        }
        SystemConfig systemConfig = configService.getSystemConfig();
        if (!"1".equals(systemConfig.getSystemSwitch())) {
            throw new RestException("cluster is not register");

        }

    }

    /**
     * Only a query starting with "datafrom" is unwrapped and re-serialized against the join point
     * before formatting; any other query is formatted as received, and an empty one adds nothing.
     */
    private void getQueryParam(ProceedingJoinPoint joinPoint, StringBuilder sb, String queryParaString)
        throws UnsupportedEncodingException {
        if (StringUtils.isEmpty(queryParaString)) {
            return;
        }
        String realQueryParaStr = queryParaString;

        if (queryParaString.startsWith("datafrom")) {

            realQueryParaStr = AuthUtil.getDataFromFromBeanString(queryParaString);
            realQueryParaStr = AuthUtil.reSerializeJsonString(joinPoint, realQueryParaStr);
        }

        sb.append(AuthUtil.formatJsonStr2EncryptString(realQueryParaStr));
    }

    /**
     * Unlike the query, the body is always re-serialized against the join point, whether or not it
     * carries the "datafrom" prefix.
     */
    private void getBodyParam(ProceedingJoinPoint joinPoint, StringBuilder sb, String queryParaString)
        throws UnsupportedEncodingException {
        if (StringUtils.isEmpty(queryParaString)) {
            return;
        }
        String realQueryParaStr = queryParaString;
        if (queryParaString.startsWith("datafrom")) {

            realQueryParaStr = AuthUtil.getDataFromFromBeanString(queryParaString);

        }
        realQueryParaStr = AuthUtil.reSerializeJsonString(joinPoint, realQueryParaStr);

        sb.append(AuthUtil.formatJsonStr2EncryptString(realQueryParaStr));
    }

    /**
     * The property for this class and method lists parameter names, comma separated; for example,
     * "clusterId,poolId" appends "&clusterId=7&poolId=3" in the listed order, not declaration
     * order. Listed names matching no parameter are skipped, and each matched argument must be
     * non-null, since toString is called on it.
     */
    private void getPathVaribleParam(ProceedingJoinPoint joinPoint, StringBuilder sb) {
        String className = joinPoint.getTarget()
            .getClass()
            .getName();
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        String methodName = methodSignature.getName();
        String[] params = methodSignature.getParameterNames();
        Object[] paramValues = joinPoint.getArgs();

        String paramOrderStr = AuthUtil.getParamFromEnvProperties(className, methodName);

        if (StringUtils.isBlank(paramOrderStr)) {
            return;
        }
        String[] orderField = StringUtils.split(paramOrderStr, ",");
        for (String filed : orderField) {
            for (int i = 0; i < params.length; i++) {
                if (StringUtils.equals(filed, params[i])) {
                    sb.append("&")
                        .append(filed)
                        .append("=")
                        .append(paramValues[i].toString());
                    break;
                }
            }
        }

    }

    /**
     * HttpHeaders.set keeps one value per name, and getHeader returns only the first value, so
     * repeated headers collapse to their first value.
     */
    private HttpHeaders copyHeader(HttpServletRequest request) {
        HttpHeaders header = new HttpHeaders();
        Enumeration<String> headerNames = request.getHeaderNames();

        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            header.set(name, request.getHeader(name));
        }
        return header;
    }

    private HttpServletRequest getHttpServletRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // requireNonNull throws when no request is bound to the current thread, as for a call made
        // outside request handling.
        return ((ServletRequestAttributes) Objects.requireNonNull(requestAttributes)).getRequest();
    }

    public boolean isAuth() {
        return isAuth;
    }

    /**
     * Overrides the startup value at runtime; the next intercepted call uses the new setting.
     */
    public void setAuth(boolean auth) {
        isAuth = auth;
    }
}
