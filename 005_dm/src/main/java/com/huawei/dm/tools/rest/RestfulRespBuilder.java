/*
 * Holds a payload together with a code, description and suggestion for an operator's reply. The
 * static factories build the object and log it: error(...) leaves data null and uses the given
 * code, while success(...) uses code "0", so callers tell outcomes apart by code.
 */
package com.huawei.dm.tools.rest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A builder class for building rest response data body.
 * 
 */
public class RestfulRespBuilder {
    private static final Logger LOG = LogManager.getLogger(RestfulRespBuilder.class);

    private Object data;

    private Result result;

    public RestfulRespBuilder() {

    }

    public RestfulRespBuilder(final Object data, final Result result) {
        this.data = data;
        this.result = result;
    }

    /**
     * The empty-string defaults never survive, because the only constructor assigns all three
     * fields, so factories that pass null leave description or suggestion null.
     */
    public static class Result {
        private String code;

        private String description = "";

        private String suggestion = "";

        public Result(String code, String description, String suggestion) {
            this.code = code;
            this.description = description;
            this.suggestion = suggestion;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getSuggestion() {
            return suggestion;
        }

        public void setSuggestion(String suggestion) {
            this.suggestion = suggestion;
        }
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Logs at error level with all three values and returns a reply with no data.
     */
    public static RestfulRespBuilder error(String errorCode, String description, String suggestion) {
        LOG.error("RestfulRespBuilder errorCode: [{}], description: [{}], suggestion: [{}]", errorCode, description,
                suggestion);
        return new RestfulRespBuilder(null, new Result(errorCode, description, suggestion));
    }

    public static RestfulRespBuilder error(String errorCode, String description) {
        LOG.error("RestfulRespBuilder errorCode: [{}], description: [{}]", errorCode, description);
        return new RestfulRespBuilder(null, new Result(errorCode, description, null));
    }

    public static RestfulRespBuilder error(String errorCode) {
        LOG.error("RestfulRespBuilder errorCode: [{}]", errorCode);
        return new RestfulRespBuilder(null, new Result(errorCode, null, null));
    }

    /**
     * Logs the payload at info level through its toString, so large payloads end up in the log in
     * full.
     */
    public static RestfulRespBuilder success(Object data) {
        LOG.info("RestfulRespBuilder success, data: [{}]", data);
        return new RestfulRespBuilder(data, new Result("0", null, null));
    }

    public static RestfulRespBuilder success(Object data, String description) {
        LOG.info("RestfulRespBuilder success, data: [{}], description: [{}]", data, description);
        return new RestfulRespBuilder(data, new Result("0", description, null));
    }

    /**
     * Unlike the other factories, this one logs nothing.
     */
    public static RestfulRespBuilder success() {
        return new RestfulRespBuilder(null, new Result("0", null, null));
    }

}
