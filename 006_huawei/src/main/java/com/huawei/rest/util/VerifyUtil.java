/*
 * Static checks of request values, plus two validators of storage JSON replies. Each validator
 * logs the failure and throws RestException. responseCheck expects a nested result object that
 * carries a code, while resultCheck expects a top-level numeric result with errorCode and
 * description beside it.
 */
package com.huawei.rest.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.exception.RestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks of request values and of storage replies.
 */
public class VerifyUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(VerifyUtil.class);

    private VerifyUtil() {
    }

    /**
     * Null, or an empty string.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Only CharSequence values can be empty here; any other non-null object, such as an empty
        // list, counts as not empty.
        return obj instanceof CharSequence && ((CharSequence) obj).length() == 0;
    }

    public static boolean isMatchRegx(String value, String regex) {
        // String.matches needs the whole value to match, so a partial match fails; a null value
        // never matches.
        return value != null && value.matches(regex);
    }

    /**
     * /api/v2 replies: "result" is an object whose "code" must be 0.
     */
    public static void responseCheck(JSONObject response) {
        // A missing reply, or a result that is not an object (such as the plain number of a
        // /dsware reply), ends in the generic error.
        if (response == null || !(response.get("result") instanceof JSONObject)) {
            LOGGER.error("response do not contains result!");
            throw new RestException("Server Inner Error.");
        }
        JSONObject result = response.getJSONObject("result");
        if (!result.containsKey("code")) {
            LOGGER.error("response do not contains code!");
            throw new RestException("Server Inner Error.");
        }
        // fastjson's getIntValue gives 0 for a code whose value is null, so such a reply passes as
        // success.
        int code = result.getIntValue("code");
        if (code != 0) {
            LOGGER.error("response error, code is:{}, description is:{}", code, result.getString("description"));
            throw new RestException(result.getString("description"));
        }
    }

    /**
     * /dsware replies: "result" is a number that must be 0; errorCode and description sit beside
     * it.
     */
    public static void resultCheck(JSONObject response) {
        if (response == null || !response.containsKey("result")) {
            LOGGER.error("response do not contains result!");
            throw new RestException("Server Inner Error.");
        }
        // Only the description becomes the exception message; errorCode is just logged. For
        // example, {"result":1,"errorCode":"5","description":"x"} logs 5 and throws with message
        // x.
        int result = response.getIntValue("result");
        if (result != 0) {
            LOGGER.error("response error, code is:{}, description is:{}", response.getString("errorCode"),
                response.getString("description"));
            throw new RestException(response.getString("description"));
        }
    }
}
