package com.huawei.restagent.service;

import com.huawei.restagent.bean.domain.AclSettingBean;
import com.huawei.restagent.bean.domain.UnixUserInfoBean;
import com.huawei.restagent.bean.domain.UserAclBean;
import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.bean.request.AclSettingReq;
import com.huawei.restagent.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the unix users on the 9000 port in line with the ACL settings list. It re-creates users
 * whose name or uid changed, adds missing users and deletes the rest. It returns true only when an
 * existing user was re-created because of a name or uid change.
 */
public class UnixWorkThread implements Callable<Boolean> {
    private static final Logger logger = LoggerFactory.getLogger(UnixWorkThread.class);
    
    private UserBean userSessionBean;
    
    private AclSettingReq aclSettingReq;
    
    private UserService userService;
    
    public UnixWorkThread(UserBean userSessionInfo, AclSettingReq aclSettingReq, UserService userService){
        this.userSessionBean = userSessionInfo;
        this.aclSettingReq = aclSettingReq;
        this.userService = userService;
    }
    
    @Override
    public Boolean call(){
        logger.info("{}begin to deal unix users.", LogUtil.getLogPrefix(userSessionBean));
        // step3: query the 9000 port
        List<UnixUserInfoBean> usersIn9000 = userService.queryUnixUser(userSessionBean);

        boolean isUserUpdate = false;
        // step4: compare the bss users to usersIn9000
        for (AclSettingBean aclSetting : aclSettingReq.getAclSettingList()) {
            UserAclBean aclUserBean = new UserAclBean();
            aclUserBean.setUid(aclSetting.getUid());
            aclUserBean.setUsername(aclSetting.getUsername());

            boolean isFoundSameUser = false;
            // Only the first entry that shares the uid or the name is handled, because each branch
            // breaks. An entry matching on neither is left for later settings or for deletion.
            for (Iterator<UnixUserInfoBean> iter = usersIn9000.iterator(); iter.hasNext();) {
                UnixUserInfoBean usrBean9000 = iter.next();
                String uid9000 = usrBean9000.getId();
                String usrName9000 = usrBean9000.getName();

                // if the userName is updated, need to delete and re-add the unix user
                if (aclUserBean.getUid().equals(uid9000) && !aclUserBean.getUsername().equals(usrName9000)) {
                    logger.info("{}User {} name is updated, the new name is {} the old name is {}", 
                            LogUtil.getLogPrefix(userSessionBean), aclUserBean.getUid(), 
                            aclUserBean.getUsername(), usrName9000);
                    userService.deleteUnixUserByName(usrBean9000, userSessionBean);
                    userService.addUnixUserMethod(aclUserBean, userSessionBean);
                    isUserUpdate = true;
                    // remove the already compared user item
                    iter.remove();
                    isFoundSameUser = true;
                    break;
                }
                // if userId is updated, need to delete and re-add the unix user
                else if (!aclUserBean.getUid().equals(uid9000) && aclUserBean.getUsername().equals(usrName9000)) {
                    logger.info("{}User {} uid is updated, the new uid is {} the old uid is {}", 
                            LogUtil.getLogPrefix(userSessionBean), aclUserBean.getUsername(), aclUserBean.getUid(), uid9000);
                    userService.deleteUnixUserByName(usrBean9000, userSessionBean);
                    userService.addUnixUserMethod(aclUserBean, userSessionBean);
                    isUserUpdate = true;
                    // remove the already compared user item
                    iter.remove();
                    isFoundSameUser = true;
                    break;
                }
                // the whole information is same for bss and unified user management, do not need to deal
                else if (aclUserBean.getUid().equals(uid9000) && aclUserBean.getUsername().equals(usrName9000)) {
                    // remove the already compared user item
                    iter.remove();
                    isFoundSameUser = true;
                    break;
                }
            }
            // step5: the user do not in 9000 port now, and need to create it   
            if (!isFoundSameUser) {
                // Adding a brand-new user does not set isUserUpdate, so the result reports only
                // changes to existing users.
                userService.addUnixUserMethod(aclUserBean, userSessionBean);
            }
        }
        // delete the users which does not existed in bss
        for (Iterator<UnixUserInfoBean> iter = usersIn9000.iterator(); iter.hasNext();) {
            UnixUserInfoBean usrBean9000 = iter.next();
            userService.deleteUnixUserByName(usrBean9000, userSessionBean);
        }
        logger.info("{}end to deal unix users.", LogUtil.getLogPrefix(userSessionBean));
        return isUserUpdate;
    }
}
