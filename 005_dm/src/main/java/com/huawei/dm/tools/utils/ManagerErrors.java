/*
 * Holds the manager's numeric result codes as int constants grouped under headings, plus one
 * method that turns agent error codes into manager codes. Zero is success and -1 a generic
 * failure. The other values include small negative numbers and hex values that, read in decimal,
 * mostly fall into ranges such as 30000001 upward and 31000000 upward. getDSwareManagerErrorCode
 * adds 32000000 to the absolute agent code, and a few constants here already equal such converted
 * values.
 */
package com.huawei.dm.tools.utils;

/**
 * Every field is a compile-time constant, so its value is copied into each class that uses it, and
 * those classes must be rebuilt when a value here changes.
 */
public final class ManagerErrors {
    /**
     * the common success and failure.
     */
    public static final int COMMON_SUCCESS = 0;

    /**
     * Passed to getDSwareManagerErrorCode, -1 gives 32000001, the same result as CLUSTER_FAILURE's
     * value 1, because the sign is dropped.
     */
    public static final int COMMON_FAILURE = -1;

    public static final int CLUSTER_FAILURE = 1;

    public static final int PORTAL_FAILURE = 3;

    /**
     * In decimal this is 50331651.
     */
    public static final int INNER_FAILURE = 0x03000003;

    /**
     * Through getDSwareManagerErrorCode this becomes 32000000 + 90030 = 32090030; +90030 would
     * give the same code.
     */
    public static final int ADD_CLUSTER_RESTORE_ABORTING = -90030;

    public static final int ADD_CLUSTER_RESTORE_SUCCESS = -90032;

    public static final int DSW_ERROR_MDC_ALL_VBS_HAS_EXSIT_ERR = -90056;

    /**
     * 32090133 is DSWARE_AGENT_BASE_POINT + 90133, the value getDSwareManagerErrorCode returns for
     * -90133 or 90133, so it is already in converted form.
     */
    public static final int DSW_ERROR_MDC_POOL_NOT_EXIST = 32090133;

    /**
     * Likewise 32220013 is the base 32000000 plus 220013.
     */
    public static final int DSW_ERROR_MDC_POOL_DELETING = 32220013;

    /**
     * 0x07A129 is 500009 in decimal; the next two are 500010 and 500011.
     */
    public static final int FSA_CONNECT_OTHER_MODULE_FAILED = 0x07A129;

    public static final int DSWARE_AGENT_ERR_SEND = 0x07A12A;

    public static final int DSWARE_AGENT_ERR_RECV = 0x07A12B;

    /**
     * 0x084927 is 543015 in decimal.
     */
    public static final int FSA_GET_MESSAGE_FROM_MODULE_TIMEOUT = 0x084927;

    /**
     * Negative like the -900xx codes above; getDSwareManagerErrorCode turns it into 32090110.
     */
    public static final int DSW_ERROR_MDC_VFS_HAS_EXSIT_ERR = -90110;

    public static final int DSW_ERROR_MDC_ALL_DEL_VFS_NOT_IN_ACL_ERR = -90112;

    public static final int DSW_ERROR_MDC_ALL_VFS_HAS_EXSIT_ERR = -90113;

    public static final int DSW_ERROR_MDC_PART_VFS_HAS_EXSIT_ERR = -90114;

    public static final int DSW_ERROR_MDC_SRV_PORT_EXSIT_ERR = -90116;

    public static final int DSW_ERROR_MDC_SRV_PORT_NOT_EXSIT_ERR = -90118;

    public static final int DSW_ERROR_MDC_ALL_SRV_PORT_HAS_EXSIT_ERR = -90119;

    public static final int DSW_ERROR_MDC_PART_VFS_SPORT_HAS_EXSIT_ERR = -90120;

    public static final int DSW_ERROR_MDC_PART_DEL_VFS_NOT_IN_ACL_ERR = -90122;

    public static final int DSW_ERROR_MDC_PART_DEL_SRV_PORT_NOT_EXIST_ERR = -90124;

    /**
     * 0x07A509 is 501001, so getDSwareManagerErrorCode(FSA_NODE_PROCESS_EXIST) gives 32501001,
     * which is the value of AGENT_CHECK_ZK_OR_MDC_ERROR.
     */
    public static final int FSA_NODE_PROCESS_EXIST = 0x07A509;

