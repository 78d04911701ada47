/*
 * All three codes are "500", so they differ only by name.
 */
package com.huawei.restagent.constant;

/**
 * <异常码> 
 */
public interface ExceptionCode
{
    String INTERNAL = "500";
    
    String SEND_TIMEOUT_ERROR = "500";
    
    String SEND_REQUEST_ERROR = "500";
}
