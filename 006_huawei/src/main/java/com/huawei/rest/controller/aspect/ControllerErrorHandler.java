/*
 * Turns exceptions thrown from controllers into a CommonResponse body holding a code and a
 * message. Spring picks the most specific matching handler. RestException keeps its own code and
 * message. RestConvertException gets code "-1" with its own message, or, when that is null, a
 * message looked up by its code. Any other exception gets code "-1" and "StatusError". Each
 * handler first logs the exception with its stack trace.
 */
package com.huawei.rest.controller.aspect;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.exception.RestConvertException;
import com.huawei.rest.model.exception.RestException;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class ControllerErrorHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ControllerErrorHandler.class);

    private final MessageSource resource;

    /**
     * The MessageSource is used only to fill in RestConvertException messages that are null.
     */
    @Autowired
    public ControllerErrorHandler(MessageSource resource) {
        this.resource = resource;
    }

    @ExceptionHandler(RestException.class)
    @ResponseBody
    public CommonResponse handleRestException(RestException exception) {
        LOGGER.error("rest exception", exception);
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setCode(exception.getCode());
        commonResponse.setMessage(exception.getMessage());
        return commonResponse;
    }

    @ExceptionHandler(RestConvertException.class)
    @ResponseBody
    public CommonResponse handleRestConvertException(RestConvertException exception) {
        LOGGER.error("rest convert exception", exception);
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setCode("-1");
        String message = exception.getMessage();
        // A null message is looked up by the exception's code in the English messages, falling
        // back to "server internal error" when there is no entry.
        if (message == null) {
            message = resource.getMessage(exception.getCode(), null, "server internal error", Locale.ENGLISH);
        }
        commonResponse.setMessage(message);
        return commonResponse;
    }

    /**
     * Catch-all handler: the client sees only "StatusError", and the exception's details go to the
     * log alone.
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public CommonResponse handleException(Exception exception) {
        LOGGER.error("exception", exception);
        CommonResponse commonResponse = new CommonResponse();
        commonResponse.setCode("-1");
        commonResponse.setMessage("StatusError");
        return commonResponse;
    }
}