    /**
     * 0x1EFE921 is 32500001, which is DSWARE_AGENT_BASE_POINT + 500001.
     */
    public static final int DSW_ERROR_AGENT_INVALID_OPER_TYPE = 0x1EFE921;

    /**
     * the new manager error code.
     */
    public static final int REQUEST_ERROR = 0x01c9c381;

    /**
     * REQUEST_ERROR is 30000001 and this is 30000002. The group counts up from there with gaps:
     * 30000007 and 30000008, for example, are not defined in this class.
     */
    public static final int IP_INVAL = 0x01c9c382;

    public static final int COMMON_SYS_BUSY_ERROR = 0x01c9c383;

    public static final int POOL_NAME_ERROR = 0x01c9c384;

    public static final int MANAGE_CLUST_NOT_EXIST = 0x01c9c385;

    public static final int STORAGE_POOL_NOT_EXIST = 0x01c9c386;

    public static final int MANAGE_CLUSTER_ONLY_ONE = 0x01c9c389;

    public static final int STORAGE_POOL_HAD_EXISTED = 0x01c9c38a;

    public static final int VBS_HAD_EXISTED = 0x01c9c38b;

    public static final int COMMAND_IS_RUNNING = 0x01c9c38c;

    public static final int MANAGE_CLUSTER_EXISTED = 0x01c9c38d;

    public static final int RACK_NO_NUM_OVERFLOW = 0x01c9c38f;

    public static final int SUB_RACK_NO_NUM_OVERFLOW = 0x01c9c390;

    public static final int HOST_USED_BY_CLUSTER = 0x01c9c392;

    public static final int MAX_HOST_NUM_OVERFLOW = 0x01c9c396;

    public static final int SERVER_PRODUCT_INVALID = 0x01c9c399;

    /**
     * The mixed-case hex belongs to the same range: 0x01C9C39B is 30000027.
     */
    public static final int DATABASE_OPERATE_FAILED = 0x01C9C39B;

    public static final int STORAGE_POOL_INIT_FAILED = 0x01C9C39D;

    public static final int STORAGE_POOL_INIT_TIMEOUT = 0x01C9C39E;

    public static final int STORAGE_POOL_NAME_EXIST = 0x01C9C39F;

    public static final int SERVER_INFO_NOT_FOUND = 0x01C9C3A0;

    public static final int SLOT_ID_OVERFLOW = 0x01C9C3A6;

    public static final int STORAGE_NODE_NOT_EXIST_IN_POOL = 0x01C9C3A7;

    public static final int HOST_IP_UNAVAILABLE = 0x01C9C3A8;

    public static final int HOST_HAS_IMPORTED = 0x01C9C3A9;

    public static final int FILE_HEADER_INVALID = 0x01C9C3AB;

    /**
     * Last of this group, at 30000044.
     */
    public static final int CANNOT_FIND_SERVER_SHEET = 0x01C9C3AC;

    /**
     * the COMMON error code.
     */
    public static final int COMMON_ERR_INTERNAL = 0x1d905c0;

    /**
     * COMMON_ERR_INTERNAL is 31000000 and this is 31000001. The run continues to
     * TASK_EXECUTE_TIME_OUT at 31000021.
     */
    public static final int COMMON_ERR_MSG_TIMEOUT = 0x1d905c1;

    public static final int COMMON_MSG_PARSE_ERROR = 0x1d905c4;

    public static final int COMMON_MSG_CONSTRUCT_ERROR = 0x1d905c5;

    public static final int COMMON_DATA_NOT_EXIST = 0x1d905c7;

    public static final int COMMON_STORAGE_IP_ERROR = 0x1d905c8;

    public static final int COMMON_TASK_NOT_FOUND = 0x1D905C9;

    public static final int COMMON_SERVICE_RESTART = 0x01D905CA;

    public static final int COMMON_VLAN_ID_INVALID = 0x1d905cb;

    public static final int IP_CONFLICT = 0x01D905CC;

    public static final int DUPLICATE_REPLICATE_IP = 0x01D905CD;

    public static final int VOLUME_ATTACH_EXIST = 0x1d905d1;

    public static final int TASK_CAN_NOT_CANCEL = 0x1d905d2;

    public static final int UPDATE_STORAGE_IP_TO_DATABASE_FAILED = 0x01D905D3;

