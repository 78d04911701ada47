/*
 * Sets NFSv4 directory ACLs under a shared root from per-user permission letters, answers ACL
 * queries, and keeps a versioned acl.json that is mirrored to a backup host over ssh and scp. Both
 * public flows run initParam first: it loads properties into instance fields and takes the
 * previous ACL list and version from the local json, the backup copy or configinit. toSetAcl then
 * validates the request and creates users on the Unix and Windows sides in parallel. It ensures
 * dtrees and quotas through QuotaService, resets ACLs of dropped directories, applies the new ACLs
 * with nfs4_setfacl, and writes and copies the new json. Task progress is persisted through
 * AuthorityDao after each stage.
 */
package com.huawei.restagent.service;

import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.bean.QuotaRequestInfo;
import com.huawei.restagent.bean.domain.AclJsonBak;
import com.huawei.restagent.bean.domain.AclSettingBean;
import com.huawei.restagent.bean.domain.AuthorityBean;
import com.huawei.restagent.bean.domain.MergeAclSettingBean;
import com.huawei.restagent.bean.domain.QueryAclBean;
import com.huawei.restagent.bean.domain.TaskBean;
import com.huawei.restagent.bean.domain.UserAclBean;
import com.huawei.restagent.bean.domain.UserBean;
import com.huawei.restagent.bean.request.AclSettingReq;
import com.huawei.restagent.bean.request.QueryAclReq;
import com.huawei.restagent.bean.response.AclSettingResp;
import com.huawei.restagent.bean.response.DtreeQuotaResponse;
import com.huawei.restagent.bean.response.DtreeResponse;
import com.huawei.restagent.bean.response.NamespaceQueryResponse;
import com.huawei.restagent.bean.response.QueryAclResp;
import com.huawei.restagent.command.OSCmdUtils;
import com.huawei.restagent.common.CommonException;
import com.huawei.restagent.dao.AuthorityDao;
import com.huawei.restagent.utils.AgentUtils;
import com.huawei.restagent.utils.JsonUtils;
import com.huawei.restagent.utils.LogUtil;
import com.huawei.restagent.utils.MACUtil;
import com.huawei.restagent.utils.NorootUtils;
import com.huawei.restagent.utils.PropertiesUtils;
import com.huawei.restagent.utils.ReadFileUtil;
import com.huawei.restagent.utils.WriteFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Its fields hold per-call state: configuration values, the previous ACL list, its directories and
 * the json version. initParam overwrites them at the start of toSetAcl and queryAclList, so they
 * reflect the most recent of those calls.
 */
@Component
public class AuthorityService {
    private static final Logger logger = LoggerFactory.getLogger(AuthorityService.class);

    /**
     * Creates the shared Unix user group in toAddUser and is handed to both user worker tasks in
     * dealParallelResult.
     */
    private UserService userService = new UserService();
    /**
     * Runs every shell command in this class; callers treat a trimmed executeCmd result of "0" as
     * success and anything else as failure.
     */
    private OSCmdUtils cmdUtils = new OSCmdUtils("utf-8");
    /**
     * Writes the new acl.json near the end of the request-level setAclInner.
     */
    private WriteFileUtil writeFileUtil = new WriteFileUtil();
    private MACUtil hmacUtil = new MACUtil();

    /**
     * Permission letters of the OWNER@ entry that clearDirAcl, addNewAclCover and setAclInner put
     * at the front of every ACL they write with -s. Because -s replaces the whole ACL, each reset
     * directory keeps its owner entry.
     */
    private final String OWNER_DEFAULT_ACL = "cy";
    /**
     * File name shared by the local json, the copy on the backup host, the configbak restore and
     * the configinit seed.
     */
    private final String ACL_JSON_CONFIG_NAME = "acl.json";

    /**
     * Share root name. Directory values in requests are relative to it and become absolute as "/"
     * + SHARE_DIR + dir; for example "share" and "/a/b" give "/share/a/b".
     */
    private String SHARE_DIR;
    /**
     * Domain appended to each user name in converted ACL entries, giving principals of the form
     * user@DOMAIN_NAME.
     */
    private String DOMAIN_NAME;
    /**
     * This host's address and login, used as the target when the backup host copies its json back
     * here.
     */
    private String HOST_IP;
    private String HOST_USETNAME;
    /**
     * Directory holding the local acl.json that setAclInner pushes to the backup host after each
     * write.
     */
    private String HOST_JSON_PATH;
    /**
     * Backup host address, login and directory; they are the source of the restore copy and the
     * target of the push.
     */
    private String BAK_IP;
    private String BAK_USETNAME;
    private String BAK_JSON_PATH;
    /**
     * When "open", queryUserAclByDir also takes entries granted on ancestor directories. Any other
     * value, including null, needs an exact directory match.
     */
    private String MERAGE_ACL_BUTTON;
    /**
     * When "open", initParam takes the ACL list from configinit instead of comparing the local and
     * backup json.
     */
    private String COVER_ACL_BUTTON;
    /**
     * ACL entries recorded by the last written json. initParam filters them to entries with a uid;
     * clearDirAcl compares against their directories, and queryAclList answers from them.
     */
    private List<QueryAclBean> oldAclList;
    /**
     * Distinct directories of oldAclList, in HashSet order; clearDirAcl checks each one against
     * the new request.
     */
    private String[] oldDirArr;
    /**
     * Version read with the chosen json and incremented before each write; after 10000 the next
     * write stores 0.
     */
    private int json_bak_version = 0;
    /**
     * Folder names handed to ReadFileUtil.readFileExtend: the seed copy and the copy restored from
     * the backup host.
     */
    private String INIT_ACL_JSON_CONFIG_PATH = "configinit";
    private String BAK_ACL_JSON_CONFIG_PATH = "configbak";
    /**
     * Remote-copy target on this host for the backup json, read from host_json_bak_path.
     */
    private String BAK_ACL_RESTORAGE_PATH;
    /**
     * "open" selects the EVERYONE@ entry without r in addEveryOneAcl. It is set to "close" when
     * the key is missing.
     */
    private String EVERYONE_ACL_BUTTON;
    /**
     * "open" turns on the parent/child directory check in validateDir, and it is the value used
     * when the key is missing.
     */
    private String VALIDATE_DIR_BUTTON;
    /**
     * Total wait after user changes, in milliseconds. 360000 is six minutes; it is used when the
     * configured value is out of range, and the current value is kept when the key is missing or
     * not numeric.
     */
    private long sleepTime = 360000;// default sleep six minutes

    /**
     * Overwritten from the deal_winuser property by initGlobalParam.
     */
    private String DEAL_WINUSER = "true";

    /**
     * Loads properties, then chooses the previous ACL list and json version. With the cover switch
     * open they come from configinit; otherwise the newer of the local and backup json wins. If
     * the local json cannot be read, the backup copy and then configinit are tried. It ends by
     * dropping entries without a uid and rebuilding oldDirArr.
     */
    public void initParam(UserBean userSessionBean) {
        logger.info("{}Enter initialization process parameters>>>>>>>>>", LogUtil.getLogPrefix(userSessionBean));

        // initialize global variables
        initGlobalParam(userSessionBean);

        // The rights cover switch is open
        if (StringUtils.isNotEmpty(COVER_ACL_BUTTON) && "open".equals(COVER_ACL_BUTTON)) {
            // Configinit supplies the list here; a failure to read it is rethrown as acl_0004 and
            // is not routed to handleAclException.
            handleOpenAclButton(userSessionBean);
        } else { // The rights cover switch is not open
            try {
                // A CommonException from reading or parsing the local json is raised before any
                // backup copy is fetched, and lands in the catch below.
                handleNotOpenButton(userSessionBean);
            } catch (CommonException ex) {
                // Local json unreadable: tries the backup host, then configinit.
                handleAclException(userSessionBean, ex);
            }
        }
        // Keep only the entries that have a uid
        if (null != oldAclList && oldAclList.size() > 0) {
            // Example: entries {/a, uid 1}, {/a, uid 2} and {/b, no uid} leave two entries and
            // oldDirArr ["/a"], so clearDirAcl never considers /b.
            List<QueryAclBean> clientAclList = new ArrayList<>();
            for (QueryAclBean aclBean : oldAclList) {
                if (null == aclBean || null == aclBean.getUid()) {
                    continue;
                }
                clientAclList.add(aclBean);
            }
            oldAclList = clientAclList;
            // A set drops repeats, since a directory appears once per user entry. When oldAclList
            // is null or empty, neither field is reassigned here.
            Set<String> dirSet = new HashSet<>();
            for (QueryAclBean queryAclBean : oldAclList) {
                dirSet.add(queryAclBean.getDir());
            }
            oldDirArr = new String[dirSet.size()];
            dirSet.toArray(oldDirArr);
        }
    }

    /**
     * Copies the backup host's acl.json to this host and parses it; on success its list and
     * version become the previous state, with an empty version read as 0. If the copy command does
     * not return "0", or the copy cannot be parsed, getOldAclList loads configinit. In that case
     * json_bak_version keeps its current value.
     */
    private void handleAclException(UserBean userSessionBean, CommonException ex) {
        logger.error("{}Json file on the host computer is damaged or does not exist,from the backup machine to read json{}"
                , LogUtil.getLogPrefix(userSessionBean), ex);
        // Builds ssh BAK_USETNAME@BAK_IP 'scp BAK_JSON_PATH/acl.json
        // HOST_USETNAME@HOST_IP:BAK_ACL_RESTORAGE_PATH/', with each tool name passed through
        // NorootUtils.convertSudoCmd. The backup host therefore pushes its copy back to this host.
        String restoreJsonCmd = new StringBuilder()
                .append(NorootUtils.convertSudoCmd("ssh"))
                .append(" ").append(BAK_USETNAME).append("@")
                .append(BAK_IP)
                .append(" '")
                .append(NorootUtils.convertSudoCmd("scp"))
                .append(" ")
                .append(BAK_JSON_PATH)
                .append(File.separator)
                .append(ACL_JSON_CONFIG_NAME)
                .append(" ")
                .append(HOST_USETNAME)
                .append("@")
                .append(HOST_IP)
                .append(":")
                .append(BAK_ACL_RESTORAGE_PATH)
                .append(File.separator)
                .append("'")
                .toString();
        // The command output is trimmed and compared to "0"; anything else counts as a failed
        // copy.
        String restoreJsonResult = cmdUtils.executeCmd(restoreJsonCmd);
        if ("0".equals(restoreJsonResult.trim())) {
            AclJsonBak aclJsonRestore;
            try {
                // The pushed file is read from the configbak location; a CommonException here is
                // treated like a damaged copy.
                String aclbakJson = ReadFileUtil
                        .readFileExtend(ACL_JSON_CONFIG_NAME, BAK_ACL_JSON_CONFIG_PATH);
                aclJsonRestore = JsonUtils.stringToObject(aclbakJson, AclJsonBak.class);
            } catch (CommonException exception) {
                logger.error("{}Json file on the backup machine is damaged{}"
                        , LogUtil.getLogPrefix(userSessionBean), exception);
                aclJsonRestore = null;
            }
            if (null != aclJsonRestore) {
                oldAclList = aclJsonRestore.getAclList();
                if (StringUtils.isEmpty(aclJsonRestore.getJsonBakVersion())) {
                    aclJsonRestore.setJsonBakVersion("0");
                }
                // A version that is not numeric raises NumberFormatException, which is not caught
                // anywhere in this class.
                json_bak_version = Integer.parseInt(aclJsonRestore.getJsonBakVersion());
            } else {
                logger.info("{}Json file on the host computer is damaged or does not exist and json file "
                                + "on the backup machine is damaged,read directly from configinit in json"
                        , LogUtil.getLogPrefix(userSessionBean));
                getOldAclList(userSessionBean);
            }
        } else {
            logger.info("{}Json file on the host computer is damaged or does not exist,json backup "
                            + "machine restore is unsuccessful,json read directly from the configinit"
                    , LogUtil.getLogPrefix(userSessionBean));
            getOldAclList(userSessionBean);
        }
    }

