/*
 * Contract for looking up a single UserBean by its identifier string.
 */
package com.huawei.restagent.dao;

import com.huawei.restagent.bean.domain.UserBean;

public interface UserDao {

	UserBean queryUserById(String uid);

}
