package com.huawei.dm.tools.kernel;

import com.huawei.dm.tools.kernel.interfaces.PacketReciver;
import com.huawei.dm.tools.resolver.PacketResolver;
import com.huawei.dm.tools.utils.ToolThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <strong>HWToolCore.Receiver</strong>   
 * 收包器<br/>
 *  完成收包器初始化操作<br/>
 */
public class Receiver
{
    
    /**
     * logger
     */
    private static final Logger LOGGER = LogManager.getLogger(Receiver.class);
    
    /**
     * MAGIC_NUMBER
     */
    private static final int MAGIC_NUMBER = 0x0f0c;
    
    /**
     * sync object
     */
    private Object mutex = new Object();
    
    /**
     * the thread pool of receiver
     */
    private ExecutorService executorService;
    
    /**
     * data dispatcher of received packets
     */
    private DataDispatchThread datadispatcher;
    
    /**
     * packet Resolver For Receive Packet
     */
    private PacketResolver packetResolver = null;
    
    /**
     * constructor to init thread pool of Receiver
     */
    public Receiver()
    {
        // Each Receiver owns its own DeviceDiscover, reached through the dispatcher.
        datadispatcher = new DataDispatchThread(new DeviceDiscover());
        ToolThreadFactory factory = new ToolThreadFactory("ReceverPool");
        // A cached pool creates threads on demand and has no upper bound on their number.
        executorService = Executors.newCachedThreadPool(factory);
    }

    /**
     * set packet resolver
     * @param packetResolver packet Resolver
     */
    public void setPacketResolver(PacketResolver packetResolver)
    {
        // Set by PacketEngine.instance() after construction, so the field is null until then.
        this.packetResolver = packetResolver;
    }
    
    /**
     * fetch datadispatcher
     * @return datadispather
     */
    public DataDispatchThread getDatadispatcher()
    {
        return datadispatcher;
    }
    
    /**
     * change reciver
     * @param reciver
     */
    public void changeReciver(PacketReciver reciver)
    {
       // The change goes through the dispatcher's lock, so it waits for any packet that is being
       // delivered.
       datadispatcher.changeReciver(reciver);
    }
}
