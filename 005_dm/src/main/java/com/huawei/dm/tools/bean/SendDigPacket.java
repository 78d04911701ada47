/*
 * Holds the parameters of one outgoing packet: named data values, including an "sn" entry, the
 * send opcode, the opcodes accepted in reply, a destination MAC address and a session number.
 * Equality is decided by the "sn" value and the reply opcodes.
 */
package com.huawei.dm.tools.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SendDigPacket {

    private Map<String, Object> dataMap = new HashMap<>();
    private int sendOpcode;
    private List<Integer> returnOpcode = new ArrayList<>();
    /**
     * Copied on both set and get, so callers never share the array; passing null to setDestMac
     * throws a NullPointerException from clone.
     */
    private byte[] destMac = new byte[0];
    private int session;

    /**
     * Returns the live map, so changes made by the caller are seen by getSn and equals.
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public void addDataByName(String name, Object data) {
        dataMap.put(name, data);
    }

    public int getSendOpcode() {
        return sendOpcode;
    }

    public void setSendOpcode(int sendOpcode) {
        this.sendOpcode = sendOpcode;
    }

    public List<Integer> getReturnOpcode() {
        return returnOpcode;
    }

    /**
     * Replaces rather than appends: setReturnOpcode(1, 2) followed by setReturnOpcode(3) leaves
     * [3], and a call with no arguments empties the list.
     */
    public void setReturnOpcode(int... returnOpcodes) {
        returnOpcode.clear();
        for (int op : returnOpcodes) {
            returnOpcode.add(op);
        }
    }

    /**
     * Throws, with the whole map in the message, when the "sn" key is missing or maps to null. Any
     * other value is returned through toString, so an Integer 7 gives "7".
     */
    public String getSn() {
        Object sn = dataMap.get("sn");
        if (sn == null) {
            throw new NullPointerException(
                "your sended data map not contains SN:" + System.lineSeparator() + dataMap);
        }
        return sn.toString();
    }

    public byte[] getDestMac() {
        return destMac.clone();
    }

    public void setDestMac(byte[] destMac) {
        this.destMac = destMac.clone();
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataMap == null) ? 0 : dataMap.hashCode());
        result = prime * result + Arrays.hashCode(destMac);
        result = prime * result + ((returnOpcode == null) ? 0 : returnOpcode.hashCode());
        result = prime * result + sendOpcode;
        result = prime * result + session;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares only the SN strings and the reply opcode lists, so two packets with different
        // send opcodes can be equal. A packet without an SN makes this throw instead of returning
        // false.
        if (obj instanceof SendDigPacket) {
            SendDigPacket another = (SendDigPacket) obj;
            return getSn().equals(another.getSn())
                    && Objects.equals(returnOpcode, another.returnOpcode);
        }
        return false;
    }

}
