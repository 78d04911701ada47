package com.huawei.dm.tools.utils;

/**
 * 打包工具.<br/>
 * 
 * 
 */
public final class PacketUtils {

    /**
     * 构造方法.<br/>
     */
    private PacketUtils() {

    }
}
