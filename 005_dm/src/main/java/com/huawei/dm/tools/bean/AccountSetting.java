package com.huawei.dm.tools.bean;

public class AccountSetting {
}
