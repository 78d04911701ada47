/*
 * Numeric error codes that the tool attaches to failures, kept as public static final long
 * constants, plus two codes held as String and a set of codes whose message text takes parameters.
 * Callers pick a constant and pass it on, as TaskLogTimer does with CONECT_SHEEL_FAILD through
 * RefreshProgress and as CustomException does by storing a long errorId. Values are not all
 * unique: 1000059, 48322212 and 48322127 each belong to more than one name, so a code alone cannot
 * tell those names apart. DATAPILOT_PACKAGE_FAILED holds the same digits as the String
 * DEPLOY_LOCK_ACQUIRE_FAILED, yet a String never equals a Long, so the two never match in a
 * comparison.
 */
package com.huawei.dm.tools.exception;

import java.util.HashSet;
import java.util.Set;

/**
 * 错误码常量
 */
public class ErrorCodeConstants {

    /**
     * The only negative code, written as an int literal and widened to long; none of these
     * constants is -1, so CustomException's default of -1 stays distinct from every real code.
     */
    public static final long REQUEST_ERROR = -400;
    /**
     * These long fields are compile-time constants, which Java copies into the classes that use
     * them, so changing a value needs those classes recompiled as well.
     */
    public static final long DEVICE_NOT_EXIST = 100017L;
    public static final long PARAM_ERROR = 48322128L;
    public static final long INTERFACE_PARAM_ERROR = 50331651L;
    /**
     * Same value as NOT_ROOT_PASSWORD_ERROR, so a check against either name also matches the
     * other.
     */
    public static final long CONNECT_USERORPASSWORD_ERROR = 1000059L;

    public static final long HOST_NOT_EXIST = 48322129L;
    public static final long USER_NAME_NOT_EMPTY = 100006L;
    public static final long PASSWORD_NOT_EMPTY = 48322206L;
    public static final long UPLOAD_FILE_FAIL = 48322139L;
    public static final long DELETE_FILE_FAIL = 48322140L;
    public static final long IN_OR_EX_NOT_SAME = 48322137L;
    public static final long HA_NOT_EXIST = 48322141L;
    public static final long MASK_NOT_DIFFERENCE = 48322136L;
    public static final long IP_NOT_SAME = 48322135L;
    public static final long MASK_NOT_LEGAL = 48322131L; //子网掩码不合法
    public static final long IP_NOT_LEGAL = 48322132L; //IP地址不合法
    public static final long IP_OR_MASK_NOT_LEGAL = 48322133L; //ip地址或子网掩码不合法
    public static final long IP_OR_MASK_OR_GATE_NOT_LEGAL = 48322134L; //ip地址、网关地址或子网掩码不合法
    public static final long HOST_NAME_NOT_NULL = 48322130L;
    public static final long PRIMARY_CONFIG_FAIL = 48322138L;
    public static final long STANDBY_CONFIG_FAIL = 1000017L;
    public static final long AUTO_MODE_NOT_NULL = 48322142L;
    public static final long IP_NOT_NULL = 48322143L;
    public static final long PUBLIC_KEY_NOT_LEGAL = 48322144L;

    public static final long NIC_NOT_NULL = 48322145L;
    public static final long HOST_NOT_NULL = 48322147L;
    public static final long INSTALL_PACKAGE_NOT_NULL = 48322148L;

    /**
     * 不具备PACIFIC节点则不允许部署DATAPILOT
     */
    public static final long DATAPILOT_NO_NEED_NONE_PACIFIC = 1000027L;
    public static final long IDEL_FILE_FAIL = 48322150L;
    public static final long FLOAT_IP_NOT_NULL = 48322151L;

    public static final long AUTH_USER_LOCK = 1077949070L;
    public static final long USER_AUTH_FAIL = 1077949183L;

    //获取包信息失败
    public static final long ACHIEVE_PACKAGE_INFORMATION_FAILD = 48322152L;

