/*
 * Checks that ExceptionHandleUtil.throwErrorCode throws a CustomException whose message,
 * suggestion, node IP and parameters come from the pre-check error table in the language the
 * request asks for. A fake request carries the two headers that choose the language. The first
 * case picks Chinese from Accept-Language alone. The second picks English from the language header
 * while Accept-Language is absent. PrecheckErrorMessageManager is also asked directly with no
 * language.
 */
package com.huawei.dm.tools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * Pre-check error reasons and suggestions by language, from the pre-check error files under config/
 * (the small ones of src/test/resources here).
 */
class ErrorMessageLookupTest {
    /**
     * Wraps a dynamic proxy of HttpServletRequest that answers getHeader from the map and null for
     * every other method, so either header can be left null to show which one decides the
     * language.
     */
    private static RequestInfo request(String language, String acceptLanguage) {
        Map<String, String> headers = new HashMap<>();
        headers.put("language", language);
        headers.put("Accept-Language", acceptLanguage);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
            ErrorMessageLookupTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> "getHeader".equals(method.getName()) ? headers.get((String) args[0]) : null);
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setRequest(request);
        return requestInfo;
    }

    @Test
    void precheckErrorCarriesTheMessageOfTheRequestLanguage() {
        CustomException zh = assertThrows(CustomException.class,
            () -> ExceptionHandleUtil.throwErrorCode("10.0.0.1", request(null, "zh-CN"), 48322111L));
        assertEquals(48322111L, zh.getErrorId());
        assertEquals("节点{0}未预安装。", zh.getErrorMessage());
        assertEquals("10.0.0.1", zh.getNodeMgrIp());

        // The overload with a String array puts its entries into getErrorParams, while the message
        // and suggestion keep their placeholder unfilled.
        CustomException en = assertThrows(CustomException.class,
            () -> ExceptionHandleUtil.throwErrorCode("10.0.0.1", new String[] {"8.1.0"}, request("en", null), 48322111L));
        assertEquals("Node {0} is not preinstalled.", en.getErrorMessage());
        assertEquals("Preinstall node {0}.", en.getSuggestion());
        assertEquals("8.1.0", en.getErrorParams().get(0));

        // pre-check messages fall back to English when the request names no language
        assertEquals("Node {0} is not preinstalled.",
            PrecheckErrorMessageManager.getInstance().getErrorMessage(48322111L, (String) null).getReason());
    }
}
