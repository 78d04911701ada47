package com.huawei.dm.tools.bean.mobile;

public class ConfigItem {
}