    /**
     * Reads and parses the local json first, so a failure there throws before the backup is
     * contacted. It then fetches the backup copy the same way handleAclException does and picks a
     * source. The local json wins when the copy fails or cannot be parsed; otherwise the higher
     * version wins, with ties going to the local file. When the local json parses to null, the
     * backup copy is not used and the fields keep their values.
     */
    private void handleNotOpenButton(UserBean userSessionBean) {
        String aclJson = ReadFileUtil.readFile(ACL_JSON_CONFIG_NAME, userSessionBean);
        AclJsonBak aclJsonBak = JsonUtils.stringToObject(aclJson, AclJsonBak.class);
        logger.info("{}Restore the json start", LogUtil.getLogPrefix(userSessionBean));
        // Same restore command as in handleAclException: the backup host scps its acl.json to
        // BAK_ACL_RESTORAGE_PATH on this host.
        String restoreJsonCmd = new StringBuilder()
                .append(NorootUtils.convertSudoCmd("ssh"))
                .append(" ").append(BAK_USETNAME).append("@")
                .append(BAK_IP)
                .append(" '")
                .append(NorootUtils.convertSudoCmd("scp"))
                .append(" ")
                .append(BAK_JSON_PATH)
                .append(File.separator)
                .append(ACL_JSON_CONFIG_NAME)
                .append(" ").append(HOST_USETNAME)
                .append("@")
                .append(HOST_IP)
                .append(":")
                .append(BAK_ACL_RESTORAGE_PATH)
                .append(File.separator)
                .append("'")
                .toString();

        String restoreJsonResult = cmdUtils.executeCmd(restoreJsonCmd);
        // The copy succeeded, but the restored file still has to parse before it can be compared.
        if ("0".equals(restoreJsonResult.trim())) {
            logger.info("{}Get json successful from backup machine", LogUtil.getLogPrefix(userSessionBean));
            AclJsonBak aclJsonRestore;
            try {
                // read the json copied from the backup machine
                String aclbakJson = ReadFileUtil
                        .readFileExtend(ACL_JSON_CONFIG_NAME, BAK_ACL_JSON_CONFIG_PATH);
                aclJsonRestore = JsonUtils.stringToObject(aclbakJson, AclJsonBak.class);
            } catch (CommonException e) {
                logger.error("{}Json format backup machine damage{}"
                        , LogUtil.getLogPrefix(userSessionBean), e);
                aclJsonRestore = null;
            }
            // Backup copy unreadable: only the local json is left to use.
            if (null == aclJsonRestore) {
                if (null != aclJsonBak) {
                    logger.info("{}Json read directly from the local config"
                            , LogUtil.getLogPrefix(userSessionBean));
                    oldAclList = aclJsonBak.getAclList();
                    if (StringUtils.isEmpty(aclJsonBak.getJsonBakVersion())) {
                        aclJsonBak.setJsonBakVersion("0");
                    }
                    json_bak_version = Integer.parseInt(aclJsonBak.getJsonBakVersion());
                }
            } else {
                // Use the json with the newer version number
                if (null != aclJsonBak) {
                    logger.error("{}Json compare host and backup machine"
                            , LogUtil.getLogPrefix(userSessionBean));
                    // Missing versions count as 0 on both sides, so both can be parsed for the
                    // comparison.
                    if (StringUtils.isEmpty(aclJsonBak.getJsonBakVersion())) {
                        aclJsonBak.setJsonBakVersion("0");
                    }
                    if (StringUtils.isEmpty(aclJsonRestore.getJsonBakVersion())) {
                        aclJsonRestore.setJsonBakVersion("0");
                    }
                    int hostVersion = Integer.parseInt(aclJsonBak.getJsonBakVersion());
                    int bakVersion = Integer.parseInt(aclJsonRestore.getJsonBakVersion());
                    // Example: local version 7 and backup version 9 pick the backup list and set
                    // json_bak_version to 9; equal versions keep the local list.
                    if (hostVersion >= bakVersion) {
                        logger.info("{}Json file on host is newest,use the host json file"
                                , LogUtil.getLogPrefix(userSessionBean));
                        oldAclList = aclJsonBak.getAclList();
                        json_bak_version = hostVersion;
                    } else {
                        logger.info("{}Json file on backup machine is newest,use the backup machine json file"
                                , LogUtil.getLogPrefix(userSessionBean));
                        oldAclList = aclJsonRestore.getAclList();
                        json_bak_version = bakVersion;
                    }
                }
            }
        } else {
            // The json file cannot be obtained from the backup machine
            logger.info("[{}][{}]  Get json failed from backup machine",
                    userSessionBean.getRemoteHost(), userSessionBean.getUsername());
            // Backup unreachable: the local json is the only candidate, with an empty version
            // treated as 0.
            if (null != aclJsonBak) {
                logger.info("{}Json read directly from the local config", LogUtil.getLogPrefix(userSessionBean));
                oldAclList = aclJsonBak.getAclList();
                if (StringUtils.isEmpty(aclJsonBak.getJsonBakVersion())) {
                    aclJsonBak.setJsonBakVersion("0");
                }
                json_bak_version = Integer.parseInt(aclJsonBak.getJsonBakVersion());
            }
        }
    }

    /**
     * Takes the ACL list from the configinit json and the version from the local json, so a forced
     * reset still writes a version that follows the last one. A missing or damaged local json only
     * leaves json_bak_version as it was. A missing or damaged configinit becomes CommonException
     * acl_0004.
     */
    private void handleOpenAclButton(UserBean userSessionBean) {
        logger.info("{}Rights override switch is open,access rights covering process"
                , LogUtil.getLogPrefix(userSessionBean));
        // read configinit json file
        try {
            String aclJsonInit = ReadFileUtil
                    .readFileExtend(ACL_JSON_CONFIG_NAME, INIT_ACL_JSON_CONFIG_PATH);
            AclJsonBak aclJsonBakInit = JsonUtils.stringToObject(aclJsonInit, AclJsonBak.class);

            // Read the local json file
            AclJsonBak aclJsonBak;
            try {
                String aclJson = ReadFileUtil.readFile(ACL_JSON_CONFIG_NAME, userSessionBean);
                aclJsonBak = JsonUtils.stringToObject(aclJson, AclJsonBak.class);
                // The empty-version default is needed because the local version is parsed further
                // down when configinit is present.
                if (null != aclJsonBak && StringUtils.isEmpty(aclJsonBak.getJsonBakVersion())) {
                    aclJsonBak.setJsonBakVersion("0");
                }
            } catch (CommonException e) {
                logger.info("{}Host json format does not exist or is damaged,"
                                + "the version number from 0, the default read configinit in json{}"
                        , LogUtil.getLogPrefix(userSessionBean), e);
                aclJsonBak = null;
            }
            // If configinit parses to null, neither the list nor the version changes.
            if (null != aclJsonBakInit) {
                // The ACL list is taken from the configinit file
                oldAclList = aclJsonBakInit.getAclList();
                // The version number is taken from the local json file
                if (null != aclJsonBak) {
                    json_bak_version = Integer.parseInt(aclJsonBak.getJsonBakVersion());
                }
            }
        } catch (CommonException e) {
            logger.info("{}Configinit in json does not exist or is damaged,"
                            + "make sure the file exists and the correct format json{}"
                    , LogUtil.getLogPrefix(userSessionBean), e);
            throw new CommonException("acl_0004",
                    "Configinit in json does not exist or is damaged,"
                            + "make sure the file exists and the correct format json");
        }
    }

    /**
     * Last fallback: loads the ACL list from configinit without touching json_bak_version. Read or
     * parse failures are rethrown as acl_0004, so the caller of initParam sees the error.
     */
    private void getOldAclList(UserBean userSessionBean) {
        try {
            String aclJson = ReadFileUtil.readFileExtend(ACL_JSON_CONFIG_NAME, INIT_ACL_JSON_CONFIG_PATH);
            AclJsonBak aclJsonBak = JsonUtils.stringToObject(aclJson, AclJsonBak.class);
            if (null != aclJsonBak) {
                oldAclList = aclJsonBak.getAclList();
            }
        } catch (CommonException ex) {
            logger.error("{}Configinit in json does not exist or is damaged,"
                            + "make sure the file exists and the correct format json{}"
                    , LogUtil.getLogPrefix(userSessionBean), ex);
            throw new CommonException("acl_0004",
                    "Configinit in json does not exist or is damaged,"
                            + "make sure the file exists and the correct format json");
        }
    }

