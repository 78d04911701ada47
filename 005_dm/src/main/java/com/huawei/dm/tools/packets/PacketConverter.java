package com.huawei.dm.tools.packets;

import com.huawei.dm.tools.bean.Controller;
import com.huawei.dm.tools.bean.Device;
import com.huawei.dm.tools.bean.ReceiveDigPacket;
import com.huawei.dm.tools.bean.SendDigPacket;
import com.huawei.dm.tools.utils.StringUtils;

import org.apache.logging.log4j.LogManager;

/**
 * @ClassName: PacketConverter
 * @Description: a convert which convert the receive packet to
 *               {@link com.huawei.dm.tools.bean.Device Device},
 *               or {@link com.huawei.dm.tools.bean.Device Device} to
 *               {@link com.huawei.dm.tools.bean.SendDigPacket SendDigPacket}.
 */
public final class PacketConverter {

    /**
     * Construction method.
     */
    private PacketConverter() {
        // not used
    }

    /**
     * This is a static convert method.<br>
     *
     * @param rePacket Receive dig packet.
     * @return Device returned by dig packet.<br>
     */
    public static Device packet2device(ReceiveDigPacket rePacket) {
        // Controllers A and B are read the same way, with field names differing only in the
        // "ctrllora"/"ctrllorb" prefix. Keep both blocks in step.
        Controller ctrla = new Controller();
        ctrla.setStatus((Integer) rePacket.getDataByName("ctrlloraStatus"));
        ctrla.setCtrlId((Integer) rePacket.getDataByName("ctrlloraId"));
        ctrla.setIpv4Address((String) rePacket.getDataByNameAsDefault("ctrlloraIpv4Address"));
        ctrla.setIpv4Subnet((String) rePacket.getDataByNameAsDefault("ctrlloraIpv4subnet"));
        ctrla.setIpv4Gateway((String) rePacket.getDataByNameAsDefault("ctrlloraIpv4gateway"));
        ctrla.setIpv4Gateway(filterIpv4GW(ctrla.getIpv4Gateway()));
        ctrla.setIpv6Address((String) rePacket.getDataByNameAsDefault("ctrlloraIpv6Address"));
        ctrla.setIpv6Subnet((Integer) rePacket.getDataByName("ctrlloraIpv6prefix"));
        ctrla.setIpv6Gateway((String) rePacket.getDataByNameAsDefault("ctrlloraIpv6gateway"));
        ctrla.setIpv6Gateway(filterIpv6GW(ctrla.getIpv6Gateway()));
        Controller ctrlb = new Controller();
        ctrlb.setStatus((Integer) rePacket.getDataByName("ctrllorbStatus"));
        ctrlb.setCtrlId((Integer) rePacket.getDataByName("ctrllorbId"));
        ctrlb.setIpv4Address((String) rePacket.getDataByNameAsDefault("ctrllorbIpv4Address"));
        ctrlb.setIpv4Subnet((String) rePacket.getDataByNameAsDefault("ctrllorbIpv4subnet"));
        ctrlb.setIpv4Gateway((String) rePacket.getDataByNameAsDefault("ctrllorbIpv4gateway"));
        ctrlb.setIpv4Gateway(filterIpv4GW(ctrlb.getIpv4Gateway()));
        ctrlb.setIpv6Address((String) rePacket.getDataByNameAsDefault("ctrllorbIpv6Address"));
        ctrlb.setIpv6Subnet((Integer) rePacket.getDataByName("ctrllorbIpv6prefix"));
        ctrlb.setIpv6Gateway((String) rePacket.getDataByNameAsDefault("ctrllorbIpv6gateway"));
        ctrlb.setIpv6Gateway(filterIpv6GW(ctrlb.getIpv6Gateway()));

        String sn = (String) rePacket.getDataByName("sn");
        String location = (String) rePacket.getDataByName("location");
        String devicename = (String) rePacket.getDataByName("systemname");
        // -1 marks a device that reports no interfaceV.
        int interfaceVer = -1;
        try {
            // If the field is absent, unboxing null throws. The catch below turns that, or a wrong
            // type, into -1.
            interfaceVer = (Integer) rePacket.getDataByName("interfaceV");
            LogManager.getLogger(PacketConverter.class).debug("interfaceVer is : " + interfaceVer + "  sn : " + sn);
        } catch (Exception e) {
            LogManager.getLogger(PacketConverter.class).debug("there is no interfaceV. The device is old version.", e);
            interfaceVer = -1;
        }

        String[] devModelAndVersion = getDevicemodelAndType(rePacket);

        Device dev = new Device();
        dev.setSessionId(rePacket.getSessionId());
        dev.setSn(sn);
        dev.setLocation(location);
        dev.setCtrollerA(ctrla);
        dev.setCtrollerB(ctrlb);
        dev.setDeviceName(devicename);
        dev.setDeviceModel(devModelAndVersion[0]);
        dev.setDeviceVersion(devModelAndVersion[1]);
        dev.setInterfaceVer(interfaceVer);
        // IPv6 support is always set true, whatever the packet contains.
        dev.setSupportIpv6(true);
        return dev;
    }

