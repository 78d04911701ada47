package com.huawei.dm.tools.common;

import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.ErrorCodeConstants;
import com.huawei.dm.tools.rest.ErrorMessage;
import com.huawei.dm.tools.rest.PrecheckErrorMessageManager;
import com.huawei.dm.tools.rest.RequestInfo;

import java.util.Arrays;
import java.util.Locale;

/**
 * Raises a pre-check error: reason and suggestion come from the pre-check error files in the
 * request's language; the node IP and the parameters fill the placeholders when the error is
 * answered ({0} the IP, {1} the standby IP, {2}... the parameters); the messages of the codes in
 * ErrorCodeConstants.errorCodeReplaceParam take the parameters for their %s placeholders here.
 */
public final class ExceptionHandleUtil {
    private ExceptionHandleUtil() {
    }

    /**
     * throw the pre-check error of a node.
     *
     * @param ip node IP, or several joined by ","
     * @param requestInfo request whose language the message is in
     * @param errorCode error code
     */
    public static void throwErrorCode(String ip, RequestInfo requestInfo, long errorCode) {
        throwErrorCode(ip, null, requestInfo, errorCode);
    }

    /**
     * throw the pre-check error of a node, with parameters for the message.
     *
     * @param ip node IP, or several joined by ","
     * @param params message parameters, may be null
     * @param requestInfo request whose language the message is in
     * @param errorCode error code
     */
    public static void throwErrorCode(String ip, String[] params, RequestInfo requestInfo, long errorCode) {
        ErrorMessage message = PrecheckErrorMessageManager.getInstance().getErrorMessage(errorCode, requestInfo);
        String reason = message.getReason();
        // these messages carry %s placeholders and are answered as they are, so they are filled here
        if (params != null && reason != null && ErrorCodeConstants.errorCodeReplaceParam.contains(errorCode)) {
            // Locale.ENGLISH keeps the formatting the same whatever the server's default locale
            // is. Extra parameters are ignored, but too few raise a
            // MissingFormatArgumentException.
            reason = String.format(Locale.ENGLISH, reason, (Object[]) params);
        }
        CustomException exception = new CustomException(ip, reason, errorCode);
        exception.setSuggestion(message.getSuggestion());
        // The parameters are kept even after being formatted into the reason, so {2} and later
        // placeholders can still be filled when the error is answered.
        if (params != null) {
            exception.setErrorParams(Arrays.asList(params));
        }
        throw exception;
    }
}
