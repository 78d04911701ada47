/*
 * Holds program-wide constants: network plane names, IP version tags, default gateways, storage
 * network keys, size and polling limits, and table-end marker rows, plus a few mutable static
 * fields every class shares. ProductSeriesEnum maps a Chinese or English series label to a series
 * value, "pacific" or "atlantic", and getValueByName falls back to "pacific" when no label
 * matches.
 */
package com.huawei.dm.tools;

import com.huawei.dm.tools.bean.fsm.BmcServer;

import java.util.ArrayList;
import java.util.List;

public class Constants {

    public static final int DEFAULT_PORT = 0;

    public static final String NET_PLAT_EXTERNAL = "network_platform_external";

    public static final String NET_PLAT_INTERNAL = "network_platform_internal";

    public static final String SECONDARY_MANAGEMENT = "secondary_management_external_float";

    public static final String IP_V4 = "v4";

    public static final String IP_V6 = "v6";

    public static final String DEFAULT_GATEWAY_V4 = "0.0.0.0";

    public static final String DEFAULT_GATEWAY_V6 = "::";

    public static final String STORAGE_FRONTEND = "storage_frontend";

    public static final String STORAGE_BACKEND = "storage_backend";

    public static final String STORAGE_CTRL = "storage_ctrl_network";

    public static final String STORAGE_FRONTEND_IP_NUM = "storage_frontend_ip_num";

    public static final String STORAGE_BACKEND_IP_NUM = "storage_backend_ip_num";

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; the int product fits without overflow before widening
     * to long.
     */
    public static final long MAX_EXCEL_SIZE = 100 * 1024 * 1024;

    /**
     * Ten seconds, given in milliseconds.
     */
    public static final int CHECK_SLEEP_TIME = 10 * 1000;

    public static final int HTTP_TIME_OUT = 5;

    public static final int CHECK_COUNT = 20 * 60;

    public static final int POOL_CHECK_COUNT = 24 * 60;
    
    public static final String AUTH_MODE = "password";

    public static final String TIME_ZONE = "Asia/Beijing";

    public static final String TABLE_END_MARK = "表格间保留此行";

    public static final String EN_TABLE_END_MARK = "Leave this row between tables";

    /**
     * These fields are not final, so a write anywhere changes the value every reader sees.
     */
    public static String DATA_PILOT_FLAG = "N";

    public static String BASE_PACKAGE_FLAG_GETNAME = "N";

    public static int MAX_USABLE_SLOT = 5000;

    /**
     * One list instance shared by the whole program; all callers read and add to the same
     * ArrayList.
     */
    public static List<BmcServer> bmcServerList = new ArrayList<>();

    public static String additionalServicePortSuffix = "99";

    public enum ProductSeriesEnum {

        PACIFIC("融合(块、文件、对象、大数据)", "pacific"),

        ATLANTIC("块服务", "atlantic"),

        /**
         * Several labels share one value, so lookup is only by label, never by value.
         */
        ATLANTIC_NEW("块", "atlantic"),

        PACIFIC_NEW("融合", "pacific"),

        PACIFIC_EN("Convergence", "pacific"),

        ATLANTIC_EN("Block", "atlantic");

        private String name;

        private String value;

        ProductSeriesEnum(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /**
         * Setters change a shared enum constant, which also changes what getValueByName matches
         * and returns.
         */
        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive, so "块" gives "atlantic" while "block" falls
         * through to "pacific"; a null name also gives "pacific".
         */
        public static String getValueByName(String name) {
            for (ProductSeriesEnum productSeriesEnum : values()) {
                if (productSeriesEnum.name.equals(name)) {
                    return productSeriesEnum.getValue();
                }
            }
            return PACIFIC.getValue();
        }
    }
}
