/*
 * Implements the user lookup by running UserMapper.queryUserById with the given ID through the
 * inherited session template; when no row matches, selectOne returns null.
 */
package com.huawei.restagent.dao.impl;

import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.dao.AbstractDao;
import com.huawei.restagent.dao.UserDao;

import org.springframework.stereotype.Component;

@Component
public class UserDaoImpl extends AbstractDao implements UserDao {

	@Override
	public UserBean queryUserById(String uid) {
		return sessionTemplate.<UserBean>selectOne("com.huawei.restagent.UserMapper.queryUserById", uid);
	}

	
}
