package com.huawei.dm.tools.bean.fsm;

public class BmcServer {
}
