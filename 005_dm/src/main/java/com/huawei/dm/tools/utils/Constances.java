package com.huawei.dm.tools.utils;

/**
 * 常量类
 *
 */
public final class Constances {
    /**
     * 产品系列
     */
    public static final String PACIFIC = "pacific";

    /**
     * 单节点
     */
    public static final String SINGLEMODE = "single";

    /**
     * 双节点
     */
    public static final String DOUBLEMODE = "double";

    /**
     * 4096
     */
    public static final int NUM4096 = 4096;

    /**
     * SSD盘
     */
    public static final String SSD = "ssd";

    /**
     * SAS
     */
    public static final String SAS = "SAS";

    /**
     * SATA
     */
    public static final String SATA = "SATA";
    /**
     * 设置时间样式
     */
    public static final String SYS_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * OPT_DIR
     */
    public static final String OPT_DIR = "/opt";

    /**
     * /var/log
     */
    public static final String VAR_LOG_DIR = "/var/log";

    /**
     * /tmp
     */
    public static final String TMP_DIR = "/tmp";

    /**
     * /home
     */
    public static final String HOME_DIR = "/home";

    /**
     * linux根目录
     */
    public static final String ROOT_DIR = "/";

    /**
     * linux换行符匹配
     */
    public static final String LINUX_NEWLINE = "[\r\n]";

    /**
     * 内存大小， 单位 KB
     */
    public static final long MEM_SIZE = 8 * 1024 * 1024;

    /**
     * opt 默认要求free空间
     */
    public static final long FREE_SPACE_SIZE = 5 * 1024 * 1024;

    /**
     * HOME_DIR 默认要求free空间
     */
    public static final long HOME_FREE_SPACE_SIZE = 1 * 1024 * 1024;

    /**
     * 磁盘 默认要求free空间
     */
    public static final long DISK_FREE_SPACE_SIZE = 500 * 1024;

    /**
     * tmp 默认要求free空间
     */
    public static final long TMP_FREE_SPACE_SIZE = 500 * 1024;

    /**
     * 执行成功
     */
    public static final int EXECUTE_SUCCESS = 0;

    /**
     * CPU 数量
     */
    public static final long VCPU_SIZE = 4;

    /**
     * /opt分区 默认要求free空间
     */
    public static final long OPT_FREE_SPACE_SIZE = 10 * 1024 * 1024;

    /**
     * 目录斜杠
     */
    public static final String SPLIT_LINUX = "/";

    /**
     * x86
     */
    public static final String X86_PLATFORM = "x86";

    /**
     * arm
     */
    public static final String ARM_PLATFORM = "aarch";
    /**
     * 检查可用空间命令中的目录占位符
     */
    public static final String CHECK_DIR = "CHECK_DIR";

    /**
     * 每条node消耗内存128MB
     */
    public static final int NODE_NUM_PER_MEM = 128;

    /**
     * 单节点最小内存为40G
     */
    public static final int MIN_NODE_SIZE = 40;

    /**
     * 单节点最大内存为256G
     */
    public static final int MAX_NODE_SIZE = 256;

    /**
     * 检查内存命令
     */
    public static final String CHECK_MEM_SIZE_CMD =
            "free |grep em|awk '{if(total!=\"\"){printf(\"%s#%s\",total,used)};total=$2;used=$3}END{if(total!=\"\"){printf(\"%s#%s\",total,used)};}'"
                    + "| sed 's/^\\s\\{1,\\}//'";
    /**
     * 查询总计物理内存大小
     */
    public static final String QUERY_TOTAL_MEM_CMD = "total_memory_size=0;" + "memory_device_list=$(dmidecode -t memory 2>/dev/null "
            + "| grep -A16 \"Memory Device$\" | grep 'Size' | grep -v \"No Module Installed\");"
            + "if [ -z \"$memory_device_list\" ]; then total_memory_size=$(free | awk -F \" \" '{print $2}'|sed -n '2p' 2>&1);fi;"
            + "OIFS=\"$IFS\";IFS=$'\\n';"
            + "for memory_device in ${memory_device_list}; do memory_size=$(echo \"${memory_device}\" |awk -F \": \" '{print $2}'"
            + "|awk -F' ' '{print $1}');memory_unit=$(echo \"${memory_device}\" |awk -F \": \" '{print $2}'|awk -F' ' '{print $2}');"
            + "if [[ \"${memory_unit}\" =~ \"TB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024 * 1024 * 1024];fi;"
            + "if [[ \"${memory_unit}\" =~ \"GB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024 * 1024];fi;"
            + "if [[ \"${memory_unit}\" =~ \"MB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size * 1024];fi;"
            + "if [[ \"${memory_unit}\" =~ \"KB\" ]]; then total_memory_size=$[$total_memory_size + $memory_size];fi;"
            + "IFS=\"$OIFS\";done;echo ${total_memory_size}";
    /**
     * 查询产品型号
     */
    public static final String QUERY_MODEL_CMD =
            "dmidecode -t 1 | grep -i \"Product Name\" | awk -F \":\" '{print $2}' | sed 's/^[ \\t\\n]*//g' | sed 's/[ \\t\\n]*$//g'";

