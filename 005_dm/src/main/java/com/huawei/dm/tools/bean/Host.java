/*
 * Models one remote server and gathers its network facts over SSH. connectSshSocket opens an SSH
 * shell and an SFTP channel, switches non-root logins to root with su, and records its progress in
 * static InstallServers flags. getHostInfo then runs shell pipelines through that shell. It parses
 * their "name#value," output into per-interface IP and netmask maps, reads the host name, probes a
 * default gateway for each interface found and picks an OS type. The command and commandResult
 * fields carry each pipeline and its result between helpers, so connecting must come first and
 * calls on one instance must run in sequence.
 */
package com.huawei.dm.tools.bean;

import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.expect.driver.SftpDriver;
import com.huawei.dm.tools.expect.driver.SshDriver;
import com.huawei.dm.tools.expect.util.MinaSshUtil;
import com.huawei.dm.tools.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.session.ClientSession;
import org.springframework.lang.Nullable;

/**
 * 物理机节点通用类
 *
 */
public class Host {
    /**
     * 6000, given to the SSH driver as its command timeout in connectSshSocket; every execute call
     * in getHostInfo and the gateway helpers passes CHECK_TIMEOUT_COMMAND (90) instead.
     */
    private static final int CHECK_TIMEOUT = 6 * 1000;
    private static final int CHECK_TIMEOUT_COMMAND = 90;
    private static final Logger LOGGER = LogManager.getLogger(Host.class);
    /**
     * Path of the cipher properties file, resolved once when the class loads. It stays null if
     * resolution fails; loadFromAbsolutePath then returns null and both drivers receive null
     * properties.
     */
    private static String cipherProp;
    private String type;
    private String nodeMgrIp;

    // node manage prompting info
    private String loginUsername;

    private String loginPassword;

    // node manage prompting info for root
    private String rootPassword;

    // node command info
    private String command;

    /**
     * Scratch state shared by getHostInfo and its helpers. Each step overwrites this field (and
     * command), and the parsing and gateway methods read it back, so it always holds the result of
     * the last pipeline run.
     */
    private CommandResult commandResult;

    // ipaddress info for all port
    private Map<String, String> ipAddressMap = new HashMap<>();

    // netmask info for all port
    private Map<String, String> netmaskMap = new HashMap<>();

    // Gateway info for all port
    private Map<String, String> gateMap = new HashMap<>();

    /**
     * Only read and replaced through its getter and setter; nothing in this class fills it.
     */
    private Map<String, String> portMap = new HashMap<>();

    private SshDriver sshDriver;

    private SftpDriver sftpDriver;

    private Shell sshShell;

    private String hostName;
    private String gateway;
    private String osType;
    /**
     * Stays 0 in this class and is only read through getInstallFlag.
     */
    private int installFlag = 0;
    /**
     * A value of 0 makes connectSshSocket blank privateKey and passPhrase; no other value is
     * tested here.
     */
    private int method;
    private String privateKey;
    private String passPhrase;
    /**
     * sn and cabinetNumber default to an empty string, not null.
     */
    private String sn = "";

