/*
 * Public static, non-final shared defaults: a precheck flag, primary and standby role names, a
 * host label and a default code.
 */
package com.huawei.dm.tools.common;

public class Constants {

    public static Boolean PRECHECK_SUCCESS = true;

    public static String PRIMARY = "primary";

    public static String STANDBY = "standby";

    public static String HOSTNAME = "Deploy Host";

    public static Long DEFALT_CODE = 37000212L;
    
}
