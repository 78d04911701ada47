/*
 * Loads precheck error messages from a Chinese and an English XML file under the classpath root's
 * config directory into two maps keyed by the error id's string form. This happens once, when the
 * eagerly created singleton is constructed. Callers look a message up by numeric code and a
 * language string, passed directly or read from request headers. The locale field is only stored
 * and returned; lookups never read it.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.utils.StreamUtils;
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

public final class PrecheckErrorMessageManager {
    private static final Logger LOGGER = LogManager
            .getLogger(PrecheckErrorMessageManager.class);

    private static String errorFileZh;

    private static String errorFileEn;

    /**
     * The constructor calls init, so both maps are filled when the class is first loaded.
     */
    private static PrecheckErrorMessageManager instance = new PrecheckErrorMessageManager();

    private Map<String, ErrorMessage> errorMsgZh = new HashMap<String, ErrorMessage>();

    private Map<String, ErrorMessage> errorMsgEn = new HashMap<String, ErrorMessage>();

    private Locale locale = Locale.CHINESE;

    private PrecheckErrorMessageManager() {
        init();
    }

    public static PrecheckErrorMessageManager getInstance() {
        return instance;
    }

    /**
     * Calling this again re-reads both files into the same maps: ids present again are
     * overwritten, but ids dropped from the files stay.
     */
    public void init() {

        try {

            // The path comes from the classpath root URL, so the config directory must sit beside
            // the compiled classes.
            errorFileZh = PrecheckErrorMessageManager.class.getResource("/")
                    .toURI().getPath() + "config/precheck_error_zh.xml";
            errorFileEn = PrecheckErrorMessageManager.class.getResource("/")
                    .toURI().getPath() + "config/precheck_error_en.xml";

        } catch (Exception e) {
            LOGGER.error("get path error {}", e);
        }

        File zhFile = new File(errorFileZh);
        File enFile = new File(errorFileEn);
        InputStream inputZh = null;
        InputStream inputEn = null;
        try {
            inputZh = new FileInputStream(zhFile);

            XStream stream = new XStream(new DomDriver());
            // Default security blocks deserializing arbitrary types, so only the two message
            // classes are allowed in.
            XStream.setupDefaultSecurity(stream);
            stream.allowTypes(new Class[] {ErrorMessageList.class, ErrorMessage.class });

            stream.alias("root", ErrorMessageList.class);
            stream.alias("error", ErrorMessage.class);

            ErrorMessageList obj = (ErrorMessageList) stream.fromXML(inputZh);
            for (int i = 0; i < obj.getErrors().size(); i++) {
                ErrorMessage error = obj.getErrors().get(i);
                // Keys use String.valueOf, matching verifyLanguage; id 1001 becomes "1001". A
                // duplicate id keeps the last entry.
                errorMsgZh.put(String.valueOf(error.getId()), error);
            }

            // The English file is only opened after the Chinese one parses, so a missing Chinese
            // file leaves both maps empty.
            inputEn = new FileInputStream(enFile);
            obj = (ErrorMessageList) stream.fromXML(inputEn);

            for (int i = 0; i < obj.getErrors().size(); i++) {
                ErrorMessage error = obj.getErrors().get(i);
                errorMsgEn.put(String.valueOf(error.getId()), error);
            }

        } catch (FileNotFoundException e) {
            LOGGER.error("file not found");

        } finally {
            // Either stream may still be null here if opening failed.
            StreamUtils.closeStreams(inputZh, inputEn);
        }

    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Get error detail info to show.
     *
     * @param errorCode
     *            The error code
     * @param requestInfo
     *            The request whose language headers give the i18n info
     * @return The error details info
     */
    public ErrorMessage getErrorMessage(long errorCode, RequestInfo requestInfo) {
        // The explicit "language" header takes precedence, and "Accept-Language" is used only when
        // it is absent.
        String languageString = requestInfo.getRequest().getHeader("language");
        if (languageString == null) {
            languageString = requestInfo.getRequest().getHeader("Accept-Language");
        }
        return verifyLanguage(errorCode, languageString);
    }

    public ErrorMessage getErrorMessage(long errorCode, String languageString) {

        return verifyLanguage(errorCode, languageString);
    }

    /**
     *
     * @param errorCode
     *            The error code
     * @param languageString
     *            The i18n info
     * @return The error details info
     */
    private ErrorMessage verifyLanguage(long errorCode, String languageString) {

        // A substring test: "zh-CN,zh;q=0.9" selects Chinese, while "en-US" or null selects
        // English. A code missing from the chosen map does not fall back to the other language.
        if (languageString != null && languageString.contains("zh")) {
            if (errorMsgZh.get(String.valueOf(errorCode)) != null) {
                return errorMsgZh.get(String.valueOf(errorCode));
            }
        } else {
            if (errorMsgEn.get(String.valueOf(errorCode)) != null) {
                return errorMsgEn.get(String.valueOf(errorCode));
            }
        }
        return new ErrorMessage();
    }

}
