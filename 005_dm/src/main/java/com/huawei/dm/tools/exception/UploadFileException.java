/*
 * Checked exception that carries the details of a failed upload: a numeric error id, a description
 * kept apart from the Throwable message, an optional object being worked on, and a node-manager
 * IP. Each constructor fills a different subset of these, and only some pass text to the
 * superclass, so getMessage() and getErrorMessage() can differ. toString renders every field in
 * multi-line form.
 */
package com.huawei.dm.tools.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Exception when Upload file
 *
 */
public class UploadFileException extends Exception {
    private static final long serialVersionUID = -470502040117597105L;

    /**
     * Associated Object that was being operated on when the exception quots
     */
    private Object operationObject = null;

    /**
     * Starts empty, but the (long, Object) path passes null through the three-argument
     * constructor, so callers must allow for null.
     */
    private String errorMessage = "";

    /**
     * -1 means no error id was supplied; constructors taking only a message or a cause keep it.
     */
    private long errorId = -1;

    private String nodeMgrIp = "";

    public UploadFileException() {
        // default constructor

    }

    public UploadFileException(String errorMessage, Throwable t) {
        // Throwable(Throwable) builds the superclass message from the cause, so getMessage()
        // differs from errorMessage here.
        super(t);
        this.errorMessage = errorMessage;
    }

    public UploadFileException(long cErrorId, String errorMsg, Throwable t) {
        super(t);
        this.errorId = cErrorId;
        this.errorMessage = errorMsg;
    }

    public UploadFileException(long cErrorId, Throwable t) {
        super(t);
        this.errorId = cErrorId;
    }

    public UploadFileException(long errorID) {
        // The Object cast selects the (long, Object) overload; a bare null would resolve to the
        // more specific (long, Throwable) constructor instead.
        this(errorID, (Object) null);
    }

    public UploadFileException(long errorId, Object operationObject) {
        this(errorId, operationObject, null);
    }

    /**
     * Constructor
     */
    public UploadFileException(long errorID, Object operationObject, String errorMsg) {
        // No message or cause reaches the superclass, so getMessage() returns null and the text
        // lives only in errorMessage.
        super();
        this.operationObject = operationObject;
        this.errorMessage = errorMsg;
        this.errorId = errorID;
    }

    /**
     * Constructor
     *
     * @param errorMsg
     *            The error message
     */
    public UploadFileException(String errorMsg) {
        // The message is stored twice, and setErrorMessage later changes only the field copy.
        super(errorMsg);
        this.errorMessage = errorMsg;
    }

    /**
     * Constructor
     *
     */
    public UploadFileException(String errorMsg, long errorID) {
        super(errorMsg);
        this.errorMessage = errorMsg;
        this.errorId = errorID;
    }

    /**
     * Constructor
     *
     */
    public UploadFileException(String nodeMgrIp, String errorMsg, long errorID) {
        // Both leading parameters are Strings, so argument order matters: the IP comes first and
        // the message second.
        super(errorMsg);
        this.nodeMgrIp = nodeMgrIp;
        this.errorMessage = errorMsg;
        this.errorId = errorID;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Return the operationObject that was being operated on when the exception quots
     */
    public Object getOperationObject() {
        return operationObject;
    }

    /**
     * Set the operationObject that was being operated on when the exception quots
     */
    public void setOperationObject(Object operationObject) {
        this.operationObject = operationObject;
    }

    /**
     * Implements the ToString method
     *
     */
    @Override
    public String toString() {
        // appendSuper adds Throwable.toString (class name plus superclass message), followed by
        // the operation object, the error id and the description.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).appendSuper(super.toString())
                .append("Operation Object:", operationObject).append(",Error Code:", this.getErrorId())
                .append(",Description:", errorMessage).toString();
    }

    /**
     * Set the error message.
     */
    public void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    /**
     * Get the Error code.
     */
    public long getErrorId() {
        return errorId;
    }

    public List<String> getSuggestions() {
        // Returns a new, empty, mutable list on every call; no suggestions are ever stored.
        return new ArrayList<>();
    }

    public String getNodeMgrIp() {
        return nodeMgrIp;
    }

    public void setNodeMgrIp(String nodeMgrIp) {
        this.nodeMgrIp = nodeMgrIp;
    }
}
