package com.huawei.dm.tools.expect.shell;

public class DefaultShell {
}
