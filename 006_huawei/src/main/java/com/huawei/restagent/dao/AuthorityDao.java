/*
 * Contract for TaskBean persistence: listing all tasks, lookup by ID, saving, updating, and one
 * lookup that takes no arguments.
 */
package com.huawei.restagent.dao;

import com.huawei.restagent.bean.domain.TaskBean;

import java.util.List;

public interface AuthorityDao {
	
	List<TaskBean> getAllTaskBean();

	TaskBean getTaskById(String taskID);

	void saveTask(TaskBean taskBean);

	void upDataTask(TaskBean taskBean);

	TaskBean getLastData();

}
