/*
 * Packs primitives into little-endian byte arrays, reads them back from a buffer at an offset, and
 * converts strings to and from fixed-length zero-padded byte fields. Every method is static and
 * keeps no state, and each writer returns a newly allocated array.
 */
package com.huawei.dm.tools.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class BitUtils {
    private BitUtils() {
    }

    /**
     * 将short转为低字节在前，高字节在后的byte数组
     */
    public static byte[] short2ByteArray(short val) {
        byte[] b = new byte[2];
        // Each cast keeps the low 8 bits of the shifted value, so 0x1234 becomes {0x34, 0x12}.
        b[0] = (byte) (val >>> 0);
        b[1] = (byte) (val >>> 8);

        return b;
    }

    /**
     * 将float转为低字节在前，高字节在后的byte数组
     */
    public static byte[] float2ByteArray(float val) {
        byte[] b = new byte[4];
        // floatToIntBits maps every NaN to one canonical bit pattern.
        int i = Float.floatToIntBits(val);
        b[0] = (byte) (i >>> 0);
        b[1] = (byte) (i >>> 8);
        b[2] = (byte) (i >>> 16);
        b[3] = (byte) (i >>> 24);

        return b;
    }

    /**
     * 将long转为低字节在前，高字节在后的byte数组
     */
    public static byte[] long2ByteArray(long val) {
        byte[] b = new byte[8];
        b[0] = (byte) (val >>> 0);
        b[1] = (byte) (val >>> 8);
        b[2] = (byte) (val >>> 16);
        b[3] = (byte) (val >>> 24);
        b[4] = (byte) (val >>> 32);
        b[5] = (byte) (val >>> 40);
        b[6] = (byte) (val >>> 48);
        b[7] = (byte) (val >>> 56);

        return b;
    }

    /**
     * 获得short类型整数，取低字节在前，高字节在后
     */
    public static short getShort(byte[] b, int off) {
        // Masking with 0xFF stops sign extension; {0x00, 0x80} sums to 32768, which the short cast
        // turns into -32768.
        return (short) (((b[off + 0] & 0xFF) << 0) + ((b[off + 1] & 0xFF) << 8));
    }

    /**
     * 获得short类型整数，取低字节在前，高字节在后
     */
    public static int getShortToInt(byte[] b, int off) {
        // With no short cast the result stays in 0..65535, so {0x00, 0x80} gives 32768.
        return ((b[off + 0] & 0xFF) << 0) + ((b[off + 1] & 0xFF) << 8);
    }

    /**
     * 获得int类型整数，取低字节在前，高字节在后
     */
    public static int getInt(byte[] b, int off) {
        // The shifted bytes do not overlap, so + acts as OR; a last byte of 0x80 or more makes the
        // result negative.
        return ((b[off + 0] & 0xFF) << 0) + ((b[off + 1] & 0xFF) << 8) + ((b[off + 2] & 0xFF) << 16)
            + ((b[off + 3] & 0xFF) << 24);
    }

    /**
     * 将int转为低字节在前，高字节在后的byte数组
     */
    public static byte[] int2ByteArray(int val) {
        byte[] b = new byte[4];
        b[0] = (byte) (val >>> 0);
        b[1] = (byte) (val >>> 8);
        b[2] = (byte) (val >>> 16);
        b[3] = (byte) (val >>> 24);

        return b;
    }

    /**
     * 将string转为字节数组
     */
    public static byte[] stringToByteArray(String str, int maxStringLength) {
        if (str == null) {
            return new byte[maxStringLength];
        }
        // copyOf cuts the UTF-8 bytes at maxStringLength, which can split a multi-byte character,
        // or pads with zero bytes.
        return Arrays.copyOf(str.getBytes(Charset.forName("UTF-8")), maxStringLength);
    }

    /**
     * 获得String
     */
    public static String byteArrayToString(byte[] b, int length, int offset) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Zero bytes are skipped, not treated as the end, and each byte is cast straight to
            // char, so 0x80 becomes U+FF80.
            if (b[offset] != 0) {
                stringBuffer.append((char) b[offset]);
            }
            offset++;
        }
        if (stringBuffer.length() == 0) {
            return "--";
        }
        return stringBuffer.toString();
    }

    /**
     * 获得String
     */
    public static String getString(byte[] data, int off, int length) {
        return BitUtils.byteArrayToString(data, length, off);
    }

    /**
     * UTF-8字节转string
     */
    public static String getUnicodeString(byte[] data, int off, int length) {
        // trim removes zero padding and spaces at both ends.
        return new String(data, off, length, Charset.forName("UTF-8")).trim();
    }

    /**
     * byte转int
     */
    public static int bytesToInt(byte bytes) {
        // Masking gives 0..255, so 0xF0 yields 240, not -16.
        int num = bytes & 0xFF;
        return num;
    }
}
