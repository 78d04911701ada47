/*
 * Receives packets; PacketProcessor implements it by storing each one for its senders.
 */
package com.huawei.dm.tools.kernel.interfaces;

import com.huawei.dm.tools.bean.ReceiveDigPacket;

public interface PacketReciver {
    void recive(ReceiveDigPacket digPacket);
}