    private static String filterIpv4GW(String ipv4) {
        if ("0.0.0.0".equals(ipv4)) {
            ipv4 = "--";
        }
        return ipv4;
    }

    private static String filterIpv6GW(String ipv6) {
        if ("::".equals(ipv6)) {
            ipv6 = "--";
        }
        return ipv6;
    }

    /**
     * Reads the product bytes of the packet and returns the device model and version.
     *
     * @param packet Receive dig packet.
     * @return Array of device model and version string.
     */
    public static String[] getDevicemodelAndType(ReceiveDigPacket packet) {
        // These fields are unboxed without a catch, so a missing product field makes the
        // conversion throw.
        byte productId = (Byte) packet.getDataByName("productId");
        byte productVversion = (Byte) packet.getDataByName("productV");
        byte productRversion = (Byte) packet.getDataByName("productR");
        byte productCversion = (Byte) packet.getDataByName("productC");
        String type = StringUtils.genDigitString((int) productId, 3, false);
        // Subtracting 0x30 turns an ASCII digit into its value; for example, byte 0x31 ('1') gives
        // 1.
        String vVersion = StringUtils.genDigitString((int) productVversion - 0x30, 3, false);
        String rVersion = StringUtils.genDigitString((int) productRversion - 0x30, 3, true);
        String cVersion = StringUtils.genDigitString((int) productCversion - 0x30, 2, true);
        LogManager.getLogger(PacketConverter.class)
                .info("Product id: " + productId + " vVersion: " + vVersion + " rVersion: " + rVersion + " cVersion: "
                        + cVersion);
        // The result is 'V' + vVersion + 'R' + rVersion + 'C' + cVersion.
        String version = genDeviceVersion(vVersion, rVersion, cVersion);
        return new String[] {type, version};
    }

    /**
     * Builds a version string in the form V...R...C....
     */
    private static String genDeviceVersion(final String versionV, final String versionR, final String versionC) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('V');
        buffer.append(versionV);
        buffer.append('R');
        buffer.append(versionR);
        buffer.append('C');
        buffer.append(versionC);
        return buffer.toString();
    }

    /**
     * This is a static convert method.<br>
     * Device will be converted to a packet setting the IPv4 address.
     *
     * @param device A device bean.
     * @param con A controller of device.
     * @return Send dig packet.
     */
    public static SendDigPacket device2setipv4(Device device, Controller con) {
        SendDigPacket digPacket = new SendDigPacket();
        digPacket.addDataByName("sn", device.getSn());
        // The controller id is always sent as 0, whatever the con argument is.
        digPacket.addDataByName("ctrollerId", 0);
        digPacket.addDataByName("ipaddress", con.getIpv4Address());
        digPacket.addDataByName("subnet", con.getIpv4Subnet());
        digPacket.addDataByName("gateway", con.getIpv4Gateway());
        // Either of the two opcodes is accepted as the reply.
        digPacket.setReturnOpcode(0x0B, 0x0A);
        digPacket.setSendOpcode(0x09);
        return fillOther(digPacket, device);
    }

    /**
     * This is a static convert method.<br>
     * Device will be converted to a packet setting the IPv6 address.
     *
     * @param device A device bean.
     * @param con A controller of device.
     * @return Send dig packet.
     */
    public static SendDigPacket device2setipv6(Device device, Controller con) {
        SendDigPacket digPacket = new SendDigPacket();
        digPacket.addDataByName("sn", device.getSn());
        // Unlike the IPv4 request, no address, prefix or gateway from con is added.
        digPacket.addDataByName("ctrollerId", 0);
        digPacket.setReturnOpcode(0x0E, 0x0D);
        digPacket.setSendOpcode(0x0C);
        return fillOther(digPacket, device);
    }

    /**
     * This is a static convert method.<br>
     * Device will be converted to a scan packet.
     *
     * @param device A device bean.
     * @return Send dig packet.
     */
    public static SendDigPacket device2scan(final Device device) {
        SendDigPacket digPacket = new SendDigPacket();
        digPacket.setReturnOpcode(0x02);
        digPacket.setSendOpcode(0x01);
        digPacket.addDataByName("sn", device.getSn());
        return fillOther(digPacket, device);
    }

    private static SendDigPacket fillOther(SendDigPacket packet, Device dev) {
        packet.setDestMac(dev.getMac());
        // The session is always reset to 0 for outgoing requests.
        packet.setSession(0);
        return packet;
    }

    /**
     * Sends opcode 0x21 and expects 0x22 back.
     */
    public static SendDigPacket setIpOver(Device device) {
        SendDigPacket digPacket = new SendDigPacket();
        digPacket.setSendOpcode(0x21);
        digPacket.addDataByName("sn", device.getSn());
        digPacket.setReturnOpcode(0x22);
        return fillOther(digPacket, device);
    }
}