    public static final int CHILD_TASK_CAN_NOT_CANCEL = 0x1d905d4;

    public static final int TASK_EXECUTE_TIME_OUT = 0x01D905D5;

    /**
     * Listed in this group but equal to 30110000, outside the 31000xxx numbering around it.
     */
    public static final int OPERATOR_DSWARE_CONF_FAILED = 0x01CB7130;

    /**
     * The lock codes start a new hundred, from 31000101 up to 31000105.
     */
    public static final int DSWARE_SYSTEM_ABNORMAL = 0x01d90625;

    public static final int LOCK_IP_AND_RELEASE_DIFFER = 0x01d90626;

    public static final int DSWARE_LOCK_RELEASED = 0x01d90627;

    public static final int SELF_LOCKED_CANNOT_RELEASE = 0x01d90628;

    public static final int DSWARE_SYSTEM_LOCKED = 0x01d90629;

    /**
     * agent setup error code.
     */
    public static final int SN_NUMBER_OVERFLOW = 0x1d90689;

    /**
     * SN_NUMBER_OVERFLOW is 31000201 and this is 31000202. The package codes from
     * AGENT_PKG_NOT_FOUND start again at 31000301.
     */
    public static final int FTP_USER_PWD_ERROR = 0x1d9068a;

    public static final int REMOTE_OPERATION_FAILED = 0x1d9068b;

    public static final int REMOTE_SERVER_UNREACHABLE = 0x1d9068c;

    public static final int LOCAL_SPACE_NOT_ENOUGH = 0x1d9068d;

    public static final int BACKUP_DATA_TIMEOUT = 0x1d9068e;

    public static final int COMPRESS_LOCAL_DATA_FAILED = 0x1d9068f;

    public static final int AGENT_PKG_NOT_FOUND = 0x1d906ed;

    public static final int AGENT_SERVER_UNREACHABLE = 0x1d906ee;

    public static final int PWD_ERROR_OR_LOCKED = 0x1d906ef;

    public static final int REBOOT_AGENT_TIMEOUT = 0x1d906f0;

    public static final int EXEC_COMMAND_ONFSA_FAILED = 0x1d906f2;

    public static final int AGENT_PACKAGE_DESTORYED = 0x1d906f3;

    public static final int ANOTHER_PACKAGE_INSTALL_TASK_RUNNING = 0x1d906f4;

    public static final int UNSUPPORT_TO_REINFORCE_OS_IN_DB_NODE = 0x1d906f5;

    /**
     * hana err code 1.
     */
    public static final int HANA_NODE_OS_NOT_SAME = 0x1d907b6;

    /**
     * This group begins at 31000502 with HANA_NODE_OS_NOT_SAME. This one is 31000504, and later
     * values leave gaps.
     */
    public static final int HANA_CLUSTER_EXIST = 0x1d907b8;

    public static final int ANOTHER_HANA_TASK_EXIST = 0x1d907b9;

    public static final int NOT_REACH_MIN_MEMORY = 0x1d907bd;

    public static final int FORMAT_HANA_VOL_FAILED = 0x1d907c0;

    public static final int HANA_CLUSTER_NOT_FOUND = 0x1d907c3;

    public static final int ONE_WORKER_NODE_NEEDED = 0x1d907cc;

    public static final int HANA_SID_INVALID = 0x1d907d1;

    public static final int HANA_SID_EXIST = 0x1d907d2;

    public static final int HANA_IP_CONFLICT = 0x1d907d3;

    public static final int HANA_MEMERY_CONFLICT = 0x1d907d4;

    public static final int HANA_SID_HOST_CONFLICT = 0x1d907d5;

    public static final int HANA_SID_WORKERNUM_CONFLICT = 0x1d907d6;

    public static final int HANA_SHARE_VOLUME_URL_INVALID = 0x1d907d7;

    public static final int HANA_PHYSICALNODE_CPU_INVALID = 0x1d907d8;

    public static final int HANA_PHYSICALNODE_MEMERY_INVALID = 0x1d907d9;

    public static final int HANA_PHYSICALNODE_HEARTNETPORT_INVALID = 0x1d907da;

    public static final int HANA_SYSTEM_NAME_INVALID = 0x1d907db;

    public static final int HANA_SID_CONFLICT = 0x1d907dc;

