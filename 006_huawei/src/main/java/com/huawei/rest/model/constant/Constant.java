/*
 * Central store of the REST layer's fixed values: default field values, "1"/"0" switch flags, REST
 * paths, key-store and log file locations, shared-memory and semaphore settings, alarm parameter
 * keys, alarm ids, error codes and messages, and model names, grouped into nested holder classes.
 * The nested enums AlarmType, SystemProperty and NodeProperty pair each constant with its wire
 * string. SystemProperty and NodeProperty can also turn a string back into a constant through
 * find, which returns INVALID instead of failing. SystemProperty also marks the two keys whose
 * values need encryption.
 */
package com.huawei.rest.model.constant;

/**
 * 常量类.
 */
public class Constant {

    public static final String MANUFACTURER = "Huawei";

    public static final String DEFAULT_METADATA_TYPE = "1";

    /**
     * DEFAULT_DUPLICATE and DUPLICATE_NOT_SUPPORT both hold "0", so the default copy setting
     * equals the not-supported value.
     */
    public static final String DEFAULT_DUPLICATE = "0";

    /**
     * Semicolon-separated list of protocol codes; Configure.DEFAULT_PROTOCOL holds the same text,
     * so a change here must be made there too for the two defaults to agree.
     */
    public static final String DEFAULT_PROTOCOL = "2;4";

    public static final String DEFAULT_RAID = "EC";

    /**
     * On/off flags are the text "1" and "0", not booleans, and are compared as strings.
     */
    public static final String SWITCH_ON = "1";

    public static final String SWITCH_OFF = "0";

    /**
     * Two-dash placeholder for an id; it cannot be parsed as a number.
     */
    public static final String DEFAULT_ID = "--";

    // 集群不支持多副本
    public static final String DUPLICATE_NOT_SUPPORT = "0";

    /**
     * Path only, with a leading slash; a scheme and host must be put in front of it to form a full
     * URL.
     */
    public static final String NFS_SHARE_LIST_URL = "/api/v2/nas_protocol/nfs_share_list";

    // kmc keyID 101
    public static final int KMC_ID = 101;

    // kmc 算法 aes128
    public static final int ALGORITHM_AES128_CBC = 5;

    // 共享内存的key
    public static final String DEFAULT_SHARE_KEY = "0x20221024";

    // 信号量的key
    public static final String DEFAULT_SEMAPHORE_KEY = "0x20231024";

    // 信号量和共享内存权限
    public static final String DEFAULT_PERM = "0600";

    // 主节点工作密钥文件存放路径
    public static final String PRIMARY_KS_PATH = "/opt/dfv/oam/rest/RestConvert/config/primary_ks.key";

    // 备机节点工作密钥文件存放路径
    public static final String STANDBY_KS_PATH = "/opt/dfv/oam/rest/RestConvert/config/standby_ks.key";

    // kmc日志存放路径
    public static final String KMC_LOG_PATH = "/var/log/restconvert/run/kmc.log";

    // 故障信息接口
    public static final String ALARMS_URL = "/api/v2/common/alarms";

    // 集群添加地址
    public static final String FUFU_CLOUD_ADD = "/cloud/add";

    // 集群地址
    public static final String FUFU_CLOUD = "/cloud/";

    // 节点添加地址
    public static final String FUFU_NODE_ADD = "/dataunit/add";

    // 节点地址
    public static final String FUFU_NODE = "/dataunit/";

    /**
     * 告警参数key
     */
    public static final String PARAMMETER_NAME = "paramtername";
    /**
     * These keys are all lowercase. DATA_UNIT_ID and TIME equal the JSON names dataunitid and time
     * used by the request bodies, and DATA_UNIT_TYPE equals the dataunittype key of the add-node
     * body.
     */
    public static final String DISK_TYPE = "disktype";
    public static final String POSITION = "position";
    public static final String MESSAGE = "message";
    public static final String DETAIL = "detail";
    public static final String ALARM_TYPE = "alarmtype";
    public static final String VALUE = "value";
    public static final String DATA_UNIT_ID = "dataunitid";
    public static final String TIME = "time";
    /**
     * The six threshold keys use a get prefix, while the matching JSON names in the
     * threshold-setting request use a set prefix, for example getcpuusage against setcpuusage.
     */
    public static final String THRESHOLD_GET_BYTES_IN = "getbytesin";
    public static final String THRESHOLD_GET_BYTES_OUT = "getbytesout";
    public static final String THRESHOLD_GET_CPU_USAGE = "getcpuusage";
    public static final String THRESHOLD_GET_MEMORY_USAGE = "getmemoryusage";
    public static final String THRESHOLD_GET_IO_WAIT = "getiowait";
    public static final String THRESHOLD_GET_DISK_USAGE = "getdiskusage";
    public static final String DATA_UNIT_TYPE = "dataunittype";

    /**
     * 存储集群告警id
     */
    public static final class StorageAlarm {

