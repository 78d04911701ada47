package com.huawei.dm.tools.utils;

import com.huawei.dm.tools.common.DeployEncry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * <p>Title: StringUtils</p>  
 */
public final  class StringUtils 
{
    private static final Logger LOGGER = LogManager.getLogger(StringUtils.class);
    
    /**
     * The Constant TIME_STYLE_YYYYMMDDHHMMSS.
     */
    public static final String TIME_STYLE_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
    
    /**
     * The Constant TIME_STYLE_YYYYMMDD_HHMMSS.
     */
    public static final String TIME_STYLE_YYYYMMDD_HHMMSS = "yyyy.MM.dd HH:mm:ss";
    
    private static final int MAX_PORT = 65535;
    
    /**
     * Constructor of StringUtil
     */
    private StringUtils() 
    {
    }
    
    /**
     * 
     * @param str str
     * @return boolean true:null or blank string; else return false;
     */
    public static boolean isNULLStr(String str) 
    {
        return ((str == null) || "".equals(str.trim()));
    }
    
    /**
     * 
     * @param str str
     * @return int value
     */
    public static int str2Int(String str) 
    {
        // Returns -1 for null or unparsable input, so callers cannot tell a real "-1" from a
        // failure.
        if (str == null) {
            return -1;
        }
        int result = -1;
        try {
            String str1 = str;
            // Anything after the first dot is dropped before parsing, so "12.7" gives 12.
            int indexofDot = str1.indexOf(".");
            if (indexofDot != -1) {
                str1 = str1.substring(0, indexofDot);
            }
            result = Integer.valueOf(str1);
        }
        catch (NumberFormatException e) {
            LOGGER.error("", e);
        }
        
        return result;
    }
    
    /**
     * 
     * @param str str
     * @return long
     */
    public static long str2Long(String str) {
        // Returns -1 for null, blank or unparsable input, with the fractional part truncated as in
        // str2Int.
        if (isNULLStr(str)) {
            return -1;
        }
        try {
            String str1 = str;
            int indexofDot = str1.indexOf(".");
            if (indexofDot != -1) {
                str1 = str1.substring(0, indexofDot);
            }
            return Long.parseLong(str1);
        }
        catch (NumberFormatException e) {
            LOGGER.error("", e);
        }
        return -1;
    }
    
    /**
     * 
     * @param str str
     * @param defaultNum defaultNum
     * @return long
     */
    public static long str2Long(String str, long defaultNum) {
        // A value that really parses to -1 is also replaced by defaultNum.
        if (StringUtils.str2Long(str) == -1) {
            return defaultNum;
        }
        return StringUtils.str2Long(str);
    }
    
    /**
     * 
     * @param dataString dataString
     * @param formatString formatString
     * @return boolean
     */
    public static boolean isDateFormat(String dataString, String formatString) 
    {
        if (isNULLStr(dataString)) {
            return false;
        }
        // SimpleDateFormat is lenient by default, so out-of-range fields can still parse and
        // return true.
        SimpleDateFormat sdFormat = new SimpleDateFormat(formatString);
        try {
            sdFormat.parse(dataString);
            return true;
        }
        catch (ParseException pex) {
            LOGGER.error("format date error.", pex);
            return false;
        }
    }
    
    /**
     * ip to long
     * <p>Title: ip2long</p>  
     * @param ipAddress ipAddress
     * @return long
     */
    public static long ip2long(String ipAddress) 
    {
        String regex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
        // A null address throws. Input not shaped as four dot-separated groups of 1 to 3 digits
        // yields 0.
        if (!ipAddress.matches(regex)) {
            return 0;
        }
        String[] strVals = ipAddress.split("\\.");
        int sectLength = strVals.length;
        long val = 0;
        for (String str : strVals) {
            long sect = str2Long(str);
            int bit = 8 * (sectLength - 1);
            val = val + (sect << bit);
            sectLength--;
        }
        return val;
    }
    
    /**
     * 
     * <p>Title: toString</p>  
     * @param obj   object
     * @return  null return ""; else return String
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    /**
     * 
     * <p>Title: toUpperHexString</p>  
     * @param num number
     * @return the number in upper case hex, without leading zeros, e.g. 0x1a gives "1A"
     */
    public static String toUpperHexString(int num) {
        return Integer.toHexString(num).toUpperCase(Locale.ROOT);
    }
    
    /**
     * 
     * <p>Title: genDigitString</p>  
     * @param num number
     * @param length digits of the result
     * @param isPadLeft true: zeros before the number ("001"); false: zeros after it ("100")
     * @return the decimal number filled with zeros to length
     */
    public static String genDigitString(int num, int length, boolean isPadLeft) {
        StringBuilder digits = new StringBuilder(String.valueOf(num));
        while (digits.length() < length) {
            if (isPadLeft) {
                digits.insert(0, '0');
            } else {
                digits.append('0');
            }
        }
        return digits.toString();
    }
    
    /**
     * 
     * <p>Title: isPort</p>  
     * @param port port
     * @return boolean
     */
    public static boolean isPort(int port) {
        // Values below 1 and above 65535 are rejected.
        if (port < 1 || port > MAX_PORT) {
            return false;
        }
        return true;
    }
    
