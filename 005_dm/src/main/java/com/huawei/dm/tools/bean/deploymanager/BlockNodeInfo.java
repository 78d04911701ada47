package com.huawei.dm.tools.bean.deploymanager;

public class BlockNodeInfo {
}
