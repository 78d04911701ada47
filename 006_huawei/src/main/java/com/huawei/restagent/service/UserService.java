/*
 * Wraps REST calls that list, look up, create, update and delete local Unix and Windows users in
 * account 0, and that create the Unix group "RestAgent". Each public method builds its own
 * CommonRequest from the caller's credentials in userforAu, sends a GET, POST, PUT or DELETE
 * through the SendRestMessage singleton, and treats error code "0" as success. The list methods
 * first fetch a count and then page through the users 100 at a time. The delete methods first look
 * the user up and send the DELETE only when that lookup returns a non-empty id. New Unix users get
 * primary group "RestAgent", which createUnixUserGroup finds or creates.
 */
package com.huawei.restagent.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.restagent.bean.CommonRequest;
import com.huawei.restagent.bean.CommonResponse;
import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.bean.domain.UnixUserInfoBean;
import com.huawei.restagent.bean.domain.UserAclBean;
import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.bean.domain.WinUserInfoBean;
import com.huawei.restagent.bean.response.CountResponse;
import com.huawei.restagent.bean.response.UnixUserQueryAllResponse;
import com.huawei.restagent.bean.response.UnixUserResp;
import com.huawei.restagent.bean.response.WinUserQueryAllResponse;
import com.huawei.restagent.bean.response.WinUserResp;
import com.huawei.restagent.common.CommonException;
import com.huawei.restagent.communication.SendRestMessage;
import com.huawei.restagent.utils.AgentUtils;
import com.huawei.restagent.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean with no instance fields apart from the static logger, so calls share no state
 * between them.
 */
@Component
public class UserService {

    private static final Logger logger = LogManager.getLogger(UserService.class);

    /**
     * Returns every Unix user in account 0. It returns an empty list when the count response is
     * null, has no data or reports zero. A page whose response is null or has an empty result list
     * is skipped without an error, so that page's users are simply left out.
     */
    public List<UnixUserInfoBean> queryUnixUser(UserBean userforAu) {
        logger.info("{}Query all unix users", LogUtil.getLogPrefix(userforAu));
        CommonRequest req = new CommonRequest("local_users");
        req.setNameforAu(userforAu.getUsername());
        req.setPasswordForAu(userforAu.getPassword());
        // The same bodiless GET request object is reused for the count call and for every page
        // call.
        req.setHasBody(false);

        String queryCountUri = "/api/v2/nas_protocol/unix_user_count?account_id=0";
        CountResponse countResponse = SendRestMessage.getInstance().get(queryCountUri, req, CountResponse.class);
        List<UnixUserInfoBean> list = new ArrayList<>();
        if (countResponse != null && countResponse.getData() != null) {
            int count = countResponse.getData().getCount();
            if (count == 0) {
                return new ArrayList<>();
            }
            // query in pages of 100 users
            int num = count / 100 + 1;
            // For example, count 250 gives num 3, so pages are requested at offsets 0, 100 and
            // 200, each with limit 100.
            for (int i = 0; i < num; i++) {
                // The offset and limit go inside a JSON object under "range", which
                // constructQueryUri combines with account_id 0 to build the page URL.
                JSONObject rangJson = new JSONObject();
                rangJson.put("offset", Integer.valueOf(i * 100));
                rangJson.put("limit", Integer.valueOf(100));
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("range", rangJson);
                paramMap.put("account_id", 0);
                String queryUrl = AgentUtils.constructQueryUri("/api/v2/nas_protocol/unix_user", paramMap);
                UnixUserQueryAllResponse unixResp = SendRestMessage.getInstance().get(queryUrl, req, UnixUserQueryAllResponse.class);
                if (unixResp != null && !CollectionUtils.isEmpty(unixResp.getResultList())) {
                    list.addAll(unixResp.getResultList());
                }
            }
            logger.info("exit unix queryUser.size :{}", Integer.valueOf(list.size()));
            return list;
        }
        // Reached only when the count response or its data was null.
        return new ArrayList<>();
    }