    /**
     * 
     * <p>Title: parseFullIPv6ToAbbreviation</p> 
     * @param fullIpv6 fullIpv6
     * @return String
     */
    public static String parseFullIPv6ToAbbreviation(String fullIpv6) 
    {
        String abbreviation = "";
        if(isNULLStr(fullIpv6))
        {
            return abbreviation;
        }
        
        // Works group by group: leading zeros are stripped, then the longest run of two or more
        // "0" groups is replaced by "::".
        String[] arr = fullIpv6.split(":");
        for(int i = 0; i < arr.length; i++)
        {
            if(!isNULLStr(arr[i]) && arr[i].startsWith("0") && !"0".equals(arr[i]))
            {
                // strip leading zeros but keep a single "0" for all-zero groups
                while (arr[i].length() > 1 && arr[i].startsWith("0")) 
                {
                    arr[i] = arr[i].substring(1,arr[i].length()); 
                }            
            }
        }
        
        // Each group becomes exactly one character ("0" or "-"), so match offsets in temp are
        // group indexes in arr.
        String[] newArr = arr.clone();
        for(int i = 0; i < newArr.length; i++)
        {
            if(!"0".equals(newArr[i]))
            {
                newArr[i] = "-";
            }
        }
        String temp = org.apache.commons.lang3.StringUtils.join(newArr,"");
        Matcher matcher = PATTERN.matcher(temp);
        
        // find max content
        String maxStr = "";
        int start = -1;
        int end = -1;
        while (matcher.find()) 
        {
            // Strict "<" keeps the first of equally long runs. A lone "0" group is never
            // collapsed.
            if (maxStr.length() < matcher.group().length()) 
            {
                maxStr = matcher.group();
                start = matcher.start();
                end = matcher.end();
            }
        }
        
        // 0 to :
        if (maxStr.length() > 0) 
        {
            // Example: "0001:0000:0000:0001" becomes groups 1,0,0,1 and mask "-00-". Groups 1..2
            // become ":", join gives "1:::::1", and the replace below yields "1::1".
            for (int i = start; i < end; i++)
            {
                arr[i] = ":";
            }
        }
        
        // 0 clear 
        abbreviation = org.apache.commons.lang3.StringUtils.join(arr, ":");
        abbreviation = abbreviation.replaceAll(":{2,}", "::");
        
        return abbreviation;
    }

    /**
     * @param loginPwd login password
     * @return true:legal loginPwd;
     *         false:illegal loginPwd
     */
    public static boolean isLoginPwdLegal(String loginPwd) {
        // 1.length of loginPwd is 8-16
        if (loginPwd.length() < 8 || loginPwd.length() > 16) {
            // A null password throws here. Checks run in order, and the first failing rule decides
            // the logged reason.
            LOGGER.error("input user authentication length illegal");
            return false;
        }

        // 2.loginPwd not in weak password dict
        Set<String> weakPasswordSet = DeployEncry.readWeakPasswordFile();
        // The weak-password file is read on every call. If it is empty or unavailable, this rule
        // is skipped.
        if (CollectionUtils.isNotEmpty(weakPasswordSet)) {
            if (weakPasswordSet.contains(loginPwd)) {
                LOGGER.error("input user authentication is in the weak password dictionary");
                return false;
            }
        }

        // 3.loginPwd contains no more than three consecutively repeated
        // characters
        Matcher matcher = REPEAT_PATTERN.matcher(loginPwd);
        // Matches any character repeated four or more times in a row, e.g. "aaaa".
        if (matcher.find()) {
            LOGGER.error("input user authentication contains four more repeat characters");
            return false;
        }

        // 4.loginPwd must contain one special character
        matcher = SPECIAL_CHAR.matcher(loginPwd);
        if (!matcher.find()) {
            LOGGER.error("input user authentication contains no special characters");
            return false;
        }

        // 5.loginPwd must contain two types of uppercase, lowercase, and
        // numeric characters
        int characterType = 0;
        matcher = UPPER_PATTERN.matcher(loginPwd);
        if (matcher.find()) {
            characterType++;
        }
        matcher = LOWER_PATTERN.matcher(loginPwd);
        if (matcher.find()) {
            characterType++;
        }
        matcher = NUM_PATTERN.matcher(loginPwd);
        if (matcher.find()) {
            characterType++;
        }
        // At least two of the three classes (upper, lower, digit) are required, e.g. "abc123!x"
        // passes.
        return characterType >= 2;
    }

    /**
     * Used on the IPv6 zero-group mask. Runs of two or more zero groups are candidates for "::".
     */
    private static final Pattern PATTERN = Pattern.compile("0{2,}");

    private static final Pattern SPECIAL_CHAR = Pattern.compile("[\\^\\s!\"#$%&\'()*+,\\-./:;<=>?@\\[\\]`{_|}~\\\\]+");

    private static final Pattern UPPER_PATTERN = Pattern.compile("[A-Z]+");

    private static final Pattern LOWER_PATTERN = Pattern.compile("[a-z]+");

    private static final Pattern NUM_PATTERN = Pattern.compile("[0-9]+");

    /**
     * The back-reference \1{3,} requires the captured character plus at least three more copies.
     */
    private static final Pattern REPEAT_PATTERN = Pattern.compile("(.)\\1{3,}");
}
