/*
 * Lists fixed account names, each grouped under a component type string, and answers two queries
 * over all constants: the names that belong to one type, and the set of distinct types. Both
 * queries rebuild their result from values() on each call and keep no cache, so a change made
 * through a setter shows in the next query.
 */
package com.huawei.dm.tools.bean.commonenum;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public enum AccountSettingEnum {
    DM_ADMIN("dm_cli", "admin"),
    FSM_CMDADMIN("fsm", "cmdadmin"),
    FSM_METADATABACKUP("fsm", "metadata_backup"),
    OAM_IBCOSHS("oam-u", "ibc_os_hs"),
    OAM_NODEMANAGER("oam-u", "nodemanager"),
    DB_OMM("database", "omm"),
    DB_OMMDBA("database","ommdba"),
    DB_NODEMANAGER("database","nodemanager"),
    DB_ADMIN("database","admin"),
    DB_DMDBADMIN("database","dmdbadmin"),
    OM_NAME_SERVICE("database","om_name_service"),
    OBS_MEMCACHED("obs", "memcached"),
    OBS_DPS("obs", "dps"),
    OBS_ZK_USER("obs", "zk_user");

    private String type;
    private String name;

    AccountSettingEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Calls equals on each constant's type, so a null argument matches nothing. For "obs" the
     * result is memcached, dps, zk_user, in declaration order. A type with no constants gives an
     * empty list.
     */
    public static List<String> getNamesByType(String type) {
        final AccountSettingEnum[] accountSettingEnums = AccountSettingEnum.values();
        return Arrays.stream(accountSettingEnums)
            .filter(accountSettingEnum -> accountSettingEnum.getType().equals(type))
            .map(AccountSettingEnum::getName)
            .collect(Collectors.toList());
    }

    /**
     * Collects into a hash set, so each type appears once and order is lost; the current constants
     * give five types.
     */
    public static Set<String> getTypes() {
        final AccountSettingEnum[] accountSettingEnums = AccountSettingEnum.values();
        return Arrays.stream(accountSettingEnums)
            .map(AccountSettingEnum::getType)
            .collect(Collectors.toSet());
    }
}