    /**
     * Uses the same count-then-page flow and the same empty-list and skipped-page handling as
     * queryUnixUser, against the Windows user endpoints.
     */
    public List<WinUserInfoBean> queryWinUser(UserBean userforAu) {
        logger.info("{}Query all windows users", LogUtil.getLogPrefix(userforAu));
        CommonRequest req = new CommonRequest("local_users");
        req.setNameforAu(userforAu.getUsername());
        req.setPasswordForAu(userforAu.getPassword());
        req.setHasBody(false);

        String queryCountUri = "/api/v2/file_service/windows_user_count?account_id=0";
        CountResponse countResponse = SendRestMessage.getInstance().get(queryCountUri, req, CountResponse.class);
        List<WinUserInfoBean> list = new ArrayList<>();
        if (countResponse != null && countResponse.getData() != null) {
            int count = countResponse.getData().getCount();
            if (count == 0) {
                return new ArrayList<>();
            }
            // query in pages of 100 users
            int num = count / 100 + 1;
            // For example, a count of 30 gives num 1, so a single page is requested at offset 0
            // with limit 100.
            for (int i = 0; i < num; i++) {
                JSONObject rangJson = new JSONObject();
                rangJson.put("offset", Integer.valueOf(i * 100));
                rangJson.put("limit", Integer.valueOf(100));
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("range", rangJson);
                paramMap.put("account_id", 0);
                String queryUrl = AgentUtils.constructQueryUri("/api/v2/file_service/windows_user", paramMap);
                WinUserQueryAllResponse winResp = SendRestMessage.getInstance().get(queryUrl, req, WinUserQueryAllResponse.class);
                if (winResp != null && !CollectionUtils.isEmpty(winResp.getResultList())) {
                    list.addAll(winResp.getResultList());
                }
            }
            logger.info("exit win queryUser.size: {}", Integer.valueOf(list.size()));
            return list;
        }
        return new ArrayList<>();
    }

