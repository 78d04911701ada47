/*
 * Unchecked exception that carries an error code, message text, suggestion, node IP, an operation
 * object and message parameters beside the usual cause. The constructors differ in which of these
 * they fill and in what they hand to RuntimeException. The (String, long) and (String, String,
 * long) overloads are told apart only by argument order and count.
 */
package com.huawei.dm.tools.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 自定义异常
 */
public class CustomException extends RuntimeException {

    private static final long serialVersionUID = -470502040117597105L;

    private Object operationObject = null;
    private String errorMessage = "";
    private String errorSuggestion = "";
    /**
     * Stays -1 when no constructor supplies a code; no constant in ErrorCodeConstants is -1, so -1
     * still means "no code".
     */
    private long errorId = -1;
    private String nodeMgrIp = "";
    /**
     * Null unless built with the list constructor or set through setErrorParams.
     */
    private List<String> errorParams;

    /**
     * Only the cause reaches RuntimeException, so getMessage returns the cause's toString rather
     * than this message; the text is kept for getErrorMessage alone.
     */
    public CustomException(String message, Throwable cause) {
        super(cause);
        this.errorMessage = message;
    }

    public CustomException(long errorID, String message, Throwable cause) {
        super(cause);
        this.errorId = errorID;
        this.errorMessage = message;
    }

    public CustomException(long errorID, Throwable cause) {
        super(cause);
        this.errorId = errorID;
    }

    public CustomException(long errorID) {
        // Delegates to the three-argument constructor with a null message, so errorMessage ends up
        // null in place of its "" default.
        this(errorID, (Object) null);
    }

    public CustomException(long errorID, List<String> errorParams) {
        this(errorID);
        this.errorParams = errorParams;
    }


    public CustomException(long errorId, Object operationObject) {
        this(errorId, operationObject, null);
    }

    /**
     * Calls no RuntimeException constructor with arguments, so getMessage and getCause both return
     * null here.
     */
    public CustomException(long errorID, Object operationObject, String errorMsg) {
        this.operationObject = operationObject;
        this.errorMessage = errorMsg;
        this.errorId = errorID;
    }

    public CustomException(String errorMsg) {
        super(errorMsg);
        this.errorMessage = errorMsg;
    }

    public CustomException(String errorMsg, long errorID) {
        super(errorMsg);
        this.errorMessage = errorMsg;
        this.errorId = errorID;
    }

    //构造自定义错误码和错误信息时使用
    public CustomException(long errorID, String errorMsg, String errorSuggestion) {
        super(errorMsg);
        this.errorId = errorID;
        this.errorMessage = errorMsg;
        this.errorSuggestion = errorSuggestion;
    }

    public CustomException(String nodeMgrIp, String errorMsg, long errorID) {
        super(errorMsg);
        this.nodeMgrIp = nodeMgrIp;
        this.errorMessage = errorMsg;
        this.errorId = errorID;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the operationObject
     */
    public Object getOperationObject() {
        return operationObject;
    }

    /**
     * @param operationObject the operationObject to set
     */
    public void setOperationObject(Object operationObject) {
        this.operationObject = operationObject;
    }

    @Override
    public String toString() {
        // Prints the superclass text (class name and message), the operation object, the code and
        // the description, but not the suggestion, the node IP or the parameters.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).appendSuper(super.toString())
                .append("Operation Object:", operationObject).append(",Error Code:", getErrorId())
                .append(",Description:", errorMessage).toString();
    }

    public void setErrorMessage(String msg) {
        this.errorMessage = msg;
    }

    public long getErrorId() {
        return errorId;
    }

    /**
     * Always returns "", whatever the exception holds.
     */
    public String getErrorReason() {
        return "";
    }

    /**
     * Returns a new empty list on every call, whatever errorSuggestion holds.
     */
    public List<String> getSuggestions() {
        return new ArrayList<>();
    }

    public String getNodeMgrIp() {
        return nodeMgrIp;
    }

    public void setNodeMgrIp(String nodeMgrIp) {
        this.nodeMgrIp = nodeMgrIp;
    }

    public String getSuggestion() {
        return errorSuggestion;
    }

    public void setSuggestion(String errorSuggestion) {
        this.errorSuggestion = errorSuggestion;
    }

    public List<String> getErrorParams() {
        return errorParams;
    }

    public void setErrorParams(List<String> errorParams) {
        this.errorParams = errorParams;
    }
}
