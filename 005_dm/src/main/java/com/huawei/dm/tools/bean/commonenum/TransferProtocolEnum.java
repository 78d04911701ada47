/*
 * Turns a transfer protocol's display name, as written in the environment, into its short code
 * such as "TCP", "IB" or "RoCE". getValueByName fills a static name-to-code map from every
 * constant on first use, then answers lookups from it and returns an empty string for names it
 * does not know.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.HashMap;
import java.util.Map;

/**
 * 传输协议枚举
 */
public enum TransferProtocolEnum {
    /**
     * 网络协议
     */
    TCP("TCP", "TCP"),

    /**
     * 传输协议
     */
    IB("InfiniBand", "IB"),

    /**
     * 传输协议
     */
    ROCE("RDMA over Converged Ethernet(RoCE)", "RoCE"),

    /**
     * 传输协议
     */
    IB_NEW("RDMA over InfiniBand", "IB"),

    /**
     * 传输协议
     */
    ROCE_NEW("RDMA over Converged Ethernet(RoCE)", "RoCE");

    private String name;
    private String val;

    private static Map<String, String> standardNameMap;

    TransferProtocolEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    /**
     * 获取当前TransferProtocolEnum枚举的值
     *
     * @param name 环境使用的协议名称
     * @return TransferProtocolEnum枚举的值
     */
    public static String getValueByName(String name) {
        if (standardNameMap == null || standardNameMap.isEmpty()) {
            standardNameMap = new HashMap<>();
            for (TransferProtocolEnum transferProtocolEnum : TransferProtocolEnum.values()) {
                // ROCE and ROCE_NEW share the same name, so the later put replaces the earlier
                // with the same "RoCE" value and the map holds four entries.
                standardNameMap.put(transferProtocolEnum.getName(), transferProtocolEnum.getVal());
            }
        }
        // For example, "RDMA over InfiniBand" and "InfiniBand" both give "IB"; a plain "RoCE" is
        // not a key and gives "".
        return standardNameMap.getOrDefault(name, "");
    }
}
