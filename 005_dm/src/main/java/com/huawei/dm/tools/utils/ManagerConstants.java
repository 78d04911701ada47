/*
 * Holds fixed values for other code to share: a loopback IPv4 address string, integer sizes, two
 * node-type codes and a few counts and flags. As compile-time constants they are copied into
 * callers, so changing one means recompiling those callers.
 */
package com.huawei.dm.tools.utils;

/**
 * The class is final, so it cannot be subclassed, and every member is a static constant.
 */
public final class ManagerConstants {
    public static final String LOCAL_HOST_IP = "127.0.0.1";

    public static final int IP_LENGTH = 16;

    public static final int PORT_LENGTH = 16;

    public static final int CHECK_NODE_CMD_LENGTH = 16;

    // cna check node fault bit
    public static final int CHECK_NODE_FAULT_CMD_LENGTH = 16;

    public static final int CLEAR_NODE_MESSAGE_LENGTH = 16;

    public static final int START_MONITOR_AND_PROCESS_MESSAGE_LENGTH = 16;

    public static final int DISK_TYPE_LENGTH = 64;

    public static final int DISK_SN_LENGTH = 64;

    public static final int DISK_NAME_LENGTH = 64;

    public static final int DEV_ID_LENGTH = 64;

    public static final int DISK_INFO_LENGTH_C01 = 168;

    /**
     * Derived from the C01 size plus 8, giving 168 + 8 = 176, so a change to DISK_INFO_LENGTH_C01
     * moves this value as well.
     */
    public static final int DISK_INFO_LENGTH = DISK_INFO_LENGTH_C01 + 8;
    // cna ParameterInfo;
    public static final int PARAMETER_KEY_LENGTH = 48;

    public static final int PARAMETER_VALUE_LEN_LENGTH = 2;

    public static final int PARAMETER_VALUE_LENGTH = 48;

    // cna ModifyDynamicParameter;
    public static final int MODIFY_DYNAMIC_PARAMETER_VALUE_LENGTH = 48;

    public static final int ZK_PORT_NUM = 2;

    public static final int OSD_PORT_INTERVAL = 5;

    public static final int OSD_INFO_LENGTH = 101;

    /**
     * The manager code 1 and the general code 0 must stay distinct for comparisons against them to
     * tell the node types apart.
     */
    public static final int CNA_NODE_TYPE_MANAGER = 1;

    public static final int CNA_NODE_TYPE_GENERAL = 0;

    public static final int NAME_MAX_BYTES = 96;

    public static final int DISK_MODULE_LENGTH = 20;

    public static final int DISK_VERSION_LENGTH = 12;

    public static final int RESERVED_LENGTH_7 = 7;

    public static final int RESERVED_LENGTH_8 = 8;

    public static final int RESERVED_LENGTH_64 = 64;

    public static final int DEV_VOLUME_LENGTH = 32;

    public static final int RECOVERY_VOL_ROLE = 32;

    public static final int MIRROR_NODE_INFO_LEN = 256;

    /**
     * This holds the same value, 64, as DISK_NAME_LENGTH but is a separate constant, so changing
     * one leaves the other as it is.
     */
    public static final int DISK_NAME_LEN = 64;

    public static final int ISOMER_SCENCE = 1;

}
