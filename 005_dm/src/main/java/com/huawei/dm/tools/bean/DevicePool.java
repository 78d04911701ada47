package com.huawei.dm.tools.bean;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A process-wide pool that holds at most DEVICE_POOL_SIZE devices. Duplicates are judged by serial
 * number.
 */
public final class DevicePool {
    public static final int DEVICE_POOL_SIZE = 128;

    private static final Logger LOGGER = LogManager.getLogger(DevicePool.class);

    private static List<Device> devicesPool = new ArrayList<>(128);

    private DevicePool() {

    }

    /**
     * Add a new device to pool.
     * The return value is true if a new device is added to the pool, or false
     * @param device device to be added
     *
     * @return  true if device add into pool
     */
    public static synchronized boolean  addDevice(Device device) {
        // Once the pool is full, false is returned without a lookup, even for a device already
        // present.
        if (devicesPool.size() >= DEVICE_POOL_SIZE) {
            LOGGER.error("Device pool is full ignore device :" + device.getSn());
            return false;
        }

        // contains uses Device.equals, so a second device with the same sn is rejected.
        if (!devicesPool.contains(device)) {
            devicesPool.add(device);
            return true;
        }

        return false;
    }

    /**
     * Get current device list;
     * @return the device list. Copy of internal list.
     */
    public static synchronized List<Device> getDeviceList() {
        // The list is a copy, but the Device objects in it are shared.
        return new ArrayList<>(devicesPool);
    }

    /**
     * Remove all devices from pool.
     */
    public static synchronized void removeAll() {
        devicesPool.clear();
    }
}