    private String cabinetNumber = "";
    //ip
    private static final String GET_IP_COMMAND_IPV4 =
            "ip a 2>/dev/null|awk '{if($1~/[0-9]+:/){if(nic!=\"\"){printf(\"%s#%s," +
                    "\",nic,ip[nic])};nic=$2;gsub(\":\",\"\",nic)};if($0!~/" +
                    "secondary/ && $NF!~/:\\S+/ && $NF!~/:[0-9]+/ && $0~/inet /){t_ip=$2;" +
                    "gsub(\"/.*\",\"\",t_ip);if(ip[nic]!=\"\"){ip[nic]=ip[nic]\"#\"t_ip}" +
                    "else{ip[nic]=t_ip}}}END{if(nic!=\"\"){printf(\"%s#%s,\",nic,ip[nic])};}'";
    private static final String GET_IP_COMMAND_IPV6 =
            "ip a 2>/dev/null|awk '{if($1~/[0-9]+:/){if(nic!=\"\"){printf(\"%s#%s," +
                    "\",nic,ip[nic])};nic=$2;gsub(\":\",\"\",nic)};if($0!~/secondary/ && $NF!~/:\\S+/ && $NF!~/:[0-9]+/" +
                    " && $0~/inet6 /){t_ip=$2;gsub(\"/.*\",\"\",t_ip);if(ip[nic]!=\"\"){ip[nic]=ip[nic]\"#\"t_ip}else{" +
                    "ip[nic]=t_ip}}}END{if(nic!=\"\"){printf(\"%s#%s,\",nic,ip[nic])};}'";
    //netmask
    private static final String GET_MASK_COMMAND_IPV4 =
            "export LANG=en_US;ip a 2>/dev/null | awk '{if($1~/[0-9]+:/){if(nic!" +
                    "=\"\"){printf(\"%s#%s,\",nic,mask[nic])};nic=$2;gsub(\":\",\"\",nic);" +
                    "};if($0!~/secondary/ && $NF!~/:\\S+/ && $NF!~/:[0-9]+/ && $0~/inet /){" +
                    "t_mask=$2;gsub(\".*/\",\"\",t_mask);f_mask=0;for (i=0;i<int(t_mask)" +
                    ";i++){f_mask=f_mask+2^(31-i)};mask0=int(f_mask/2^24);f_mask=f_mask" +
                    "-mask0*2^24;mask1=int(f_mask/2^16);f_mask=f_mask-mask1*2^16;mask2=" +
                    "int(f_mask/2^8);f_mask=f_mask-mask2*2^8;mask3=f_mask;if(mask[nic]" +
                    "!=\"\"){mask[nic]=mask[nic]\"#\"mask0\".\"mask1\".\"mask2\".\"mask3}" +
                    "else{mask[nic]=mask0\".\"mask1\".\"mask2\".\"mask3}}}END{if(nic!=\"\"){" +
                    "printf(\"%s#%s,\",nic,mask[nic])}}'";
    private static final String GET_MASK_COMMAND_IPV6 =
            "ip a 2>/dev/null|awk '{if($1~/[0-9]+:/){if(nic!" +
                    "=\"\"){printf(\"%s#%s,\",nic,mask[nic])};nic=$2;gsub(\":\",\"\",nic);" +
                    "};if($0!~/secondary/ && $NF!~/:\\S+/ && $NF!~/:[0-9]+/ && $0~/inet6 /)" +
                    "{t_mask=$2;gsub(\".*/\",\"\",t_mask);if(mask[nic]!=\"\"){mask[nic]=mask" +
                    "[nic]\"#\"t_mask}else{mask[nic]=t_mask}}}END{if(nic!=\"\"){printf(\"%s#%s" +
                    ",\",nic,mask[nic])}}' |sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";