    public static final long HOST_SIZE_ERROR = 48322153L;
    /**
     * Its value differs from NODE_HAS_PREINSTALLED, so matching one of them never catches the
     * other.
     */
    public static final long HAS_BEEN_INSTALLED = 1088509451L;
    public static final long MEM_LACKED = 1088509444L;
    public static final long PREINSTALL_FAILED = 48322111L;
    /**
     * Sent by TaskLogTimer.throwErrorCode, together with the node's management IP, once the
     * shell-open counter for that node reaches its cap.
     */
    public static final long CONECT_SHEEL_FAILD = 1000057L;
    /**
     * Equal to CONNECT_USERORPASSWORD_ERROR, so both names yield the same code.
     */
    public static final long NOT_ROOT_PASSWORD_ERROR = 1000059L;

    //加密失败
    public static final long PASSWORD_ENCRIPT_FAILED = 48322154L;
    public static final long NAME_ENCRIPT_FAILED = 48322155L;
    public static final long ROOT_PASSWORD_ENCRIPT_FAILED = 48322156L;

    /**
     * 节点资源不足
     * 主机资源不够
     */
    public static final long HOST_NEED_SPACE = 48322157L;
    //端口被占用
    public static final long PORT_DOUBLE_FAILED = 48322217L;

    public static final long PORT_VERIFY_FAILED = 48322158L;
    public static final long SSH_COMMAND_EXECUTE_FAILED = 48322159L;
    /**
     * 机柜名称不存在
     */
    public static final long CABINET_NAME_FAILED = 48322160L;
    // 主机版本
    public static final long HOST_PLATFORM_INCONSISTENT = 48322119L;

    //主机CPU数量不足
    public static final long HOST_VCPU_LACKED = 1088509445L;
    //主机opt磁盘剩余空间不足
    public static final long OPT_SPACE_LACKED = 48322207L;

    //主机var磁盘剩余空间不足
    public static final long VAR_SPACE_LACKED = 48322208L;

    //主机tmp磁盘剩余空间不足
    public static final long TMP_SPACE_LACKED = 48322209L;

    //主机root磁盘剩余空间不足
    public static final long ROOT_SPACE_LACKED = 1088509450L;

    /**
     * 阵列地址不合法
     * 请确保阵列地址合法
     */
    public static final long IP_NOT_ILLEGAL = 48322161L;

    /**
     * 阵列语言平台不一致
     * 请确保阵列和管理节点语言平台一致
     */
    public static final long LANG_VERIFY_FAILED = 48322163L;

    /**
     * 单盒发放包未上传完
     * 请确保包发放已完成
     */
    public static final long UNUPLOAD_BIGPACKAGE = 48322164L;

    // 安装包校验失败
    public static final long PACKAGE_INTEGRITY_CHECK_FAILED = 1000073L;
    // 安装包数字签名校验失败
    public static final long DIGITAL_SIGNATURE_CHECK_FAILED = 48322165L;
    // 获取证书或CRL文件失败
    public static final long GET_REQUIRED_SIGNATURE_FILE_FAILED = 1000077L;
    // 安装包解压失败
    public static final long UNCOMPRESS_PACKAGE_FAILED = 48322166L;
    // 包名一致性检查失败
    public static final long CHECK_PAKNAME_FAILED = 1000079L;
    // 安装的包类型和当前部署的包类型不一致
    public static final long PAK_TYPE_FAILED = 1000080L;
    // 上传对象存储的安装包校验失败
    public static final long OBS_PACKAGE_FAILED = 1088509471L;
    // datapilot程序包校验失败
    public static final long DATAPILOT_PACKAGE_FAILED = 1088509472L;

    public static final long LOCAL_DISK_SPACE_FAILED = 1000081L;
    /**
     * 磁盘空间检查未通过
     */
    public static final long PRECHEAK_SPACE_FAILED = 1000082L;

    // http连接超时
    public static final long HTTP_CONNECTION_TMOUT = 1000083L;
    // 新密码不能与原密码相同
    public static final long PASSWORD_ARE_SAME = 1000084L;
    //datapilot软件包名称不合法-- 软件包名称不合法
    public static final long DATAPILOT_PACKAGE_NAME_IS_ILLEGAL = 1000085L;

    /* 节点/home/空间不足
     */
    public static final long HOME_SPACE_LACKED = 48322101L;
    /**
     * Kept apart from the per-directory codes for opt, var, tmp, root and home and from
     * PRECHEAK_SPACE_FAILED; each of these has its own value, so a handler must list every one it
     * means to catch.
     */
    public static final long DISK_SPACE_LACKED = 48322113L;