    /**
     * Reads the required properties first; a CommonException from any of them, such as a missing
     * key, aborts with acl_0004. everyone_acl_button, validate_dir_button and
     * user_update_sleep_time are optional: the two buttons get defaults when missing, and
     * sleepTime keeps its current value when its key is missing or not numeric.
     */
    private void initGlobalParam(UserBean userSessionBean) {
        try {
            SHARE_DIR = PropertiesUtils.getProperty("share_root_dir");
            DOMAIN_NAME = PropertiesUtils.getProperty("domainname");
            MERAGE_ACL_BUTTON = PropertiesUtils.getProperty("merge_acl_button");
            COVER_ACL_BUTTON = PropertiesUtils.getProperty("cover_acl_button");
            HOST_IP = PropertiesUtils.getProperty("host_ip");
            HOST_USETNAME = PropertiesUtils.getProperty("host_username");
            HOST_JSON_PATH = PropertiesUtils.getProperty("host_json_path");
            BAK_ACL_RESTORAGE_PATH = PropertiesUtils.getProperty("host_json_bak_path");
            BAK_IP = PropertiesUtils.getProperty("bak_ip");
            BAK_USETNAME = PropertiesUtils.getProperty("bak_username");
            BAK_JSON_PATH = PropertiesUtils.getProperty("bak_json_path");
            DEAL_WINUSER = PropertiesUtils.getProperty("deal_winuser");

            // Each optional key has its own try, so a missing optional key never reaches the outer
            // catch.
            try {
                EVERYONE_ACL_BUTTON = PropertiesUtils.getProperty("everyone_acl_button");
            } catch (CommonException e) {
                logger.error("{}Everyone_acl_button key does not exist,set default value close"
                        , LogUtil.getLogPrefix(userSessionBean));
                EVERYONE_ACL_BUTTON = "close";// default close
            }

            try {
                VALIDATE_DIR_BUTTON = PropertiesUtils.getProperty("validate_dir_button");
            } catch (CommonException e) {
                logger.error("{}Validate_dir_button key does not exist,set default value open"
                        , LogUtil.getLogPrefix(userSessionBean));
                VALIDATE_DIR_BUTTON = "open";// default open
            }

            try {
                try {
                    // Minutes are parsed as an int and widened to long. For example, 10 gives 10 *
                    // 60 * 1000 = 600000 ms, while 0 or 31 reset sleepTime to 360000.
                    long configSleepTime = Integer.parseInt(PropertiesUtils.getProperty("user_update_sleep_time"));
                    if (configSleepTime > 30 || configSleepTime < 1) {
                        logger.error("{}Users update configuration item does not meet "
                                        + "the sleep time 1-30 minutes,six minutes to their default"
                                , LogUtil.getLogPrefix(userSessionBean));
                        sleepTime = 360000;
                    } else {
                        sleepTime = configSleepTime * 60 * 1000;// accurate to milliseconds
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric value is only logged, so sleepTime keeps whatever it held
                    // before; a fresh instance starts at 360000.
                    logger.error("{}Users update sleep time is wrong,it must be a numeric type{}"
                            , LogUtil.getLogPrefix(userSessionBean), e);
                }
            } catch (CommonException e) {
                // A missing key also leaves sleepTime unchanged.
                logger.error("{}User_update_sleep_time key does not exist,set defaule value six minutes"
                        , LogUtil.getLogPrefix(userSessionBean));
            }
        } catch (CommonException e) {
            logger.info("{}Configuration file does not exist or configuration is incorrect{}"
                    , LogUtil.getLogPrefix(userSessionBean), e);
            throw new CommonException("acl_0004", "Configuration file does not exist or configuration is incorrect");
        }
    }

    /**
     * Runs the whole set-permissions job for one request and returns a response carrying the task
     * id. setAclInner returns "200" on success; a CommonException from any stage is turned into a
     * failed response and task by handleSetAclFail. The task is persisted once more at the end in
     * both cases.
     */
    public AclSettingResp toSetAcl(AclSettingReq aclSettingReq,
                                   TaskBean taskBean,
                                   AuthorityDao authorityDao,
                                   UserBean userSessionBean) {
        logger.info("{}ToSetAcl start,AclSettingReq={}"
                , LogUtil.getLogPrefix(userSessionBean), aclSettingReq.toString());

        // Must come before setAclInner, which reads the configuration fields, oldDirArr and
        // json_bak_version loaded here.
        initParam(userSessionBean);// initialization

        AclSettingResp resp = new AclSettingResp();
        try {
            // Only CommonException is mapped to a failed task; other runtime exceptions leave this
            // method before the task is saved again.
            resp.setResultCode(setAclInner(aclSettingReq, taskBean, authorityDao, userSessionBean));
        } catch (CommonException e) {
            handleSetAclFail(taskBean, userSessionBean, resp, e);
        }

        // Failures carry the exception's code, so "200" appears only after setAclInner returned
        // normally.
        if ("200".equals(resp.getResultCode())) {

            // Modify the task status to successful
            taskBean.setStatus("succeed");
            taskBean.setProgress("100");
            ErrorCode error = new ErrorCode();
            error.setCode("0");
            error.setDescription("Set permissions is successful");
            resp.setDetail("Set permissions is successful");

            logger.info("{}Set permissions is successful", LogUtil.getLogPrefix(userSessionBean));
        }

        // Saved after both paths, so the stored task carries the final status and, on success,
        // progress 100.
        resp.setTaskID(taskBean.getId());
        updataTaskStatus(taskBean, authorityDao, userSessionBean);
        logger.info("{}ToSetAcl end,AclSettingReq={}"
                , LogUtil.getLogPrefix(userSessionBean), aclSettingReq.toString());
        return resp;
    }

    /**
     * Order matters: validation and user checks come before any filesystem change, and dtrees
     * exist before ACLs are written. Old directories are reset before new ACLs are applied, so
     * needSetAcl can see which directories were written. Progress goes 1, then 5 after users, 10
     * after the wait, 10–20 while resetting, 20–55 for parent EVERYONE@ entries and 55–99 for
     * target directories. Returns "200"; failures arrive as CommonException.
     */
    private String setAclInner(AclSettingReq aclSettingReq,
                               TaskBean taskBean,
                               AuthorityDao authorityDao,
                               UserBean userSessionBean) {
        // Directories whose ACL was rewritten in this run. clearDirAcl and addNewAclCover add to
        // it, and needSetAcl reads it to force rewrites below a changed directory.
        HashSet<String> dirsAclUpdated = new HashSet<String>();
        updateTaskProgress(taskBean, authorityDao, userSessionBean, "1.00");

        // directory validation
        validateDir(aclSettingReq, userSessionBean);

        // User on nodes and windows side to add users
        boolean isUserUpdate = toAddUser(aclSettingReq, userSessionBean);
        // toAddUser returns true when either worker reports a user change, which triggers the wait
        // below.
        updateTaskProgress(taskBean, authorityDao, userSessionBean, "5.00");

        // if Creating/updating user group, sleep
        if (isUserUpdate) {
            logger.info("{}Enter the user updates the sleep process>>>>>>>>>", LogUtil.getLogPrefix(userSessionBean));
            logger.info("{}Start sleep {}", LogUtil.getLogPrefix(userSessionBean), sleepTime);
            // The wait is split into 50 slices of sleepTime / 50 ms each (7200 ms with the
            // six-minute default). Progress rises by 0.1 per slice: slice 1 gives 5.1 and slice 50
            // gives 10.0.
            for (int i = 1; i <= 50; i++) {
                try {
                    Thread.sleep(sleepTime / 50);
                } catch (InterruptedException e) {
                    logger.error("{}Sleep is failed {}", LogUtil.getLogPrefix(userSessionBean), e);
                    e.printStackTrace();
                } finally {
                    // In finally, so progress still advances when a slice is interrupted.
                    String progress = String.valueOf(5.0 + i * 5.0 / 50);
                    updateTaskProgress(taskBean, authorityDao, userSessionBean, progress);
                }
            }
            logger.info("{}End sleep", LogUtil.getLogPrefix(userSessionBean));
        }

        // combined directory permissions
        List<MergeAclSettingBean> mergeAclList = mergeDriAcl(aclSettingReq, userSessionBean);

        // The namespace is looked up with the session user's credentials; any error code other
        // than "0" stops the job, and "401" is reported as not authorised.
        String nameSpaceName = PropertiesUtils.getProperty("namespace");
        NamespaceQueryResponse namespaceQueryResponse = QuotaService.queryNameSpace(nameSpaceName,
                userSessionBean.getUsername(), userSessionBean.getPassword());
        if (!"0".equals(namespaceQueryResponse.getError().getCode())) {
            if ("401".equals(namespaceQueryResponse.getError().getCode())) {
                throw new CommonException("401", "Not authorize!");
            } else {
                throw new CommonException(namespaceQueryResponse.getError().getCode(),
                        namespaceQueryResponse.getError().getDescription());
            }
        }

        // An empty id is treated as the namespace being absent and fails with 205001.
        String nameSpaceId = namespaceQueryResponse.getData().getId();
        if (StringUtils.isEmpty(nameSpaceId)) {
            logger.info("{}namespace {} is not exist",
                    LogUtil.getLogPrefix(userSessionBean), nameSpaceName);
            throw new CommonException("205001", "namespace is not exist");
        }

        // Runs before any ACL change, so a dtree or quota failure leaves directory ACLs untouched.
        createDtree(nameSpaceId, mergeAclList, userSessionBean);

        // empty old directory permissions
        clearDirAcl(mergeAclList, userSessionBean, taskBean, authorityDao, dirsAclUpdated);

        // to add overlay authority
        addNewAclCover(mergeAclList, taskBean, authorityDao, userSessionBean, dirsAclUpdated);

        // json update
        List<QueryAclBean> aclList = new ArrayList<>();
        // Built from the merged list, so the json records one entry per directory and user,
        // including entries whose permission is "N".
        getAclJson(mergeAclList, aclList);

        logger.info("{}Start write param to acl.json", LogUtil.getLogPrefix(userSessionBean));
        // The version increments per write and wraps: 10000 becomes 10001, which is reset to 0.
        json_bak_version++;
        if (json_bak_version == 10001) {
            json_bak_version = 0;
        }
        AclJsonBak newAclJsonBak = new AclJsonBak();
        newAclJsonBak.setJsonBakVersion(String.valueOf(json_bak_version));
        newAclJsonBak.setAclList(aclList);
        String jsonParam = JsonUtils.toJson(newAclJsonBak);
        writeFileUtil.writeFile(ACL_JSON_CONFIG_NAME, jsonParam, userSessionBean);
        logger.info("{}write param to acl.json is end", LogUtil.getLogPrefix(userSessionBean));

        String backupJsonCmd = new StringBuilder()
                .append(NorootUtils.convertSudoCmd("scp"))
                .append(" ")
                .append(HOST_JSON_PATH)
                .append(File.separator)
                .append(ACL_JSON_CONFIG_NAME)
                .append(" ")
                .append(BAK_USETNAME)
                .append("@")
                .append(BAK_IP)
                .append(":")
                .append(BAK_JSON_PATH)
                .append(File.separator)
                .toString();
        String backupJsonResult = cmdUtils.executeCmd(backupJsonCmd);
        // A failed push is only logged. The ACLs and the local json are already written, so the
        // job still returns "200".
        if (!"0".equals(backupJsonResult.trim())) {
            logger.info("{}Host scp json to bak is failed and the result is {}",
                    LogUtil.getLogPrefix(userSessionBean), backupJsonResult);
        } else {
            logger.info("{}Host scp json to bak is success", LogUtil.getLogPrefix(userSessionBean));
        }
        return "200";
    }

    /**
     * Fills the response and the task from the exception. The response keeps the raw code and
     * message, while the task replaces code "500" with acl_0019 and a generic message. For
     * example, "500" is stored as acl_0019 on the task but stays "500" in the response; other
     * codes, including null, pass through unchanged.
     */
    private void handleSetAclFail(TaskBean taskBean, UserBean userSessionBean,
                                  AclSettingResp resp, CommonException e) {
        // Modify the status of the task to failure
        resp.setResultCode(e.getErrorCode());
        resp.setDetail(e.getMessage());
        ErrorCode error = new ErrorCode();
        error.setCode(e.getErrorCode());
        error.setDescription(e.getMessage());
        resp.setError(error);
        taskBean.setStatus("failed");
        String errorCode = e.getErrorCode();
        String errorMsg = e.getMessage();
        if (errorCode != null && errorCode.equals("500")) {
            errorCode = "acl_0019";
            errorMsg = "Internal error or network error";
        }
        taskBean.setErrorCode(errorCode);
        taskBean.setErrorMessage(errorMsg);
        logger.info("{}Failed to set permissions {}", LogUtil.getLogPrefix(userSessionBean), e);
        e.printStackTrace();
    }

    /**
     * Maps each merged directory to a dtree name with AgentUtils.convertDir2Dtree, so directories
     * sharing a name are handled once. All names are checked before any QuotaService call, and an
     * empty one fails with acl_0006. A dtree that is missing, or whose lookup returns no id, is
     * created and given a default quota. An existing dtree gets a default quota only when its
     * quota list is empty.
     */
    private void createDtree(String namespaceId, List<MergeAclSettingBean> mergeAclList, UserBean userSessionBean) {
        Set<String> dtreeSet = new HashSet<>();
        for (MergeAclSettingBean mergeBean : mergeAclList) {
            String dtreeName = AgentUtils.convertDir2Dtree(mergeBean.getDir());
            if (!StringUtils.isEmpty(dtreeName)) {
                dtreeSet.add(dtreeName);
            } else {
                logger.error("dtree name is empty");
                throw new CommonException("acl_0006", "dir param errror");
            }
        }

        for (String dtreeName : dtreeSet) {
            DtreeResponse dtreeResponse = QuotaService.queryDtreeByName(namespaceId, dtreeName,
                    userSessionBean.getUsername(), userSessionBean.getPassword());
            if (dtreeResponse == null || dtreeResponse.getData() == null || StringUtils.isEmpty(dtreeResponse.getData().getId())) {
                DtreeResponse resp = QuotaService.createDtree(namespaceId, dtreeName, userSessionBean.getUsername(),
                        userSessionBean.getPassword());
                // A null response or error object counts as a failed create; a non-"0" code is
                // rethrown with that code.
                if (resp == null || resp.getError() == null) {
                    logger.error("failed to create dtree");
                    throw new CommonException("acl_0006", "failed to create dtree");
                }
                if (!"0".equals(resp.getError().getCode())) {
                    throw new CommonException(resp.getError().getCode(), "failed to create dtree");
                }
                // A newly created dtree has no quota yet, so one is added straight away.
                createDefaultQuota(userSessionBean, resp.getData().getId());
            } else {
                DtreeQuotaResponse quotaResponse = QuotaService.queryDtreeQuota(dtreeResponse.getData().getId(),
                        userSessionBean.getUsername(), userSessionBean.getPassword());
                // A null response or a non-"0" code from the quota query stops the job with
                // acl_0006 before any quota is created.
                if (quotaResponse == null || quotaResponse.getError() == null || !"0".equals(quotaResponse.getError().getCode())) {
                    logger.error("query quota failed");
                    throw new CommonException("acl_0006", "failed to query qouta");
                }
                if (CollectionUtils.isEmpty(quotaResponse.getResultList())) {
                    createDefaultQuota(userSessionBean, dtreeResponse.getData().getId());
                }
            }
        }
    }

    /**
     * Creates a quota with limit "0" and warning percent "0" on the given dtree. A null ErrorCode
     * counts as success; any non-"0" code becomes acl_0006.
     */
    private void createDefaultQuota(UserBean userSessionBean, String dtreeId) {
        QuotaRequestInfo info = new QuotaRequestInfo();
        info.setQuota("0");
        info.setWarningPercent("0");
        ErrorCode errorCode = QuotaService.createNewQuota(info, dtreeId, userSessionBean.getUsername(),
                userSessionBean.getPassword());
        if (errorCode != null && !"0".equals(errorCode.getCode())) {
            throw new CommonException("acl_0006", "failed to create qouta");
        }
    }

    /**
     * Rejects requests where two entries share a username or a uid, makes sure the shared Unix
     * user group exists, and then runs the Unix and Windows user work in parallel. Returns whether
     * any user was changed. Example: entries (alice, 1001) and (bob, 1001) fail on the second with
     * acl_0004 before any user work starts.
     */
    private boolean toAddUser(AclSettingReq aclSettingReq, UserBean userSessionBean) {
        logger.info("{}Enter the user operational process>>>>>>>>>", LogUtil.getLogPrefix(userSessionBean));
        // Determine whether the username and userid in the current user's permission are unique
        // 1. Determines whether the different users with the same username are not available in a request message
        List<String> newUserName = new ArrayList<>();
        // 2.Determines whether the different users with the same userID are not available in a request message
        List<String> newUserID = new ArrayList<>();
        boolean isUniqueUser = true;
        for (AclSettingBean aclSetting : aclSettingReq.getAclSettingList()) {
            // List.contains compares with equals, so two entries with a null uid also count as a
            // duplicate.
            if (newUserName.contains(aclSetting.getUsername()) || newUserID.contains(aclSetting.getUid())) {
                logger.error("[{}][{}]  Username is {} or userid is {} already exists",
                        new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), aclSetting.getUsername(), aclSetting.getUid()});
                isUniqueUser = false;
                break;
            }

            newUserName.add(aclSetting.getUsername());
            newUserID.add(aclSetting.getUid());
        }
        if (!isUniqueUser) {
            logger.info("{}The client sends data is incorrect, there is a user with the same name or ID",
                    LogUtil.getLogPrefix(userSessionBean));
            throw new CommonException("acl_0004", "The client sends data is incorrect, there is a user with the same name or ID");
        }