    /**
     * Looks up one Unix user by name in account 0 and returns the raw response.
     * deleteUnixUserByName reads getData().getId() from it to decide whether the user exists.
     */
    public UnixUserQueryAllResponse queryUnixUserByName(String username, UserBean userforAu) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("name", username);
        paramMap.put("account_id", 0);
        String queryUrl = AgentUtils.constructQueryUri("/api/v2/nas_protocol/unix_user", paramMap);
        CommonRequest request = new CommonRequest("query userByID");
        request.setNameforAu(userforAu.getUsername());
        request.setPasswordForAu(userforAu.getPassword());
        UnixUserQueryAllResponse userResp = SendRestMessage.getInstance().get(queryUrl, request, UnixUserQueryAllResponse.class);
        logger.info("Exit the unix queryUser,resContent={}", userResp.getRspContent());
        return userResp;
    }

    /**
     * Looks up one Windows user by rid. The rid is appended to the URI string directly rather than
     * passed through constructQueryUri as the name lookup is.
     */
    public WinUserQueryAllResponse queryWinUserById(String uid, UserBean userforAu) {
        String requestUri = "/api/v2/file_service/windows_user?rid=" + uid + "&account_id=0";
        CommonRequest request = new CommonRequest("query userByID");
        request.setNameforAu(userforAu.getUsername());
        request.setPasswordForAu(userforAu.getPassword());
        WinUserQueryAllResponse userResp = SendRestMessage.getInstance().get(requestUri, request, WinUserQueryAllResponse.class);
        logger.info("Exit the win queryUser,resContent={}", userResp.getRspContent());
        return userResp;
    }

    /**
     * Creates a Unix user with the entry's name and uid in primary group "RestAgent". Any non-zero
     * error code surfaces as a CommonException from checkUserRespForCreat.
     */
    public void addUnixUserMethod(UserAclBean aclUserBean, UserBean userforAu) {
        logger.info("[{}][{}] In the process of add unix user>>>>>>>>>", userforAu.getRemoteHost(), userforAu.getUsername());
        String createUnixUri = "/api/v2/nas_protocol/unix_user";
        CommonRequest req = new CommonRequest("create dtree");
        req.setNameforAu(userforAu.getUsername());
        req.setPasswordForAu(userforAu.getPassword());
        JSONObject reqJson = new JSONObject();
        reqJson.put("name", aclUserBean.getUsername());
        reqJson.put("id", aclUserBean.getUid());
        reqJson.put("primary_group_name", "RestAgent");
        req.setReqBody(reqJson.toString());
        UnixUserResp userRespforCreat = SendRestMessage.getInstance().post(createUnixUri, req, UnixUserResp.class);

        checkUserRespForCreat(aclUserBean, userforAu, userRespforCreat.getRspContent(), userRespforCreat.getError());
    }

    /**
     * Shared by both create methods. An error code other than "0" is logged and rethrown as a
     * CommonException carrying the response's code and description; otherwise only a success line
     * is logged.
     */
    private void checkUserRespForCreat(UserAclBean aclUserBean, UserBean userforAu, String rspContent, ErrorCode error) {
        logger.info("[{}][{}] End the createUser,resContent={}", userforAu.getRemoteHost(), userforAu.getUsername(), rspContent);
        if (!"0".equals(error.getCode())) {
            logger.error("[{}][{}]  Create user {} is failed", userforAu.getRemoteHost(), userforAu.getUsername(), aclUserBean.getUsername());
            throw new CommonException(error.getCode(), error.getDescription());
        }
        logger.info("[{}][{}] Create user {} is success", userforAu.getRemoteHost(), userforAu.getUsername(), aclUserBean.getUsername());
    }

    /**
     * Creates an enabled Windows user in account 0 with the entry's name and password. Failures
     * are handled as in addUnixUserMethod.
     */
    public void addWinUserMethod(UserAclBean aclUserBean, UserBean userforAu) {
        logger.info("[{}][{}] In the process of add win user>>>>>>>>>", userforAu.getRemoteHost(), userforAu.getUsername());
        String createWinUri = "/api/v2/file_service/windows_user";
        CommonRequest req = new CommonRequest("create dtree");
        req.setNameforAu(userforAu.getUsername());
        req.setPasswordForAu(userforAu.getPassword());
        JSONObject reqJson = new JSONObject();
        reqJson.put("name", aclUserBean.getUsername());
        reqJson.put("password", aclUserBean.getPassword());
        reqJson.put("status_enable", Boolean.valueOf(true));
        reqJson.put("account_id", "0");
        req.setReqBody(reqJson.toString());
        WinUserResp userRespforCreat = SendRestMessage.getInstance().post(createWinUri, req, WinUserResp.class);
        checkUserRespForCreat(aclUserBean, userforAu, userRespforCreat.getRspContent(), userRespforCreat.getError());
    }

    /**
     * Looks the user up by name first and sends the DELETE only when the lookup returns a
     * non-empty id. A user that is not found is logged and the method returns normally, without an
     * exception.
     */
    public void deleteUnixUserByName(UnixUserInfoBean userBean, UserBean userforAu) {
        logger.info("{}In the process of delete unix user>>>>>>>>>", LogUtil.getLogPrefix(userforAu));
        logger.info("{}Enter the deleteUnixUserByName,name={}", LogUtil.getLogPrefix(userforAu), userBean.getName());
        UnixUserQueryAllResponse userResp = queryUnixUserByName(userBean.getName(), userforAu);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("name", userBean.getName());
        paramMap.put("account_id", 0);
        // The DELETE uses the same name and account_id query as the lookup, so the user is chosen
        // by name, not by id.
        String deleteUrl = AgentUtils.constructQueryUri("/api/v2/nas_protocol/unix_user", paramMap);
        if (StringUtils.isNotEmpty(userResp.getData().getId())) {
            deleteUserByNameInner(userforAu, deleteUrl, userBean.getName());
            logger.info("{}Delete unix user {} is success", LogUtil.getLogPrefix(userforAu), userBean.getName());
        } else {
            logger.info("{}unix user {} does not exist", LogUtil.getLogPrefix(userforAu), userBean.getName());
        }
    }

    /**
     * Sends a DELETE to an already built URI and throws a CommonException on any non-zero error
     * code. Both the name-based Unix delete and the rid-based Windows delete call it.
     */
    private void deleteUserByNameInner(UserBean userforAu, String deleteUri, String name) {
        CommonRequest commonReq = new CommonRequest("delete the user");
        commonReq.setNameforAu(userforAu.getUsername());
        commonReq.setPasswordForAu(userforAu.getPassword());
        CommonResponse deleteresp = SendRestMessage.getInstance().delete(deleteUri, commonReq, CommonResponse.class);
        logger.info("{}End the deleteUser,resContent={}", LogUtil.getLogPrefix(userforAu), deleteresp.getRspContent());
        if (!"0".equals(deleteresp.getError().getCode())) {
            logger.info("{}Delete user {} is failed", LogUtil.getLogPrefix(userforAu), name);
            throw new CommonException(deleteresp.getError().getCode(), deleteresp.getError().getDescription());
        }
    }

    /**
     * Uses the same lookup-then-delete flow as deleteUnixUserByName, but both the lookup and the
     * DELETE are keyed by the rid from userBean.getId().
     */
    public void deleteWinUserById(WinUserInfoBean userBean, UserBean userforAu) {
        logger.info("{}In the process of delete user>>>>>>>>>", LogUtil.getLogPrefix(userforAu));
        logger.info("{}Enter the deleteUser,name={}", LogUtil.getLogPrefix(userforAu), userBean.getName());
        WinUserQueryAllResponse userResp = queryWinUserById(userBean.getId(), userforAu);
        String deleteUri = "/api/v2/file_service/windows_user?rid=" + userBean.getId() + "&account_id=0";
        if (StringUtils.isNotEmpty(userResp.getData().getId())) {
            deleteUserByNameInner(userforAu, deleteUri, userBean.getName());
            logger.info("{}Delete user {} is success", LogUtil.getLogPrefix(userforAu), userBean.getName());
        } else {
            logger.info("{}User {} does not exist", LogUtil.getLogPrefix(userforAu), userBean.getName());
        }
    }

    /**
     * Sends a PUT that sets the password of the Windows user whose rid is userInfoBean.getId().
     * Code "0" and the same-password code both return normally; every other code throws a
     * CommonException.
     */
    public void updateWinUserPasswordById(UserBean userInfoBean, UserBean userforAu) {
        logger.info("{}In the process of update user password>>>>>>>>>", LogUtil.getLogPrefix(userforAu));
        logger.info("{}Enter the updataUser,name={}", LogUtil.getLogPrefix(userforAu), userInfoBean.getUsername());
        String updateUri = "/api/v2/file_service/windows_user";
        CommonRequest req = new CommonRequest("create dtree");
        req.setNameforAu(userforAu.getUsername());
        req.setPasswordForAu(userforAu.getPassword());
        JSONObject reqJson = new JSONObject();
        reqJson.put("rid", userInfoBean.getId());
        reqJson.put("password", userInfoBean.getPassword());
        reqJson.put("account_id", Integer.valueOf(0));
        req.setReqBody(reqJson.toString());
        WinUserResp commResp = SendRestMessage.getInstance().put(updateUri, req, WinUserResp.class);
        logger.info("{}End the updataUser,resContent={}", LogUtil.getLogPrefix(userforAu), commResp.getRspContent());
        if (!commResp.getError().getCode().equals("0")) {
            // the new password equals the old one
            if (commResp.getError().getCode().equals("37749700")) {
                logger.info("[{}][{}]  Update user {} password is same as old one.", userforAu.getRemoteHost(), userforAu.getUsername(), userInfoBean.getUsername());
                return;
            }
            logger.info("{}End the updataUser,resContent=Update user {} password is failed,{}", LogUtil.getLogPrefix(userforAu), userInfoBean.getUsername(), commResp.getError().getDescription());
            throw new CommonException(commResp.getError().getCode(), commResp.getError().getDescription());
        }
        logger.info("{}End the updataUser,resContent=Update user {} password is success", LogUtil.getLogPrefix(userforAu), userInfoBean.getUsername());
    }

    /**
     * Makes sure group "RestAgent" exists in account 0. It returns true when a lookup finds the
     * group with a non-empty id. Otherwise it tries to create the group with id 100000 and returns
     * whether that POST reported code "0". Unlike the other methods, it reports failure by
     * returning false instead of throwing.
     */
    public boolean createUnixUserGroup(UserBean userforAu) {
        logger.info("{}In the process of create unix user group>>>>>>>>>", LogUtil.getLogPrefix(userforAu));
        CommonRequest req = new CommonRequest("create unix user group");
        req.setNameforAu(userforAu.getUsername());
        req.setPasswordForAu(userforAu.getPassword());
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("name", "RestAgent");
        paramMap.put("account_id", 0);
        String queryUrl = AgentUtils.constructQueryUri("/api/v2/nas_protocol/unix_group", paramMap);
        UnixUserQueryAllResponse queryResp = SendRestMessage.getInstance().get(queryUrl, req, UnixUserQueryAllResponse.class);
        // A lookup with error code "0" and a returned id means the group is already present, so the
        // create step is skipped.
        if (queryResp != null && queryResp.getError() != null && "0".equals(queryResp.getError().getCode())
            && queryResp.getData() != null && StringUtils.isNotEmpty(queryResp.getData().getId())) {
            return true;
        }

        // The create reuses req, and its body is set only now, after the lookup GET has already
        // been sent.
        JSONObject reqJson = new JSONObject();
        reqJson.put("name", "RestAgent");
        reqJson.put("id", "100000");
        reqJson.put("account_id", "0");
        req.setReqBody(reqJson.toString());
        String createUnixGroupUri = "/api/v2/nas_protocol/unix_group";
        UnixUserResp commResp = SendRestMessage.getInstance().post(createUnixGroupUri, req, UnixUserResp.class);
        // A null response or a missing error object also counts as failure here.
        if (commResp != null && commResp.getError() != null && "0".equals(commResp.getError().getCode())) {
            logger.info("{}create unix user group {} success", LogUtil.getLogPrefix(userforAu), "RestAgent");
            return true;
        }
        logger.info("{}create unix user group {} failed", LogUtil.getLogPrefix(userforAu), "RestAgent");
        return false;
    }
}
