/*
 * Loads a Chinese and an English error catalog from XML into two maps keyed by the decimal text of
 * each error id, then turns a numeric error code into an ErrorMessage by picking one map from a
 * language string. The single instance is built when the class loads, and its constructor runs
 * init once. The getErrorMessage overloads differ only in where the language comes from: the
 * request's "language" header, then "Accept-Language", then ApplicationContext, or a string the
 * caller passes. verifyLanguage makes the final choice and returns a fresh empty ErrorMessage for
 * unknown codes, never null.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.utils.StreamUtils;
import com.huawei.dm.tools.utils.StringUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Management error information.
 */
public final class ErrorMessageManager { 
    private static final Logger LOGGER = LogManager.getLogger(ErrorMessageManager.class);

    private static String errorFileZh;

    private static String errorFileEn;

    /**
     * LOGGER is declared above this field, so it is already set when the constructor's init call
     * logs during class loading.
     */
    private static ErrorMessageManager instance = new ErrorMessageManager();

    /**
     * Keys are String.valueOf(id), and lookups use String.valueOf(long), so id 1000079 is stored
     * and found as "1000079"; a duplicate id in one file overwrites the earlier entry.
     */
    private Map<String, ErrorMessage> errorMsgZh = new HashMap<String, ErrorMessage>();

    private Map<String, ErrorMessage> errorMsgEn = new HashMap<String, ErrorMessage>();

    private Locale locale;

    private ErrorMessageManager() {
        locale = Locale.CHINESE;
        init();
    }

    /**
     * get ErrorMessageManager instance.
     *
     * @return ErrorMessageManager
     */
    public static ErrorMessageManager getInstance() {
        return instance;
    }

    /**
     * Initialize all error codes and error information.
     *
     */
    public void init() {

        try {
            // The classpath root goes through a URI so that escaped characters in the path are
            // decoded before "config/error_zh.xml" is appended.
            errorFileZh = ErrorMessageManager.class.getResource("/").toURI().getPath() + "config/error_zh.xml";
            errorFileEn = ErrorMessageManager.class.getResource("/").toURI().getPath() + "config/error_en.xml";
        } catch (Exception e) {
            // On failure the two path fields keep their previous values, which are null on the
            // first run.
            LOGGER.error("get path error {}", e);
        }
        File zhFile = new File(errorFileZh);
        File enFile = new File(errorFileEn);
        InputStream inputZh = null;
        InputStream inputEn = null;

        try {
            inputZh = new FileInputStream(zhFile);

            XStream stream = new XStream(new DomDriver("UTF-8"));
            // Default security plus allowTypes limits deserialization to the two catalog classes;
            // the aliases map the <root> and <error> elements onto them.
            XStream.setupDefaultSecurity(stream);
            stream.allowTypes(new Class[]{ErrorMessageList.class, ErrorMessage.class});
            stream.alias("root", ErrorMessageList.class);
            stream.alias("error", ErrorMessage.class);

            ErrorMessageList obj = (ErrorMessageList) stream.fromXML(inputZh);
            for (int i = 0; i < obj.getErrors().size(); i++) {
                ErrorMessage error = obj.getErrors().get(i);
                errorMsgZh.put(String.valueOf(error.getId()), error);
            }
            // The English file is opened only after the Chinese one has been parsed, so a missing
            // Chinese file leaves both maps unfilled.
            inputEn = new FileInputStream(enFile);

            obj = (ErrorMessageList) stream.fromXML(inputEn);
            for (int i = 0; i < obj.getErrors().size(); i++) {
                ErrorMessage error = obj.getErrors().get(i);
                errorMsgEn.put(String.valueOf(error.getId()), error);
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("file not found");
        } finally {
            // Either stream may still be null here if opening failed before it was assigned.
            StreamUtils.closeStreams(inputZh, inputEn);
        }
    }


    /**
     * Get the language in which error messages are displayed.
     *
     * @return Current language
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set the language in which error messages are displayed.
     *
     * @param locale Current language
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * obtain error message information based on the error code.
     *
     * @param errorCode error code
     * @return error message
     */
    public ErrorMessage getErrorMessage(long errorCode) {
        String languageString = ApplicationContext.getLanguage();
        return verifyLanguage(errorCode, languageString); 
    }

    /**
     * obtain error message information based on the error code.
     *
     * @param errorCode   error code
     * @param requestInfo  request
     * @return error message
     */
    public ErrorMessage getErrorMessage(long errorCode, RequestInfo requestInfo) {
        String languageString = null;

        if (requestInfo.getRequest() != null) {
            languageString = requestInfo.getRequest().getHeader("language");
            // The custom "language" header wins; "Accept-Language" is read only when it is blank.
            if (StringUtils.isNULLStr(languageString)) {
                languageString = requestInfo.getRequest().getHeader("Accept-Language");
            }
        }

        if (StringUtils.isNULLStr(languageString)) {
            languageString = ApplicationContext.getLanguage();
        }

        LOGGER.info("language:[{}]", languageString);
        return verifyLanguage(errorCode, languageString);
    }

    /**
     *  obtain error message information based on the error code.
     *
     * @param errorCode  error code
     * @param languageString language
     * @return error message
     */
    public ErrorMessage getErrorMessage(long errorCode, String languageString) {

        return verifyLanguage(errorCode, languageString);
    }

    private ErrorMessage verifyLanguage(long errorCode, String languageString) {
        // The match is case-sensitive: "zh-CN,zh;q=0.9" or a blank value selects Chinese, while
        // "ZH" or "en-US" selects English.
        if (StringUtils.isNULLStr(languageString) || languageString.contains("zh")) {
            if (errorMsgZh.get(String.valueOf(errorCode)) != null) {
                return errorMsgZh.get(String.valueOf(errorCode));
            } else {
                // A new empty ErrorMessage stands in for an unknown code, so callers need no null
                // check.
                return new ErrorMessage();
            }
        } else {
            if (errorMsgEn.get(String.valueOf(errorCode)) != null) {
                return errorMsgEn.get(String.valueOf(errorCode));
            } else {
                return new ErrorMessage();
            }
        }
    }
}
