/*
 * Brings the Windows users in account 0 in line with the ACL setting list. Users named in the list
 * get their password updated when they already exist, or are created when they don't. Users not
 * named in the list are deleted. The current users are fetched once, and each matched user is
 * removed from that local list. Whatever is left is then deleted, so the update/create pass has to
 * run before the delete pass.
 */
package com.huawei.restagent.service;

import com.huawei.restagent.bean.domain.AclSettingBean;
import com.huawei.restagent.bean.domain.UserAclBean;
import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.bean.domain.WinUserInfoBean;
import com.huawei.restagent.bean.request.AclSettingReq;
import com.huawei.restagent.utils.LogUtil;
import com.huawei.restagent.utils.PropertiesUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the session credentials, the requested ACL list and the UserService it calls. All three
 * are set only by the constructor.
 */
public class WinWorkThread implements Callable<Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(UnixWorkThread.class);

    private UserBean userSessionBean;

    private AclSettingReq aclSettingReq;

    private UserService userService;

    public WinWorkThread(UserBean userSessionBean, AclSettingReq aclSettingReq,
                         UserService userService) {
        this.userSessionBean = userSessionBean;
        this.aclSettingReq = aclSettingReq;
        this.userService = userService;
    }

    @Override
    public Boolean call() {
        // Any value other than exactly "false", including a missing property, lets the work go
        // ahead.
        String dealWinUser = PropertiesUtils.getProperty("deal_winuser");
        if ("false".equals(dealWinUser)) {
            logger.info("{} no need deal all win users.",LogUtil.getLogPrefix(userSessionBean));
            return false;
        }
        logger.info("{}begin to deal all win users.",LogUtil.getLogPrefix(userSessionBean));
        List<WinUserInfoBean> usersIn9000 = userService.queryWinUser(userSessionBean);
        List<AclSettingBean> aclSettingBeanList = aclSettingReq.getAclSettingList();
        for (AclSettingBean aclSetting : aclSettingBeanList) {
            //轮询最外层，最小需要维护的用户集合，说明，存在在9000上，但是不在ACL设置列表中的用户需要进行删除。
            UserAclBean aclUserBean = new UserAclBean();
            aclUserBean.setUsername(aclSetting.getUsername());
            aclUserBean.setPassword(aclSetting.getPassword());
            boolean isFoundSameUser = false;
            // Names are compared with case-sensitive equals. The first match is updated and
            // removed from usersIn9000, which keeps it out of the deletion pass below.
            Iterator<WinUserInfoBean> iter = usersIn9000.iterator();
            while (iter.hasNext()) {
                WinUserInfoBean usrBean9000 = iter.next();
                String uid9000 = usrBean9000.getId();
                String usrName9000 = usrBean9000.getName();

                //aclSetting对应的用户名是否和9000上的一致。
                if (!aclUserBean.getUsername().equals(usrName9000)) {
                    continue;
                }

                //更新密码
                UserBean userBean = new UserBean();
                userBean.setId(uid9000);
                userBean.setUsername(usrName9000);
                userBean.setPassword(aclSetting.getPassword());
                userService.updateWinUserPasswordById(userBean, userSessionBean);
                isFoundSameUser = true;
                iter.remove();
                break;
            }
            if (!isFoundSameUser) {
                //用户名在9000上不存在，在9000上创建。
                userService.addWinUserMethod(aclUserBean, userSessionBean);
            }
        }

        //剩余的9000冗余用户在此被清除。
        Iterator<WinUserInfoBean> iter = usersIn9000.iterator();
        // Each delete first re-queries the user by rid. A CommonException from any update, create
        // or delete leaves call and stops the remaining work.
        while (iter.hasNext()) {
            WinUserInfoBean usrBean9000 = iter.next();
            userService.deleteWinUserById(usrBean9000, userSessionBean);
        }
        logger.info("{}end to deal all win users.",LogUtil.getLogPrefix(userSessionBean));
        // Both return paths yield false.
        return false;
    }
}
