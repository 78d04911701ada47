/*
 * Shared constants: REST paths under /api/v2, username length limits, paging size, a thread count,
 * and text status codes for the directory query and create operations.
 */
package com.huawei.restagent.bean.request;

public class AgentConstance {

    public static final String AUTHORITY_URI     = "/api/v2/aa/sessions";
    public static final String WINDOWS_USER_URI  = "/api/v2/file_service/windows_user";
    public static final String WINDOWS_USER_COUNT_URI  = "/api/v2/file_service/windows_user_count";
    public static final String UNIX_USER_URI     = "/api/v2/nas_protocol/unix_user";
    public static final String UNIX_USER_COUNT_URI = "/api/v2/nas_protocol/unix_user_count";
    public static final String NAMESPACE_URI     = "/api/v2/converged_service/namespaces";
    public static final String DTREEE_URI        = "/api/v2/file_service/dtrees";
    public static final String QUOTA_URI         = "/api/v2/file_service/fs_quota";
    public static final String LOCAL_USER_GROUP_URI = "/api/v2/nas_protocol/unix_group";
    public static final String LOCAL_USER_GROUP     = "RestAgent";
    public static final int MIN_USERNAME_LEN     = 3;
    public static final int MAX_USERNAME_LEN     = 20;
    public static final int DOWN_CLUSTER         = 2;
    public static final int DTREE                = 16445;
    public static final String ROOT_DIR          = "/";
    /**
     * Held as a String of digits: Integer.parseInt gives decimal 750, while
     * Integer.parseInt(DEFAULT_MODE, 8) gives 488.
     */
    public static final String DEFAULT_MODE      = "750";
    /**
     * Kept as a String because its digits exceed Long.MAX_VALUE, so Long.parseLong on it would
     * throw NumberFormatException.
     */
    public static final String INVALUD_CAPACITY  = "18446744073709551615";
    public static final String SUCESS     = "0";
    public static final int QUERY_LIMIT   = 100;
    public static final int DEAL_USER_THREAD_NUM = 2;
    public static final String QUERY_DIR  = "querydir";
    public static final String CREATE_DIR = "createdir";
    public static final String CREATE_DIR_SUCCESS  = "0";
    public static final String CREATE_DIR_FAILED   = "1";
    public static final String CREATE_DIR_EXIST    = "2";
    /**
     * "1" means failure for CREATE_DIR but not-exist for QUERY_DIR, and "0" equals both SUCESS and
     * CREATE_DIR_SUCCESS, so a code must be read together with its operation.
     */
    public static final String QUERY_DIR_NOT_EXIST = "1";
    public static final String QUERY_DIR_EXIST     = "2";
}
