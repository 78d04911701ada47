package com.huawei.dm.tools.utils;

/**
 * <p>Title: TaskResult</p>
 */
public class TaskResult {
    
    /**
     * Constructor of TaskResult
     */
    public TaskResult() {
    
    }
    
    /**
     * Constructor of TaskResult
     * 
     * @param result result 
     */
    public TaskResult(Result result) {
        this.result = result;
    }
    
    /**
     * A result is FAILED until explicitly set, including when the no-arg constructor is used.
     */
    private Result result = Result.FAILED;
    
    private Object resultObject = null;
    
    /**
     * Result
     *
     */
    public enum Result {
        /** SUCCESS */
        SUCCESS, 
        /** FAILED */
        FAILED,
        /**
         * Must be handled wherever Result values are switched on, alongside SUCCESS, FAILED and
         * CANCELED.
         */
        SNFAILSAME,
        /** CANCELED */
        CANCELED;
    }
    
    /**
     * Get the result
     * 
     * @return result
     */
    public Result getResult() {
        return result;
    }
    
    /**
     * Set result
     * 
     * @param result result
     */
    public void setResult(Result result) {
        this.result = result;
    }
    
    /**
     * Get the result object
     * 
     * @return resultObject
     */
    public Object getResultObject() {
        return resultObject;
    }
    
    // errorLocaleDescription
    private String errorLocaleDescription = "";
    
    /**
     * Set result object
     * 
     * @param resultObject resultObject
     */
    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }
    
    /**
     * Set error Locale description
     * 
     * @param errorLocaleDescription errorLocaleDescription
     */
    public void setErrorLocaleDescription(String errorLocaleDescription) {
        this.errorLocaleDescription = errorLocaleDescription;
    }
    
    /**
     * Get error Locale description
     * 
     * @return errorLocaleDescription
     */
    public String getErrorLocaleDescription() {
        return errorLocaleDescription;
    }
    
    // errorId
    private String errorId;
    
    /**
     * Get error id
     * 
     * @return errorId
     */
    public String getErrorId() {
        return this.errorId;
    }
    
    /**
     * Set error Id
     * 
     * @param errorId errorId
     */
    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }
    
    // fingerPrint
    private String fingerPrint = null;
    
    public String getFingerPrint() {
        return fingerPrint;
    }
    
    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }
    
    // isNeedCertWarn
    private boolean isNeedCertWarn = false;
    
    public boolean isNeedCertWarn() {
        return isNeedCertWarn;
    }
    
    public void setNeedCertWarn(boolean isNeedCertWarn) {
        this.isNeedCertWarn = isNeedCertWarn;
    }

    private String toolName = "";

    /**
     * Get the tool name
     * 
     * @return toolName toolName
     */
    public String getToolName() {
        return toolName;
    }

    /**
     * Set the tool name
     * 
     * @param toolName toolName
     */
    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    private String errorMsgKey = "";

    public String getErrorMsgKey() {
        return errorMsgKey;
    }

    public void setErrorMsgKey(String errorMsgKey) {
        this.errorMsgKey = errorMsgKey;
    }

    private String errorMsgParams = "";

    public String getErrorMsgParams() {
        return errorMsgParams;
    }

    public void setErrorMsgParams(String errorMsgParams) {
        this.errorMsgParams = errorMsgParams;
    }

}
