package com.huawei.dm.tools.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.bean.deploymanager.DeployStatus;
import com.huawei.dm.tools.common.ExceptionHandleUtil;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.exception.ErrorCodeConstants;
import com.huawei.dm.tools.rest.ApplicationContext;
import com.huawei.dm.tools.rest.RequestInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers shared by the deployment: cluster keys, IP checks and conversions, install checks.
 */
public final class Utils {
    private static final Logger LOGGER = LogManager.getLogger(Utils.class);

    private static final int IPV4_PARTS = 4;

    private static final int IPV6_GROUPS = 8;

    private static final int IPV6_GROUP_MAX_LENGTH = 4;

    private Utils() {
    }

    /**
     * The key of a cluster: float IP and cluster name. It names the cluster's status files
     * (key + "deploy_status.json") and its entries in the application context (key, key + phase).
     *
     * @param floatIp float IP of the cluster
     * @param clusterName cluster name
     * @return key, e.g. "10.0.0.1_cluster1_"
     */
    public static String contactFileName(String floatIp, String clusterName) {
        return floatIp + "_" + clusterName + "_";
    }

    /**
     * The deploy status of a phase of a cluster held in memory.
     *
     * @param floatIp float IP of the cluster
     * @param clusterName cluster name
     * @param phase PhaseEnum value
     * @return the status, null when none is loaded
     */
    public static DeployStatus checkMem(String floatIp, String clusterName, String phase) {
        // The context is keyed by cluster key + phase, so the same cluster has one entry per
        // phase.
        return ApplicationContext.getDeployStatus().get(contactFileName(floatIp, clusterName) + phase);
    }

