package com.huawei.dm.tools.bean.oamu;

public class NTPConfig {
}