    /**
     * 解析模板信息错误
     */
    public static final long PARASE_TEMPLATE_ERROR = 48322171L;

    public static final long FILE_SIZE_ERROR = 48322172L;
    public static final long FILE_FORMAT_ERROR = 48322173L;
    /**
     * 存储模板解析信息失败
     */
    public static final long PARSE_TEMPLATE_ERROR = 48322210L;
    /**
     * 预校验错误
     */
    public static final long TEMPLATE_CHECK_ERROR = 48322167L;

    /**
     * 拷贝状态文件错误
     */
    public static final long COPY_STATUS_FILE_ERROR = 48322168L;

    /**
     * 部署错误
     */
    public static final long DEPLOY_ERROR = 48322169L;
    /**
     * 服务器内部错误
     */
    public static final long SERVER_INTER_ERROR = 37000212L;

    /**
     * 部署超时错误
     */
    public static final long DEPLOY_TIME_OUT_ERROR = 48322170L;

    /**
     * 上传license错误错误码
     */
    public static final long UPLOAD_LICENSE_ERROR = 200010L;

    /**
     * http服务检测错误
     */
    public static final long HTTP_SERVICE_ERROR = 48322205L;

    /**
     * 模板表不存在
     */
    public static final long TEMPLATE_TABLE_NOT_EXIST = 48322174L;

    /**
     * 资源池已有部署任务存在
     */
    public static final long DEPLOY_STATS_ERROR = 48322175L;

    /**
     * 更新部署状态错误
     */
    public static final long UPDATE_DEPLOY_STATS_ERROR = 48322176L;

    /**
     * 模板不存在
     */
    public static final long TEMPLATE_NOT_EXIST = 48322177L;

    /**
     * 模板存储配置不存在
     */
    public static final long TEMPLATE_FUSTORAGE_NOT_EXIST = 48322178L;
    /**
     * 部署模式错误
     */
    public static final long DEPLOY_MODEL_ERROR = 48322179L;

    /**
     * 存储IP重复
     */
    public static final long STORAGE_IPS_DUPLICATION = 48322180L;

    /**
     * 存储池IP重复
     */
    public static final long STORAGE_POOLIPS_DUPLICATION = 48322181L;

    /**
     * 预校验失败
     */
    public static final long PRECHENK_ERROR = 48322182L;

    /**
     * 基础安装包不存在
     */
    public static final long BAISC_PACKAGE_NOT_EXIST = 48322183L;

    /**
     * 存储节点重复
     */
    public static final long STORAGE_NODES_DUPLICATION = 48322184L;

    /**
     * 校验连接错误
     */
    public static final long VERIFY_CONNECTION_ERROR = 48322185L;

    /**
     * 校验连接超时
     */
    public static final long VERIFY_CONNECTION_TIMEOUT = 48322186L;

    /**
     * 配置管理节点下发错误
     */
    public static final long CONFIGURE_MANAGERNODE_DELIVER = 48322187L;

    /**
     * 配置存储节点下发错误
     */
    public static final long CONFIGURE_STORAGENODE_DELIVER = 48322188L;


    /**
     * 存储节点REST接口错误
     */
    public static final long REST_STORAGENODE_ERROR = 48322189L;

    /**
     * 删除节点超时错误
     */
    public static final long DELETE_NODE_TIMEOUT = 48322190L;

    /**
     * 删除节点失败错误
     */
    public static final long DELETE_NODE_ERROR = 48322191L;

    /**
     * 部署模式不存在
     */
    public static final long DEPLOY_MODEL_NOT_EXIST = 48322192L;

    /**
     * FSM节点IP不存在
     */
    public static final long CLUSTER_FSM_NODE_NOT_EXISTS = 48322127L;

    /**
     * FSM节点IP错误
     */
    public static final long CLUSTER_FSM_NODE_IP_ERROR = 48322212L;

    /**
     * 配置存储网络失败
     */
    public static final long CONFIG_STORAGE_NETWORKS_ERROR = 48322212L;

    /**
     * 存储网络校验失败
     */
    public static final long STORAGE_NETWORK_VERIFY_ERROR = 48322194L;

    /**
     * Its value differs from STORAGE_NETWORK_VERIFY_ERROR, so a timeout and a failed check can be
     * told apart by code alone.
     */
    public static final long STORAGE_NETWORK_VERIFY_TIMEOUT = 48322195L;