    /**
     * Whether the text is a dotted IPv4 address: four decimal parts of 0 to 255, e.g. "192.168.0.1".
     *
     * @param ip text
     * @return true for an IPv4 address
     */
    public static boolean isValidIPV4(String ip) {
        // split drops trailing empty parts, so without this check "1.2.3.4." would give four parts
        // and pass.
        if (ip == null || ip.isEmpty() || ip.endsWith(".")) {
            return false;
        }
        // Leading empty parts are kept: ".1.2.3" gives four parts, and the empty first part is
        // rejected below.
        String[] parts = ip.split("\\.");
        if (parts.length != IPV4_PARTS) {
            return false;
        }
        for (String part : parts) {
            // The length cap keeps parseInt within int range. isDigits rejects signs such as "+1",
            // which parseInt would take. Leading zeros pass: "010" reads as 10.
            if (part.isEmpty() || part.length() > 3 || !isDigits(part) || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the text is an IPv6 address: eight groups of one to four hex digits, "::" standing for
     * one or more zero groups once at most, the last two groups may be written as IPv4, e.g.
     * "fe80::1" or "::ffff:192.168.0.1".
     *
     * @param ip text
     * @return true for an IPv6 address
     */
    public static boolean isValidIPV6(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        int compress = ip.indexOf("::");
        // A second "::" is rejected. ":::" is caught here too, since its two "::" start at
        // different indexes.
        if (compress != ip.lastIndexOf("::")) {
            return false;
        }
        if (compress < 0) {
            // Without "::" all eight groups must be written, and an IPv4 ending counts as two.
            return countIpv6Groups(ip) == IPV6_GROUPS;
        }
        String head = ip.substring(0, compress);
        String tail = ip.substring(compress + 2);
        int headGroups = head.isEmpty() ? 0 : countIpv6Groups(head);
        int tailGroups = tail.isEmpty() ? 0 : countIpv6Groups(tail);
        if (headGroups < 0 || tailGroups < 0 || head.contains(".")) {
            return false;
        }
        // Strictly fewer than eight, as "::" stands for at least one zero group:
        // "1:2:3:4::5:6:7:8" is rejected.
        return headGroups + tailGroups < IPV6_GROUPS;
    }

    /**
     * The number of 16-bit groups of colon-separated IPv6 groups (an IPv4 ending counts two), or -1
     * when the text is not such a list.
     */
    private static int countIpv6Groups(String groups) {
        if (groups.startsWith(":") || groups.endsWith(":")) {
            return -1;
        }
        // Limit -1 keeps empty parts so they fail the empty check instead of being silently
        // dropped.
        String[] parts = groups.split(":", -1);
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Only the last part may be dotted. A dotted part anywhere else fails the hex check.
            if (i == parts.length - 1 && part.contains(".")) {
                if (!isValidIPV4(part)) {
                    return -1;
                }
                count += 2;
            } else if (part.isEmpty() || part.length() > IPV6_GROUP_MAX_LENGTH || !isHex(part)) {
                return -1;
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the text is an IPv4 or an IPv6 address.
     *
     * @param ip text
     * @return true for an IP address
     */
    public static boolean checkIp(String ip) {
        return isValidIPV4(ip) || isValidIPV6(ip);
    }

    /**
     * The management IP in one form, so that IPs can be compared as text: IPv4 without blanks and
     * leading zeros, IPv6 in lower case with leading zeros dropped and the longest run of zero
     * groups written as "::".
     *
     * @param ip IP, may be null
     * @return the IP in its normal form
     * @throws CustomException when the text is neither IPv4 nor IPv6
     */
    public static String checkManagementIp(String ip) {
        if (ip == null) {
            return null;
        }
        String trimmed = ip.trim();
        if (isValidIPV4(trimmed)) {
            String[] parts = trimmed.split("\\.");
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(Integer.parseInt(part));
            }
            return sb.toString();
        }
        if (isValidIPV6(trimmed)) {
            // Lower-cased first, so "FE80::1" and "fe80::1" reach the abbreviation in the same
            // eight-group form.
            return StringUtils.parseFullIPv6ToAbbreviation(expandIpv6(trimmed.toLowerCase(Locale.ROOT)));
        }
        LOGGER.error("invalid management ip [{}]", trimmed);
        throw new CustomException(ErrorCodeConstants.IP_NOT_LEGAL);
    }

    /**
     * The eight groups of a valid IPv6 address, separated by ":" (an IPv4 ending becomes two hex
     * groups).
     */
    private static String expandIpv6(String ip) {
        String text = ip;
        // The IPv4 ending is converted before the zero fill, so that it counts as two groups.
        int lastColon = text.lastIndexOf(':');
        String last = text.substring(lastColon + 1);
        if (last.contains(".")) {
            String[] parts = last.split("\\.");
            int high = Integer.parseInt(parts[0]) << 8 | Integer.parseInt(parts[1]);
            int low = Integer.parseInt(parts[2]) << 8 | Integer.parseInt(parts[3]);
            text = text.substring(0, lastColon + 1) + Integer.toHexString(high) + ":" + Integer.toHexString(low);
        }
        int compress = text.indexOf("::");
        if (compress >= 0) {
            String head = text.substring(0, compress);
            String tail = text.substring(compress + 2);
            // The input is already valid, so a plain split counts the groups. For "fe80::1", 1 + 1
            // are present and 6 zero groups are filled in.
            int present = (head.isEmpty() ? 0 : head.split(":").length) + (tail.isEmpty() ? 0 : tail.split(":").length);
            StringBuilder zeros = new StringBuilder();
            for (int i = 0; i < IPV6_GROUPS - present; i++) {
                zeros.append(i == 0 ? "" : ":").append('0');
            }
            // An empty head or tail adds no colon. "::" alone becomes "0:0:0:0:0:0:0:0".
            text = (head.isEmpty() ? "" : head + ":") + zeros + (tail.isEmpty() ? "" : ":" + tail);
        }
        return text;
    }

    /**
     * Whether two management IPs are the same address, whatever form each is written in.
     *
     * @param ip first IP
     * @param otherIp second IP
     * @return true when both are given and name the same address
     */
    public static boolean checkManagementIpSame(String ip, String otherIp) {
        // When StringUtils.isNULLStr holds for either IP, the answer is false without parsing.
        // Otherwise, a text that is not an IP throws from checkManagementIp.
        if (StringUtils.isNULLStr(ip) || StringUtils.isNULLStr(otherIp)) {
            return false;
        }
        return checkManagementIp(ip).equals(checkManagementIp(otherIp));
    }

    /**
     * The prefix length of a dotted IPv4 mask: its number of one bits, e.g. "255.255.255.0" gives
     * "24".
     *
     * @param mask IPv4 mask
     * @return prefix length
     */
    public static String ipv4MaskToPrefix(String mask) {
        // A null mask throws. The result is the count of one bits and nothing else.
        return String.valueOf(Long.bitCount(StringUtils.ip2long(mask.trim())));
    }

    /**
     * Check and set the management IP of a host, with its IP version ("v4", "v6").
     *
     * @param ip management IP
     * @param host host
     * @throws CustomException when the IP is neither IPv4 nor IPv6
     */
    public static void checkAndSetIp(String ip, Host host) {
        // The IP must not be null. The trimmed text is stored as given; IPv6 is not brought to a
        // normal form here.
        String managementIp = ip.trim();
        if (isValidIPV4(managementIp)) {
            host.setType("v4");
        } else if (isValidIPV6(managementIp)) {
            host.setType("v6");
        } else {
            LOGGER.error("management_ip param is illegal");
            throw new CustomException(48322161L);
        }
        host.setNodeMgrIp(managementIp);
    }

    /**
     * Rejects management nodes that have the storage software installed already.
     *
     * @param requestInfo request, for the language of the error
     * @param haInfo management nodes
     * @param isPrimaryInstalled the primary node has it installed
     * @param isStandbyInstalled the standby node has it installed
     */
    public static void checkInstalledResult(RequestInfo requestInfo, HaInfo haInfo, boolean isPrimaryInstalled,
        boolean isStandbyInstalled) {
        if (isPrimaryInstalled && isStandbyInstalled) {
            LOGGER.error("All nodes have been installed.");
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp() + ","
                + haInfo.getHostStandby().getNodeMgrIp(), requestInfo, ErrorCodeConstants.HAS_BEEN_INSTALLED);
        }
        if (isPrimaryInstalled) {
            LOGGER.error("{} has been installed.", haInfo.getHostPrimary().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(), requestInfo,
                ErrorCodeConstants.HAS_BEEN_INSTALLED);
        }
        if (isStandbyInstalled) {
            LOGGER.error("{} has been installed.", haInfo.getHostStandby().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostStandby().getNodeMgrIp(), requestInfo,
                ErrorCodeConstants.HAS_BEEN_INSTALLED);
        }
    }

    /**
     * Rejects, for a normal install, management nodes that are production preinstalled; the
     * preinstalled version fills the message.
     *
     * @param requestInfo request, for the language of the error
     * @param haInfo management nodes
     * @param isPrimaryPreInstalled the primary node is preinstalled
     * @param isStandbyPreInstalled the standby node is preinstalled
     * @param versionList preinstalled versions: primary, standby ("" when not read)
     */
    public static void checkPreInstallResult(RequestInfo requestInfo, HaInfo haInfo, boolean isPrimaryPreInstalled,
        boolean isStandbyPreInstalled, List<String> versionList) {
        // versionList must hold the primary's version at index 0 and the standby's at index 1.
        if (isPrimaryPreInstalled && isStandbyPreInstalled) {
            LOGGER.error("All nodes have been preinstalled.");
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp() + ","
                    + haInfo.getHostStandby().getNodeMgrIp(), versionList.toArray(new String[0]), requestInfo,
                ErrorCodeConstants.NODE_HAS_PREINSTALLED);
        }
        if (isPrimaryPreInstalled) {
            LOGGER.error("{} has been preinstalled.", haInfo.getHostPrimary().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostPrimary().getNodeMgrIp(),
                new String[] {versionList.get(0)}, requestInfo, ErrorCodeConstants.NODE_HAS_PREINSTALLED);
        }
        if (isStandbyPreInstalled) {
            LOGGER.error("{} has been preinstalled.", haInfo.getHostStandby().getNodeMgrIp());
            ExceptionHandleUtil.throwErrorCode(haInfo.getHostStandby().getNodeMgrIp(),
                new String[] {versionList.get(1)}, requestInfo, ErrorCodeConstants.NODE_HAS_PREINSTALLED);
        }
    }

    /**
     * Whether the text is a JSON array.
     *
     * @param text text, may be null
     * @return true for a JSON array
     */
    public static boolean isJsonArray(String text) {
        if (StringUtils.isNULLStr(text)) {
            return false;
        }
        try {
            // fastjson parses an array as a List and an object as a map, so objects and scalars
            // give false. Only JSONException is caught.
            return JSON.parse(text) instanceof List;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Copies every field of source into target (a shallow copy: lists are shared).
     *
     * @param source object to copy from
     * @param target object of the same class to copy to
     */
    public static <T> void copyProperties(T source, T target) {
        // Walks the superclasses as well, so inherited private fields are copied. The target must
        // be an instance of source's class, or Field.set throws an unchecked
        // IllegalArgumentException.
        for (Class<?> clazz = source.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                // Static fields belong to the class, not to either object.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, field.get(source));
                } catch (IllegalAccessException e) {
                    // A field that cannot be copied is logged, and the remaining fields are still
                    // copied.
                    LOGGER.error("copy field {} error", field.getName(), e);
                }
            }
        }
    }

    /**
     * The digits of a text, in order, e.g. "MemTotal: 16 GB" gives "16".
     *
     * @param text text
     * @return digits, "" when there are none
     */
    public static String getDigits(String text) {
        StringBuilder digits = new StringBuilder();
        // All digits are joined, so "1.5 GB" gives "15". A null text throws.
        for (char ch : text.toCharArray()) {
            if (ch >= '0' && ch <= '9') {
                digits.append(ch);
            }
        }
        return digits.toString();
    }

    /**
     * True for an empty text; isValidIPV4 rejects empty parts before calling this.
     */
    private static boolean isDigits(String text) {
        for (char ch : text.toCharArray()) {
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean isHex(String text) {
        for (char ch : text.toCharArray()) {
            // Both cases are accepted; checkManagementIp lower-cases before comparing.
            if (!(ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F')) {
                return false;
            }
        }
        return true;
    }
}