    public static final int HANA_LOGVOLUME_SIZE_INVALID = 0x1d907dd;

    public static final int HOST_IP_INUSED = 0x01D907DE;

    public static final int HANA_DATAVOLUME_SIZE_INVALID = 0x1d907df;

    public static final int HOST_IP_NOT_EXSIT = 0x1d907e0;

    public static final int HOST_IPIST_IS_EMPTY = 0x01D907E1;

    public static final int PARTITION_INVALID = 0x01D907E2;

    public static final int HOST_ROLE_INVALID = 0x01D907E3;

    public static final int DELETE_HANA_SYSTEM_ERROR = 0x01D907E4;

    /**
     * Kept under the same heading, but numbered in its own hundred: 31000601 to 31000606.
     */
    public static final int FORBID_SWITCH_FAILED = 0x01d90819;

    public static final int CANCEL_FORBID_SWITCH_FAILED = 0x01d9081a;

    public static final int TAG_FILE_CREATE_FAILED = 0x01d9081b;

    public static final int TAG_FILE_DELETE_FAILED = 0x01d9081c;

    public static final int SYNC_FILES_TO_STANDBY_NODE_FAILED = 0x01d9081d;

    public static final int RESTART_STANDBY_HA_FAILED = 0x01d9081e;

    /**
     * the LUN CIFS error code.
     */
    public static final int ISCSI_PORTAL_PORT_OVERFLOW = 0x01d9087d;

    /**
     * disk and cache media error code.
     */
    public static final int UNSUPPORT_REPLICA_NUM = 0x01d90945;

    /**
     * UNSUPPORT_REPLICA_NUM is 31000901, and this media group runs to 31000926. The iSCSI code
     * above is 31000701.
     */
    public static final int UNSUPPORT_STORAGE_MEDIA_TYPE = 0x01d90946;

    public static final int UNSUPPORT_CACHE_MEDIA_TYPE = 0x01d90947;

    public static final int MEDIA_ESN_CONFLICT_ERROR = 0x01d90948;

    public static final int CACHE_MEDIA_NOT_FOUND = 0x01d90949;

    public static final int MEDIA_ESN_CONFLICT_WITH_ZK = 0x01d9094a;

    public static final int STORAGE_MEDIA_NOT_FOUND = 0x01d9094b;

    public static final int CACHE_MEDIA_NUM_NOT_SAME = 0x01d9094c;

    public static final int SERVER_OSD_NUM_CROSS_BORDER_OF_NVDIMM = 0x01D90950;

    public static final int SERVER_OSD_NUM_CROSS_MAX_RANGE = 0x01D90951;

    public static final int SERVER_MEDIA_NUM_CROSS_MAX_RANGE = 0x01D90952;

    public static final int POOL_NUM_CROSS_MAX_RANGE = 0x01D90953;

    public static final int DISK_SLOT_USED_BY_OTHER_POOL = 0x01D90954;

    public static final int STORAGE_MEDIA_HAS_USED_BY_OTHER_POOL = 0x01D90955;

    public static final int CACHE_MEDIA_EXHAUSTED_BY_OTHER_POOL = 0x01D90956;

    public static final int TOTAL_OSD_NUM_CROSS_POOL_RANGE = 0x01d90957;

    public static final int VOL_SNAP_EXIST_POOL_CAN_NOT_DELETE = 0x01D90959;

    public static final int MDC_NUMBER_REACH_THE_MAX_NUMBER = 0x01D9095A;

    public static final int DELETE_STORAGE_POOL_TIMEOUT = 0x01D9095B;

    public static final int MDC_DELETE_STORAGE_POOL_FAILED = 0x01D9095C;

    public static final int SERVER_CAN_NOT_SET_STORAGE_NODE = 0x01D9095D;

    public static final int OSD_NUM_DIFF_BETWEEN_POOL_SERVER_INVALID = 0x01D9095E;

    /**
     * the disk error code.
     */
    public static final int DISK_SIZE_INCONSISTENT_ERROR = 0x01cb4a21;

    /**
     * DISK_SIZE_INCONSISTENT_ERROR is 30100001 and this is 30100003, so 30100002 is not defined
     * here.
     */
    public static final int DISK_TYPE_INCONSISTENT_ERROR = 0x01cb4a23;

