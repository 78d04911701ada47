/*
 * Holds the REST paths used to call the storage management services. The paths belong to a few
 * families: paths under PREFIX, "/dsware/service" paths, "/deviceManager/rest/%s" paths and
 * "/gui/dfv" paths. Some paths keep placeholders that callers must fill in before sending a
 * request: "%s" in the deviceManager paths, and "${region_name}" or "${regionId}" in two of the
 * region paths. DELETE_TOKEN already includes its query string.
 */
package com.huawei.dm.tools.rest.uri;

/**
 * Changing PREFIX or DFV_PREFIX only affects the constants built from them. TIME_CONFIG,
 * CONVERGED_EDS_SERVICE, CONFIG_DATA_CLUSTER_INFO, SYNC_NEW_BMC_PASSWORD and the "/gui/dfv" paths
 * spell out the same prefix text themselves. ADD_NODE, DEPLOY_CLOUDA_STATUS and DEPLOY_SERVERS
 * resolve to the same path, so a change to one of them is not seen by the others. Several OBS
 * paths end with a slash, which callers can append a segment to.
 */
public class URIConstants {

    /**
     * url前缀
     */
    public static final String PREFIX = "/api/v2";

    /**
     * 可视化服务 url前缀
     */
    public static final String DFV_PREFIX = "/gui/dfv";

    /**
     * url当前会话
     */
    public static final String CURRENT_SESSION = PREFIX + "/aa/current_session";

    /**
     * url添加节点
     */
    public static final String ADD_NODE = PREFIX + "/deploy_manager/servers";

    /**
     * 校验连接状态
     */
    public static final String VERIFY_CONNECTION = PREFIX + "/deploy_manager/connection";

    /**
     * 恢复出厂设置
     */
    public static final String RECOVERY = PREFIX + "/deploy_manager/nodes.restore_factory_settings()";

    /**
     * 异步添加节点
     */
    public static final String ADD_NODE_ASYNC = PREFIX + "/deploy_manager/servers_async";
    /**
     * 查询CloudA状态
     */
    public static final String DEPLOY_CLOUDA_STATUS = PREFIX + "/deploy_manager/servers";
    /**
     * 获取节点信息
     */
    public static final String DEPLOY_SERVERS = PREFIX + "/deploy_manager/servers";
    /**
     * 部署服务
     */
    public static final String DEPLOY_SERVICE = PREFIX + "/deploy_manager/deploy_service";
    /**
     * 重新部署服务
     */
    public static final String DEPLOY_SERVICE_RETRY = PREFIX + "/deploy_manager/deploy_service/retry";
    /**
     * 查询部署服务状态
     */
    public static final String DEPLOY_SERVICE_STATUS = PREFIX + "/deploy_manager/deploy_service_task";

    /**
     * 部署服务详细日志
     */
    public static final String DEPLOY_SERVICE_DETAIL = PREFIX + "/deploy_manager/deploy_service_task_log";

    /**
     * 网络平面信息检测
     */
    public static final String NETWORK_PLATFORM = PREFIX + "/network_service/network_platform";

    /**
     * 检测端口是否被使用
     */
    public static final String NETWORK_PORT_CHECK = PREFIX + "/network_service/servers";
    /**
     * 检测网络信息
     */
    public static final String NETWORK_VALIDITY = PREFIX + "/network_service/validity";
    /**
     * 批量带外地址管理
     */
    public static final String CONTROL_IP_ADDRESSES_IN_BATCHES = PREFIX + "/network_service/ctrl_ip/batch";

    /**
     * 检测集群节点是否存在内部IP
     */
    public static final String CLUSTER_SERVER = PREFIX + "/cluster/servers";
    /**
     * 设置and获取ESN IP
     */
    public static final String ESN_SERVER = PREFIX + "/common/esn";

    /**
     * 创建集群
     */
    public static final String CREATE_MANAGE_CLUSTER = "/dsware/service/cluster/createManageCluster";
    /**
     * 高级模式-创建存储池
     */
    public static final String CREATE_STORAGE_POOL_ADVANCE = PREFIX + "/data_service/storagepool";
    /**
     * 查询存储池概况信息
     */
    public static final String SHOW_STORAGE_POOL_GENERAL = "/dsware/service/resource/queryStoragePool";
    /**
     * 查询磁盘列表
     */
    public static final String SHOW_STORAGE_POOL_DISK = "/dsware/service/cluster/storagepool/queryNodeDiskInfo";

    /**
     * 查询任务信息
     */
    public static final String TASK_INFO = "/dsware/service/task/queryTaskInfo";

    /**
     * 查询任务日志信息
     */
    public static final String TASK_LOG_INFO = "/dsware/service/task/queryTaskLogInfo";