        /**
         * Alarm ids are kept as 0x-prefixed hexadecimal text, not numbers, so a string comparison
         * needs the exact spelling, including upper-case letters. Their lengths also differ: most
         * have nine hex digits, but DISK_HAS_BAD_SECTORS has twelve.
         */
        public static final String NODE_CPU_USAGE_HIGH = "0x1E0090005";
        
        public static final String NODE_MEM_USAGE_HIGH = "0x1E0090006";

        public static final String NODE_THRESHOLD_ALARM = "0xF00280134";

        public static final String DISK_NOT_READY = "0xF000A0134";

        public static final String DISK_NOT_READY_DP = "0xF000A028C";

        public static final String DISK_LIFE_EXPIRES = "0xF000A028D";

        public static final String DISK_FAULTY = "0xF000A012D";

        public static final String DISK_HAS_BAD_SECTORS = "0x100F000A011D";

        public static final String NODE_ISOLATED = "0xFEA623411";

        public static final String NODE_POWER_ALARM = "0x1E0090003";

        public static final String NODE_FAN_ALARM = "0x1E0090004";

        public static final String NODE_DISK_SPACE_NOT_ENOUGH = "0xF000A0137";
    }

    /**
     * 节点数据key
     */
    public static final class ScaleKey {

        /**
         * Dotted keys kept as literal text; the dot is part of the key.
         */
        public static final String NODE_BYTES = "node.bytes";

        public static final String QUERY_AGENT_NODE_INFO_MEMORY = "queryAgentNodeInfo.memory";
    }

    /**
     * 存储集群告警类型
     */
    public enum AlarmType {

        /**
         * Each alarm type travels as the text "1" to "4", returned by getValue; UNSUPPORTED takes
         * "4".
         */
        THRESHOLD_ALARM("1"),

        DISK_ALARM("2"),

        NODE_ALARM("3"),

        UNSUPPORTED("4");

        String value;

        AlarmType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 系统参数key
     */
    public enum SystemProperty {

        /**
         * Each constant carries the exact camelCase key of a system setting; find matches on that
         * string, not on the enum constant name.
         */
        CLUSTER_ID("clusterId"),

        SYSTEM_SWITCH("systemSwitch"),

        ALARM_ON("alarmOn"),

        DSMP_URL("dsmpUrl"),

        ALARM_URL("alarmUrl"),

        CLUSTER_NAME("clusterName"),

        AREA_CODE("areaCode"),

        STORAGE_URL("storageUrl"),

        THIRD_PARTY_SWITCH("thirdPartySwitch"),

        FLOAT_IP("floatIp"),

        CLOUD_ID("cloudId"),

        STORAGE_KEY_ID("storageKeyId"),

        STORAGE_KEY("storageKey"),

        STORAGE_USERNAME("storageUsername"),

        STORAGE_PASSWORD("storagePassword"),

        FILE_SYSTEM_NAME("fileSystemName"),

        FILE_SYSTEM_ID("fileSystemId"),

        /**
         * INVALID is the fallback from find, and its own key "invalid" also resolves to it.
         */
        INVALID("invalid");

        String name;

        SystemProperty(String name) {
            this.name = name;
        }

        /**
         * Scans values() in order with a case-sensitive equals on the key. An unknown key, a key
         * that differs only in case such as clusterid, or null all return INVALID rather than null
         * or an exception, because name.equals(null) is false.
         */
        public static SystemProperty find(String property) {
            for (SystemProperty systemProperty : SystemProperty.values()) {
                if (systemProperty.name.equals(property)) {
                    return systemProperty;
                }
            }
            return INVALID;
        }

