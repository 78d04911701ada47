/*
 * Calls InitialConfig.setLocalLib, constructs an AutoDiscover, then returns the device list that
 * DevicePool holds afterwards.
 */
package com.huawei.dm.tools.utils;

import com.huawei.dm.tools.bean.Device;
import com.huawei.dm.tools.bean.DevicePool;
import com.huawei.dm.tools.common.AutoDiscover;
import com.huawei.dm.tools.env.InitialConfig;

import java.util.List;

public class DiscoverHost {
    
    public static List<Device> discover(){
        InitialConfig.setLocalLib();
        // The AutoDiscover instance is discarded; only its constructor's effects count, and they
        // happen before DevicePool is read.
        new AutoDiscover(1);
        List<Device> devices = DevicePool.getDeviceList();
        return devices;
    }
}
