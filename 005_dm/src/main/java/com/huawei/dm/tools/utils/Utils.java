package com.huawei.dm.tools.utils;

public class Utils {
}
