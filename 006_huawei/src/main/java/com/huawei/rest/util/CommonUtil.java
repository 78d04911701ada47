package com.huawei.rest.util;

import com.huawei.rest.model.resp.AlarmInfoQueryResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small conversions shared by the services and alarm mappers.
 */
public class CommonUtil {
    private static final BigDecimal GB = new BigDecimal(1024L * 1024L * 1024L);

    private CommonUtil() {
    }

    public static String getOrDefault(String value, String defaultValue) {
        // Only null gets the default; an empty string is kept.
        return value == null ? defaultValue : value;
    }

    /**
     * Bytes to GB (1024^3) at five decimals, half-up; e.g. 1610612736 gives 1.50000.
     */
    public static BigDecimal convertByteToGb(long bytes) {
        return new BigDecimal(bytes).divide(GB, 5, RoundingMode.HALF_UP);
    }

    /**
     * The alarm's clear time (epoch seconds) as "yyyy-MM-dd HH:mm:ss" in the JVM time zone.
     */
    public static String getRecoverTimeString(AlarmInfoQueryResponse alarmInfo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Seconds are multiplied by 1000L to give milliseconds in long arithmetic.
        // SimpleDateFormat keeps state while formatting, so a new one is made for each call rather
        // than shared.
        return sdf.format(new Date(alarmInfo.getClearTime() * 1000L));
    }
}
