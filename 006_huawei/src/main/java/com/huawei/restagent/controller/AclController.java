/*
 * Serves three REST endpoints for directory permissions: PUT /acl queues a permission-setting job,
 * GET /acl queries current permissions, and GET /tasks/{id} reports how a queued job is going. A
 * PUT validates the Admin/Password headers and every body entry, and checks the header credentials
 * by calling SystemTokenManager.generateToken. If the most recent task is still running, the
 * request is refused. Otherwise a new running TaskBean is saved and AuthorityThread is started
 * with it, and the client gets the task ID to poll. At startup, initTask fails tasks that were
 * left running, so that stale records do not keep blocking new PUTs.
 */
package com.huawei.restagent.controller;

import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.bean.domain.AclSettingBean;
import com.huawei.restagent.bean.domain.AuthorityBean;
import com.huawei.restagent.bean.domain.QueryAclBean;
import com.huawei.restagent.bean.domain.TaskBean;
import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.bean.request.AclSettingReq;
import com.huawei.restagent.bean.request.QueryAclReq;
import com.huawei.restagent.bean.response.AclSettingResp;
import com.huawei.restagent.bean.response.QueryAclResp;
import com.huawei.restagent.bean.response.QueryTaskStateResp;
import com.huawei.restagent.communication.SystemTokenManager;
import com.huawei.restagent.dao.AuthorityDao;
import com.huawei.restagent.service.AuthorityService;
import com.huawei.restagent.thread.AuthorityThread;
import com.huawei.restagent.utils.AgentUtils;
import com.huawei.restagent.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AclController
{
    private static final Logger logger = LoggerFactory.getLogger(AclController.class);
    
    @Autowired
    private AuthorityService authorityService;
    
    /**
     * Passed explicitly into the service calls and into each AuthorityThread, so the task rows
     * written here and by the background thread go through this same DAO.
     */
    @Autowired
    private AuthorityDao authorityDao;
    
    /**
     * 系统启动初始化方法
     */
    @PostConstruct
    public void initTask(){
        // Runs once after injection. A task still marked running has no thread left in this
        // process to finish it, and because getAclSettingResp rejects work while the latest task
        // is running, such a record would keep refusing every later PUT.
        List<TaskBean> taskList = authorityDao.getAllTaskBean();
        // 如果任务状态为“进行中”，更新任务的状态为“失败”
        if (!CollectionUtils.isEmpty(taskList)) {
            for(TaskBean task : taskList){
                // Null entries are skipped, and only the exact status "running" is rewritten;
                // tasks in any other state are left as stored.
                if(null != task && "running".equals(task.getStatus())){
                    task.setStatus("failed");
                    authorityDao.upDataTask(task);
                }
            }
        }
    }
    
    @ResponseBody
    @RequestMapping(value = "/acl", method = RequestMethod.PUT)
    public AclSettingResp toSetAcl(@RequestBody List<AclSettingBean> aclSettingList, HttpServletRequest request, HttpServletResponse response)
    {
        AclSettingResp aclSettingResp = new AclSettingResp();
        AclSettingReq aclSettingReq = new AclSettingReq();
        aclSettingReq.setAclSettingList(aclSettingList);
        // These header credentials authenticate the caller and are separate from the username and
        // password carried in each body entry.
        String userName = request.getHeader("Admin");
        String password = request.getHeader("Password");
        // 用户名和密码不能为空
        if (StringUtils.isAnyBlank(userName, password)) {
            logger.error("{}Please check the data sent by the client,username、password can not be empty", LogUtil.getLogPrefix(request));
            ErrorCode errorInfo = new ErrorCode();
            errorInfo.setCode("acl_0013");
            errorInfo.setDescription("auth username、password can not be empty");
            errorInfo.setSuggestion("auth username、password can not be empty");
            aclSettingResp.setError(errorInfo);
            return aclSettingResp;
        }
        // 请求体不能为空
        if (CollectionUtils.isEmpty(aclSettingList)) {
            return getAclSettingResp(request, aclSettingResp);
        }
        // 请求体的key必须都不为空
        for(AclSettingBean aclSetting : aclSettingList){
            if(null == aclSetting){
                logger.error("{}AccessList is empty,please check the data sent by the client", LogUtil.getLogPrefix(request));
                return getAclSettingResp(request, aclSettingResp);
            }
            if(CollectionUtils.isEmpty(aclSetting.getAccessList())){
                logger.error("{}AccessList is empty,please check the data sent by the client", LogUtil.getLogPrefix(request));
                return getAclSettingResp(request, aclSettingResp);
            }
            for(AuthorityBean authorityBean : aclSetting.getAccessList()){
                // isAnyEmpty only rejects null or "", so a whitespace-only acl or dir such as " "
                // passes this check.
                if(StringUtils.isAnyEmpty(authorityBean.getAcl(), authorityBean.getDir())){
                    logger.error("{}authority is {},catalogue is {}", LogUtil.getLogPrefix(request),authorityBean.getAcl(),authorityBean.getDir());
                    return getAclSettingResp(request, aclSettingResp);
                }
            }
            // The entry's own password is required but is left out of the log line.
            if(StringUtils.isAnyEmpty(aclSetting.getPassword(), aclSetting.getUid(), aclSetting.getUsername())){
                logger.error("{}username is {},userid is {}", LogUtil.getLogPrefix(request),aclSetting.getUsername(),aclSetting.getUid());
                return getAclSettingResp(request, aclSettingResp);
            }
            
            // 校验用户名格式
            if (!AgentUtils.checkUsername(aclSetting.getUsername())) {
                logger.error("{}username {} format error.", LogUtil.getLogPrefix(request), aclSetting.getUsername());
                ErrorCode errorInfo = new ErrorCode();
                errorInfo.setCode("acl_0014");
                errorInfo.setDescription("the format of username is incorrect");
                errorInfo.setSuggestion("Make sure that the username is correct");
                aclSettingResp.setError(errorInfo);
                return aclSettingResp;
            }
            // 用户名长度必须在3到20之间
            if (AgentUtils.getUsernameLen(aclSetting.getUsername()) > 20 || AgentUtils.getUsernameLen(aclSetting.getUsername())  < 3) {
                logger.error("{}username {} length is not [3-20].", LogUtil.getLogPrefix(request), aclSetting.getUsername());
                ErrorCode errorInfo = new ErrorCode();
                errorInfo.setCode("acl_0014");
                errorInfo.setDescription("the length of username is incorrect");
                errorInfo.setSuggestion("Make sure that the username is correct");
                aclSettingResp.setError(errorInfo);
                return aclSettingResp;
            }
        }
        // Carries the header credentials and the client host into the service and the background
        // thread.
        UserBean userSessionBean = new UserBean();
        userSessionBean.setUsername(userName);
        userSessionBean.setPassword(password);
        userSessionBean.setRemoteHost(request.getRemoteHost());
        try
        {
            // Used here purely as an authentication check; the token it produces is not kept. Any
            // exception is reported as HTTP 401 with acl_0004.
            SystemTokenManager.generateToken(userSessionBean.getUsername(),
                userSessionBean.getPassword());
        }
        catch (Exception e)
        {
            logger.error("{}Authentication is failed", LogUtil.getLogPrefix(request));
            //如果用户名或密码错误
            ErrorCode errorCode = new ErrorCode();
            errorCode.setCode("acl_0004");
            errorCode.setDescription("Failed to set permissions,authentication is failed");
            errorCode.setSuggestion("Make sure that the authentication information is correct");
            response.setStatus(401);
            aclSettingResp.setError(errorCode);
            return aclSettingResp;
        }
        return getAclSettingResp(request, aclSettingResp, aclSettingReq, userSessionBean);

    }

    /**
     * Reads the latest task through authorityService.queryLastData. A running task yields acl_0004
     * and no task ID. Otherwise the new task record is saved before the thread starts, so polling
     * the returned ID can already find it.
     */
    private AclSettingResp getAclSettingResp(HttpServletRequest request, AclSettingResp aclSettingResp,
        AclSettingReq aclSettingReq, UserBean userSessionBean )
    {
        /*如果当前任务有进行中的任务，则返回提示*/
        TaskBean taskBean = authorityService.queryLastData(authorityDao);
        if (null != taskBean && taskBean.getStatus().equals("running"))
        {
            logger.error("{}Permissions are setting up, please wait{}", LogUtil.getLogPrefix(request), taskBean.getId());
            ErrorCode errorInfo = new ErrorCode();
            errorInfo.setCode("acl_0004");
            errorInfo.setDescription("Permissions are setting up");
            errorInfo.setSuggestion("Please wait");
            aclSettingResp.setError(errorInfo);
        }
        else
        {
            /*前一次接口调用，已经执行完成。当本次接口调用进入，重新设置接口调用状态为初始*/
            String taskID = getTaskID();
            // The same TaskBean instance is handed to AuthorityThread, which is given it to carry
            // the job's status and progress forward from "0".
            TaskBean task = new TaskBean();
            task.setId(taskID);
            task.setStatus("running");
            task.setDescription("Setting permissions");
            task.setProgress("0");
            task.setTime(new Date());
            authorityService.saveTaskStatus(task, authorityDao, userSessionBean);
            /* 调用单独线程处理 */
            Thread t =
                new Thread(new AuthorityThread(aclSettingReq, task, authorityDao, userSessionBean));
            t.setName("acl setting thread");
            // start returns at once, so the HTTP response does not wait for the permission work;
            // its outcome is read later through /tasks/{id}.
            t.start();

            /* 接口调用，成功。返回业务需要的信息 */
            aclSettingResp.setTaskID(taskID);
        }
        // Both branches return the caller's response object, either with an error set or with the
        // task ID.
        return aclSettingResp;
    }

    /**
     * Shared by every missing-field check, so the client always sees the same acl_0013 text; which
     * field was missing appears only in the log.
     */
    private AclSettingResp getAclSettingResp(HttpServletRequest request, AclSettingResp aclSettingResp )
    {
        logger.error("{}Please check the data sent by the client,username、password、uid、acl、dir can not be empty", LogUtil.getLogPrefix(request));
        ErrorCode errorInfo = new ErrorCode();
        errorInfo.setCode("acl_0013");
        errorInfo.setDescription("username、password、uid、acl、dir can not be empty");
        errorInfo.setSuggestion("username、password、uid、acl、dir can not be empty");
        aclSettingResp.setError(errorInfo);
        return aclSettingResp;
    }

    /**
     * 查询目录权限
     * @param uid 用户ID
     * @param dir 文件或者目录名
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/acl", method = RequestMethod.GET)
    public QueryAclResp queryAclList(@RequestParam(value = "uid", required = false)String uid,@RequestParam(value = "dir", required = false)String dir, HttpServletRequest request)
    {
        // Each early error return attaches this empty list, so clients receive an empty aclList
        // rather than none.
        List<QueryAclBean> aclList = new ArrayList<QueryAclBean>();
        QueryAclResp queryAclResp = new QueryAclResp();
        ErrorCode error = new ErrorCode();
        
        //判断参数不能同时满足null==uid，null==dir
        if(null == uid && null == dir)
        {
            //如果同时满足参数uid和dir为null
            error.setCode("acl_0018");
            error.setDescription("Failed to query the directory permissions, at least one parameter should be attached in url, dir or uid");
            queryAclResp.setAclList(aclList);
            queryAclResp.setError(error);
            return queryAclResp;
        }
        
        //判断参数dir不能为空"",也不能为空白字符串
        if(null!=dir && dir.trim().equals(""))
        {
            //如果dir为空或者为空白字符串
            error.setCode("acl_0017");
            error.setDescription("Failed to query the directory permissions, the value of dir can not be empty");
            queryAclResp.setAclList(aclList);
            queryAclResp.setError(error);
            return queryAclResp;
        }
        
        //判断参数uid不能为空""，也不能为空白字符串
        if(null!=uid && uid.trim().equals(""))
        {
            //如果uid为空或者为空白字符串
            error.setCode("acl_0016");
            error.setDescription("Failed to query the directory permissions, the value of uid can not be empty");
            queryAclResp.setAclList(aclList);
            queryAclResp.setError(error);
            return queryAclResp;
        }
        
        QueryAclReq queryAclReq = new QueryAclReq();
        queryAclReq.setUid(uid);
        queryAclReq.setDir(dir);
        // Unlike the PUT path, the header credentials are not checked here and are passed to the
        // service as given.
        UserBean userSessionBean = new UserBean();
        userSessionBean.setUsername(request.getHeader("Admin"));
        userSessionBean.setPassword(request.getHeader("Password"));
        userSessionBean.setRemoteHost(request.getRemoteHost());
        // Replaces the local response object, so the fresh error and list above are discarded on
        // this path.
        queryAclResp = authorityService.queryAclList(queryAclReq, userSessionBean);
        return queryAclResp;
    }

    /**
     * 查询权限设置任务状态
     * @param id 任务ID
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/tasks/{id}", method = RequestMethod.GET)
    public QueryTaskStateResp queryTask(@PathVariable String id, HttpServletRequest request)
    {
        // Copies the stored task's fields and its stored error code and message into the response
        // for GET /tasks/{id}.
        QueryTaskStateResp querytaskstateresp = new QueryTaskStateResp();
        ErrorCode error = new ErrorCode();
        UserBean userSessionBean = new UserBean();
        userSessionBean.setUsername(request.getHeader("Admin"));
        userSessionBean.setPassword(request.getHeader("Password"));
        userSessionBean.setRemoteHost(request.getRemoteHost());
        TaskBean taskbean = authorityService.queryTaskState(id, authorityDao, userSessionBean);
        querytaskstateresp.setId(taskbean.getId());
        querytaskstateresp.setDescription(taskbean.getDescription());
        querytaskstateresp.setProgress(taskbean.getProgress());
        querytaskstateresp.setStatus(taskbean.getStatus());
        error.setCode(taskbean.getErrorCode());
        error.setDescription(taskbean.getErrorMessage());
        // Only these six codes get the retry suggestion; any other stored code is returned with
        // code and description but no suggestion. For example, acl_0004, which this class also
        // sets for a busy or unauthenticated PUT, gets the hint.
        if(null != error.getCode() && (error.getCode().equals("acl_0004") || error.getCode().equals("acl_0006") 
            || error.getCode().equals("acl_0007") || error.getCode().equals("acl_0008") 
            || error.getCode().equals("acl_0009") || error.getCode().equals("acl_0019")))
        {
            error.setSuggestion("Please check the network and the error description, and retry later.");
        }
        querytaskstateresp.setError(error);
        return querytaskstateresp;
    }

    /**
     * 生成任务ID
     * @return
     */
    private String getTaskID()
    {
        // A random UUID in its 36-character string form, so IDs do not depend on the stored tasks.
        String taskID = UUID.randomUUID().toString();
        return taskID;
    }
}
