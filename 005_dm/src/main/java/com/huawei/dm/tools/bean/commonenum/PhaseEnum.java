package com.huawei.dm.tools.bean.commonenum;

public enum PhaseEnum {
}
