package com.huawei.dm.tools.common;

public class ExceptionHandleUtil {
}
