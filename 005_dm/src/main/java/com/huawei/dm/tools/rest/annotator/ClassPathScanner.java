package com.huawei.dm.tools.rest.annotator;

public class ClassPathScanner {
}
