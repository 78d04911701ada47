package com.huawei.dm.tools.bean.obs;

public class DefaultRegionDto {
}