    static {
        try {
            // The classpath root URI is turned into a file-system path, so the file is looked up
            // in a config folder under that root.
            cipherProp = Host.class.getResource("/").toURI().getPath() + "config/cipher.properties";
        } catch (Exception e) {
            // The exception is only logged, and cipherProp stays null.
            LOGGER.error("get path error {}", e);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 参数化Host类的属性:ip
     *
     * @param ip 输入的ip地址
     */
    public void setNodeMgrIp(String ip) {
        this.nodeMgrIp = ip;
    }

    /**
     * 参数化Host类的属性:loginUsername 用户名
     *
     * @param userName 输入的用户名
     */
    public void setLoginUsername(String userName) {
        this.loginUsername = userName;
    }

    /**
     * 参数化Host类的属性:loginPassword
     *
     * @param password 输入的登录密码
     */
    public void setLoginPassword(String password) {
        this.loginPassword = password;
    }

    /**
     * 参数化Host类的属性:loginPassword
     *
     * @param pwdArray 输入的登录密码数组
     */
    public void setLoginPassword(char[] pwdArray) {
        // String.valueOf copies the array contents, so later changes to pwdArray do not reach
        // loginPassword.
        this.loginPassword = String.valueOf(pwdArray);
    }

    /**
     * 参数化Host类的属性:rootpass
     *
     * @param pwdArray 输入的根用户密码数组
     */
    public void setRootPassword(char[] pwdArray) {
        this.rootPassword = String.valueOf(pwdArray);
    }

    /**
     * 参数化Host类的属性:根用户密码
     *
     * @param rootPassword 输入的根用户密码
     */
    public void setRootPassword(String rootPassword) {
        this.rootPassword = rootPassword;
    }

    /**
     * Get Param for ssh connection: ip
     *
     * @return nodeMgrIp
     */
    public String getNodeMgrIp() {
        return nodeMgrIp;
    }

    /**
     * 获得sshDriver 用于连接ssh
     *
     * @return sshDriver
     */
    public SshDriver getSshDriver() {
        return sshDriver;
    }

    /**
     * Get sshShell
     *
     * @return sshShell
     */
    public Shell getSshShell() {
        return sshShell;
    }

    /**
     * Get driver for sftp connection
     *
     * @return sftpDriver
     */
    public SftpDriver getSftpDriver() {
        return sftpDriver;
    }

    /**
     * Get Param for ssh connection: loginUsername
     *
     * @return loginUsername
     */
    public String getLoginUsername() {
        return loginUsername;
    }

    /**
     * Get Param for ssh connection: loginPassword
     *
     * @return loginPassword
     */
    public String getLoginPassword() {
        return loginPassword;
    }

    /**
     * Get Param for ssh connection: rootPassword
     *
     * @return rootPassword
     */
    public String getRootPassword() {
        return rootPassword;
    }

    /**
     * find ipaddr of th node
     *
     * @return ipAddressMap
     */
    public Map<String, String> getIpAddress() {
        // Returns the live map, not a copy, and gateway probing iterates it. getHostInfo adds
        // entries without clearing it first, so repeated calls merge their results.
        return this.ipAddressMap;
    }

    /**
     * find netmaskMap of th node
     *
     * @return netmaskMap
     */
    public Map<String, String> getNetmask() {
        return this.netmaskMap;
    }

    public int getInstallFlag() {
        return installFlag;
    }

    public String getGateway() {
        return gateway;
    }

    public String getOsType() {
        return osType;
    }

    /**
     * find nic of th node
     *
     * @return nic
     */
    public String[] getNicArray() {
        int index = 0;
        // Sized from the map, so there is exactly one slot per interface key; the order follows
        // HashMap iteration and is unspecified.
        String[] nicArray = new String[this.ipAddressMap.size()];
        for (Map.Entry<String, String> nicInfo : this.ipAddressMap.entrySet()) {
            nicArray[index] = nicInfo.getKey().toString();
            index++;
        }
        return nicArray;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Null is ignored and close failures are only logged, so callers in finally blocks never see
     * an exception from here.
     */
    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            LOGGER.error("close stream error.");
        }
    }

    /**
     * 从指定的文件路径中加载文件到Properties类中
     *
     * @param filePath 文件的绝对路径
     * @return 加载后的Properties，路径为空或加载失败时为null
     */
    @Nullable
    public static Properties loadFromAbsolutePath(String filePath) {
        FileInputStream stream = null;
        Properties properties = null;
        // 校验文件路径
        if (StringUtils.isBlank(filePath)) {
            LOGGER.error("filePath is null");
            return null;
        }
        // 加载文件
        try {
            File file = new File(filePath);
            // A missing file is logged but raises nothing. properties stays null, so the result is
            // null, the same as for a blank path or an IOException.
            if (file.exists()) {
                stream = new FileInputStream(file.getCanonicalPath());
                properties = new Properties();
                properties.load(stream);
            } else {
                LOGGER.error("File is not exist.");
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load conf file.");
            LOGGER.error(e);
            return null;
        } finally {
            closeStream(stream);
        }
        return properties;
    }

    /**
     * create ssh connection to 'OS'
     */
    public void connectSshSocket() {

        // Static InstallServers flags record progress. IsConnectSocket is true while connecting
        // and is reset to false only at the end, so an exception on the way leaves it true.
        InstallServers.setHasSudoRootPermission(false);
        InstallServers.setIsConnectSocket(true);
        InstallServers.setIsSuConnectSocket(false);
        // Checked before any driver is built.
        if (this.loginUsername == null || this.loginUsername.isEmpty()) {
            throw new CustomException(100006L);
        }

        String prompt = "";
        // For root the shell prompt is '#', and the root password replaces loginPassword for both
        // drivers; other users may show '>', '$' or '#'.
        if ("root".equals(this.loginUsername)) {
            prompt = "\\#";
            this.setLoginPassword(this.getRootPassword());
        } else {
            prompt = "\\>|\\$|\\#";
        }

        if (method == 0) {
            this.privateKey = "";
            this.passPhrase = "";
        }
        Properties prop = loadFromAbsolutePath(cipherProp);
        // Built before getMinaParam so that both drivers receive the same loginPassword, already
        // swapped to the root password for root logins.
        this.sftpDriver = new SftpDriver(this.nodeMgrIp, this.loginUsername, this.loginPassword,prop);
        SshDriver.Param param = getMinaParam(prop, prompt);

        this.sshDriver = new SshDriver(param);
        this.sshDriver.setCommandTimeout(CHECK_TIMEOUT);
        this.sshDriver.setSudo(false);

        InstallServers.setLoginName(this.loginUsername);
        // Non-root sessions switch to root with su, using rootPassword as passed here, and then
        // wait for the '#' prompt.
        if (!"root".equals(this.loginUsername)) {
            InstallServers.setIsSuConnectSocket(true);
            // From here the driver switches to root with su, sends rootPassword and waits for the
            // '#' prompt.
            this.sshDriver.setAutoSu("root", this.rootPassword, "\\#");
        }
        // The shell is opened before the SFTP channel connects. If open throws, sshShell keeps its
        // earlier value and SFTP is never connected.
        this.sshShell = this.sshDriver.open();
        this.sftpDriver.connect();
        InstallServers.setIsConnectSocket(false);
    }

    /**
     * Copies the connection fields into driver parameters. It must run after the root-password
     * swap in connectSshSocket so that a root login sends the root password as its login password.
     */
    private SshDriver.Param getMinaParam(Properties prop, String prompt) {
        SshDriver.Param param = new SshDriver.Param();
        param.setHost(this.nodeMgrIp);
        param.setLoginName(this.loginUsername);
        param.setLoginPassword(this.loginPassword);
        param.setRootPassword(this.rootPassword);
        param.setShellPrompt(prompt);
        param.setProperties(prop);
        return param;
    }

    /**
     * disconnect all socket
     */
    public void disconnectAllSocket() {
        // Each resource is closed and nulled, so isConnectted returns false afterwards and a later
        // connectSshSocket rebuilds them.
        if (sshShell != null) {
            sshShell.close();
            sshShell = null;
        }

        if (sftpDriver != null) {
            sftpDriver.close();
            sftpDriver = null;
        }

        if (sshDriver != null) {
            sshDriver = null;
        }
    }

    /**
     * if the node is connected, return true
     *
     * @return true on socket alive
     */
    public boolean isConnectted() {
        // Checks only that all three objects exist; it does not probe the network.
        if (sshDriver != null && sshShell != null && sftpDriver != null) {
            return true;
        }
        return false;
    }

    /**
     * 使用MINA框架，远程连接被安装主机后执行回显命令，非root用户自动使用su到root。
     *
     * @param minaCommand 远程连接被安装主机需要执行的命令
     * @return 被安装主机上执行的回显CommandResult
     */
    public CommandResult executeMinaCommand(String minaCommand) {

        // Non-root runs go through a MinaSshUtil overload that receives both passwords so it can
        // su to root. The root path opens its own session, separate from sshShell, and
        // try-with-resources closes it after the command.
        if (!"root".equals(this.loginUsername)) {
            return MinaSshUtil.executeCommand(this.nodeMgrIp, minaCommand, this.loginUsername, this.loginPassword, this.rootPassword);
        } else {
            try (ClientSession session = MinaSshUtil.getMinaSession(this.loginUsername, this.nodeMgrIp, this.loginPassword)) {
                return MinaSshUtil.executeCommand(session, minaCommand);
            } catch (IOException e) {
                LOGGER.error(e);
                // An IOException while opening or using the session yields null, so callers must
                // check for it.
                return null;
            }
        }
    }

    /**
     * 远程到节点上获取当前节点的IP、掩码、主机名、网关及操作系统类型，并填写到本对象的相关属性中。
     */
    public void getHostInfo() {
        // type must be non-null, and any value other than "v4" selects the IPv6 commands; sshShell
        // must already come from connectSshSocket.
        if (this.type.equals("v4")) {
            this.command = GET_IP_COMMAND_IPV4;
        } else {
            this.command = GET_IP_COMMAND_IPV6;
        }
        LOGGER.info("start execute [{}] to get ip for port", this.command);
        this.commandResult = this.sshShell.execute(this.command, CHECK_TIMEOUT_COMMAND);

        // Output is parsed only on exit code 0. On failure ipAddressMap keeps what it held, and
        // that is still published below.
        if (this.commandResult.getExitCode() == 0) {
            getHostInfoDetail1();
        }
        // Published before gateway probing, so InstallServers sees the interface map even if later
        // steps fail.
        InstallServers.setIpAddressMap(this.ipAddressMap);
        if (this.type.equals("v4")) {
            this.command = GET_MASK_COMMAND_IPV4;
        } else {
            this.command = GET_MASK_COMMAND_IPV6;
        }
        LOGGER.info("start execute command [{}] to get netmask for port", this.command);
        this.commandResult = this.sshShell.execute(this.command, CHECK_TIMEOUT_COMMAND);

        if (this.commandResult.getExitCode() == 0) {
            getHostInfoDetail2();
        }

        // sed strips leading and trailing whitespace, and trim below strips it again.
        this.command = "hostname |sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        LOGGER.info("start execute command [{}] for get host name", this.command);
        this.commandResult = this.sshShell.execute(this.command, CHECK_TIMEOUT_COMMAND);
        if (this.commandResult.getExitCode() == 0) {
            this.hostName = this.commandResult.getCommandResult().trim();
        }
        // Must run after the IP step because it iterates the ipAddressMap keys; an interface
        // missing from that map gets no gateway probe.
        getHostGatewayInfo();
        this.command = "cat /proc/version|grep redhat|sed 's/^\\s\\{1,\\}//'|sed 's/\\s\\{1,\\}$//'";
        LOGGER.info("start execute command [{}] for get os type", this.command);
        this.commandResult = this.sshShell.execute(this.command, CHECK_TIMEOUT_COMMAND);
        // The choice rests only on the exit code reported for the whole pipeline. Any non-zero
        // code is taken as "sles", and the output text is never checked.
        if (this.commandResult.getExitCode() == 0) {
            this.osType = "rhel";
        } else {
            this.osType = "sles";
        }
    }

    /**
     * get ipv4 or ipv6 gateway information
     */
    private void getHostGatewayInfo() {
        // The interface names are copied into a list before probing begins.
        List<String> portList = new ArrayList<>();
        Map<String, String> ipMap = getIpAddress();
        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            portList.add(entry.getKey());
        }
        for (String portStr : portList) {
            // Same type test as getHostInfo: "v4" means IPv4 and anything else means IPv6.
            if (this.type.equals("v4")) {
                getIpv4GateDetail(portStr);
                continue;
            }
            getIpv6GateDetail(portStr);
        }
        LOGGER.info("gate in node is [{}]", this.gateMap);
    }

    private void getIpv4GateDetail(String portStr) {
        // executeGateCommand replaces {0} with the interface name. Column 2 of the first
        // default-route line that carries the UG flags and that name is taken as the gateway.
        this.command = "route -n | grep '^0.0.0.0' | grep 'UG' | grep '{0}'|head -n 1|awk '{print $2}'";
        if (executeGateCommand(portStr, true)) {
            String str = this.commandResult.getCommandResult().trim();
            // Output containing "route", and anything failing the IPv4 check, is dropped, so only
            // a bare address enters gateMap.
            if (StringUtils.isNotEmpty(str) && !str.contains("route") && Utils.isValidIPV4(str)) {
                this.gateMap.put(portStr, str);
            }
        } else {
            // Fallback used when route gives a non-zero exit or empty output: read GATEWAY from
            // the interface's ifcfg file.
            this.command =
                    "cat /etc/sysconfig/network-scripts/ifcfg-{0}|grep GATEWAY|head -n 1|awk -F = '{print $2}'";
            if (executeGateCommand(portStr, true)) {
                String str = this.commandResult.getCommandResult().trim();
                if (StringUtils.isNotEmpty(str) && !str.contains("cat") && Utils.isValidIPV4(str)) {
                    this.gateMap.put(portStr, str);
                }
            }
        }

    }

    private void getIpv6GateDetail(String portStr) {
        // Reads default "::" routes from the IPv6 table; unlike the IPv4 path, this first call
        // passes false to executeGateCommand.
        this.command = "route -n -6| grep '^::'|grep '{0}'| grep 'UG' |head -n 1|awk '{print $2}'";
        if (executeGateCommand(portStr, false)) {
            String str = this.commandResult.getCommandResult().trim();
            if (StringUtils.isNotEmpty(str) && !str.contains("route") && Utils.isValidIPV6(str)) {
                this.gateMap.put(portStr, str);
            }
        } else {
            this.command =
                    "cat /etc/sysconfig/network-scripts/ifcfg-{0}|grep IPV6_DEFAULTGW|head -n 1|awk -F = '{print $2}'|awk -F / '{print $1}'";
            if (executeGateCommand(portStr, true)) {
                String str = this.commandResult.getCommandResult().trim();
                if (StringUtils.isNotEmpty(str) && !str.contains("cat") && Utils.isValidIPV6(str)) {
                    // Addresses read from the config file are stored in abbreviated form, while
                    // route-table addresses are stored as printed.
                    String newStr = com.huawei.dm.tools.utils.StringUtils.parseFullIPv6ToAbbreviation(str);
                    LOGGER.info("the parseFullIPv6ToAbbreviation is : {}", newStr);
                    this.gateMap.put(portStr, newStr);
                }
            }
        }

    }

    private boolean executeGateCommand(String portStr, boolean isNeedCharExam) {
        String execCommand;
        // With the flag set and a name that is exactly "@", the name is substituted whole, since
        // "@".split("@") yields an empty array. Otherwise only the part before '@' is used, e.g.
        // "eth0@if5" becomes "eth0".
        if (isNeedCharExam && ("@".equals(portStr))) {
            execCommand = this.command.replace("{0}", portStr);
        } else {
            execCommand = this.command.replace("{0}", portStr.split("@")[0]);
        }
        this.commandResult = this.sshShell.execute(execCommand, CHECK_TIMEOUT_COMMAND);
        // Success needs exit code 0 and non-empty output; the caller then reads the text from
        // this.commandResult.
        if (this.commandResult.getExitCode() == 0 && this.commandResult.getCommandResult() != null
                && !this.commandResult.getCommandResult().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * find the netmask of each port of the node
     */
    private void getHostInfoDetail2() {
        // split drops trailing empty pieces, so output such as "," gives length 0 and the error.
        // Empty output still gives one empty piece, which the key check skips.
        String[] tmp = this.commandResult.getCommandResult().split(",");
        if (tmp.length == 0) {
            throw new CustomException(48322145L);
        }
        for (int i = 0; i < tmp.length; i++) {
            String key = tmp[i].split("#")[0].trim();
            // Loopback and empty names are skipped.
            if (key.isEmpty() || key.equals("lo")) {
                continue;
            }
            // An interface listed without a mask maps to an empty string.
            if (tmp[i].split("#").length < 2) {
                this.netmaskMap.put(key, "");
            } else {
                String value = tmp[i].split("#")[1].trim();
                this.netmaskMap.put(key.split("@")[0], value);
            }
        }
        LOGGER.info("net mask in node is [{}]", this.netmaskMap);
    }

    /**
     * find the ip address of each port of the node
     */
    private void getHostInfoDetail1() {
        String[] tmp = this.commandResult.getCommandResult().split(",");
        if (tmp.length == 0) {
            throw new CustomException(48322145L);
        }
        for (int i = 0; i < tmp.length; i++) {
            String key = tmp[i].split("#")[0].trim();
            if (key.isEmpty() || key.equals("lo")) {
                continue;
            }
            if (tmp[i].split("#").length < 2) {
                // An interface without an address is stored under its full trimmed name, which is
                // not cut at '@'.
                this.ipAddressMap.put(tmp[i].split("#")[0].trim(), "");
            } else {
                String value = tmp[i].split("#")[1].trim();
                this.ipAddressMap.put(key.split("@")[0], value);
            }
        }
        LOGGER.info("ip address in node is [{}]", this.ipAddressMap);
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getMethod() {
        return method;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Returns the live map that getHostGatewayInfo fills; after setGateMap, later probing writes
     * into the replacement map.
     */
    public Map<String, String> getGateMap() {
        return gateMap;
    }

    public void setGateMap(Map<String, String> gateMap) {
        this.gateMap = gateMap;
    }

    public Map<String, String> getPortMap() {
        return portMap;
    }

    public void setPortMap(Map<String, String> portMap) {
        this.portMap = portMap;
    }


    public String getCabinetNumber() {
        return cabinetNumber;
    }

    public void setCabinetNumber(String cabinetNumber) {
        this.cabinetNumber = cabinetNumber;
    }
}
