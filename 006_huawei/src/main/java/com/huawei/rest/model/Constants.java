/*
 * Shared result and error codes, a storage user name and a data-source key, all implicitly public
 * static final as interface fields.
 */
package com.huawei.rest.model;

public interface Constants {

    String SUCCESS = "Success";
    String CODE_SUCCESS = "0";
    // 非法参数
    String INVALID_PARAMETER = "InvalidParameter";

    // 集群不存在
    String NO_CLOUD_EXIST = "NoCloudExist";

    // 状态错误
    String STATUS_ERROR = "StatusError";
    // 存储空间不足, 创建子空间失败, 内部错误
    String SUB_SPACE_CREATE_ERROR = "SubSpaceCreateError";
    // 子空间修改失败
    String SUB_SPACE_CHANGE_ERROR = "SubSpaceChangeError";

    String CODE_ERROR = "-1";

    // 逇服接口请求返回码
    String SUCCESS_CODE_FUFU = "200";
    String FAIL_CODE_FUFU = "-1";
    String KEY_CODE_FUFU = "code";

    /**
     * Held as an int, unlike the string codes above, so it is compared as a number.
     */
    int LOGIN_PASSWORD_ERROR = 1077987870;

    String STORAGE_USER_NAME = "ges_user";
    String DATAFROM = "datafrom";
}