        /**
         * True only for the storageKey and storagePassword keys, since the comparison is on key
         * strings. For example, find("storagePassword").needEncrypt() is true, while
         * CLUSTER_ID.needEncrypt() and INVALID.needEncrypt() are false.
         */
        public boolean needEncrypt() {
            return name.equals(STORAGE_PASSWORD.name) || name.equals(STORAGE_KEY.name);
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 节点参数key
     */
    public enum NodeProperty {

        /**
         * Keys for per-node values, also camelCase; INVALID is the only one written in upper case.
         */
        NODE_ID("nodeId"),

        NODE_IP("nodeIp"),

        NAME("name"),

        SLOT_MODEL("slotModel"),

        SLOT_TYPE("slotType"),

        START_TIME("startTime"),

        TOTAL_USED("totalUsed"),

        TOTAL_KICKED("totalKicked"),

        DATA_UNIT_COUNT("dataUnitCount"),

        IS_EXIT_PLATFORM("isExitPlatform"),

        DATA_UNIT_ID("dataUnitId"),

        CPU_USAGE("cpuUsage"),

        TOTAL_MEMORY("totalMemory"),

        FREE_MEMORY("freeMemory"),

        BYTES_IN("bytesIn"),

        BYTES_OUT("bytesOut"),

        INVALID("INVALID");

        String name;

        NodeProperty(String name) {
            this.name = name;
        }

        /**
         * Works the same way as SystemProperty.find: case-sensitive, with INVALID for no match or
         * null. So find("nodeIp") gives NODE_IP, but find("nodeip") gives INVALID.
         */
        public static NodeProperty find(String property) {
            for (NodeProperty nodeProperty : NodeProperty.values()) {
                if (nodeProperty.name.equals(property)) {
                    return nodeProperty;
                }
            }
            return INVALID;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * rest错误码转换提示信息
     */
    public static class ErrorMessage {

        // 参数错误
        public static final String INVALID_PARAMETER = "InvalidParameter";

        // 集群不存在
        public static final String NO_CLOUD_EXIST = "NoCloudExist";

        // 节点状态不正确
        public static final String STATUS_ERROR = "StatusError";

        // 创建子空间错误
        public static final String SUB_SPACE_CREATE_ERROR = "SubSpaceCreateError";

        // 修改子空间错误
        public static final String SUB_SPACE_CHANGE_ERROR = "SubSpaceChangeError";

        /**
         * Unlike the other messages, this one is a plain phrase with spaces; Code holds a constant
         * of the same name whose value is numeric text.
         */
        public static final String THIRD_PARTY_SWITCH_IS_OFF = "thirdPartySwitch is off";
    }

    /**
     * 内部错误异常
     */
    public static final class Code {

        // 默认错误码
        public static final String DEFAULT_ERROR = "-1";

        // 成功
        public static final String SUCCESS = "200";

        /**
         * Codes are strings, so "0" here and "200" in SUCCESS are distinct values; DEFAULT_ERROR
         * and ERROR both hold "-1".
         */
        public static final String COMMON_SUCCESS = "0";

        // 错误
        public static final String ERROR = "-1";

        /**
         * Internal codes are negative numeric text, such as "-405" and "-500", while the interface
         * codes below are positive.
         */
        public static final String UNHANDLE_REQUESTS = "-405";

        // internal server error
        public static final String INTERNAL_SERVER_ERROR = "-500";

        // 集群接口错误码
        public static final String CLOUD_NOT_REGISTERED = "100060";

        /**
         * Codes 108023 to 108026 are consecutive and cover the share and user group cases named
         * NO_..._EXIST.
         */
        public static final String NO_SHARE_CUSTOM_EXIST = "108023";

        public static final String NO_NFS_SHARE_CUSTOM_EXIST = "108024";

        public static final String NO_CIFS_SHARE_CUSTOM_EXIST = "108025";

        public static final String NO_USER_GROUP_EXIST = "108026";

        // 参数错误
        public static final String INVALID_PARAMETER = "106001";

        // 参数值错误
        public static final String INVALID_PARAMETER_VALUE = "106002";

        // 集群不存在
        public static final String NO_CLOUD_EXIST = "106003";

        // 集群已存在
        public static final String CLUSTER_IS_REGISTERED = "33605924";

        // 集群未注册
        public static final String CLUSTER_IS_NOT_REGISTERED = "33605919";

        // ThirdParty switch is off
        public static final String THIRD_PARTY_SWITCH_IS_OFF = "33605923";

        // 节点不存在
        public static final String NODE_IS_NOT_EXIST = "33605922";

        /**
         * Each of the 336059xx codes, from 33605919 to 33605924, appears only once, so a code
         * identifies one case; in this class only "-1" is shared, by DEFAULT_ERROR and ERROR.
         */
        public static final String NODE_IS_NOT_REGISTERED = "33605921";

        public static final String NODE_IS_REGISTERED = "33605920";

    }

    /**
     * 硬件设备类型
     */
    public static final class SlotType {

        /**
         * Model names are exact text with spaces; a model not listed here has no constant.
         */
        public static final String OCEANSTOR_PACIFIC_9950 = "OceanStor Pacific 9950";

        public static final String OCEANSTOR_PACIFIC_9550 = "OceanStor Pacific 9550";

        public static final String OCEANSTOR_PACIFIC_9350 = "OceanStor Pacific 9350";

        public static final String OCEANSTOR_PACIFIC_9546 = "OceanStor Pacific 9546";

        public static final String OCEANSTOR_PACIFIC_9346 = "OceanStor Pacific 9346";

        public static final String OCEANSTOR_PACIFIC_9920 = "OceanStor Pacific 9920";

        public static final String OCEANSTOR_PACIFIC_9540 = "OceanStor Pacific 9540";

        public static final String OCEANSTOR_PACIFIC_9520 = "OceanStor Pacific 9520";

        public static final String OCEANSTOR_PACIFIC_9340 = "OceanStor Pacific 9340";
    }

    /**
     * Repeats values defined above: each ON value is "1", like SWITCH_ON, and DEFAULT_PROTOCOL
     * equals the outer DEFAULT_PROTOCOL.
     */
    public static final class Configure {

        public static final String THIRD_PART_SWITCH_ON = "1";

        public static final String SYSTEM_SWITCH_ON = "1";

        public static final String ALARM_ON = "1";

        public static final String DEFAULT_PROTOCOL = "2;4";

    }
}
