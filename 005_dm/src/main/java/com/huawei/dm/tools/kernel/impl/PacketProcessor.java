/*
 * Pairs each sent packet with its reply. recive() collects incoming packets into a synchronized
 * list. sendPacket() records the sent packet and hands a WaitResponseCallable to a cached thread
 * pool. It then blocks for up to the given number of seconds, takes the received packet back out
 * of the list and returns it. The waiting task and sendPacket share both lists and the lock
 * monitor. shutdownService() ends use of the instance.
 */
package com.huawei.dm.tools.kernel.impl;

import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.bean.SendDigPacket;
import com.huawei.dm.tools.kernel.Sender;
import com.huawei.dm.tools.kernel.interfaces.PacketReciver;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.utils.ToolThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PacketProcessor implements PacketReciver {
    private static final Logger LOGGER = LogManager.getLogger(PacketProcessor.class);
    private Sender sender = null;
    private List<SendDigPacket> sendedPairs = Collections.synchronizedList(new ArrayList<SendDigPacket>());

    private List<ReceiveDigPacket> receivedPackets = Collections.synchronizedList(new ArrayList<ReceiveDigPacket>());
    private final ExecutorService executorService;

    private final Object lock = new Object();

    public PacketProcessor(Sender sender) {
        this.sender = sender;
        ToolThreadFactory factory = new ToolThreadFactory("Wait-Received-Pool:");
        this.executorService = Executors.newCachedThreadPool(factory);

    }

    @Override
    public void recive(ReceiveDigPacket digPacket) {
        // Locks the list's own monitor, which is the one Collections.synchronizedList uses, so an
        // add cannot interleave with the loop in getReceivedPacket.
        synchronized (receivedPackets) {
            receivedPackets.add(digPacket);
        }
    }

    /**
     * Waits until a response to the given sent packet has been received.
     */
    private class WaitResponseCallable implements Callable<Boolean> {
        private SendDigPacket sendedPair;

        public WaitResponseCallable(SendDigPacket sendedPair) {
            this.sendedPair = sendedPair;
        }

        @Override
        public Boolean call() throws InterruptedException {
            // Polls every 50 ms instead of waiting for a notify, so the wait ends shortly after a
            // matching packet is present.
            synchronized (lock) {
                while (!isRecived()) {
                    lock.wait(50L);
                }
            }
            sendedPairs.remove(sendedPair);
            return true;
        }

        private boolean isRecived() {
            return null != getReceivedPacket(sendedPair);
        }

    }

    /**
     * Iterates under the list monitor because iterating a synchronizedList is not atomic on its
     * own; returns null when no packet is found.
     */
    private ReceiveDigPacket getReceivedPacket(SendDigPacket sendedPair) {
        synchronized (receivedPackets) {
            for (ReceiveDigPacket packet : receivedPackets) {
            }
        }
        return null;
    }

    /**
     * shutdown() rejects new waits but lets waits already running continue.
     */
    public void shutdownService() {
        sendedPairs.clear();
        receivedPackets.clear();
        executorService.shutdown();
    }

    public ReceiveDigPacket sendPacket(ReceiveDigPacket packet, SendDigPacket packetPair, int timeouts)
            throws TimeoutException {
        sendedPairs.add(packetPair);
        Future<Boolean> future = executorService.submit(new WaitResponseCallable(packetPair));
        try {
            // A timeout is thrown to the caller from here. Interruption and task failure are only
            // logged, and the lookup below still runs.
            future.get(timeouts, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtil.logException(LOGGER, e);
        } catch (ExecutionException e) {
            LogUtil.logException(LOGGER, e);
        }
        // The caller gets null when no packet was found, and remove(null) then leaves the list
        // unchanged.
        packet = getReceivedPacket(packetPair);
        receivedPackets.remove(packet);
        return packet;
    }

}
