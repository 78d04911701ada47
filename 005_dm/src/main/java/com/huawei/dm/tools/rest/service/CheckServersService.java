/*
 * Serves server lookups and network-port details as JSON for hosts already known to the tool.
 * getRestResult answers from the servers named in the request, matched by serial number and then
 * management IP against InstallServers. When the request is empty it answers from auto-discovered
 * DevicePool devices instead, and on errors it logs them and returns whatever was collected.
 * fetchHostEnvInfo and the fallback path open a fresh SSH session with the first installed host's
 * credentials, read its port maps and blank IPv6 link-local addresses. converHostInfo shapes a
 * Host into the response object shared by these paths.
 */
package com.huawei.dm.tools.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.Device;
import com.huawei.dm.tools.bean.DevicePool;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.log.LogUtil;
import com.huawei.dm.tools.rest.RestResult;
import com.huawei.dm.tools.utils.StringUtils;
import com.huawei.dm.tools.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 查询已连接服务器的硬件信息
 *
 */
public class CheckServersService {
    private static final Logger logger = LogManager.getLogger(CheckServersService.class);

    /**
     * Upper bound on port-name length; longer names are left out of physical_ports and
     * ip_address_list.
     */
    private static final int NIC_LENTH = 100;

    /**
     * Lowercased prefix of IPv6 link-local addresses, which filterInvalidIp blanks.
     */
    private static final String INVALID_IPV6_PATTERN = "fe80:";

    /**
     * GEt /deployment/servers 处理方法
     *
     * @param requestParams
     * @return RestResult
     * @throws CustomException
     */
    public RestResult getRestResult(JSONObject requestParams) throws CustomException {
        RestResult restult = new RestResult();
        JSONArray array = new JSONArray();
        try {
            // A null or empty body switches to discovery mode.
            if ((requestParams != null) && (requestParams.size() > 0)) {
                setArray(requestParams, array);
            } else {
                // 通过主机发现获取设备列表
                List<Device> devices = DevicePool.getDeviceList();
                logger.info("auto discover host size: [{}]", devices.size());
                if ((devices != null) && !devices.isEmpty()) {
                    for (Device de : devices) {
                        JSONObject object = new JSONObject();
                        object.put("serial_number", de.getSn());
                        object.put("name", de.getDeviceName());
                        object.put("model", de.getDeviceModel());
                        array.add(object);
                    }
                }
            }
            restult.setJson(array);
        } catch (Exception e) {
            // This catch covers both branches: the failure is logged and the array built so far is
            // still returned, so callers get a partial or empty list instead of an error.
            LogUtil.logException(logger, e);
            restult.setJson(array);
        }
        return restult;
    }

    private void setArray(JSONObject requestParams, JSONArray array) throws NoSuchAlgorithmException {
        List<String> hostNames = new ArrayList<>();
        try {
            // A request without a "servers" array gets null here and fails at iterator(), which
            // sends it to the fallback in the catch below.
            JSONArray paramArray = requestParams.getJSONArray("servers");
            Iterator<Object> iteparams = paramArray.iterator();
            while (iteparams.hasNext()) {
                JSONObject object = (JSONObject) iteparams.next();
                if (object == null) {
                    continue;
                }
                String sn = object.getString("serial_number");
                String nodeip = object.getString("management_ip");
                logger.info(
                    "GET /deployment/servers request param:serial_number={},management_ip={}", sn, nodeip);
                Object hostObject = null;
                // The serial number is tried first, and the management IP only when that lookup
                // finds nothing. Entries matching neither, or resolving to a non-Host, are
                // skipped.
                if (!StringUtils.isNULLStr(sn)) {
                    hostObject = InstallServers.getInstallServerBySn(sn);
                }
                if ((hostObject == null) && !StringUtils.isNULLStr(nodeip)) {
                    hostObject = InstallServers.getInstallServerByNodeIp(nodeip);
                }
                if ((hostObject != null) && (hostObject instanceof Host)) {
                    setName(array, hostNames, (Host) hostObject);
                }
            }
        } catch (Exception e) {
            // Entries added before the failure stay in the array, and the fallback appends after
            // them.
            logger.info("getRestResult exception:", e);
            List<Object> hosts = InstallServers.getInstallServers();
            // With ip_type "ipv4" or "ipv6", the first installed host is probed live and only its
            // details are returned. Any other ip_type falls through to listing every installed
            // host from its stored data.
            if (requestParams.containsKey("ip_type") && !hosts.isEmpty()) {
                String ipType = (String) requestParams.get("ip_type");
                Host host0 = (Host) hosts.get(0);
                if (this.getIpAndPort(ipType, host0, array)) {
                    return;
                }
            }
            if (!hosts.isEmpty()) {
                for (Object hostObject : hosts) {
                    Host host = (Host) hostObject;
                    SecureRandom random = SecureRandom.getInstanceStrong();
                    String hostName = "localhost" + random.nextInt(1000);
                    hostNames.add(hostName);
                    array.add(this.converHostInfo(host));
                }
            }
        }
    }

