/*
 * Runs an ACL setting job as a Runnable: the constructor keeps the request, task, DAO and user
 * session, and run passes all four to AuthorityService.toSetAcl, so the work happens on whatever
 * thread starts this object.
 */
package com.huawei.restagent.thread;

import com.huawei.restagent.bean.domain.TaskBean;
import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.bean.request.AclSettingReq;
import com.huawei.restagent.dao.AuthorityDao;
import com.huawei.restagent.service.AuthorityService;

public class AuthorityThread implements Runnable {
    /**
     * Each instance builds its own AuthorityService rather than sharing one.
     */
    private AuthorityService authorityService = new AuthorityService();
    private AclSettingReq aclSettingReq;
    private AuthorityDao dao;
    private UserBean userSession;
    private TaskBean taskBean;

    @Override
    public void run() {
        authorityService.toSetAcl(aclSettingReq, taskBean, dao, userSession);
    }

    public AuthorityThread(AclSettingReq aclSetting, TaskBean task,
                           AuthorityDao authorityDao, UserBean userSessionBean) {
        this.aclSettingReq = aclSetting;
        this.taskBean = task;
        this.dao = authorityDao;
        this.userSession = userSessionBean;
    }

}
