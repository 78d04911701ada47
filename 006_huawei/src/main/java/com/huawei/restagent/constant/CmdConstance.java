/*
 * Holds the executable names of external commands (NFS4 ACL tools, ipmitool, mkdir, scp, ssh) and
 * a single space for joining command parts.
 */
package com.huawei.restagent.constant;

public class CmdConstance {

    //查询文件的权限
    public static final String NFS4_GET_FACL_CMD = "nfs4_getfacl";
    //给文件授权
    public static final String NFS4_SET_FACL_CMD = "nfs4_setfacl";
    //IPMI管理工具
    public static final String IPMITOOL_CMD = "ipmitool";
    //创建目录
    public static final String MKDIR_CMD = "mkdir";
    //远程拷贝
    public static final String SCP_CMD = "scp";
    //远程登录
    public static final String SSH_CMD = "ssh";
    //空格
    public static final String SPACE_CMD = " ";
    
}
