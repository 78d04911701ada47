/*
 * Holds one controller's status code, id and IPv4/IPv6 addressing: setters fill it, and getters,
 * two formatters and toString read it back. Equality and hashing rest on the id plus the addresses
 * and subnets and leave status and gateways out, so two controllers that differ only in those
 * count as equal.
 */
package com.huawei.dm.tools.bean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Controller implements Cloneable {
    private static final Logger LOGGER = LogManager.getLogger(Controller.class);

    private int status;
    private int ctrlId;
    /** ip address*/
    private String ipv4Address = "";
    private String ipv4Subnet = "";
    /**
     * The gateways start as null, unlike the address and subnet strings, and they print as null
     * until they are set.
     */
    private String ipv4Gateway;
    private String ipv6Address = "";
    /**
     * This is a prefix length, and its default of 0 is shown as -- by getIp6AndGateway.
     */
    private int ipv6Subnet;
    private String ipv6Gateway;


    public boolean isNormal() {
        return status == 1;
    }

    public void setCtrlId(int ctrlId) {
        this.ctrlId = ctrlId;
    }

    public void setIpv4Address(String ipv4Address) {
        this.ipv4Address = ipv4Address;
    }

    public void setIpv4Subnet(String ipv4Subnet) {
        this.ipv4Subnet = ipv4Subnet;
    }

    public void setIpv4Gateway(String ipv4Gateway) {
        this.ipv4Gateway = ipv4Gateway;
    }

    public void setIpv6Address(String ipv6Address) {
        this.ipv6Address = ipv6Address;
    }

    public void setIpv6Subnet(int ipv6Subnet) {
        this.ipv6Subnet = ipv6Subnet;
    }

    public void setIpv6Gateway(String ipv6Gateway) {
        this.ipv6Gateway = ipv6Gateway;
    }



    public String getIpv4Address() {
        return ipv4Address;
    }

    public String getIpv4Subnet() {
        return ipv4Subnet;
    }

    public String getIpv4Gateway() {
        return ipv4Gateway;
    }


    public String getIpv6Address() {
        return ipv6Address;
    }


    public int getIpv6Subnet() {
        return ipv6Subnet;
    }


    public String getIpv6Gateway() {
        return ipv6Gateway;
    }


    @Override
    public  String toString() {
        return "Controller " + System.lineSeparator()
                + " ctrlId=" + ctrlId + System.lineSeparator()
                + " status=" + status + System.lineSeparator()
                + " ipv4Address=" + ipv4Address + System.lineSeparator()
                + " ipv4Gateway=" + ipv4Gateway + System.lineSeparator()
                + " ipv4Subnet=" + ipv4Subnet + System.lineSeparator()
                + " ipv6Address=" + ipv6Address + System.lineSeparator()
                + " ipv6Gateway=" + ipv6Gateway + System.lineSeparator()
                + " ipv6Subnet=" + ipv6Subnet;
    }


    public  String getIp4AndGateway() {
        StringBuilder sbr = new StringBuilder();
        sbr.append(ipv4Address);
        sbr.append(" / ");
        sbr.append(ipv4Subnet);
        sbr.append(" / ");
        sbr.append(ipv4Gateway);

        return sbr.toString();
    }


    public  String getIp6AndGateway() {
        StringBuilder sbr = new StringBuilder();
        sbr.append(ipv6Address);
        sbr.append(" / ");
        // With prefix 64, 2001:db8::5 and gateway 2001:db8::1 give 2001:db8::5 / 64 / 2001:db8::1,
        // and with prefix 0 they give 2001:db8::5 / -- / 2001:db8::1.
        sbr.append(ipv6Subnet == 0 ? "--" : ipv6Subnet);
        sbr.append(" / ");
        sbr.append(ipv6Gateway);

        return sbr.toString();
    }

    /**
     * Returns the fixed text OK without reading the status field; isNormal is the method that
     * reads it.
     */
    public  String getStatus() {
        return "OK";
    }

    @Override
    public Controller clone() throws CloneNotSupportedException {
        // The blank controller is returned only when super.clone throws; otherwise it is replaced
        // by a field-by-field copy that shares the same String objects.
        Controller con = new Controller();

        try {
            con = (Controller) super.clone();
        } catch (Exception e) {
            LOGGER.error("clone controller error ..", e);
        }

        return con;
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }

        if (obj instanceof Controller) {
            Controller another = (Controller) obj;
            // The other object's address and subnet strings must be non-null, as they are by
            // default, because equals is called on them.
            return another.ctrlId == this.ctrlId
                    && another.ipv4Address.equals(this.ipv4Address)
                    && another.ipv4Subnet.equals(this.ipv4Subnet)
                    && another.ipv6Address.equals(this.ipv6Address)
                    && another.ipv6Subnet == this.ipv6Subnet;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Both hashes are multiplied by 31, so swapping the IPv4 and IPv6 strings gives the same
        // hash; only fields that equals compares are used, so equal controllers hash alike.
        return ipv4Address.hashCode() * 31 + ipv6Address.hashCode() * 31;
    }

    public int getCtrlId() {
        return ctrlId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
