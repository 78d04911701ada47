/*
 * Enumerates the two HA modes, SINGLE and DOUBLE.
 */
package com.huawei.dm.tools.utils;

/**
 * HA模式
 */
public enum HAmode {
    SINGLE, DOUBLE;
}
