/*
 * Maps one storage node to and from the deploy manager's JSON with fastjson. The JSONField
 * annotations give the snake_case keys, so renaming a Java field does not change the wire format.
 * Identity rests on serialNumber alone, and equals and hashCode agree on it: two nodes with the
 * same serial but different names or IPs are equal, and so are two nodes whose serial is null.
 * Because hashing uses a mutable field, setting serialNumber while the node sits in a HashSet or
 * is a HashMap key leaves it in the wrong bucket, so set the serial before adding the node.
 */
package com.huawei.dm.tools.bean.deploymanager;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.dm.tools.bean.fsm.ServerList;

import java.util.List;
import java.util.Objects;

/**
 * A storage node as the deploy manager API of the cluster takes and lists it
 * (/api/v2/deploy_manager/servers): identity, location, management addresses, roles and login.
 * Two nodes are the same node when their serial numbers are equal; the node list of a cluster is
 * checked for duplicates and nodes are used as map keys by that.
 */
public class BlockNodeInfo {
    /**
     * Each key in these annotations must match the API's field name exactly, since fastjson uses
     * it both when writing and when reading.
     */
    @JSONField(name = "name")
    private String name;

    /**
     * This is the only field used by equals and hashCode.
     */
    @JSONField(name = "serial_number")
    private String serialNumber;

    @JSONField(name = "model")
    private String model;

    @JSONField(name = "cabinet")
    private String cabinet;

    @JSONField(name = "subrack")
    private String subrack;

    @JSONField(name = "chassis")
    private String chassis;

    @JSONField(name = "slot_number")
    private String slotNumber;

    @JSONField(name = "management_internal_ip")
    private String managementInternalIp;

    @JSONField(name = "management_external_ip")
    private String managementExternalIp;

    /**
     * Role is a JSON array of strings and stays null when the key is absent.
     */
    @JSONField(name = "role")
    private List<String> role;

    @JSONField(name = "authentication_mode")
    private String authenticationMode;

    @JSONField(name = "user_name")
    private String userName;

    /**
     * The login password and root password travel in the same JSON as the rest of the node.
     */
    @JSONField(name = "password")
    private String password;

    @JSONField(name = "root_password")
    private String rootPassword;

    /**
     * Holds the numeric action_phase the deploy manager reports. BlockNodeActionPhase.getValue
     * gives the numbers to compare it with, 1 through 4. It stays null until a phase is reported.
     */
    @JSONField(name = "action_phase")
    private Integer actionPhase;

    /**
     * Kept as a nested object under the server_pool_info key.
     */
    @JSONField(name = "server_pool_info")
    private ServerList serverPoolInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCabinet() {
        return cabinet;
    }

    public void setCabinet(String cabinet) {
        this.cabinet = cabinet;
    }

    public String getSubrack() {
        return subrack;
    }

    public void setSubrack(String subrack) {
        this.subrack = subrack;
    }

    public String getChassis() {
        return chassis;
    }

    public void setChassis(String chassis) {
        this.chassis = chassis;
    }

    public String getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(String slotNumber) {
        this.slotNumber = slotNumber;
    }

    public String getManagementInternalIp() {
        return managementInternalIp;
    }

    public void setManagementInternalIp(String managementInternalIp) {
        this.managementInternalIp = managementInternalIp;
    }

    public String getManagementExternalIp() {
        return managementExternalIp;
    }

    public void setManagementExternalIp(String managementExternalIp) {
        this.managementExternalIp = managementExternalIp;
    }

    public List<String> getRole() {
        return role;
    }

    public void setRole(List<String> role) {
        this.role = role;
    }

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRootPassword() {
        return rootPassword;
    }

    public void setRootPassword(String rootPassword) {
        this.rootPassword = rootPassword;
    }

    public Integer getActionPhase() {
        return actionPhase;
    }

    public void setActionPhase(Integer actionPhase) {
        this.actionPhase = actionPhase;
    }

    public ServerList getServerPoolInfo() {
        return serverPoolInfo;
    }

    public void setServerPoolInfo(ServerList serverPoolInfo) {
        this.serverPoolInfo = serverPoolInfo;
    }

    /**
     * The serial number alone decides equality, so nodes read from separate responses match when
     * their serials are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also returns false for null, and it lets a subclass instance equal a plain
        // BlockNodeInfo.
        if (!(obj instanceof BlockNodeInfo)) {
            return false;
        }
        // Objects.equals treats two null serials as equal, so two nodes without serials count as
        // duplicates.
        return Objects.equals(serialNumber, ((BlockNodeInfo) obj).serialNumber);
    }

    @Override
    public int hashCode() {
        // This returns 0 for a null serial and matches equals, so equal nodes always land in the
        // same hash bucket.
        return Objects.hashCode(serialNumber);
    }
}