    public static final int DISK_TOTAL_CROSS_BORDER_ERROR = 0x01cb4a24;

    /**
     * server ip conflict with other server.
     */
    public static final int SERVER_IP_CONFLICT = 0x01cb4a28;

    public static final int ZK_INFO_NOT_EXIST = 0x01cb4a29;

    /**
     * 0x11f0e54a is 301000010 in decimal, a different range from the 30100xxx disk codes next to
     * it. SYSTEM_UNSUPPORT_ZK_DISK_MIX follows as 301000011.
     */
    public static final int ZK_TYPE_MATCH_ERROR = 0x11f0e54a;

    public static final int SYSTEM_UNSUPPORT_ZK_DISK_MIX = 0x11f0e54b;

    public static final int DSWARE_DEFAULT_CONF_PORT_NOT_ENOUGH = 0x01cb4a2d;

    public static final int DSWARE_CLUSTER_DISK_NO_REPEAT = 0x01cb4a2e;

    public static final int ZK_DISK_SIZE_LESS_THAN_FIFTY_GB = 0x01cb4a33;

    public static final int DISK_SLOT_CONFLICT_ERROR = 0x01cb4a34;

    /**
     * manager add host error code.
     */
    public static final int SERVICE_NUMBER_IS_OUT_OF_RANGE = 0x01ce5764;

    /**
     * The add-host codes mix ranges: 30300004 and 30300005 here, then 30120002 onward from
     * DSWARE_ADD_CLUSTER_CNAIP_EXIST.
     */
    public static final int MDC_NODE_STATUS_IS_ABNORMAL = 0x01ce5765;

    public static final int DSWARE_ADD_CLUSTER_CNAIP_EXIST = 0x01CB9842;

    public static final int STORAGE_POOLID_NOT_EXIST = 0x01CB9843;

    public static final int DSWARE_ADD_NODE_CACHE_INCONSISTENT = 0x01cb9847;

    public static final int DSWARE_ADD_STORAGE_NODE_TIMEOUT = 0x01cb9848;

    public static final int DSWARE_ADD_NODE_STORAGE_MEDIA_INCONSISTENT = 0x01cb9849;

    /**
     * 0x01CBBF51 is 30130001.
     */
    public static final int DELETE_STORAGE_NODE_MDC_NUMBER_NOT_ENOUGH = 0x01CBBF51;

    /**
     * replace disk
     */
    public static final int DISK_SLOT_NO_INCONSISTENT_ERROR = 0x01CBE661;

    /**
     * The replace-disk codes run from 30140001 to 30140011, and 30140009 and 30140010 are not
     * used.
     */
    public static final int REPLACE_DISK_SLOT_NO_INCONSISTENT_ERROR = 0x01CBE662;

    public static final int REPLACE_DISK_EXIST_ERROR = 0x01CBE663;

    public static final int DSWARE_CLUSTER_STORAGE_IP_NOT_EXIST = 0x01CBE664;

    public static final int DSWARE_CLUSTER_CNAMGR_IP_NOT_EXIST = 0x01CBE665;

    public static final int CONTROL_NODE_DO_NOT_NEEDED_TO_RESTORE = 0x01CBE666;

    public static final int DISK_NOT_EXIST_ERROR = 0x01CBE667;

    public static final int DISK_SLOT_ERROR = 0x01CBE668;

    public static final int DISK_ESN_ERROR = 0x01CBE66B;

    /**
     * OMM  ERROR
     */
    public static final int OMM_CONNECT_ERROR = 0x01CC0D71;

    /**
     * OMM_CONNECT_ERROR is 30150001 and this is 30150003.
     */
    public static final int OMM_OPERATE_FAILED = 0x01CC0D73;

    public static final int OMM_RESPONSE_INCRRECT = 0x01CC0D74;
    // base of the manager codes converted from agent error codes.
    public static final int DSWARE_AGENT_BASE_POINT = 0x1e84800;

