/*
 * Implements the task DAO by handing each method to a MyBatis statement in the AuthorityMapper
 * namespace through the inherited session template. Each argument is passed straight through as
 * the statement parameter. The SQL itself lives in the mapper definitions, so changing a statement
 * id here must match those names exactly.
 */
package com.huawei.restagent.dao.impl;

import com.huawei.restagent.bean.domain.TaskBean;
import com.huawei.restagent.dao.AbstractDao;
import com.huawei.restagent.dao.AuthorityDao;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AuthorityDaoImpl extends AbstractDao implements AuthorityDao {

	
	 /**
     * DB:根据ID获取Task 
     *
     * @return TaskBean
     */
	@Override
	public TaskBean getTaskById(String taskID) {
		return sessionTemplate.<TaskBean>selectOne("com.huawei.restagent.AuthorityMapper.queryTaskById",taskID);
	}


	/**
     * DB:保存Task 
     *
     * @return void
     */
	@Override
	public void saveTask(TaskBean taskBean) {
		sessionTemplate.<TaskBean>selectOne("com.huawei.restagent.AuthorityMapper.insertTask",taskBean);	
	}

	/**
     * DB:更新Task 
     *
     * @return void
     */
	@Override
	public void upDataTask(TaskBean taskBean) {
		sessionTemplate.<TaskBean>selectOne("com.huawei.restagent.AuthorityMapper.updateTask",taskBean);
	}


	/**
     * DB:获取最新的插入的task 
     *
     * @return TaskBean
     */
	@Override
	public TaskBean getLastData() {
		// Passes no parameter, so the mapped statement alone decides which row comes back;
		// selectOne throws if the statement yields more than one row and returns null if it yields
		// none.
		return sessionTemplate.<TaskBean>selectOne("com.huawei.restagent.AuthorityMapper.queryLatestData");
	}
	
    /**
     * DB: 获取所有的Task 
     *
     * @return List
     */
	@Override
	public List<TaskBean>  getAllTaskBean(){
		// Returns the mapper's rows as a list; when there are no rows this is an empty list, not
		// null.
		return sessionTemplate.<TaskBean>selectList("com.huawei.restagent.AuthorityMapper.queryAllTask");
	}
}