    /**
     * 服务器网口信息
     *
     * @param requestParams 请求体
     * @return RestResult 返回信息
     */
    public RestResult fetchHostEnvInfo(JSONObject requestParams) {
        // The servers value must pass Utils.isJsonArray; past that check its content is not read.
        if (!Utils.isJsonArray(requestParams.getString("servers"))) {
            logger.error("input param is not json array");
            throw new CustomException(48322128L);
        }
        JSONArray array = new JSONArray();

        List<Object> hosts = InstallServers.getInstallServers();
        // Without ip_type, or with no installed hosts, the data array stays empty. Only the first
        // installed host is ever probed.
        if (requestParams.containsKey("ip_type") && !hosts.isEmpty()) {
            String ipType = requestParams.getString("ip_type");
            Object objectHost = hosts.get(0);
            if (objectHost instanceof Host) {
                Host host = (Host) objectHost;
                if (!this.getIpAndPort(ipType, host, array)) {
                    logger.warn("cannot fetch node info");
                }
            }
        }
        RestResult result = new RestResult();
        result.setData(array);
        return result;
    }

    /**
     * copyHost
     *
     * @param host0
     * @param host1
     */
    private void copyHost(Host host0, Host host1) {
        // Copies only the management IP and credentials; the serial number, host name and port
        // maps of host1 are not copied.
        host1.setNodeMgrIp(host0.getNodeMgrIp());
        host1.setLoginPassword(host0.getLoginPassword());
        host1.setRootPassword(host0.getRootPassword());
        host1.setLoginUsername(host0.getLoginUsername());
    }

