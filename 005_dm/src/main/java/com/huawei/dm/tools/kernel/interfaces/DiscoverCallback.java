/*
 * Callback that is given a received packet and may throw IOException.
 */
package com.huawei.dm.tools.kernel.interfaces;

import com.huawei.dm.tools.bean.ReceiveDigPacket;

import java.io.IOException;

public interface DiscoverCallback {
	void callback(ReceiveDigPacket digPacket) throws IOException;
}
