/*
 * Base class that gives each DAO implementation a Spring-injected MyBatis SqlSessionTemplate
 * through a protected field.
 */
package com.huawei.restagent.dao;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractDao {

	@Autowired
	protected SqlSessionTemplate sessionTemplate;
}