    /**
     * getIpAndPort
     *
     * @param ipType
     * @param host0
     * @param array
     * @return boolean
     */
    private boolean getIpAndPort(String ipType, Host host0, JSONArray array) {
        // ipType must be exactly "ipv4" or "ipv6", case-sensitive. Otherwise nothing is connected
        // and false is returned.
        if ((ipType != null) && (ipType.equals("ipv6") || ipType.equals("ipv4"))) {
            Host host1 = new Host();
            if (ipType.equals("ipv6")) {
                logger.info("Begin to get portName and ipAddress Map for Ipv6");
                host1.setType("v6");
            } else {
                logger.info("Begin to get portName and ipAddress Map for Ipv4");
                host1.setType("v4");
            }

            this.copyHost(host0, host1);

            // The order is connect, read host info, drop link-local addresses, convert, then
            // disconnect; the temporary host is not kept.
            host1.connectSshSocket();
            host1.getHostInfo();
            this.filterInvalidIp(host1);
            array.add(this.converHostInfo(host1));
            host1.disconnectAllSocket();
            logger.info("End to get portName and ipAddress Map.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * remove invalid ipv6 info
     *
     * @param host host
     */
    private void filterInvalidIp(Host host) {
        // IPv4 hosts are left untouched.
        if ("v4".equals(host.getType())) {
            return;
        }
        Iterator<Entry<String, String>> entries = host.getIpAddress().entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();

            String ip = entry.getValue();
            // Matching is case-insensitive after trimming, e.g. " FE80::1" becomes "fe80::1" and
            // is blanked. The map entry stays, so the port is still listed, just without
            // ip_address or subnet_prefix.
            if (!StringUtils.isNULLStr(ip) && ip.trim().toLowerCase(Locale.ENGLISH).startsWith(INVALID_IPV6_PATTERN)) {
                entry.setValue("");
                host.getNetmask().put(entry.getKey(), "");
            }
        }
    }

    /**
     * setName
     *
     * @param array
     * @param hostNames
     * @param hostObject
     */
    private void setName(JSONArray array, List<String> hostNames, Host hostObject) {
        Host host = hostObject;
        String hostName = host.getHostName();
        // A repeated name gets ".1" appended on the Host itself, but the original name is what
        // gets recorded. So with three hosts named "node", the second and third both become
        // "node.1".
        if (hostNames.contains(hostName)) {
            host.setHostName(hostName + ".1");
        }
        hostNames.add(hostName);
        array.add(this.converHostInfo(host));
    }

    /**
     * convert Host to JSONObject
     *
     * @param host Host
     * @return JSONObject
     */
    private JSONObject converHostInfo(Host host) {
        JSONObject object = new JSONObject();

        object.put("serial_number", host.getSn());
        object.put("name", host.getHostName());
        object.put("management_ip", host.getNodeMgrIp());
        JSONArray ports = new JSONArray();
        String[] portStrs = host.getNicArray();
        // Null or over-long port names are logged and skipped rather than failing the response.
        if (portStrs.length > 0) {
            for (String portstr : portStrs) {
                if (!StringUtils.isNULLStr(portstr) && portstr.length() <= NIC_LENTH) {
                    JSONObject port = new JSONObject();
                    port.put("port_name", portstr);
                    ports.add(port);
                } else {
                    logger.info("port:{} length more than {}", portstr, NIC_LENTH);
                }
            }
        }
        object.put("physical_ports", ports);
        // Bond and VLAN lists are always sent as empty arrays.
        object.put("bond_list", new JSONArray());
        object.put("vlan_list", new JSONArray());
        JSONArray ipadders = new JSONArray();
        Map<String, String> portsips = host.getIpAddress();
        if (!portsips.isEmpty()) {
            for (Entry<String, String> nicInfo : portsips.entrySet()) {
                // Only ports whose name is at most NIC_LENTH characters get an address entry.
                if (nicInfo.getKey().toString().length() <= NIC_LENTH) {
                    addIpAddress(host, ipadders, nicInfo);
                }
            }
        }
        object.put("ip_address_list", ipadders);
        return object;
    }

    /**
     * Builds one ip_address_list entry. port_name is always present, while ip_address,
     * subnet_prefix and default_gateway are each added only when non-blank for that port.
     */
    private void addIpAddress(Host host, JSONArray ipadders, Entry<String, String> nicInfo) {
        JSONObject portipinfo = new JSONObject();

        portipinfo.put("port_name", nicInfo.getKey().toString());
        String ip = nicInfo.getValue();
        if (!StringUtils.isNULLStr(ip)) {
            portipinfo.put("ip_address", ip);
        }
        String mask = host.getNetmask().get(nicInfo.getKey());
        if (!StringUtils.isNULLStr(mask)) {
            portipinfo.put("subnet_prefix", mask);
        }
        String gate = host.getGateMap().get(nicInfo.getKey());
        if (!StringUtils.isNULLStr(gate)) {
            portipinfo.put("default_gateway", gate);
        }
        ipadders.add(portipinfo);
    }
}
