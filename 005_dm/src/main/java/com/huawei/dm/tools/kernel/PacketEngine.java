/*
 * Serves as the entry point for sending packets and starting device discovery. instance() parses
 * the packet definition XML through the calling class's class loader on every call and stores a
 * new shared PacketResolver. It also hands that resolver to the Receiver, so instance() must run
 * before sendPacket. sendPacket installs the PacketProcessor as the dispatcher's receiver, checks
 * that the opcode is sendable, builds the packet and waits in the processor for the reply.
 * discover registers a callback and schedules a pooled task that turns discovery on and sleeps for
 * the window.
 */
package com.huawei.dm.tools.kernel;

import com.huawei.dm.tools.bean.PacketDesc;
import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.bean.SendDigPacket;
import com.huawei.dm.tools.kernel.impl.PacketProcessor;
import com.huawei.dm.tools.kernel.interfaces.DiscoverCallback;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.resolver.OpcodeManager;
import com.huawei.dm.tools.resolver.PacketResolver;
import com.huawei.dm.tools.utils.ServiceTask;
import com.huawei.dm.tools.utils.TaskResult;
import com.huawei.dm.tools.utils.ThreadPoolManager;
import com.huawei.dm.tools.utils.XmlUtils;

import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**   
 * 发包引擎. 
 * 
 */
public class PacketEngine
{
    /**
     * logger
     */
    private static final Logger LOGGER = LogManager.getLogger(PacketEngine.class);
    
    /**
     * PacketEngine singleton object
     */
    private static final PacketEngine INSTANCE_SINGLE = new PacketEngine();
    
    /**
     * broadcast mac addr
     */
    private static final byte[] BORDCUST_MAC = new byte[]
    { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        (byte) 0xff };
    
    /**
     * packet Define Xml file path.<br/>
     * 如果与Jar包一起发布，需要在读取加载配置文件时放在CLASS PATH中
     */
    private static String packetDefineXmlPath = "config/packetsDefine.xml";
    
    
    /**
     *  packet resolver
     */
    private static PacketResolver packetResolver;
    
    /**
     * 发包器
     */
    private Sender sender;
    
    /**
     * 收包器
     */
    private Receiver reciver;
    
    /**
     * packetProcessor
     */
    private PacketProcessor packetProcessor;
    
    /**
     * constructor
     */
    public PacketEngine()
    {
        // Created first because the PacketProcessor is built around this sender.
        sender = new Sender();
        packetProcessor = new PacketProcessor(sender);
        reciver = new Receiver();
    }

    /**
     * 设置将要加载的包定义XML路径
     * @param xmlPath
     */
    public static void setPkgDefineXmlPath(String xmlPath)
    {
        // Read only inside instance(), so the new path applies from the next instance() call.
        packetDefineXmlPath = xmlPath;
    }
    
    /**
     * safety initializer fetch PacketEngine instance
     * @return PacketEngine single object
     */
    public synchronized static PacketEngine instance()
    {
        ClassLoader classLoader = getCallerClassLoader();
        // A null loader makes instance() return null without loading the XML, so callers must
        // check the result.
        if(null == classLoader)
        {
            return null;
        }
        Document doc = XmlUtils.parseDocument(classLoader
            .getResourceAsStream(packetDefineXmlPath));
        LOGGER.info("Document is: {}", doc);
        // Rebuilt on each call and kept in a static field, so every user of the singleton switches
        // to the latest definitions.
        packetResolver = new PacketResolver(new OpcodeManager(doc));
        INSTANCE_SINGLE.reciver.setPacketResolver(packetResolver);
        return INSTANCE_SINGLE;
    }
    
