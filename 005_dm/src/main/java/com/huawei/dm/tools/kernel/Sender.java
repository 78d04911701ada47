package com.huawei.dm.tools.kernel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**   
 * 发包器<br/>
 */
public final class Sender
{
    /**
     * logger
     */
    private static final Logger LOGGER = LogManager.getLogger(Sender.class);

}
