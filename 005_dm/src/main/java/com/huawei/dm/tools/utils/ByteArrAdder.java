/*
 * Concatenates any number of byte arrays, in argument order, into one buffer of exactly their
 * combined length, whose backing array getAll returns.
 */
package com.huawei.dm.tools.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 将byte拼为一个byte数组
 */
public class ByteArrAdder {
    private ByteBuffer byteBuffer;

    /**
     * ByteArrAdder
     *
     * @param arrs byte...
     */
    public ByteArrAdder(byte[]... arrs) {
        int len = 0;
        for (byte[] arr : arrs) {
            len += arr.length;
        }
        // The buffer is sized to the summed lengths, so the puts below fill it exactly; for
        // example, arrays of 2 and 3 bytes give 5 bytes.
        byteBuffer = ByteBuffer.allocate(len);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] arr : arrs) {
            byteBuffer.put(arr);
        }
    }

    /**
     * 获取全部byte数组
     *
     * @return byte数组
     */
    public byte[] getAll() {
        return byteBuffer.array();
    }
}
