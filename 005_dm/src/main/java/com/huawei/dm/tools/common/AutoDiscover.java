/*
 * Clears the device pool and runs one discovery round. The packet engine sends discovery with a
 * DevicePacketListener, then the calling thread sleeps for the timeout while responses arrive.
 */
package com.huawei.dm.tools.common;

import com.huawei.dm.tools.bean.DevicePool;
import com.huawei.dm.tools.discover.DevicePacketListener;
import com.huawei.dm.tools.kernel.PacketEngine;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.utils.TaskResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDiscover {
    private static final Logger LOGGER = LogManager.getLogger(AutoDiscover.class);
    private PacketEngine packetEngine = PacketEngine.instance();

    public AutoDiscover(int timeoutSeconds) {
        DevicePool.removeAll();
        // doTask is called directly, not through start, so the constructor blocks for about
        // timeoutSeconds and discards the TaskResult.
        new RefreshTask(timeoutSeconds).doTask();
    }

    // 自动发现设备后，一定时间范围内，将开始接收发现响应并创建设备对象
    private class RefreshTask extends Thread {
        private int timeoutSeconds;

        public RefreshTask(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        protected TaskResult doTask() {
            TaskResult result = new TaskResult();
            try {
                // If discover throws, the result is not marked SUCCESS, but the wait still
                // happens.
                packetEngine.discover(timeoutSeconds, new DevicePacketListener());
                result.setResult(TaskResult.Result.SUCCESS);
            } catch (Exception e) {
                LogUtil.logException(LOGGER, e);
            }
            try {
                // Multiplying by 1000L keeps the millisecond count in long arithmetic, so large
                // timeouts do not overflow int.
                Thread.sleep(timeoutSeconds * 1000L);
            } catch (InterruptedException e) {
                result.setResult(TaskResult.Result.FAILED);
                LogUtil.logException(LOGGER, e);
            }
            return result;
        }
    }
}
