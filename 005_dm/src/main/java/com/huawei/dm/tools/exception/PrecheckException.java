package com.huawei.dm.tools.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * PrecheckException
 * 
 */
public class PrecheckException extends RuntimeException {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -470502890117597275L;

    /**
     * 操作对象
     */
    private Object operationObject = null;

    /**
     * 错误信息描述
     */
    private String errorMessage = "";

    /**
     * 错误ID
     */
    private long errorId = -1;

    private String nodeMgrIp = "";

    /**
     * 构造方法
     * 
     * @param message
     *            错误消息
     * @param cause
     *            异常对象
     */
    public PrecheckException(String message, Throwable cause) {
        // Only the cause is passed to super, so getMessage reflects the cause, while the given
        // message is held in errorMessage.
        super(cause);
        errorMessage = message;
    }

    /**
     * 构造方法
     * 
     * @param errorID
     *            错误ID
     * @param message
     *            错误消息
     * @param cause
     *            异常对象
     */
    public PrecheckException(long errorID, String message, Throwable cause) {
        super(cause);
        errorId = errorID;
        errorMessage = message;
    }

    /**
     * 构造方法
     * 
     * @param errorID
     *            错误ID
     * @param cause
     *            异常对象
     */
    public PrecheckException(long errorID, Throwable cause) {
        super(cause);
        errorId = errorID;
    }

    /**
     * 构造方法
     * 
     * @param errorID
     *            错误ID
     */
    public PrecheckException(long errorID) {
        // Delegates with a null operation object and a null message.
        this(errorID, (Object) null);
    }

    /**
     * 构造方法
     * 
     * @param errorId
     *            错误ID
     * @param operationObject
     *            操作对象
     */
    public PrecheckException(long errorId, Object operationObject) {
        this(errorId, operationObject, null);
    }

    /**
     * 构造方法
     * 
     * @param errorID
     *            错误ID
     * @param operationObject
     *            操作对象
     * @param errorMsg
     *            错误描述
     */
    public PrecheckException(long errorID, Object operationObject, String errorMsg) {
        // super() is implicit here, so getMessage is null and errorMessage may also be null.
        this.operationObject = operationObject;
        errorMessage = errorMsg;
        errorId = errorID;
    }

    /**
     * 构造方法
     * 
     * @param errorMsg
     *            错误消息
     */
    public PrecheckException(String errorMsg) {
        // The message fills both getMessage and errorMessage.
        super(errorMsg);
        errorMessage = errorMsg;
    }

    /**
     * 构造方法
     * 
     * @param errorMsg
     *            错误消息
     * @param errorID
     *            错误ID
     */
    public PrecheckException(String errorMsg, long errorID) {
        super(errorMsg);
        errorMessage = errorMsg;
        errorId = errorID;
    }

    /**
     * 构造方法
     * 
     * @param nodeMgrIp
     *            nodeMgrIp
     * @param errorMsg
     *            错误消息
     * @param errorID
     *            错误ID
     */
    public PrecheckException(String nodeMgrIp, String errorMsg, long errorID) {
        // The first argument is the node address; since both parameters are Strings, a swap
        // compiles silently.
        super(errorMsg);
        this.nodeMgrIp = nodeMgrIp;
        errorMessage = errorMsg;
        errorId = errorID;
    }

    /**
     * getErrorMessage 获取错误消息
     * 
     * @return errorMessage 错误消息
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * getOperationObject 获取操作对象
     * 
     * @return operationObject 操作对象
     */
    public Object getOperationObject() {
        return operationObject;
    }

    /**
     * setOperationObject 设置操作对象
     * 
     * @param operationObject
     *            操作对象
     */
    public void setOperationObject(Object operationObject) {
        this.operationObject = operationObject;
    }

    /**
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        // Output includes the super text, the operation object, the code (-1 when none was given)
        // and errorMessage, one item per line.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).appendSuper(super.toString())
                .append("Operation Object:", operationObject).append(",Error Code:", getErrorId())
                .append(",Description:", errorMessage).toString();
    }

    /**
     * setErrorMessage 设置错误消息
     * 
     * @param msg
     *            错误消息
     */
    public void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    /**
     * getErrorID 获取错误ID
     * 
     * @return errorId 错误ID
     */
    public long getErrorId() {
        // Default -1 when built from a message or cause alone.
        return errorId;
    }

    /**
     * 获得失败的原因
     * 
     * @return getErrorReason()
     */
    public String getErrorReason() {
        // Always an empty string here; subclasses may supply a reason.
        return "";
    }

    /**
     * 获得解决建议列表
     * 
     * @return getSuggestions()
     */
    public List<String> getSuggestions() {
        // A fresh empty list each call; anything added to it is not kept.
        return new ArrayList<String>();
    }


    /**
     * Empty unless set by the three-argument constructor or setNodeMgrIp.
     */
    public String getNodeMgrIp() {
        return nodeMgrIp;
    }


    public void setNodeMgrIp(String nodeMgrIp) {
        this.nodeMgrIp = nodeMgrIp;
    }

}
