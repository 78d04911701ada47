/*
 * Describes one device by serial number, MAC, naming, model, version and two controllers, and
 * gathers the controllers' addresses, IPv4 subnets and gateways into lists. Identity rests on sn
 * alone, and DevicePool.addDevice relies on this through contains, so sn must be set before a
 * device is compared, hashed or pooled. The MAC array is copied when set, when read and in clone,
 * while the controllers are held by reference.
 */
package com.huawei.dm.tools.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Device  implements Cloneable {
    private static final Logger LOGGER = LogManager.getLogger(Device.class);
    private int sessionId;
    private String sn;
    private byte[] mac;
    private String location;
    private String username = "";
    private String deviceName;
    private String deviceModel;
    private String deviceVersion;
    /**
     * Starts at -1 until setInterfaceVer assigns a value.
     */
    private int interfaceVer = -1;

    private boolean supportIpv6;

    /**
     * Both controllers must be set before getDeviceIps, getDeviceSubnet or getDeviceGateway is
     * called, because each of these reads from both.
     */
    private Controller ctrollerA;
    private Controller ctrollerB;


    @Override
    public Device clone() throws CloneNotSupportedException {
        Device dev = null;
        try {
            dev = (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error("Clone not supported!",e);
        }

        // super.clone has already copied every field, and the assignments below store the same
        // references again except for mac, which gets its own array, so mac must be non-null here
        // and the copy still shares both Controller objects with the original.
        if (dev != null) {
            dev.sessionId = this.sessionId;
            dev.sn = this.sn;
            dev.mac = this.mac.clone();
            dev.location = this.location;
            dev.deviceName = deviceName;
            dev.deviceModel = deviceModel;
            dev.deviceVersion = deviceVersion;
        }

        return dev;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof Device) {
            Device another = (Device) obj;
            return another.sn.equals(this.sn);
        }

        return  false;
    }

    /**
     * The order is A IPv4, A IPv6, B IPv4, B IPv6, and unset addresses appear as empty strings, so
     * the list always has four entries.
     */
    public List<String>  getDeviceIps() {

        List<String> ips = new ArrayList<>();
        ips.add(ctrollerA.getIpv4Address());
        ips.add(ctrollerA.getIpv6Address());
        ips.add(ctrollerB.getIpv4Address());
        ips.add(ctrollerB.getIpv6Address());

        return ips;
    }


    /**
     * Holds the IPv4 masks only, A before B; the IPv6 prefixes are ints on Controller and are not
     * included.
     */
    public List<String>  getDeviceSubnet() {
        List<String> subnets = new ArrayList<>();
        subnets.add(ctrollerA.getIpv4Subnet());
        subnets.add(ctrollerB.getIpv4Subnet());

        return subnets;
    }


    /**
     * Uses the same order as getDeviceIps, but unset gateways appear as null entries.
     */
    public List<String>  getDeviceGateway() {
        List<String> gateways = new ArrayList<>();
        gateways.add(ctrollerA.getIpv4Gateway());
        gateways.add(ctrollerA.getIpv6Gateway());
        gateways.add(ctrollerB.getIpv4Gateway());
        gateways.add(ctrollerB.getIpv6Gateway());

        return gateways;
    }

    public String getDevicemodel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }


    /**
     * Returns deviceModel, the same value that getDevicemodel and getDeviceModel return.
     */
    public String getDeviceType() {
        return deviceModel;

    }

    public String getProductVersion() {
        return deviceVersion;
    }

    public String getLocation() {
        return location;
    }

    public byte[] getMac() {
        return mac.clone();
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getSn() {
        return sn;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        // Hashes sn alone to match equals.
        return 37 * sn.hashCode();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Arrays.toString renders the MAC as a bracketed list of signed decimal bytes, and a null
        // mac prints as null.
        return "Device [location=" + location + ", mac=" + Arrays.toString(mac) + ", sn=" + sn + "]";
    }



    public int getInterfaceVer() {
        return interfaceVer;
    }

    public void setInterfaceVer(int interfaceVer) {
        this.interfaceVer = interfaceVer;
    }

    public void setSupportIpv6(boolean supportIpv6) {
        this.supportIpv6 = supportIpv6;
    }


    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Copies the caller's array, so later changes to that array do not reach this device; the
     * argument must be non-null.
     */
    public void setMac(byte[] mac) {
        this.mac = mac.clone();
    }

    public void setCtrollerA(Controller ctrollerA) {
        this.ctrollerA = ctrollerA;
    }

    public void setCtrollerB(Controller ctrollerB) {
        this.ctrollerB = ctrollerB;
    }
}