    /**
     * between FSM and FSA.
     */
    public static final int FSM_SEND_MSG_INNER_ERROR = 0x0206CC81;
    /**
     * This group runs from 34000001 (FSM_SEND_MSG_INNER_ERROR) to 34000007, so this one is
     * 34000002.
     */
    public static final int OPEN_SOCKET_TO_FSA_FAILED = 0x0206CC82;
    public static final int SEND_MSG_TO_FSA_FAILED = 0x0206CC83;
    public static final int GET_RESPONSE_FROM_FSA_FAILED = 0x0206CC84;
    public static final int COMMUNICATE_WITH_FSA_TIMEOUT = 0x0206CC85;
    public static final int FSM_SSL_HANDSHAKE_FAILED = 0x0206CC86;
    public static final int FSA_SSL_HANDSHAKE_FAILED = 0x0206CC87;

    /**
     * progress error code
     */
    public static final int FILE_HAS_BEEN_LOADED = 0x01CE5769;

    /**
     * parameter error code
     */
    public static final int TYPE_CONVERSION_FAILURE = 0x01ce5762;

    /**
     * It has the same value, 30300009, as FILE_HAS_BEEN_LOADED. A caller holding this code cannot
     * tell the two apart, and a switch cannot list both as case labels.
     */
    public static final int PARAMETER_NOT_EXIST = 0x01CE5769;

    /**
     * parameter error code
     */
    public static final int PARAMETER_ERROR = 0x1ccd0c1;

    /**
     * PARAMETER_ERROR is 30200001 and this is 30200003.
     */
    public static final int QUERY_MDC_MASTER_FAILED = 0x1CCD0C3;

    public static final int NOTMEET_POWEROFF_REQUIREMENT = 0x1CCD0C4;

    public static final int DELETE_HOST_FAILD_IN_USED = 0x1CCD0C5;

    /**
     * 0x1D164A1 is 30500001, outside the 302000xx numbering of the codes before it.
     */
    public static final int NOT_MATCH_DISK = 0x1D164A1;

    /**
     * DManager startup error.
     */
    public static final int INITIALIZE_SYS_FILES_FAILED = 0x1d2eb40;
    /**
     * The startup codes run from 30600000 (INITIALIZE_SYS_FILES_FAILED) to 30600005.
     */
    public static final int INITIALIZE_NETWORK_CONNECTION_FAILED = 0x1d2eb41;
    public static final int INITIALIZE_SYS_TIMER_FAILED = 0x1d2eb42;
    public static final int INIT_MANAGER_NTPD_FAILED = 0x1d2eb43;
    public static final int INIT_MANAGER_FMA_FAILED = 0x1d2eb44;
    public static final int INIT_MANAGER_SSL_FAILED = 0x1d2eb45;

    /**
     * time management.
     */
    // set container timezone
    public static final int SET_TIMEZ_FAIL = 0x1D498F1;
    // query container timezone
    public static final int QUERY_TIMEZ_FAIL = 0x1D498F2;
    // sync standby container timezone
    public static final int SYNC_STANDBY_TZ_FAIL = 0x1D498F3;
    // set ntp server
    public static final int SET_NTP_FAIL = 0x1D4C001;
    // query ntp server
    public static final int QUERY_NTP_FAIL = 0x1D4C002;
    // force sync time source with ntp
    public static final int FORCE_SYNC_NTP_FAIL = 0x1D4C003;
    // sync standby time source with ntp
    public static final int SYNC_STANDBY_NTP_FAIL = 0x1D4C004;

    /**
     * the VBS error code.
     */
    public static final int VBS_NOT_EXIST = 0x01CC3482;

    /**
     * VBS_NOT_EXIST is 30160002. This is 30160004 and NODE_NOT_VBS is 30160005.
     */
    public static final int VBS_NO_MASTER = 0x01CC3484;

    public static final int NODE_NOT_VBS = 0x01CC3485;

    /**
     * the ZK error code.
     */
    public static final int ZK_PROCESS_ABNORMITY = 0x01CC5B91;
    /*
     * the MDC error code.
     */
    public static final int MDC_PROCESS_ABNORMITY = 0x01CC5B92;

    /**
     * DS agent error code.
     */
    public static final int AGENT_CHECK_ZK_OR_MDC_ERROR = 0x01efed09;

    /**
     * the cache error code.
     */
    public static final int POOL_CACHE_NOT_SSD = 0x01CC82A1;

    /**
     * The cache codes take 30180001 to 30180006, except 30180003.
     */
    public static final int GET_CACHE_FROM_FSA_FAILED = 0x01CC82A2;

    public static final int CACHE_LESS_THAN_POOLSPEC = 0x01CC82A4;

