/*
 * Shared literals for parsing deployment templates: a BMC password pattern of 8 to 20 allowed
 * characters, a set of prohibited characters, size limits, account and role names, service type
 * codes, and the keys of the row-range map built for each parsed sheet.
 */
package com.huawei.dm.tools.rest.service.template;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Template constants
 *
 */
public class TemplateConstants {
    /**
     * BMC password
     */
    public static final String BMC_PASSWORD_REGEXP = "[a-zA-Z0-9`~!@#$%^&*()_=+\\\\|\\[{}\\];:'\",<.>/? \\-]{8,20}";

    /**
     *  Prohibited chars
     */
    public static final Set<String> SPECIAL_CHARS = Stream.of(":", ",", "\\", "%", "&", "<", ">", "/", "\"",
            "'", " ").collect(Collectors.toSet());

    /**
     * Maximum value of ISCSI IP
     */
    public static final int MAX_ISCSI_IP_NUM = 4;
    public static final int MAX_SIZE_OF_USERNAME = 16;
    /**
     * START_KEY and END_KEY name the two entries of the map that parseSheetByType returns: the
     * first data row after the table title, and the table's last row.
     */
    public static final String START_KEY = "start";
    public static final String END_KEY = "end";
    public static final String AUTH_MODEL_PRODUCTION_PREINSTALL = "production_preinstall";
    public static final String AUTH_MODEL_PASSWORD = "password";
    /**
     * checkSheetLegal rejects a sheet only when its zero-based last row index is above this value,
     * so indices 0 to 60000 (60001 rows) pass.
     */
    public static final int MAX_ROW_NUM = 60000;
    public static final String YES = "Y";
    public static final String DEFAULT_DM_NAME = "admin";
    public static final String ROOT_USER_NAME = "root";
    public static final String NODE_ROLE_MANAGEMENT = "management";

    /**
     * IPV4 version
     */
    public static final int IPV4_VERSION = 4;

    /**
     * IPV6 version
     */
    public static final int IPV6_VERSION = 6;

    /**
     * File type value
     */
    public static final int FILE_SERVICE = 2;

    /**
     * OBS type value
     */
    public static final int OBS_SERVICE = 3;

    /**
     * HDFS type value
     */
    public static final int HDFS_SERVICE = 4;

    public static final int DEFAULT_START_ROW = 0;
}
