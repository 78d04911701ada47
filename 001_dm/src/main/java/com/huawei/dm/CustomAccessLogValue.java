/*
 * An AccessLogValve whose log(String) override sends each message to a log4j logger at error
 * level.
 */
package com.huawei.dm;

import org.apache.catalina.valves.AccessLogValve;
import org.apache.log4j.Logger;

/**
 * 扩展AccessLogValve类，对记录至日志中的访问信息予以扩展 <br>
 * 
 */
public class CustomAccessLogValue extends AccessLogValve {

    // 访问记录写入的日志
    private static final Logger LOGGER = Logger.getLogger(CustomAccessLogValue.class.getClass());

    /**
     * 设置访问信息写入错误日志 <br>
     */
    public void log(String msg) {
        LOGGER.error(msg);
    }

}