    public static final int CACHE_NOT_EXIST_IN_MDC = 0x01CC82A5;

    public static final int CACHE_NOT_EXIST_IN_SERVER = 0x01CC82A6;

    /**
     * the VFS error code.
     */
    public static final int VFS_NOT_EXIST = 0x01CCA9B1;
    /**
     * The VFS codes run in order from 30190001 to 30190010.
     */
    public static final int VFS_ABNORMAL = 0x01CCA9B2;
    public static final int VFS_OVER_MAX = 0x01CCA9B3;
    public static final int VFS_ID_INSUFFICIENT = 0x01CCA9B4;
    public static final int VFS_PORT_NUM_INSUFFICIENT = 0x01CCA9B5;
    public static final int VFS_NO_MASTER = 0x01CCA9B6;
    public static final int VFS_EXIST = 0x01CCA9B7;
    public static final int NAMESPACE_EXIST = 0x01CCA9B8;
    public static final int ALL_VFS_NOT_EXIST = 0x01CCA9B9;
    public static final int PART_VFS_NOT_EXIST = 0x01CCA9BA;

    /**
     * the VFS and NFS client error code.
     */
    public static final int INVALID_NODE_TYPE = 0x01CCAD99;
    /**
     * These validation codes run from 30191001 to 30191019, and 30191005 and 30191018 are not
     * defined here.
     */
    public static final int INVALID_NET_DEV = 0x01CCAD9A;
    public static final int INVALID_SRV_IP = 0x01CCAD9B;
    public static final int INVALID_NET_MASK = 0x01CCAD9C;
    // namespace
    public static final int INVALID_NS_NAME = 0x01CCAD9E;
    public static final int INVALID_NS_DIR = 0x01CCAD9F;
    // namespace volume
    public static final int INVALID_VOLUME_NAME = 0x01CCADA0;
    public static final int INVALID_VOLUME_SIZE = 0x01CCADA1;
    // nfs client
    public static final int INVALID_NFS_CLIENT_NAME = 0x01CCADA2;
    public static final int INVALID_PERMIT_LEVEL = 0x01CCADA3;
    public static final int INVALID_PERMIT_CONTROL = 0x01CCADA4;
    public static final int INVALID_ROOT_CONTROL = 0x01CCADA5;
    public static final int INVALID_WRITE_MODE = 0x01CCADA6;
    // pool
    public static final int INVALID_POOL_ID = 0x01CCADA7;
    // vfs
    public static final int REPEAT_SRV_IP = 0x01CCADA8;
    public static final int REPEAT_NS_NAME = 0x01CCADA9;
    public static final int REPEAT_NFS_CLIENT_NAME = 0x01CCADAB;

    /**
     * the error define for remote manager.
     */
    public static final int MAKE_DIRECTORY_FAIL = 0x01CFDE00;

    /**
     * MAKE_DIRECTORY_FAIL is 30400000, and these follow as 30400001 to 30400003.
     */
    public static final int CREATE_FILE_FAIL = 0x01CFDE01;

    public static final int WRITE_FILE_FAIL = 0x01CFDE02;

    public static final int HD_FW_NAME_ERROR = 0x01CFDE03;

    /**
     * hidden forasuper error define.
     */
    public static final int PORTAL_PARAMETER_ERROR = 0x02255100;

    /**
     * PORTAL_PARAMETER_ERROR is 36000000. The codes from PORTAL_VERIFYCODE_NOT_GEN restart at
     * 36002000.
     */
    public static final int PORTAL_EXT_INTERFACE_ERROR = 0x02255101;

    public static final int PORTAL_NO_OPERATION_PRIVILEGE = 0x02255102;

    public static final int PORTAL_NOT_LOGIN = 0x02255103;

    public static final int PORTAL_VERIFYCODE_NOT_GEN = 0x022558D0;

    public static final int PORTAL_VERIFYCODE_INVALID = 0x022558D1;

    public static final int PORTAL_VERIFYCODE_WRONG = 0x022558D2;

    public static final int PORTAL_FORBIDDEN_SELF_OP = 0x022558D3;

    public static final int PORTAL_MAKE_EXPORT_DIR_FAIL = 0x022558D4;

    public static final int PORTAL_MAKE_EXPORT_FILE_FAIL = 0x022558D5;

