/*
 * Holds bus address entries per board type and turns a port type string such as ocp1 or nic2 into
 * one of them. getTypeName and getTypeNum split a port string into its letter part and trailing
 * number. findBusAddressByPorName checks the number against the longest address list, then picks
 * from the HAIYAN list for ocp ports or from the TAISHAN_V2 list for nic ports. isGeneralNic1 uses
 * the same split to test for nic1 at the first TAISHAN_V2 address.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 板卡类型枚举
 */
public enum PlatformEnum {
    /**
     * 各个枚举的总线地址列表
     */
    TAISHAN_V1("TaiShan V1", Arrays.asList("HISI00C2:0")),
    TAISHAN_V2("TaiShan V2", Arrays.asList("0000:7d:00.", "0000:bd:00.")),
    X86_64("x86_64", Arrays.asList("0000:1a:00.")),
    X86_64_V6("x86_64_V6", Arrays.asList("0000:17:00.")),
    ATLANTIC("atlantic", Arrays.asList("0000:7d:00.")),
    PACIFIC("pacific", Arrays.asList("0000:7d:00.")),
    HAIYAN("haiyan", Arrays.asList("0000:17:02.", "0000:ae:02."));

    private static final String HAIYAN_TYPE = "ocp";
    private static final String GENERAL_TYPE = "nic";
    private static final String UNKNOWN = "";
    /**
     * Enum static fields are initialized after all constants, so TAISHAN_V2 already exists here.
     * This takes its first entry, which findBusAddressByPorName and isGeneralNic1 both use.
     */
    private static final String GENERAL_NIC1_BUS_ADDRESS = TAISHAN_V2.getBusAddressList().get(0);
    private static final int INDEX1 = 1;

    private String id;
    private List<String> busAddressList;

    PlatformEnum(String id, List<String> busAddressList) {
        this.id = id;
        this.busAddressList = busAddressList;
    }

    /**
     * Takes the first address of four platforms, in the order shown. Arrays.asList gives a
     * fixed-size list.
     */
    public static List<String> getGeneralNic1BusAddressList() {
        return Arrays
            .asList(TAISHAN_V1.getBusAddressList().get(0), TAISHAN_V2.getBusAddressList().get(0),
                X86_64.getBusAddressList().get(0), X86_64_V6.getBusAddressList().get(0));
    }

    /**
     * True only when the letter part is "nic", the number is 1 and the address equals the first
     * TAISHAN_V2 entry. A port string with no trailing number makes getTypeNum throw
     * NumberFormatException.
     */
    public static boolean isGeneralNic1(String portType, String busAddress) {
        String typeName = getTypeName(portType);
        int typeNum = getTypeNum(portType);
        if (GENERAL_TYPE.equals(typeName) && typeNum == INDEX1 && GENERAL_NIC1_BUS_ADDRESS.equals(busAddress)) {
            return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public List<String> getBusAddressList() {
        return busAddressList;
    }

    /**
     * 根据端口类型，如ocp1、nic2、eth3，找到其对应的总线地址
     *
     * @param portType 端口类型
     * @return busAddress 总线地址
     */
    public static String findBusAddressByPorName(String portType) {
        String typeName = getTypeName(portType);
        int typeNum = getTypeNum(portType);
        // 1.端口类型索引不能大于总线地址列表最大长度；端口类型索引应大于0；
        if (typeNum > getMaxtypeNum() || typeNum <= 0) {
            return UNKNOWN;
        }
        /*2.分两种情况：ocp类型取海燕的总线地址；nic类型取通用的总线地址
         * */
        if (HAIYAN_TYPE.equals(typeName)) {
            // The index is one-based: ocp2 returns the second HAIYAN entry.
            return HAIYAN.getBusAddressList().get(typeNum - 1);
        } else if (GENERAL_TYPE.equals(typeName)) {
            // With a maximum of 2, nic2 takes the second TAISHAN_V2 entry and nic1 falls through
            // to the next check. Any other letter part, such as eth, ends with an empty string.
            if (typeNum == getMaxtypeNum()) {
                // 取TaiShan V2对应位置的总线地址
                return TAISHAN_V2.getBusAddressList().get(typeNum - 1);
            }
            if (typeNum == INDEX1) {
                return GENERAL_NIC1_BUS_ADDRESS;
            }
        }
        return UNKNOWN;
    }

    /**
     * 获取可能出现的最大索引,由总线地址列表的最大长度决定
     *
     * @return maxtypeNum
     */
    private static final int getMaxtypeNum() {
        // Recomputed on every call by streaming all constants. getAsInt has a value because the
        // enum declares constants, and each has a list.
        return Stream.of(PlatformEnum.values())
            .flatMapToInt(x -> IntStream.of(x.getBusAddressList().size()))
            .max()
            .getAsInt();
    }

    /**
     * 从端口类型字符串中获去类型名称，ocp1，返回ocp；nic2，返回nic
     *
     * @param portType 端口类型字符串,ocp1; nic2
     * @return 名称
     */
    private static String getTypeName(String portType) {
        // Strips only trailing digits, so "ocp12" gives "ocp" and any inner digits stay in the
        // name.
        return portType.replaceAll("\\d+$", "");
    }

    /**
     * 从端口类型字符串中获去类型索引，ocp1，返回1；nic2，返回2
     *
     * @param portType 端口类型字符串,ocp1; nic2
     * @return 类型索引
     */
    private static int getTypeNum(String portType) {
        String typeName = getTypeName(portType);
        // The letter part is used as a regex and replaced with nothing, so "nic2" leaves "2". A
        // leftover that is not an integer throws NumberFormatException.
        return Integer.parseInt(portType.replaceAll(typeName, ""));
    }
}
