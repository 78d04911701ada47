/*
 * Checks quota request parameters: presence of the directory, quota and percent, the directory's
 * form, a positive quota and a percent from 1 to 99.
 */
package com.huawei.restagent.utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ParamUtil {
    public static boolean cheackQuatoParameter(String dir, String quato, String percent) {
        if (!StringUtils.isEmpty(dir) && !StringUtils.isEmpty(quato) && !StringUtils.isEmpty(percent)) {
            return true;
        }
        return false;
    }

    public static boolean checkDir(String dir) {
        if(StringUtils.isEmpty(dir)){
            return false;
        }
        if(!dir.startsWith(File.separator)){
            return false;
        }
        // "/" splits to an empty array and fails, while "/fs1" gives "", "fs1" and passes.
        String[] arrDir = dir.split(File.separator);
        return arrDir.length >= 2;
    }

    public static boolean quatoValidate(String quato) {
        long quatoNum = 0;
        try {
            quatoNum = Long.parseLong(quato);
            // Any value Long.parseLong rejects, such as "1.5" or "", returns false, as do "0" and
            // negatives.
            return quatoNum > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean percentValidate(String warningPercent) {
        int warningPercentNum = 0;
        try {
            warningPercentNum = Integer.parseInt(warningPercent);
            return warningPercentNum >= 1 && warningPercentNum <= 99;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