    public static final int NOT_ALLOW_MODIFY_PASSWORD = 0x022558D6;

    public static final int CLEAN_ALARM_RES_FAIL = 0x022558D7;

    public static final int CLEAN_ALARM_RES_NOT_SUPPORT = 0x022558D8;

    public static final int CLEAN_ALARM_RES_NOT_EXIST = 0x022558D9;

    /**
     * It belongs to the 0x02e15xxx series with INSTALLING_TIMEOUT and CREAT_SFTP_CHANNEL_FAIL, not
     * to the 0x022558xx series around it.
     */
    public static final int CONNECT_SSH_SOCKET_ERROR = 0x02e15662;

    public static final int ROOT_PASSWORD_ERROR = 0x022558dc;

    public static final int RPM_OP_ERROR = 0x022558DD;

    public static final int LOGIN_WRONG_USERNAME_OR_PASSWORD = 0x022558de;

    public static final int UPLOAD_FILE_ERROR = 0x022558df;

    public static final int CLEAR_TEMPORARY_FILES_ERROR = 0x022558e0;

    public static final int INSTALLING_TIMEOUT = 0x02e156a7;

    public static final int NETWORK_ABNORMAL = 0x022558E2;

    /**
     * The IAM codes are much smaller: 6100001 here, with later values in the 6110000, 6300001 and
     * 6800002 ranges.
     */
    public static final int PORTAL_IAM_USER_EXIST = 0x5d1421;

    public static final int PORTAL_IAM_USER_MAX = 0x5d1423;

    public static final int PORTAL_IAM_DELETE_USER_NOTSELF = 0x5d1424;

    public static final int PORTAL_IAM_DELETE_USER_NOTDEF = 0x5d1425;

    public static final int PORTAL_IAM_DELETE_USER_NOTEXIST = 0x5d1426;

    public static final int PORTAL_IAM_NOT_LOCK_SELF = 0x5d1427;

    public static final int PORTAL_IAM_NOT_LOCK_DEF = 0x5d1428;

    public static final int PORTAL_IAM_LOGIN_USER_NOT_EXIST = 0x5d142C;

    public static final int PORTAL_IAM_LOGIN_USER_FREEZE = 0x5d142F;

    public static final int PORTAL_IAM_LOGIN_USER_LOCKED = 0x5d1430;

    public static final int PORTAL_IAM_OLD_PWD_WRONG = 0x5D1446;

    public static final int PORTAL_IAM_LOGIN_RESET_PWD = 0x5d3b30;

    public static final int PORTAL_IAM_LOGIN_RESET_PWD_INVALID = 0x5d3b31;

    public static final int PORTAL_IAM_LOGIN_RESET_PWD_FIRSTLOGIN = 0x5d3b32;

    public static final int PORTAL_IAM_INVALID_PASSWORD_LENGTH = 0x602161;

    public static final int PORTAL_IAM_BREAK_PASSWORD_RULE = 0x602162;

    public static final int PORTAL_IAM_BREAK_PASSWORD_STRATEGY = 0x602163;

    public static final int PORTAL_IAM_SERVICE_ERROR = 0x67c282;

    public static final int PORTAL_IAM_PARAMETER_ERROR = 0x67c284;

    /**
     * It is declared long, unlike the other codes. == against an int code still works through
     * widening, but a switch on an int cannot use it as a case label without a cast.
     */
    public static final long CREAT_SFTP_CHANNEL_FAIL = 0x02e15665L;

    /**
     * A private constructor in a final class means no instances and no subclasses, so members are
     * only reached statically.
     */
    private ManagerErrors() {
    }

    /**
     * method to get the manager error code.
     * @param agentErrorCode
     * @return 32000000 + |agentErrorCode|
     */
    public static int getDSwareManagerErrorCode(final int agentErrorCode) {
        // DSWARE_AGENT_BASE_POINT is 0x1e84800, which is 32000000. For -90133 the result is
        // 32090133, equal to DSW_ERROR_MDC_POOL_NOT_EXIST, and 0 yields the base itself.
        // Math.abs(Integer.MIN_VALUE) stays negative, so that input gives a negative sum.
        // Magnitudes above 2115483647 wrap past Integer.MAX_VALUE.
        return DSWARE_AGENT_BASE_POINT + Math.abs(agentErrorCode);
    }
}
