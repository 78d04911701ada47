package com.huawei.dm.tools.bean;

/**
 * One field (pragraph element) of a packet in packetsDefine.xml: name, byte length and data type.
 */
public class Pragraph {
    private final String name;

    private final int length;

    private final String type;

    /**
     * Immutable. length is not checked here, so zero or negative values pass through.
     */
    public Pragraph(String name, int length, String type) {
        this.name = name;
        this.length = length;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getLength() {
        return length;
    }

    public String getType() {
        return type;
    }
}
