/*
 * Named int constants used in place of literals. Each name gives its value: INT and MAGIC_NUMBER
 * names in decimal, INT0X names in hexadecimal.
 */
package com.huawei.dm.tools.utils;

/**
 * MagicNumber
 */
public class MagicNumber {

    /**
     * MAGIC_NUMBER_1000
     */
    public static final int MAGIC_NUMBER_1000 = 1000;

    /**
     * MAGIC_NUMBER_4
     */
    public static final int MAGIC_NUMBER_4 = 4;

    /** Int10 */
    public static final int INT10 = 10;
    /**
     * The INT block is declared in no numeric order, so find a value by name rather than by
     * position.
     */
    public static final int INT11 = 11;
    /**
     * Hexadecimal 0xFF is decimal 255, the largest unsigned 8-bit value.
     */
    public static final int INT0XFF = 255;
    public static final int INT15 = 15;
    public static final int INT14 = 14;
    public static final int INT13 = 13;
    public static final int INT12 = 12;
    public static final int INT18 = 18;
    public static final int INT17 = 17;
    public static final int INT16 = 16;
    public static final int INT20 = 20;
    public static final int INT21 = 21;
    public static final int INT100 = 100;
    public static final int INT24 = 24;
    public static final int INT26 = 26;
    public static final int INT25 = 25;
    public static final int INT32 = 32;
    public static final int INT30 = 30;
    public static final int INT31 = 31;
    /**
     * Holds the same value as MAGIC_NUMBER_256, so either constant yields 256.
     */
    public static final int INT256 = 256;
    public static final int INT37 = 37;
    public static final int INT40 = 40;
    public static final int INT48 = 48;
    /**
     * Holds the same value as MAGIC_NUMBER_1024, so the two constants are interchangeable.
     */
    public static final int INT1024 = 1024;
    public static final int INT50 = 50;
    public static final int INT56 = 56;
    public static final int INT65 = 65;
    public static final int INT60 = 60;
    public static final int INT70 = 70;
    public static final int INT8 = 8;
    public static final int INT7 = 7;
    public static final int INT9 = 9;
    public static final int INT2 = 2;
    /**
     * Duplicates MAGIC_NUMBER_4, and INT10 duplicates MAGIC_NUMBER_10.
     */
    public static final int INT4 = 4;
    public static final int INT3 = 3;
    public static final int INT80 = 80;
    public static final int INT6 = 6;
    public static final int INT5 = 5;
    public static final int INT98 = 98;
    public static final int INT99 = 99;
    public static final int INT90 = 90;
    /**
     * Hexadecimal 0xFFFE is decimal 65534, one below INT0XFFFF.
     */
    public static final int INT0XFFFE = 65534;
    /**
     * Hexadecimal 0xFFFF is decimal 65535, the largest unsigned 16-bit value.
     */
    public static final int INT0XFFFF = 65535;
    public static final int INT128 = 128;
    /**
     * INT0 and INT1 name plain zero and one.
     */
    public static final int INT0 = 0;
    public static final int INT1 = 1;
    /**
     * MAGIC_NUMBER_10
     */
    public static final int MAGIC_NUMBER_10 = 10;

    /**
     * MAGIC_NUMBER_256
     */
    public static final int MAGIC_NUMBER_256 = 256;

    /**
     * MAGIC_NUMBER_1024
     */
    public static final int MAGIC_NUMBER_1024 = 1024;
}
