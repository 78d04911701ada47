package com.huawei.dm.tools.bean.obs;

/**
 * Body of the region enable request (/gui/dfv/service/LS/region/enable/{region}); every caller
 * sends the empty body, so it has no settings of its own.
 */
public class DefaultRegionDto {
}
