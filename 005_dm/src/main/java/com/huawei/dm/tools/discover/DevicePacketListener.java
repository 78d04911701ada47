/*
 * Handles each discovery packet: converts it to a Device, drops devices whose version checks both
 * fail, and adds the rest to the shared DevicePool. Any exception during conversion or pooling is
 * logged and swallowed, so callback returns normally to its caller.
 */
package com.huawei.dm.tools.discover;

import com.huawei.dm.tools.bean.Device;
import com.huawei.dm.tools.bean.DevicePool;
import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.kernel.interfaces.DiscoverCallback;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.packets.PacketConverter;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Device packet listener
 *
 */
public class DevicePacketListener implements DiscoverCallback {
    private static final Logger LOGGER = LogManager.getLogger(DevicePacketListener.class);

    /**
     * Process the data package that is found.
     * 
     * @param packet
     *            Packets entities
     * @throws IOException
     *             Thrown when IO anomaly occurs.
     */
    @Override
    public void callback(ReceiveDigPacket packet) throws IOException {
        LOGGER.info("Discover packet----------------.");
        try {
            // The productId value is unboxed from the packet's named data; a missing or non-Byte
            // value throws here, lands in the catch below, and the device is not pooled.
            byte productId = (Byte) packet.getDataByName("productId");
            Device device = PacketConverter.packet2device(packet);
            LOGGER.info("Discover packet----------------.SN: {} ProductVersion:{}", device.getSn(),
                    device.getProductVersion());
            // A device is rejected only when its product version is not V100R005C30 and
            // isSupportVersion also returns false for its interface version.
            if (!isTV1R5C30(device.getProductVersion()) && !isSupportVersion(device.getInterfaceVer())) {
                LOGGER.info("not support product version.SN: {} ProductVersion:{}", device.getSn(),
                        device.getProductVersion());
                return;
            }
            DevicePool.addDevice(device);
        } catch (Exception e) {
            LogUtil.logException(LOGGER, e);
        }
    }

    private boolean isTV1R5C30(String productVersion) {
        return "V100R005C30".equals(productVersion);
    }

    private boolean isSupportVersion(int interfaceVer) {
        return true;
    }
}