    /**
     * 扫描设备信息
     */
    public static final String SCAN_SERVER_MEDIA = "/dsware/service/vsan/scanServerMedia";
    /**
     * 有效license url
     */
    public static final String LICENSE_ACTIVED = "/deviceManager/rest/%s/license/activelicense";
    /**
     * 无效license url
     */
    public static final String LICENSE_INACTIVED = "/deviceManager/rest/%s/license/inactivelicense";

    /**
     * 查询非激活license状态
     */
    public static final String LICENSE_INACTIV_STATUS = "/deviceManager/rest/%s/license/getInActLicenseStatus";

    /**
     * 查询license信息
     */
    public static final String LICENSE_FEATURE = "/deviceManager/rest/%s/license/feature";

    /**
     * 上传licenseurl
     */
    public static final String LICENSE_UPLOAD = "/deviceManager/rest/%s/file/license/Upload";
    /**
     * 激活license
     */
    public static final String LICENSE_ACTIVE = "/deviceManager/rest/%s/license";

    // 配置全局去重
    public static final String GLOBAL_DEDUPLICATION = "/dsware/service/cluster/globalParametersOperation";

    /**
     * 配置NTP
     */
    public static final String NTP_CONFIG = "/deviceManager/rest/%s/ntp_client_config";

    /**
     * 配置时间
     */
    public static final String TIME_CONFIG = "/api/v2/common/time_config";

    /**
     * EDS配置服务信息
     */
    public static final String CONVERGED_EDS_SERVICE = "/api/v2/cluster_service/converged_eds_service";

    /**
     * 配置数据集群信息
     */
    public static final String CONFIG_DATA_CLUSTER_INFO = "/api/v2/hwm/direct_planes";

    /**
     * 同步系统新BMC密码
     */
    public static final String SYNC_NEW_BMC_PASSWORD = "/api/v2/hwm/bmc_users";

    /*obs 配置URI*/

    /**
     * 初始化集群拓扑信息
     */
    public static final String OBS_INIT_CLUSTER = "/gui/dfv/service/LS/initCluster";

    /**
     * 拓扑之间OBSCATALOG集群切换到LZ-NAMR
     */
    public static final String OBS_RESOLVE_LS_SWITCH = "/gui/dfv/service/LS/resolveLzCnameMode";

    /**
     * 查询是否开启POE服务
     */
    public static final String OBS_OPEN_POE_SERVICE = "/gui/dfv/service/obsCommonCfg/isPOEServer/";

    /**
     * 开启POE服务
     */
    public static final String OBS_CONFIG_POE_SERVICE = "/gui/dfv/service/obsCommonCfg/changePOE/";

    /**
     * 区域化公共配置
     */
    public static final String OBS_SET_COMMON_SERVICE = "/gui/dfv/service/obsCommonCfg/regionCommonSet/";

    /**
     * 查询DM部署信息
     */
    public static final String OBS_REGION_FOR_DM = "/gui/dfv/service/LS/regionForDM";

    /**
     * 创建逻辑区域
     */
    public static final String OBS_CREATE_LZ = "/gui/dfv/service/LS/lz/";

    /**
     * 查询默认区域
     */
    public static final String OBS_DEFAULT_REGION = "/gui/dfv/service/LS/region/enable/${region_name}";
    /**
     * 启用默认区域
     */
    public static final String OBS_REGION_ENABLE = "/gui/dfv/service/LS/region/enable/defaultRegion/"
            + "${regionId}";

    /**
     * 更新域名
     */
    public static final String OBS_LS_DOMAIN = "/gui/dfv/service/LS/lsDomain";

    /**
     * 启动POE域名
     */
    public static final String OBS_POE_DOMAIN = "/gui/dfv/service/LS/poeDomain";

    /**
     * 初始化系统操作记录
     */
    public static final String INIT_SYSTEM_OPERATION_RECORD = "/gui/dfv/service/obsCommonCfg/initSystemOperationRecord";

    /**
     * iscsi - 1.开关多链路
     */
    public static final String CONFIG_ISCSI_SWITCH = "/dsware/service/configIscsiSwitch";

    /**
     * iscsi - 2.添加iscsi口
     */
    public static final String ADD_ISCSI_PORTAL = "/dsware/service/cluster/dswareclient/addIscsiPortal";
    /**
     * iscsi - 3.查询iscsi口
     */
    public static final String QUERY_ISCSI_PORTAL = "/dsware/service/cluster/dswareclient/queryIscsiPortal";

    /**
     * 删除令牌token
     */
    public static final String DELETE_TOKEN = PREFIX + "/aa/sessions?is_timeout=false";

}