        // Make sure the common UNIX user group exists
        boolean createGroup = userService.createUnixUserGroup(userSessionBean);
        // A false result stops the job before any parallel user work.
        if (!createGroup) {
            logger.info("{}create unix user group failed", LogUtil.getLogPrefix(userSessionBean));
            throw new CommonException("acl_0004", "create unix user group failed");
        }

        return dealParallelResult(aclSettingReq, userSessionBean);
    }

    /**
     * Submits the Unix and Windows workers to a two-thread pool and collects both results in
     * completion order. A worker failure arrives wrapped in ExecutionException: a CommonException
     * cause is rethrown as is, and any other cause becomes acl_0004. Returns true if at least one
     * worker returned true.
     */
    private boolean dealParallelResult(AclSettingReq aclSettingReq, UserBean userSessionBean) {
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        CompletionService<Boolean> completionService = new ExecutorCompletionService<>(executorService);
        completionService.submit(new UnixWorkThread(userSessionBean, aclSettingReq, userService));
        completionService.submit(new WinWorkThread(userSessionBean, aclSettingReq, userService));
        List<Boolean> resultList = new ArrayList<>();

        // Two take calls match the two submissions. An interrupt is only logged, so that result is
        // missing from resultList.
        for (int i = 0; i < 2; i++) {
            try {
                resultList.add(completionService.take().get());
            } catch (InterruptedException e) {
                logger.info("deal user failed", LogUtil.getLogPrefix(userSessionBean));
            } catch (ExecutionException e) {
                logger.info("deal user failed", LogUtil.getLogPrefix(userSessionBean));
                // The pool is shut down before rethrowing; shutdown accepts no new tasks but lets
                // a worker that is still running finish.
                executorService.shutdown();
                if (e.getCause() instanceof CommonException) {
                    throw (CommonException) e.getCause();
                }
                throw new CommonException("acl_0004", "deal user failed");
            } catch (CommonException e) {
                throw e;
            }
        }

        try {
            executorService.shutdown();
        } catch (Exception e) {
            logger.error("close pool failed", LogUtil.getLogPrefix(userSessionBean));
        }

        // Example: results [false, true] return true, which makes setAclInner wait sleepTime
        // before touching directories.
        for (Boolean flag : resultList) {
            if (flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the switch open, rejects a request in which one requested directory lies below another,
     * comparing every pair of distinct directories taken from all users. Such a request fails with
     * acl_0002 before anything is changed.
     */
    private void validateDir(AclSettingReq aclSettingReq, UserBean userSessionBean) {
        logger.info("{}Validate the directory>>>>>>>>>", LogUtil.getLogPrefix(userSessionBean));
        Set<String> uniqueDirSet = new HashSet<>();
        for (AclSettingBean aclSettingBean : aclSettingReq.getAclSettingList()) {
            for (AuthorityBean authorityBean : aclSettingBean.getAccessList()) {
                uniqueDirSet.add(authorityBean.getDir());
            }
        }

        // Directory verification
        if (StringUtils.isNotEmpty(VALIDATE_DIR_BUTTON) && "open".equals(VALIDATE_DIR_BUTTON)) {
            logger.info("{}validate dir button is open", LogUtil.getLogPrefix(userSessionBean));
            if (uniqueDirSet.size() > 0) {
                String[] dirArr = new String[uniqueDirSet.size()];
                uniqueDirSet.toArray(dirArr);
                Arrays.sort(dirArr);
                for (String s : dirArr) {
                    for (String value : dirArr) {
                        // A separator is appended to both sides so only whole path components
                        // match. "/a" and "/a/b" become "/a/" and "/a/b/" and fail; "/a" and "/ab"
                        // become "/a/" and "/ab/" and pass.
                        String parentDir = value + File.separator;
                        String sonDir = s + File.separator;
                        if (parentDir.startsWith(sonDir) && !parentDir.equals(sonDir)) {
                            logger.info("{}The client sends a data error, the parent can not set permissions for directories and subdirectories, Please check directory {} directory {}",
                                    LogUtil.getLogPrefix(userSessionBean), value, s);
                            throw new CommonException("acl_0002", "You can not set permissions on the parent directory and directory descendants");
                        }
                    }
                }
            }
        }
    }

    /**
     * Flattens the merged list into one QueryAclBean per directory and user, in merged order,
     * appending to aclList; a null or empty merged list adds nothing.
     */
    private void getAclJson(List<MergeAclSettingBean> mergeAclList, List<QueryAclBean> aclList) {
        if (null != mergeAclList && mergeAclList.size() > 0) {
            for (int i = 0; i < mergeAclList.size(); i++) {
                for (UserAclBean userAclBean : mergeAclList.get(i).getUserAclList()) {
                    QueryAclBean queryAclBean = new QueryAclBean();
                    queryAclBean.setDir(mergeAclList.get(i).getDir());
                    queryAclBean.setAcl(userAclBean.getAcl());
                    queryAclBean.setUid(userAclBean.getUid());
                    queryAclBean.setUsername(userAclBean.getUsername());
                    // The password is cleared so it does not travel into the bean written to
                    // acl.json.
                    queryAclBean.setPassword(null);
                    aclList.add(queryAclBean);
                }
            }
        }
    }

    /**
     * Makes sure a parent directory exists. Unless the request itself sets a non-N permission on
     * that directory, it brings the ACL to the EVERYONE@ entry plus the OWNER@ entry. Current
     * lines come from nfs4_getfacl: a single known line gets the other entry added with -a, and
     * other layouts are replaced with -s. Failures become acl_0004.
     */
    private void addEveryOneAcl(String parentDir, List<MergeAclSettingBean> mergeAclList) {
        logger.info("The Add everyone permission process>>>>>>>>>");
        String everyoneAcl = "";
        // The open switch selects the entry without r; the closed default includes r.
        if (!StringUtils.isEmpty(EVERYONE_ACL_BUTTON) && "open".equals(EVERYONE_ACL_BUTTON)) {
            logger.info("Everyone acl button is open");
            everyoneAcl = "A:d:EVERYONE@:xy";
        } else {
            everyoneAcl = "A:d:EVERYONE@:rxy";
        }

        // In non-root mode createDirectory reports failure as "1"; any other result carries on.
        if (NorootUtils.isSupportNoRoot()) {
            String result = NorootUtils.createDirectory(parentDir, "createdir");
            if ("1".equals(result)) {
                logger.info("Create a parent directory {} does not exist is failed,"
                        + "Adding to the parent directory permissions for everyone fails", parentDir);
                throw new CommonException("acl_0004",
                        "Adding to the parent directory permissions for everyone fails");
            }
        } else {
            File file = new File(parentDir);
            // If the parent directory does not exist, create it
            if (!file.isDirectory()) {
                boolean isCreated = file.mkdirs();
                if (!isCreated) {
                    logger.info("Create a parent directory {} does not exist is failed,"
                            + "Adding to the parent directory permissions for everyone fails", parentDir);
                    throw new CommonException("acl_0004",
                            "Adding to the parent directory permissions for everyone fails");
                }
            }
        }

        // query directory permissions
        String queryParentAclCmd = new StringBuilder()
                .append(NorootUtils.convertSudoCmd("nfs4_getfacl"))
                .append(" ")
                .append(quoteShellArg(parentDir))
                .toString();
        // Output lines of nfs4_getfacl are parsed below, so the header and blank lines must be
        // removed before counting.
        String queryParentAclResult = cmdUtils.executeCmdOwner(queryParentAclCmd, 30, true);
        logger.info("queryParentAclResult:{}", queryParentAclResult);

        List<String> arrParentAcl = removeInvalidAclInfo(queryParentAclResult);
        //if mergeAclList not exist acl to set (acl is N or empty), only set ACL FOR PARENT DIR
        boolean existAcltoSet = existAcltoSet(parentDir, mergeAclList);
        // Example with the closed switch: a lone "A:fd:OWNER@:cy" line gets "-a
        // A:d:EVERYONE@:rxy"; a lone EVERYONE@ line gets the owner entry added; any other lone
        // line is replaced by both.
        if (!existAcltoSet) {
            if (arrParentAcl.size() == 1) {
                if (arrParentAcl.get(0).equals("A:fd:OWNER@:cy")) {
                    logger.info("Current everyone acl: {} is not equals to the acls to set: {}, dir: {}",
                            arrParentAcl.get(0), everyoneAcl, parentDir);
                    setAcltoDir(" -a " + everyoneAcl, parentDir);
                } else if (arrParentAcl.get(0).equals(everyoneAcl)) {
                    logger.info("Current everyone acl: {} is not equals to the acls to set: {}, dir: {}",
                            arrParentAcl.get(0), everyoneAcl, parentDir);
                    setAcltoDir(" -a A:fd:OWNER@:cy", parentDir);
                } else {
                    logger.info("Current everyone acl: {} it will be replaced with  -s {}, dir: {}",
                            arrParentAcl.get(0), everyoneAcl, parentDir);
                    setAcltoDir(" -s " + everyoneAcl + ",A:fd:OWNER@:cy", parentDir);
                }
            } else if (arrParentAcl.size() == 2) {
                // With two lines, the raw output is searched for both entries, and the ACL is
                // replaced only if one is missing. An ACL already holding both is left alone.
                if (!queryParentAclResult.contains(everyoneAcl) || !queryParentAclResult.contains("A:fd:OWNER@:cy")) {
                    setAcltoDir(" -s " + everyoneAcl + ",A:fd:OWNER@:cy", parentDir);
                    logger.error("Number of current acl line is 2,but it's not A:fd:OWNER@:cy and everyone acl. Dir: {}", parentDir);
                }
            } else {
                // Zero lines, or three or more, are replaced by the two target entries.
                setAcltoDir(" -s " + everyoneAcl + ",A:fd:OWNER@:cy", parentDir);
                logger.warn("Number of current acl line isn't 1 and 2,and no customized acl found, so old acl will be replaced. Dir: {}", parentDir);
            }
        }
    }

    /**
     * Acl must start with a space and carry its nfs4_setfacl option, for example " -s
     * A:d:EVERYONE@:rxy,A:fd:OWNER@:cy"; the directory is appended single-quoted. A result other
     * than "0" raises acl_0004.
     */
    private void setAcltoDir(String Acl, String parentDir) {
        String addEveryOneAclCmd = NorootUtils.convertSudoCmd("nfs4_setfacl") +
                Acl + " " + quoteShellArg(parentDir);
        logger.info("Parent directory add everyone permission,the shell is {}", addEveryOneAclCmd);
        String addEveryOneAclResult = cmdUtils.executeCmd(addEveryOneAclCmd);
        logger.info("addEveryOneAclResult:{}", addEveryOneAclResult);
        if ("0".equals(addEveryOneAclResult.trim())) {
            logger.info("Parent directory {} add everyone permissions is successful", parentDir);
        } else {
            logger.info("Parent directory {} add everyone permissions is failed", parentDir);
            throw new CommonException("acl_0004", "Adding to the parent directory permissions for everyone fails");
        }
    }

    /**
     * Tells whether the request sets a non-N permission for any user on parentDir itself, matching
     * the merged entry by exact relative path. parentDir must begin with "/" + SHARE_DIR + "/", as
     * built in addParentDirEveryOneAcl.
     */
    private boolean existAcltoSet(String parentDir, List<MergeAclSettingBean> mergeAclList) {
        //convert parentDir like /sharedir/1/2 to /1/2
        String sharedrive = File.separator + SHARE_DIR + File.separator;
        // Cutting at length - 1 keeps the leading slash: with SHARE_DIR "share", "/share/" has
        // length 7, and "/share/1/2".substring(6) is "/1/2".
        parentDir = parentDir.substring(sharedrive.length() - 1);
        for (MergeAclSettingBean mergeAclSetting : mergeAclList) {
            if (parentDir.equals(mergeAclSetting.getDir())) {
                for (UserAclBean userAcl : mergeAclSetting.getUserAclList()) {
                    if (!"N".equals(userAcl.getAcl())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resets each directory recorded last time but absent from this request to the owner-only ACL
     * with nfs4_setfacl -s. Each such directory is added to dirsAclUpdated even when it no longer
     * exists on disk. A failed reset raises acl_0007. Progress covers 10 to 20 and is saved only
     * after a directory was actually reset.
     */
    private void clearDirAcl(List<MergeAclSettingBean> mergeAclList, UserBean userSessionBean, TaskBean taskBean, AuthorityDao authorityDao, HashSet<String> dirsAclUpdated) {
        logger.info("{}In process of empty the directory permissions>>>>>>>>>", LogUtil.getLogPrefix(userSessionBean));
        logger.info("{}clearDirAcl start,AclSettingBean={}", LogUtil.getLogPrefix(userSessionBean), mergeAclList.toString());

        if (null != oldDirArr && oldDirArr.length > 0) {
            long count = 0;
            for (String dirStr : oldDirArr) {
                boolean isUpdateProgress = false;
                if (!isDirExist(mergeAclList, dirStr)) {
                    // Added before the existence check, so needSetAcl treats directories below a
                    // dropped one as needing a rewrite.
                    dirsAclUpdated.add(dirStr);
                    String path = File.separator + SHARE_DIR + dirStr;
                    // Only an existing directory is reset; a missing one is logged and skipped
                    // without being recreated.
                    if (ReadFileUtil.isDirExist(path)) {
                        isUpdateProgress = true;
                        logger.info("[{}][{}]  Start empty directory {} permissions",
                                new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), path});
                        String clearDriAclCmd = new StringBuilder()
                                .append(NorootUtils.convertSudoCmd("nfs4_setfacl"))
                                .append(" -s A:fd:OWNER@:")
                                .append(OWNER_DEFAULT_ACL)
                                .append(" ")
                                .append(quoteShellArg(File.separator + SHARE_DIR + dirStr))
                                .toString();

                        logger.info("[{}][{}]  Empty directory permissions exist the last time does not exist {}",
                                new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), clearDriAclCmd});

                        String result = cmdUtils.executeCmd(clearDriAclCmd);
                        if ("0".equals(result.trim())) {
                            logger.info("{}Empty directory {} permissions is successful",
                                    LogUtil.getLogPrefix(userSessionBean), dirStr);
                        } else {
                            logger.info("{}Empty directory {} permissions failed", LogUtil.getLogPrefix(userSessionBean), path);
                            logger.info("{}Empty the old not exist directory {} failed,the result is {}",
                                    LogUtil.getLogPrefix(userSessionBean), dirStr, result);
                            throw new CommonException("acl_0007", "Empty permission failed");
                        }
                    } else {
                        logger.info("{}Empty directory permissions,directory {} does not exist", LogUtil.getLogPrefix(userSessionBean), dirStr);
                    }
                }

                count++;
                if (isUpdateProgress) {
                    // count advances for every old directory, including kept ones. With 4 old
                    // directories, a reset on the third reports 10 + 3 / 4 * 10 = 17.5.
                    String progress = String.valueOf(10.0 + count * 1.0 / oldDirArr.length * 10);
                    updateTaskProgress(taskBean, authorityDao, userSessionBean, progress);
                }
            }
            logger.info("{}ClearDirAcl end,AclSettingBean={}", LogUtil.getLogPrefix(userSessionBean), mergeAclList.toString());
        } else {
            logger.info("{}ClearDirAcl end,AclSettingBean={}", LogUtil.getLogPrefix(userSessionBean), mergeAclList.toString());
        }
    }

    /**
     * Regroups the per-user request into one entry per distinct directory, sorted, each holding
     * the user entries from queryUserAclByDir. A null or empty request list gives an empty result.
     */
    private List<MergeAclSettingBean> mergeDriAcl(AclSettingReq aclSettingReq, UserBean userSessionBean) {
        logger.info("{}MergeAclList is start", LogUtil.getLogPrefix(userSessionBean));
        List<MergeAclSettingBean> mergeAclList = new ArrayList<>();
        List<AclSettingBean> newDirAclList = aclSettingReq.getAclSettingList();
        if (null != newDirAclList && newDirAclList.size() > 0) {
            Set<String> newDirSet = new HashSet<>();
            for (AclSettingBean aclSettingBean : newDirAclList) {
                for (AuthorityBean authority : aclSettingBean.getAccessList()) {
                    newDirSet.add(authority.getDir());
                }
            }
            String[] newDirArr = new String[newDirSet.size()];
            newDirSet.toArray(newDirArr);
            // Sorting puts a parent before its children, for example "/a" before "/a/b". The
            // parent is therefore written first and recorded in dirsAclUpdated before needSetAcl
            // looks at the child.
            Arrays.sort(newDirArr);

            for (int i = 0; i < newDirArr.length; i++) {
                MergeAclSettingBean mergeAclSetting = new MergeAclSettingBean();
                List<UserAclBean> userAclList = queryUserAclByDir(newDirAclList, newDirArr[i]);
                mergeAclSetting.setUserAclList(userAclList);
                mergeAclSetting.setDir(newDirArr[i]);
                mergeAclList.add(mergeAclSetting);// Save to mergeaclsetting List
            }
            logger.info("{}MergeAclList is sucess", LogUtil.getLogPrefix(userSessionBean));

        }
        return mergeAclList;
    }

    /**
     * Validates every permission string before any change, then adds the parent EVERYONE@ entries,
     * then writes each target directory. Users with non-N permissions get converted entries after
     * the owner entry; a directory with none gets the owner entry alone. Progress runs from 55 to
     * 99 and is saved after each directory that is written.
     */
    private void addNewAclCover(List<MergeAclSettingBean> mergeAclList,
                                TaskBean taskBean,
                                AuthorityDao authorityDao,
                                UserBean userSessionBean,
                                HashSet<String> dirsAclUpdated) {
        logger.info("{}In the process of add the directory permissions >>>>>>>>>",
                LogUtil.getLogPrefix(userSessionBean));
        int count = 0;
        // All validation runs up front, so an invalid value fails with no directory touched.
        for (MergeAclSettingBean mergeAclSetting : mergeAclList) {
            for (UserAclBean userAcl : mergeAclSetting.getUserAclList()) {
                validateAcl(userAcl);
            }
        }

        // Add everyone permission processing
        addParentDirEveryOneAcl(mergeAclList, taskBean, authorityDao, userSessionBean);

        for (MergeAclSettingBean mergeAclSetting : mergeAclList) {
            StringBuilder sb = new StringBuilder();
            for (UserAclBean userAcl : mergeAclSetting.getUserAclList()) {
                // "N" users contribute no entry; converted entries are joined with commas.
                if (!"N".equals(userAcl.getAcl())) {
                    String convertAcl = getConvertAcl(userAcl.getUsername(), userAcl.getAcl());
                    if (StringUtils.isNotEmpty(convertAcl)) {
                        sb.append(convertAcl).append(",");
                    }
                }
            }
            if (StringUtils.isNotEmpty(sb.toString())) {
                // true means needSetAcl found the ACL already in place. continue skips the
                // progress step, so count does not advance for that directory.
                if (setAclInner(mergeAclList, userSessionBean, dirsAclUpdated, mergeAclSetting, sb)) {
                    continue;
                }
            } else {
                // No user permissions to add: reset the directory to the owner permission only
                String path = File.separator + SHARE_DIR + mergeAclSetting.getDir();
                if (NorootUtils.isSupportNoRoot()) {
                    String dirResult = NorootUtils.createDirectory(path, "createdir");
                    if ("1".equals(dirResult)) {
                        logger.error("{}Create directory {} is failed,Failed to set permissions"
                                , LogUtil.getLogPrefix(userSessionBean), path);
                        throw new CommonException("acl_0004", "Failed to set permissions");
                    }
                } else {
                    File file = new File(path);
                    // Check whether the last permission corresponding directory exists, not create
                    if (!file.isDirectory()) {
                        logger.info("{}Re-create the directory {} does not exist"
                                , LogUtil.getLogPrefix(userSessionBean), path);
                        if (!file.mkdirs()) {
                            logger.error("{}Create directory {} is failed,Failed to set permissions"
                                    , LogUtil.getLogPrefix(userSessionBean), path);
                            throw new CommonException("acl_0004", "Failed to set permissions");
                        }
                    }
                }
                // -s replaces the whole ACL, so any earlier user entries on the directory are
                // removed.
                String addOWNERAclCmd = new StringBuilder()
                        .append(NorootUtils.convertSudoCmd("nfs4_setfacl"))
                        .append(" -s A:fd:OWNER@:")
                        .append(OWNER_DEFAULT_ACL)
                        .append(" ")
                        .append(quoteShellArg(File.separator + SHARE_DIR + mergeAclSetting.getDir()))
                        .toString();
                String result = cmdUtils.executeCmd(addOWNERAclCmd);
                if ("0".equals(result.trim())) {
                    // Recorded so that child directories handled later are rewritten by
                    // needSetAcl.
                    dirsAclUpdated.add(mergeAclSetting.getDir());
                    logger.error("{}Add initialization permission OWNER success"
                            , LogUtil.getLogPrefix(userSessionBean));
                } else {
                    logger.error("{}Directory {} add OWNER permissions is failed"
                            , LogUtil.getLogPrefix(userSessionBean), mergeAclSetting.getDir());
                    throw new CommonException("acl_0008", "OWNER permission to add initialization failure");
                }
            }
            count++;
            // Example with 2 directories: 55 + 1 / 2 * 44 = 77 after the first and 99 after the
            // second.
            String taskProgress = String.valueOf(55 + count * 1.0 / mergeAclList.size() * 44);
            logger.info("{}A total of directory {},It has been performed to the {},The current directory is {}",
                    new Object[]{LogUtil.getLogPrefix(userSessionBean), mergeAclList.size(), count, mergeAclSetting.getDir()});
            taskBean.setProgress(taskProgress);
            updataTaskStatus(taskBean, authorityDao, userSessionBean);
            logger.info("{}Permissions progress is {}%", LogUtil.getLogPrefix(userSessionBean), taskProgress);
        }
    }

    /**
     * Builds nfs4_setfacl -s A:fd:OWNER@:cy,<entries> '<path>' for one directory and runs it
     * unless needSetAcl finds nothing to change. A directory just created by mkdirs, or a
     * createDirectory result of "0", is written without that check. Returns true only when the
     * write was skipped; failures raise acl_0004.
     */
    private boolean setAclInner(List<MergeAclSettingBean> mergeAclList, UserBean userSessionBean, HashSet<String> dirsAclUpdated, MergeAclSettingBean mergeAclSetting, StringBuilder sb) {
        String acl = sb.toString();
        // The caller leaves a trailing comma after the last entry.
        if (acl.endsWith(",")) {
            acl = acl.substring(0, acl.length() - 1);
        }
        // Each entry is already single-quoted by getConvertAcl; the shell joins the quoted pieces
        // and commas into one argument because no spaces separate them.
        String addAclCmd = new StringBuilder()
                .append(NorootUtils.convertSudoCmd("nfs4_setfacl"))
                .append(" -s A:fd:OWNER@:")
                .append(OWNER_DEFAULT_ACL)
                .append(",")
                .append(acl)
                .append(" ")
                .append(quoteShellArg(File.separator + SHARE_DIR + mergeAclSetting.getDir()))
                .toString();
        logger.info("{}Add permissions to directory,the shell is {}", LogUtil.getLogPrefix(userSessionBean), addAclCmd);
        String path = File.separator + SHARE_DIR + mergeAclSetting.getDir();
        if (NorootUtils.isSupportNoRoot()) {
            String createResult = NorootUtils.createDirectory(path, "createdir");
            if ("1".equals(createResult)) {
                logger.info("{}Create directory {} is failed,Failed to set permissions"
                        , LogUtil.getLogPrefix(userSessionBean), path);
                throw new CommonException("acl_0004", "Failed to set permissions");
            } else if ("0".equals(createResult)) {
                logger.info("{}Re-set permissions to directory {}", LogUtil.getLogPrefix(userSessionBean), path);
                addAclByDirectory(userSessionBean, mergeAclSetting, addAclCmd, path, false);
            } else {
                // Other results go through the comparison; false means the ACL already matches.
                if (!needSetAcl(mergeAclSetting, mergeAclList, acl, dirsAclUpdated)) {
                    return true;
                }
                addAclByDirectory(userSessionBean, mergeAclSetting, addAclCmd, path, true);
            }
        } else {
            File file = new File(path);
            // Check whether the last permission corresponding directory exists, not create
            if (!file.isDirectory()) {
                logger.info("{}Re-create the directory {} does not exist", LogUtil.getLogPrefix(userSessionBean), path);
                // A newly created directory has no user entries, so the comparison would differ
                // anyway and is skipped.
                boolean created = file.mkdirs();
                if (!created) {
                    logger.info("{}Create directory {} is failed,Failed to set permissions", LogUtil.getLogPrefix(userSessionBean), path);
                    throw new CommonException("acl_0004", "Failed to set permissions");
                }
                logger.info("{}Re-set permissions to directory {}", LogUtil.getLogPrefix(userSessionBean), path);
                addAclByDirectory(userSessionBean, mergeAclSetting, addAclCmd, path, false);
            } else {
                if (!needSetAcl(mergeAclSetting, mergeAclList, acl, dirsAclUpdated)) {
                    return true;
                }
                addAclByDirectory(userSessionBean, mergeAclSetting, addAclCmd, path, true);
            }
        }
        return false;
    }

    /**
     * Runs the prepared command and throws acl_0004 unless the trimmed output is "0"; islog only
     * controls whether the raw output is logged.
     */
    private void addAclByDirectory(UserBean userSessionBean, MergeAclSettingBean mergeAclSetting, String addAclCmd, String path, boolean islog) {
        // result "0" means success
        String addAclResult = cmdUtils.executeCmd(addAclCmd);
        if (islog) {
            logger.info("{}addAclResult:{}", LogUtil.getLogPrefix(userSessionBean), addAclResult);
        }
        if ("0".equals(addAclResult.trim())) {
            logger.info("{}Directory {} set permissions success", LogUtil.getLogPrefix(userSessionBean), mergeAclSetting.getDir());
        } else {
            logger.info("{}set Directory {} permissions is failed,Failed to set permissions", LogUtil.getLogPrefix(userSessionBean), path);
            throw new CommonException("acl_0004", "Failed to set permissions");
        }
    }

    /**
     * Decides whether an existing directory must be rewritten. It must be when a directory in
     * dirsAclUpdated occurs inside curDir's path. It also must be when the entries read with
     * nfs4_getfacl differ, as a set, from the entries to set plus the owner entry. A true result
     * records curDir in dirsAclUpdated, so its own children are rewritten too.
     */
    private boolean needSetAcl(MergeAclSettingBean mergeAclSetting, List<MergeAclSettingBean> mergeAclList,
                               String acl, HashSet<String> dirsAclUpdated) {
        boolean parentDirSetted = false;
        String curDir = mergeAclSetting.getDir();
        for (String dir : dirsAclUpdated) {
            // A substring test, not a prefix test: an updated "/a" marks "/a/b" as below it, and
            // the directory itself is excluded.
            if (curDir.contains(dir) && !curDir.equals(dir)) {
                logger.info("needSetAcl, parent dir setted, parent: {}, sub dir: {}", dir, curDir);
                parentDirSetted = true;
                break;
            }
        }
        logger.info("needSetAcl, dirsAclUpdated: {}", dirsAclUpdated);
        logger.info("needSetAcl, parentDirSetted: {}", parentDirSetted);

        HashSet<String> toSetAclSet = new HashSet<>();
        // Comparing sets in both directions ignores order and repeats.
        toSetAclSet.addAll(Arrays.asList(acl.split(",")));
        toSetAclSet.add("A:fd:OWNER@:cy");

        HashSet<String> existedAclSet = new HashSet<>();
        nfs4GetDirAcl(File.separator + SHARE_DIR + mergeAclSetting.getDir(), existedAclSet);

        logger.info("needSetAcl, curDir: {}, toSetAclSet: {}, existedAclSet: {}", curDir, toSetAclSet, existedAclSet);
        if (!parentDirSetted && existedAclSet.containsAll(toSetAclSet) && toSetAclSet.containsAll(existedAclSet)) {
            logger.info("needSetAcl, result: false, curDir: {}", curDir);
            return false;
        } else {
            logger.info("needSetAcl, result: true, curDir: {}", curDir);
            dirsAclUpdated.add(curDir);
            return true;
        }
    }

    /**
     * Reads a directory's ACL with nfs4_getfacl and adds its entry lines, minus the header and
     * blank lines, to existedAclSet.
     */
    private void nfs4GetDirAcl(String dir, HashSet<String> existedAclSet) {
        String queryDirAclCmd = new StringBuilder()
                .append(NorootUtils.convertSudoCmd("nfs4_getfacl"))
                .append(" ")
                .append(quoteShellArg(dir))
                .toString();
        String queryAclResult = cmdUtils.executeCmdOwner(queryDirAclCmd, 30, true);
        removeInvalidAclInfo(queryAclResult);
        existedAclSet.addAll(removeInvalidAclInfo(queryAclResult));
    }

    /**
     * Splits nfs4_getfacl output on newlines and drops empty lines and lines starting with "#
     * file". Example: "# file: /share/a\nA:fd:OWNER@:cy\n" gives ["A:fd:OWNER@:cy"]; null or empty
     * output gives an empty list.
     */
    private static List<String> removeInvalidAclInfo(String alcResult) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isEmpty(alcResult)) {
            return list;
        }
        String[] arr = alcResult.split("\n");
        if (arr == null || arr.length == 0) {
            return list;
        }
        list = Stream.of(arr).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            String res = iter.next();
            if (StringUtils.isEmpty(res) || res.startsWith("# file")) {
                iter.remove();
            }
        }
        return list;
    }

    /**
     * Collects every proper ancestor of each requested directory below the share root and makes
     * sure each requested directory exists. It then gives each ancestor the EVERYONE@ and OWNER@
     * entries in sorted order. Example: "/a/b/c" splits into ["", "a", "b", "c"] and adds
     * "/share/a" and "/share/a/b"; "/a" has no ancestor to add. Progress runs from 20 to 55.
     */
    private void addParentDirEveryOneAcl(List<MergeAclSettingBean> mergeAclList,
                                         TaskBean taskBean,
                                         AuthorityDao authorityDao,
                                         UserBean userSessionBean) {
        Set<String> uniqueParentDirSet = new HashSet<>();
        for (MergeAclSettingBean mergeAclSetting : mergeAclList) {
            String[] dirArr = mergeAclSetting.getDir().split("/");
            // Values such as "/" (empty split) or "a" (one part) have no ancestors and are
            // skipped, including the existence step below.
            if (dirArr.length <= 1) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(File.separator).append(SHARE_DIR);
            // Starts at 1 because the leading "/" leaves an empty first part, and stops before the
            // last part so the directory itself is excluded.
            for (int j = 1; j < dirArr.length - 1; j++) {
                sb.append(File.separator).append(dirArr[j]);
                uniqueParentDirSet.add(sb.toString());
            }

            // Make sure the target directory exists
            String path = File.separator + SHARE_DIR + mergeAclSetting.getDir();
            if (NorootUtils.isSupportNoRoot()) {
                // Non-root mode always goes through createDirectory; "1" means failure and stops
                // the job with acl_0006.
                String result = NorootUtils.createDirectory(path, "createdir");
                if ("1".equals(result)) {
                    logger.error("{}Create directory {} is failed,Failed to set everyone permissions"
                            , LogUtil.getLogPrefix(userSessionBean), path);
                    throw new CommonException("acl_0006", "Failed to set permissions");
                }
            } else {
                File file = new File(path);
                if (file.isDirectory()) {
                    // An existing directory needs nothing more here, so the loop moves to the next
                    // entry.
                    continue;
                }
                boolean isCreated = file.mkdirs();
                if (!isCreated) {
                    logger.error("{}Create directory {} is failed,Failed to set everyone permissions"
                            , LogUtil.getLogPrefix(userSessionBean), path);
                    throw new CommonException("acl_0006", "Failed to set permissions");
                }
            }
        }

        if (uniqueParentDirSet.size() > 0) {
            String[] parentDirArr = new String[uniqueParentDirSet.size()];
            uniqueParentDirSet.toArray(parentDirArr);
            // Sorting handles shorter ancestors before deeper ones. Progress example: with 4
            // ancestors, the second gives 20 + 2 / 4 * 35 = 37.5.
            Arrays.sort(parentDirArr);
            long count = 0;
            for (String parentDir : parentDirArr) {
                addEveryOneAcl(parentDir, mergeAclList);
                count++;
                String progress = String.valueOf(20 + count * 1.0 / parentDirArr.length * 35);
                updateTaskProgress(taskBean, authorityDao, userSessionBean, progress);
            }
        }
    }

    /**
     * Builds the user entries for one directory from the whole request. With the merge switch
     * "open", an entry counts when its directory is the target or any ancestor listed by
     * genSubDirectory; otherwise only an exact match counts. Example: with merge open, a user
     * granted "R" on "/a" also appears under "/a/b". Entries keep username, password, uid and the
     * permission letters.
     */
    private List<UserAclBean> queryUserAclByDir(List<AclSettingBean> oldDirAclList, String dir) {
        List<UserAclBean> userAclList = new ArrayList<>();

        // Generate a collection of subdirectory splits
        List<String> subDirList = genSubDirectory(dir);

        for (AclSettingBean aclSetting : oldDirAclList) {
            for (AuthorityBean authority : aclSetting.getAccessList()) {

                if ("open".equals(MERAGE_ACL_BUTTON)) {
                    logger.info("Merage acl button is open");
                    if (subDirList.contains(authority.getDir())) {
                        UserAclBean userAclBean = new UserAclBean();
                        userAclBean.setUsername(aclSetting.getUsername());
                        userAclBean.setPassword(aclSetting.getPassword());
                        userAclBean.setAcl(authority.getAcl());
                        userAclBean.setUid(aclSetting.getUid());
                        userAclList.add(userAclBean);
                    }
                } else {
                    if (dir.equals(authority.getDir())) {
                        UserAclBean userAclBean = new UserAclBean();
                        userAclBean.setUsername(aclSetting.getUsername());
                        userAclBean.setPassword(aclSetting.getPassword());
                        userAclBean.setAcl(authority.getAcl());
                        userAclBean.setUid(aclSetting.getUid());
                        userAclList.add(userAclBean);
                    }
                }
            }
        }
        return userAclList;
    }

    /**
     * Translate permissions from Windows protocols to acl protocols for Linux
     */
    private String getConvertAcl(String userName, String acl) {
        // Letters are sorted first, so any order of the same letters reaches the same key.
        // validateAcl allows only D, L, R and W without repeats, and the caller leaves out N, so
        // each value is one of fifteen combinations split between getString and the checks below.
        // Example: "RLD" becomes "DLR" and, for user bob, yields A:fd:bob@DOMAIN_NAME:rDdxtnc,
        // then single quotes.
        logger.info("Current user is {},Current permissions is {}", userName, acl);

        // Sort permissions
        acl = sortAcl(acl);
        String userAndDomain = userName + "@" + DOMAIN_NAME;
        String aclCmd = "";
        // getString covers the single letters plus LR and LW, and the checks below cover the other
        // nine; at most one key matches.
        aclCmd = getString(acl, userAndDomain, aclCmd);
        if ("DL".equals(acl)) {
            aclCmd = "A:d:" + userAndDomain + ":rxtnc,A:fd:" + userAndDomain + ":Ddx";
        }
        if ("RW".equals(acl)) {
            aclCmd = "A:fi:" + userAndDomain + ":r,A:fd:" + userAndDomain + ":waxtTnNc";
        }
        if ("DR".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":Ddxtnc,A:fi:" + userAndDomain + ":r";
        }
        if ("DW".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":waDdxtTnNc";
        }
        if ("LRW".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":rwaxtTnNc";
        }
        if ("DLR".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":rDdxtnc";
        }
        if ("DLW".equals(acl)) {
            aclCmd = "A:d:" + userAndDomain + ":r,A:fd:" + userAndDomain + ":waDdxtTnNc";
        }
        if ("DRW".equals(acl)) {
            aclCmd = "A:fi:" + userAndDomain + ":r,A:fd:" + userAndDomain + ":waDdxtTnNc";
        }
        if ("DLRW".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":rwaDdxtTnNc";
        }
        logger.info("Current user is {}, After the converted protocol type {}", userName, aclCmd);

        // Quoting keeps each entry one shell word; callers join several quoted entries with
        // commas.
        String convertAcl = quoteShellArg(aclCmd);
        return convertAcl;
    }

    /**
     * Wrap a value in single quotes for the shell, escaping embedded single quotes
     */
    private static String quoteShellArg(String value) {
        // Each ' becomes '\'' (close, escaped quote, reopen), so it's gives 'it'\''s'.
        // String.valueOf turns null into the text "null".
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Maps the six keys L, R, W, D, LR and LW to entries. Any other key returns aclCmd unchanged,
     * which is "" when called from getConvertAcl.
     */
    private String getString(String acl, String userAndDomain, String aclCmd) {
        if ("L".equals(acl)) {
            aclCmd = "A:d:" + userAndDomain + ":rxtnc";
        }
        if ("R".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":xtnc,A:fi:" + userAndDomain + ":r";
        }
        if ("W".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":waxtTnNc";
        }
        if ("D".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":Ddx";
        }
        if ("LR".equals(acl)) {
            aclCmd = "A:fd:" + userAndDomain + ":rxtnc";
        }
        if ("LW".equals(acl)) {
            aclCmd = "A:d:" + userAndDomain + ":r,A:fd:" + userAndDomain + ":waxtTnNc";
        }
        return aclCmd;
    }

    /**
     * @param userAcl
     * @brief Verify permissions for invalid type
     */
    private void validateAcl(UserAclBean userAcl) {
        // Rules: the value is non-empty, "N" stands only alone, only uppercase N, L, R, W and D
        // appear, and no letter repeats. Examples: "RW" passes; "NR" fails with acl_0003; "RX",
        // "RR", null and "" fail with acl_0001.
        String acl = userAcl.getAcl();
        logger.info("In the process of validate permissions>>>>>>>>>");
        logger.info("ValidateAcl start,acl={}", acl);
        if (null != acl && acl.length() > 0) {
            // Checked before the letter scan, so "NX" reports acl_0003 rather than acl_0001.
            if (acl.length() > 1 && acl.contains("N")) {
                logger.error("{} is illegal,N and other exclusive privileges", acl);
                throw new CommonException("acl_0003", "N and other exclusive privileges");
            }

            for (int i = 0; i < acl.length(); i++) {
                if (acl.charAt(i) != 'N' && acl.charAt(i) != 'L' && acl.charAt(i) != 'R'
                        && acl.charAt(i) != 'W' && acl.charAt(i) != 'D') {
                    logger.error("{} is illegal,Illegal permission type", acl);
                    throw new CommonException("acl_0001", "Illegal permission type");
                }
            }
            // Pairwise scan for a repeated letter; the user name is included in the message to
            // point at the offending entry.
            for (int i = 0; i < acl.length() - 1; i++) {
                for (int j = i + 1; j < acl.length(); j++) {
                    if (acl.charAt(j) == acl.charAt(i)) {
                        logger.error("{} is illegal,Illegal permission type", acl);
                        throw new CommonException("acl_0001", "Illegal permission type. The invalid authority: "
                                + acl + ", User: " + userAcl.getUsername());
                    }
                }
            }
        } else {
            logger.error("{} is illegal,Illegal permission type", acl);
            throw new CommonException("acl_0001", "Illegal permission type");
        }

        logger.info("ValidateAcl end,acl={}", acl);
    }

    /**
     * @param mergeAclList,oldDir
     * @brief Determine whether the original permissions directory exists in the current permissions set
     */
    public boolean isDirExist(List<MergeAclSettingBean> mergeAclList, String oldDir) {
        // Exact string comparison, so "/a" and "/a/" count as different directories.
        logger.info("isDirExist start, oldDir={}.", oldDir);
        boolean result = false;
        for (MergeAclSettingBean mergeAclSetting : mergeAclList) {
            if (oldDir.equals(mergeAclSetting.getDir())) {
                result = true;
                break;
            }
        }
        logger.info("isDirExist end, oldDir={}, result={}.", oldDir, result);
        return result;
    }

    /**
     * Answers a query by directory, uid or both from the previous ACL list loaded by initParam.
     * With neither given, an empty response without error is returned before initParam runs.
     * Usernames and passwords are cleared in the loaded beans, so only dir, uid and acl are
     * returned. A query with no match gets acl_0010 for uid, acl_0011 for dir or acl_0019 for
     * both.
     */
    public QueryAclResp queryAclList(QueryAclReq queryAclReq, UserBean userSessionBean) {

        logger.info("[{}][{}]  In the process of query permissions list>>>>>>>>>",
                userSessionBean.getRemoteHost(), userSessionBean.getUsername());
        logger.info("[{}][{}]  QueryAclList start,QueryAclReq={}",
                new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), queryAclReq.toString()});
        ErrorCode error = new ErrorCode();
        QueryAclResp newAclResp = new QueryAclResp();
        if (StringUtils.isEmpty(queryAclReq.getDir()) && StringUtils.isEmpty(queryAclReq.getUid())) {
            return newAclResp;
        }

        // Reloads the json on each query, so results reflect the file last written or restored.
        initParam(userSessionBean);

        QueryAclResp allAcl = new QueryAclResp();
        // To hide the username and password, only dir, uid and acl can be displayed
        if (null != oldAclList && oldAclList.size() > 0) {
            for (QueryAclBean queryAclBean : oldAclList) {
                queryAclBean.setPassword(null);
                queryAclBean.setUsername(null);
            }
        }
        allAcl.setAclList(oldAclList);

        // Permissions matching the query conditions
        List<QueryAclBean> newAclList = new ArrayList<>();

        // The helpers return a filled response only when nothing matched. null means matches were
        // added to newAclList, and the common return below is used.
        if (StringUtils.isEmpty(queryAclReq.getDir())) {
            QueryAclResp newAclResp1 = getQueryAclResp(queryAclReq, userSessionBean, error, newAclResp, allAcl, newAclList);
            if (newAclResp1 != null) {
                return newAclResp1;
            }
        } else if (StringUtils.isEmpty(queryAclReq.getUid())) {
            QueryAclResp newAclResp1 = getQueryAclResp2(queryAclReq, userSessionBean, error, newAclResp, allAcl, newAclList);
            if (newAclResp1 != null) {
                return newAclResp1;
            }
        } else {
            QueryAclResp newAclResp1 = getQueryAclResp3(queryAclReq, userSessionBean, error, newAclResp, allAcl, newAclList);
            if (newAclResp1 != null) {
                return newAclResp1;
            }
        }

        newAclResp.setAclList(newAclList);
        logger.info("[{}][{}]  QueryAclList end,QueryAclResp={}",
                new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), newAclResp.toString()});
        return newAclResp;
    }

    /**
     * Keeps entries whose directory and uid both match exactly. With none, it fills newAclResp
     * with an empty list and acl_0019 and returns it; otherwise it returns null.
     */
    private QueryAclResp getQueryAclResp3(QueryAclReq queryAclReq, UserBean userSessionBean, ErrorCode error, QueryAclResp newAclResp, QueryAclResp allAcl, List<QueryAclBean> newAclList) {
        for (QueryAclBean aclBean : allAcl.getAclList()) {
            if (queryAclReq.getDir().equals(aclBean.getDir())
                    && queryAclReq.getUid().equals(aclBean.getUid())) {
                newAclList.add(aclBean);
            }
        }

        // If there is no data qualified means Uid and directory permissions do not exist, Report an error
        if (newAclList.size() < 1) {
            logger.info("[{}][{}] Directory {} and user {} authority does not exist",
                    new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), queryAclReq.getDir(), queryAclReq.getUid()});
            error.setCode("acl_0019");
            error.setDescription("The specified user and directory authority do not exist.");
            newAclResp.setAclList(newAclList);
            newAclResp.setError(error);
            return newAclResp;
        }
        return null;
    }

    /**
     * Directory-only match: with no entry, it returns newAclResp carrying acl_0011; otherwise it
     * returns null.
     */
    private QueryAclResp getQueryAclResp2(QueryAclReq queryAclReq, UserBean userSessionBean, ErrorCode error, QueryAclResp newAclResp, QueryAclResp allAcl, List<QueryAclBean> newAclList) {
        for (QueryAclBean aclBean : allAcl.getAclList()) {
            if (StringUtils.isNotEmpty(queryAclReq.getDir()) && queryAclReq.getDir().equals(aclBean.getDir())) {
                newAclList.add(aclBean);
            }
        }
        // If there is no data qualified means a directory permission does not exist, Report an error
        if (newAclList.size() < 1) {
            logger.info("[{}][{}]  User {} authority does not exist",
                    new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), queryAclReq.getUid()});
            error.setCode("acl_0011");
            error.setDescription("The specified directory authority does not exist.");
            newAclResp.setAclList(newAclList);
            newAclResp.setError(error);
            return newAclResp;
        }
        return null;
    }

    /**
     * Uid-only match: with no entry, it returns newAclResp carrying acl_0010; otherwise it returns
     * null.
     */
    private QueryAclResp getQueryAclResp(QueryAclReq queryAclReq, UserBean userSessionBean, ErrorCode error, QueryAclResp newAclResp, QueryAclResp allAcl, List<QueryAclBean> newAclList) {
        for (QueryAclBean aclBean : allAcl.getAclList()) {
            // Query the permissions based on the specified USERID
            if (StringUtils.isNotEmpty(queryAclReq.getUid()) && queryAclReq.getUid().equals(aclBean.getUid())) {
                newAclList.add(aclBean);
            }
        }
        // If there is no data qualified means User permissions do not exist, Report an error
        if (newAclList.size() < 1) {
            logger.info("[{}][{}]  User {} authority does not exist",
                    new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), queryAclReq.getUid()});
            error.setCode("acl_0010");
            error.setDescription("The specified user authority does not exist.");
            newAclResp.setAclList(newAclList);
            newAclResp.setError(error);
            return newAclResp;
        }
        return null;
    }

    /**
     * When newAclList is empty, it fills newAclResp with that list and acl_0011 and returns true;
     * otherwise it returns false and changes nothing.
     */
    private boolean handleErrorCode(QueryAclReq queryAclReq, UserBean userSessionBean, ErrorCode error, QueryAclResp newAclResp, List<QueryAclBean> newAclList) {
        if (newAclList.size() < 1) {
            logger.info("[{}][{}]  Directory {} authority does not exist",
                    new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), queryAclReq.getDir()});
            error.setCode("acl_0011");
            error.setDescription("The Directory is not exist or the directory has not set authority");
            newAclResp.setAclList(newAclList);
            newAclResp.setError(error);
            return true;
        }
        return false;
    }

    public List<TaskBean> queryAllTask(AuthorityDao authorityDao) {
        // Returns whatever AuthorityDao holds, without filtering.
        return authorityDao.getAllTaskBean();
    }

    public TaskBean queryTaskState(String Id,
                                   AuthorityDao authorityDao,
                                   UserBean userSessionBean) {
        logger.info("[{}][{}]  In the process of query task status>>>>>>>>>",
                userSessionBean.getRemoteHost(), userSessionBean.getUsername());
        logger.info("[{}][{}]  Query task status,Current task id is {}", new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), Id});
        // An unknown id gives a fresh TaskBean carrying acl_0012 instead of null, so callers
        // always receive a bean.
        TaskBean taskbean = authorityDao.getTaskById(Id);
        if (null == taskbean) {
            taskbean = new TaskBean();
            taskbean.setErrorCode("acl_0012");
            taskbean.setErrorMessage("the task is not exist");
            logger.info("[{}][{}]  Task {} does not exist", new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), Id});
        }

        logger.info("[{}][{}]  Operation done successfully{}", new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), taskbean});
        return taskbean;
    }

    /**
     * Persists the bean's current progress and status; every progress change in this class goes
     * through here.
     */
    public void updataTaskStatus(TaskBean taskBean, AuthorityDao authorityDao, UserBean userSessionBean) {
        logger.info("[{}][{}]  In the process of update task status>>>>>>>>>",
                userSessionBean.getRemoteHost(), userSessionBean.getUsername());
        logger.info("[{}][{}]  Update task {},The current task progress is {},The current task status is {}",
                new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), taskBean.getId(), taskBean.getProgress(), taskBean.getStatus()});
        authorityDao.upDataTask(taskBean);
    }

    private void updateTaskProgress(TaskBean taskBean, AuthorityDao authorityDao, UserBean userSessionBean, String progress) {
        // Progress is stored as a string such as "17.5", set on the bean and persisted
        // immediately.
        taskBean.setProgress(progress);
        updataTaskStatus(taskBean, authorityDao, userSessionBean);
    }

    public void saveTaskStatus(TaskBean taskBean, AuthorityDao authorityDao, UserBean userSessionBean) {
        logger.info("[{}][{}]  In the process of create task>>>>>>>>>",
                userSessionBean.getRemoteHost(), userSessionBean.getUsername());
        logger.info("[{}][{}]  Save the task {}",
                new Object[]{userSessionBean.getRemoteHost(), userSessionBean.getUsername(), taskBean.getId()});
        // Stores a new task through AuthorityDao.saveTask, whereas updataTaskStatus updates an
        // existing one.
        authorityDao.saveTask(taskBean);
    }

    public TaskBean queryLastData(AuthorityDao authorityDao) {
        // Delegates to AuthorityDao.getLastData.
        return authorityDao.getLastData();
    }

    /**
     * @param dir
     * @brief Generate sub-directory collection
     */
    private List<String> genSubDirectory(String dir) throws CommonException {
        // Builds each prefix path, including dir itself. "/a/b/c" splits into ["", "a", "b", "c"]
        // and yields "/a", "/a/b" and "/a/b/c"; the empty first prefix is skipped.
        String[] dirs = dir.split("/");

        String tmp = "";
        StringBuilder sb = new StringBuilder();
        List<String> resdivs = new ArrayList<>();

        for (int i = 0; i < dirs.length; i++) {
            if (i > 0) {
                sb.append("/");
            }
            sb.append(dirs[i]);
            tmp = sb.toString();

            // Only a leading empty part produces "" here; an empty part from "//" later in the
            // path still adds a prefix ending in "/", for example "/a/" from "/a//b".
            if (!tmp.isEmpty()) {
                resdivs.add(tmp);
            }
        }
        return resdivs;
    }

    /**
     * Ensure that the merged permissions are sorted
     */
    private String sortAcl(String acl) {
        // Uppercases each character as it is reached and swaps it against every earlier slot,
        // which leaves the array in ascending character order. Trace: "RLD" goes to "LRD", then
        // "DRL", then "DLR".
        char[] ss = acl.toCharArray();
        for (int i = 0; i < ss.length; i++) {
            ss[i] = translate(ss[i]);
            for (int j = 0; j < i; j++) {
                if (ss[i] < ss[j]) {
                    char tmp = ss[i];
                    ss[i] = ss[j];
                    ss[j] = tmp;
                }
            }
        }
        String res = "";
        StringBuilder sb = new StringBuilder();
        for (char s : ss) {
            sb.append(s);
        }
        res = sb.toString();
        return res;
    }

    /**
     * lowercase ASCII to uppercase
     */
    private char translate(char tmp) {
        // ASCII lower- and uppercase letters differ by 32; for example 'r' (114) becomes 'R' (82),
        // and other characters pass through unchanged.
        if (tmp >= 'a' && tmp <= 'z') {
            tmp -= 32;
        }
        return tmp;
    }
}