    /**
     * 获取调用者类加载器
     * @return 调用者类加载器
     */
    private static ClassLoader getCallerClassLoader()
    {
        // Fallback used when no stack frame qualifies or every class lookup fails.
        ClassLoader classLoader = PacketEngine.class.getClassLoader();
        StackTraceElement[] stackList = Thread.currentThread()
            .getStackTrace();
        
        if(null == stackList)
        {
            return classLoader;
        }
        
        // Frames of Thread and PacketEngine are skipped, so the first other class is taken as the
        // caller. For example, with frames Thread.getStackTrace,
        // PacketEngine.getCallerClassLoader, PacketEngine.instance, app.Main.main, the loader of
        // app.Main is used.
        for (StackTraceElement stackTraceElement : stackList)
        {
            String className = stackTraceElement.getClassName();
            if (PacketEngine.class.getName().equals(className)
                || Thread.class.getName().equals(className))
            {
                continue;
            }
            Class<?> cl;
            try
            {
                // forName resolves through PacketEngine's own loader, so a caller class it cannot
                // see throws ClassNotFoundException; that is logged and the walk moves on to the
                // next frame.
                cl = Class.forName(className);
                classLoader = cl.getClassLoader();
                break;
            }
            catch (ClassNotFoundException e)
            {
                LogUtil.logException(LOGGER, e);
            }
        }
        return classLoader;
    }
    
    /**
     * discover dev
     * @param timeouts
     * @param callback
     */
    public void discover(int timeouts, DiscoverCallback callback)
    {
        // This is the same DeviceDiscover instance that the dispatcher consults for each incoming
        // packet.
        DeviceDiscover dis = reciver.getDatadispatcher().getDiscover();
        dis.setCallBack(callback);
        LOGGER.info("start sending broadcast address");
        // Returns at once, while the discovery window runs on a pool thread.
        ThreadPoolManager.getInstance().execute(new DiscoverTask(timeouts));
    }
    
    /**
     * 发包入口
     * @param packetPair 待发包参数
     * @param timeouts 阻塞超时
     * @return 返回结果
     */
    public ReceiveDigPacket sendPacket(SendDigPacket packetPair, int timeouts)
        throws TimeoutException
    {
        // Done before validation, so the processor becomes the receiver even if this call then
        // throws.
        reciver.changeReciver(packetProcessor);
        int opcode = packetPair.getSendOpcode();
        PacketDesc desc = packetResolver.getOpcodeManager().getOpcodeDesc(opcode);
        // A null desc, meaning an opcode unknown to the definitions, is let through; only opcodes
        // defined as non-sendable are rejected.
        if (null != desc && !desc.isSendOpcode())
        {
            throw new IllegalArgumentException(
                "sended packet is not to send with packetDefine.xml  opcode:"
                    + Integer.toHexString(opcode));
        }
        
        // generate bean
        ReceiveDigPacket digPacket = packetResolver.generatePacket(packetPair);
        
        // send to wait response
        try
        {
            return packetProcessor.sendPacket(digPacket, packetPair, timeouts);
        }
        catch (RuntimeException re)
        {
            // Logged here and then rethrown unchanged to the caller.
            LogUtil.logException(LOGGER, re);
            throw re;
        } 
    }
    
    private class DiscoverTask extends ServiceTask
    {
        private int timeoutSeconds;
        
        public DiscoverTask(int timeoutSeconds)
        {
            this.timeoutSeconds = timeoutSeconds;
        }
        
        @Override
        protected TaskResult doTask()
        {
            TaskResult result = new TaskResult();
            DeviceDiscover dis = reciver.getDatadispatcher().getDiscover();
            // Turns discovery on at the start of the window.
            dis.setDiscover(true);
            
            try
            {
                // Seconds are converted with a long multiply, so 20 gives 20000 ms with no int
                // overflow for large values.
                Thread.sleep(timeoutSeconds*1000L);
                result.setResult(TaskResult.Result.SUCCESS);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the window early and reports FAILED.
                result.setResult(TaskResult.Result.FAILED);
                LogUtil.logException(LOGGER, e);
            }
            return result;
        }
    }

}
