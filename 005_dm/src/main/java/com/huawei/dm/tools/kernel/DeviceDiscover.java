/*
 * Gates and forwards discovery responses: while the needDiscover flag is on, each packet given to
 * discover is passed to the registered DiscoverCallback. The flag starts true and is switched with
 * setDiscover. Callers such as the dispatcher read isDiscover first.
 */
package com.huawei.dm.tools.kernel;

import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.kernel.interfaces.DiscoverCallback;

import org.apache.logging.log4j.LogManager;

public class DeviceDiscover
{
    public static final int DISCOVER_TIMEOUT_5S = 15;
    
    public static final int DISCOVER_TIMEOUT_10S = 20;
    
    /**
     * While null, packets that pass the flag check are accepted but go nowhere.
     */
    private DiscoverCallback observer;
    private boolean needDiscover = true;
    private final Object lock = new Object();
    
    /**
     * 设置回调
     * @param callback
     */
    public synchronized void setCallBack(DiscoverCallback callback)
    {
        observer = callback;
    }
    
    /**
     * discover packet
     * @param packet
     */
    public void discover(ReceiveDigPacket packet)
    {
        LogManager.getLogger(this.getClass()).error("Discover packet---------discover-------.");
        // Checked again here because the flag may change between a caller's isDiscover check and
        // this call.
        if (!needDiscover)
        {
            LogManager.getLogger(DeviceDiscover.class).debug("not discover ..."
                + "isDiscover=" + needDiscover);
            
            return;
        }
        
        try
        {
            synchronized (lock)
            {
                if (observer != null)
                {
                    observer.callback(packet);
                }
            }
        }
        catch (Exception e)
        {
            // Any Exception from the callback is logged and swallowed, so the thread delivering
            // packets keeps running.
            LogManager.getLogger(DeviceDiscover.class)
                .error("Discover packet error .", e);
        }
    }
    
    public void setDiscover(boolean isDiscover)
    {
        this.needDiscover = isDiscover;
    }
    
    public boolean isDiscover()
    {
        return needDiscover;
    }
}