    /**
     * 查询基板型号
     */
    public static final String QUERY_BASE_BOARD_CMD =
            "dmidecode -t 2 | grep -i \"Product Name\" | awk -F \":\" '{print $2}' | sed 's/^[ \\t\\n]*//g' | sed 's/[ \\t\\n]*$//g'";

    /**
     * 检查 cpu的核数
     */
    public static final String CHECK_CPU_NUM_CMD = "cat /proc/cpuinfo|grep processor| wc -l| sed 's/^\\s\\{1,\\}//'";

    /**
     * 检查目录可用空间
     */
    public static final String CHECK_AVAILABLE_SPACE_CMD = "df CHECK_DIR |grep -v Available | awk '{print $4}'| sed 's/^\\s\\{1,\\}//'";

    /**
     * 检查安装时language
     */
    public static final String CHECK_LANGUAGE = "source /etc/profile && echo $LANG | awk -F '.' '{print $1}'";

    /**
     * 获取系统架构
     */
    public static final String GET_PLATFORM = "uname -m";

    /**
     * 判断clouda是否安装
     */
    public static final String RPM_CLOUDA_COMMON_DB = "rpm -qa | grep -w clouda | sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";

    /**
     * 私有数据库判断clouda是否安装
     */
    public static final String RPM_CLOUDA_PRIVATE_DB =
            "(rpm --help | grep \"dbpath=\" >/dev/null) && rpm -qa --dbpath=/opt/fusionstorage/deploymanager/clouda/rpm | "
                    + "grep -w clouda | sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";

    /**
     * 获取产品系列信息
     */
    public static final String GET_PRODUCT_SERIES = "grep 'product_series=' '/opt/fusionstorage/deploy.ini' | awk -F '=' '{print $2}' | "
            + "sed -e 's/[ ]*$//g'";

    /**
     * 检查是否有标记文件
     */
    public static final String CHECK_PREINSTALL_FLAG = "[[ -f \"/opt/fusionstorage/.preinstall_info\" ]]";

    /**
     * 检查安装标记文件
     */
    public static final String CHECK_ALL_PREINSTALL_FLAG = "if [[ -f \"/opt/fusionstorage/.production_preinstall\" &&"
            + " -f \"/opt/fusionstorage/deploy.ini\""
            + " || -f \"/opt/fusionstorage/.preinstall_info\" ]]"
            + ";then echo true; else echo false;fi";

    /**
     * 检查产品化是否安装
     */
    public static final String CHECK_IVS_NES =
            "[[ -f \"/etc/storage_configs.ini\" ]] && grep \"skip_check_flag=true\" \"/etc/storage_configs.ini\" " + "&& echo \"exist\" " +
                    "|| (ivs_flag=$(ipmitool fru print 0 2>/dev/null|grep \"ModelType=\"|awk -F 'ModelType=' '{print $2}'"
                    + "|awk '{gsub(/^\\s+|\\s+$/, \"\");print}' " + ");" + "if [[ " +
                    "${ivs_flag} =~ ^\"IVS\" ]];then echo \"exist\";" + " else echo \"not exist\"; fi)";

    /**
     * 检查预装版本
     */
    public static final String CHECK_PREINSTALL_VERSION =
            "grep -i 'product_version' /etc/dfv/product.ini" + " | awk -F '=' '{print $2}' | sed 's/^\\s\\{1,\\}//'";

    /**
     * 视频场景标准版
     */
    public static final String VIDEO_SCENES_LICENCES_STANDARD = "video_standard";

    /**
     * 归档场景标准版
     */
    public static final String ARCHIVE_SCENES_LICENSES_STANDARD = "archive_standard";
}
