/*
 * Serializes a discovery packet as a header of two shorts, an int and two more shorts, with the
 * last short taken from getLength().
 */
package com.huawei.dm.tools.bean;

import com.huawei.dm.tools.utils.BitUtils;
import com.huawei.dm.tools.utils.ByteArrAdder;

public class DiscoverPacket extends ReceiveDigPacket {

    /**
     * id.
     */
    private static final long serialVersionUID = 2348825406703895417L;

    /**
     * Only header fields are passed to the adder and no payload bytes, so the length field
     * declares a size that this method does not itself append.
     */
    @Override
    public byte[]  getBytes() {

        // header: version, discovery message type, zero int, flag, payload length
        ByteArrAdder adder = new ByteArrAdder(BitUtils.short2ByteArray((short) 0x0101),
                BitUtils.short2ByteArray((short) 30600),
                BitUtils.int2ByteArray(0), BitUtils.short2ByteArray((short) 0x0001),
                BitUtils.short2ByteArray(getLength()));

        return adder.getAll();
    }

}
