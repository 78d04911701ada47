/*
 * Models a discover-protocol packet header (version, magic, session id, opcode, length) plus a map
 * of named data values. getBytes writes only the header fields, in fixed order, each converted by
 * BitUtils and joined by ByteArrAdder. The data map is never part of those bytes. Each name can be
 * added once, and looking up a missing or null-valued name throws.
 */
package com.huawei.dm.tools.bean;

import com.huawei.dm.tools.utils.BitUtils;
import com.huawei.dm.tools.utils.ByteArrAdder;
import com.huawei.dm.tools.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 探测报文信息
 */
public class ReceiveDigPacket {

    // discover 协议号
    public static final short PROTOCAL_NUM = (short) 0x8888;
    /**
     * These are the values the (sessionId, opcode) constructor fills in.
     */
    public static final short MAGIC = (short) 0x7788;
    public static final short VERSION = (short) 0x0101;
    // 探测客户端
    public static final short OPCODE_DISCOVER = 0x01;

    private static final long serialVersionUID = 8671762303897116676L;

    // discover 协议的版本号
    private short version;

    // discover 协议的版本号校验码
    private short magic;

    // sessionId 用来判断discover协议发回的信息在同一个会话中
    private int sessionId;

    // command
    private int opcode;

    /**
     * Defaults to 12 and is written last by getBytes; it is not recomputed from dataContent, only
     * changed by setLength.
     */
    private short length = (short) 12;

    private Map<String, Object> dataContent = new HashMap<String, Object>();

    /**
     * Leaves version, magic, sessionId and opcode at zero and length at 12.
     */
    public ReceiveDigPacket() {
    }

    /**
     * Opcode is kept as an int but cast to short in getBytes, so 0x10001 is written as 0x0001.
     */
    public ReceiveDigPacket(int sessionId, int opcode) {
        this.version = ReceiveDigPacket.VERSION;
        this.magic = ReceiveDigPacket.MAGIC;
        this.sessionId = sessionId;
        this.opcode = opcode;
    }

    public ReceiveDigPacket(short version, short magic, int sessionId, short opcode) {
        this.version = version;
        this.magic = magic;
        this.sessionId = sessionId;
        this.opcode = opcode;
    }

    /**
     * Field order is version, magic, sessionId, opcode, length.
     */
    public byte[] getBytes() {
        ByteArrAdder adder = new ByteArrAdder(BitUtils.short2ByteArray(version), BitUtils.short2ByteArray(magic),
                BitUtils.int2ByteArray(sessionId), BitUtils.short2ByteArray((short) opcode),
                BitUtils.short2ByteArray(length));

        return adder.getAll();
    }

    public Object getDataByName(String name) {
        // An absent name and a name stored with null both reach the throw.
        Object obj = dataContent.get(name);
        if (null == obj) {
            // FIXME current we just throw out the null point exception
            throw new NullPointerException("can't find data by name :" + name);
        }
        return obj;
    }

    public boolean isContentEmpty() {
        return dataContent.isEmpty();
    }

    /**
     * Missing names still throw through getDataByName; only values that StringUtils.isNULLStr
     * flags become "--".
     */
    public Object getDataByNameAsDefault(String name) {
        Object obj = getDataByName(name);
        if (StringUtils.isNULLStr(obj.toString())) {
            return "--";
        }
        return obj;
    }

    public Object addDataByName(String name, Object obj) {
        // Because a present name is rejected, put always returns null here.
        if (dataContent.containsKey(name)) {
            throw new IllegalArgumentException("name:" + name + "already exists.");
        }
        return dataContent.put(name, obj);
    }

    public void setLength(short length) {
        this.length = length;
    }

    public short getLength() {
        return this.length;
    }

    public int getOpcode() {
        return opcode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public short getMagic() {
        return magic;
    }

}
