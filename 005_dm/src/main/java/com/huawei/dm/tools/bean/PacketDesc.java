package com.huawei.dm.tools.bean;

import java.util.List;

/**
 * A packet of packetsDefine.xml: name, opcode, type ("send" for packets this side sends) and its
 * fields in order.
 */
public class PacketDesc {
    private static final String SEND_TYPE = "send";

    private String name;

    private String opcode;

    private String type;

    /**
     * Fields in packet order; the list is null until set.
     */
    private List<Pragraph> prographs;

    public void setName(String name) {
        this.name = name;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Pragraph> getPrographs() {
        return prographs;
    }

    public void setPrographs(List<Pragraph> prographs) {
        this.prographs = prographs;
    }

    /**
     * Ignores case. A null type gives false, because equalsIgnoreCase(null) returns false.
     */
    public boolean isSendOpcode() {
        return SEND_TYPE.equalsIgnoreCase(type);
    }
}
