/*
 * Holds one management node's hardware data, including its IP, with plain accessors and a toString
 * that prints every field.
 */
package com.huawei.dm.tools.bean;

/**
 * Model, main board and memory (KB) of a management node, as the hardware check reads them.
 */
public class HardwareInfo {
    private String model;

    private String board;

    /**
     * This field is the node's address; unlike the other three, it is not a value the hardware
     * check reads.
     */
    private String nodeIp;

    private long memorySize;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    @Override
    public String toString() {
        // Every field here is hardware data, so printing the whole object in logs shows no account
        // details.
        return "HardwareInfo{model='" + model + "', board='" + board + "', nodeIp='" + nodeIp
            + "', memorySize=" + memorySize + '}';
    }
}