    /**
     * 部署集群节点没有控制节点
     */
    public static final long DEPLY_CLUSTER_NOTXTS = 48322196L;
    /**
     * 最少BLock服务节点不能为空
     */
    public static final long MIN_BLOCKNODES_NOT_EMPTY = 48322197L;

    /**
     * 存储节点加入集群失败错误
     */
    public static final long JOIN_CLUSTER_ERROR = 48322198L;

    /**
     * 存储节点加入集群超时错误
     */
    public static final long JOIN_CLUSTER_TIMEOUT = 48322199L;

    /**
     * 控制节点IP不能为空
     */
    public static final long CONTROL_CLUSTER_SERVER_NOT_EMPTY = 48322200L;

    /**
     * 创建存储池失败
     */
    public static final long CREATE_POOL_ERROR = 48322211L;

    public static final long SCAN_SERVER_MEDIA_ERROR = 48322201L;

    /**
     * 关闭去重失败
     */
    public static final long CLOSE_DEDUPLICATION_ERROR = 48322202L;

    /**
     * 集群级别查询失败
     */
    public static final long QUERY_CLUSTER_INFO_ERROR = 48322203L;

    /**
     * 配置NTP失败
     */
    public static final long CONFIG_NTP_ERROR = 48322204L;


    /**
     * 未找到DataPilot安装包
     */
    public static final long DATA_PILOT_PACKAGE_NOT_EXIST = 200064L;
    /**
     * 配置失败
     */
    public static final long CONFIG_EDS_FAIL = 200065L;

    /**
     * 安装超时
     */
    public static final long INSTALLING_TIMEOUT = 48322215L;


    /**
     * 当前管理节点对应的集群不存在
     */
    public static final long CLUSTER_NAME_NOT_EXISTS = 48322127L;

    public static final long WEAK_PASSWORD_DICTIONARY = 33606145L;

    /**
     * 管理节点预安装状态不一致
     */
    public static final long MANAGEMENT_NODES_PREINSTALL_INCONSISTENT = 48322123L;

    /**
     * 模板信息不完整或参数不合法
     */
    public static final long INCORRECT_PARAMETERS_IN_LLD_TEMPLATE = 48322127L;

    /**
     * 该套环境在场景 %s 下安装失败:该套环境内存不足%s
     */
    public static final long CHECK_MEM_FAILED_BY_SCENES = 1356944904L;



    /**
     * 添加节点失败
     */
    public static final long ADD_NODE_FAIL = 1088509442L;

    /**
     * (progresss)CLOUDA主机软件安装失败
     */
    public static final long CLOUDA_INSTALL_FAILED = 48322116L;

    /**
     * 获取部署锁失败。
     */
    public static final String DEPLOY_LOCK_ACQUIRE_FAILED = "1088509472";

    /**
     * Cluster存在其他节点处于别的过程中，请稍后再试。
     */
    public static final String  ADD_NODE_FAIL_NOT_FINISH_TASK = "33697317";

    /**
     * 还未上传lld模板，请先上传。
     */
    public static final long UPLOAD_LLD_TEMPLATE_IS_NULL = 48322218L;

    /**
     * 节点数达到集群上限。
     */
    public static final long CHECK_MAX_NODE_COUNT_FAILED = 1356944905L;
    /**
     * 模板信息不完整或参数不合法:请核实主机型号。
     */
    public static final long CHECK_NODE_MODEL_FAILED =1356944900L;

    /**
     * dm密码安全检查失败
     */
    public static final long CHECK_DM_PASSWORD_FAILED =48322058L;

    /**
     * 该节点已安装部署
     *
     */
    public static final long NODE_HAS_PREINSTALLED =48322074L;

    // 需要替换错误信息参数的错误码
    public static final Set<Long> errorCodeReplaceParam = new HashSet<Long>();

    static {
        // Runs once during class initialisation, which the JVM finishes before any thread can read
        // the field, so CHECK_MEM_FAILED_BY_SCENES is the only member unless other code adds to
        // this public set; its message text has two %s slots, and CustomException can carry the
        // values for them in its errorParams list.
        errorCodeReplaceParam.add(ErrorCodeConstants.CHECK_MEM_FAILED_BY_SCENES);
    }
}
