package com.huawei.rest.model;

/**
 * The "type" of a file privilege request: a single user (MU), a user group (MUG), or a user group
 * and each of its users (MUUG).
 */
public enum FilePrivilegeTypeEnum {
    MU("MU"),

    MUG("MUG"),

    MUUG("MUUG");

    /**
     * The text sent as the type; it equals the constant's name.
     */
    private final String value;

    FilePrivilegeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
