/*
 * Characters used by SyncService.addFilterToUri to build query strings, plus two task status
 * words.
 */
package com.huawei.restagent.constant;

public interface CommonChar
{
    public static final String QUESTION_MARK="?";
    
    public static final String SLASH="/";
    
    public static final String EQUAL_SIGN="=";
    
    public static final String SEPARATOR="&";
    
    public static final String TASK_RUNING="running";
    
    public static final String TASK_FIELD="failed";
    
}
