/*
 * Routes each received packet either to a DeviceDiscover, when its opcode marks a discovery
 * response and discovery is on, or to whichever PacketReciver was last set through changeReciver.
 * The receiver reference is guarded by a private lock that both changeReciver and the delivery
 * step take, so a swap waits until an in-progress recive call returns.
 */
package com.huawei.dm.tools.kernel;

import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.kernel.interfaces.PacketReciver;

import org.apache.logging.log4j.LogManager;

/**
 * 数据派发线程<br/>   
 * 将消息派发到设备发现器或当前注册的收包器
 *
 */
public class DataDispatchThread extends Thread
{
    /**
     * Target for all non-discovery packets; while it is null such packets are silently dropped.
     */
    private PacketReciver reciver;
    private DeviceDiscover discover;
    private final Object lock = new Object();
    
    /**
     * discover Res opcode
     */
    static final short OPCODE_DISCOVER_RESPONSE = 0x0002;
    
    public DataDispatchThread(DeviceDiscover discover)
    {
        // dispatch dereferences discover for every packet, so it must not be null.
        this.discover = discover;
    }
    
    /**
     * change Reciver
     * @param packReciver
     */
    public void changeReciver(PacketReciver packReciver)
    {
        synchronized (lock)
        {
            this.reciver = packReciver;
        }
    }
    
    /**
     * dispatch packet to discover or current reciver
     * @param digPacket
     */
    public void dispatch(ReceiveDigPacket digPacket)
    {
        // Only the low byte is compared, so an opcode of 0x0102 masks to 0x02 and is handled as a
        // discover response just like 0x0002.
        int discoverRes = digPacket.getOpcode() & 0xff;
        LogManager.getLogger(this.getClass()).error("Discover packet---------dispatch--discoverRes:--." +discoverRes +discover.isDiscover());
        // is DISCOVER Res ?
        if (OPCODE_DISCOVER_RESPONSE == discoverRes
            && discover.isDiscover())
        {
            discover.discover(digPacket);
        }
        else
        {
            synchronized (lock)
            {
                if (reciver != null)
                {
                    reciver.recive(digPacket);
                }
            }
        }
    }

    public DeviceDiscover getDiscover()
    {
        return discover;
    }

}
