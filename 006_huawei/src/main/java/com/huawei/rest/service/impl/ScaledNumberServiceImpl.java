/*
 * Turns a numeric string into an int, scaled by a factor found under a key. The factor is read
 * first from the Spring environment; when that is blank, the built-in default map is used.
 */
package com.huawei.rest.service.impl;

import com.huawei.rest.service.ScaledNumberService;
import com.huawei.rest.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 内存、带宽放大降低
 */
@Service
public class ScaledNumberServiceImpl implements ScaledNumberService {
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Fallback factors, consulted only when the environment has no non-blank value for the key.
     */
    private static final Map<String, String> SCALE_DEFAULT = new ConcurrentHashMap<>();
    
    static {
        SCALE_DEFAULT.put("queryAgentNodeInfo.memory", "1024");
        SCALE_DEFAULT.put("node.bytes", "10");
    }
    
    /**
     * doubleStrToInt
     *
     * @param original original
     * @param scaleKey 放大key
     * @return int
     */
    @Override
    public int doubleStrToInt(String original, String scaleKey) {
        // Blank input gives 0, and a key with no factor anywhere gives the value truncated toward
        // zero.
        if (StringUtils.isBlank(original)) {
            return 0;
        }
        double doubleValue = Double.parseDouble(original);
        String scaleValue = getScaleValue(scaleKey);
        if (StringUtils.isBlank(scaleValue)) {
            return (int) doubleValue;
        }
        // A leading "/" means divide instead of multiply: "25.7" with "/10" gives 2, while "2.5"
        // with "1024" gives 2560. Both results are truncated by the int cast.
        if (scaleValue.startsWith("/")) {//值以/开头是除法
            scaleValue = scaleValue.substring(1);
            int intScaleValue = Integer.parseInt(scaleValue);
            return (int)(doubleValue / intScaleValue);
        }
    
        int intScaleValue = Integer.parseInt(scaleValue);
        return (int)(doubleValue * intScaleValue);
    }
    
    private String getScaleValue(String scaleKey) {
        String scale = applicationContext.getEnvironment().getProperty(scaleKey);
        if (StringUtils.isBlank(scale)) {
            return SCALE_DEFAULT.get(scaleKey);
        }
        return scale;
    }
    
    /**
     * 小数处理放大转换成整数
     *
     * @param original original
     * @param scaleKey 放大key
     * @return String
     */
    @Override
    public String doubleStrToIntStr(String original, String scaleKey) {
        return String.valueOf(doubleStrToInt(original, scaleKey));
    }
}
