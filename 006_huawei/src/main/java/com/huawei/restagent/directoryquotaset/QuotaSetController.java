/*
 * Exposes two HTTP endpoints under /quotas that read and set directory quotas through
 * QuotaService, using the Admin and Password request headers as backend credentials. The GET path
 * validates the dir and resolves the configured namespace to its id. It then maps the dir to a
 * dtree name, looks up the dtree id and then its quota, and turns the first quota record into a
 * capacity entry and a file-count entry. The PUT path validates the body, resolves the namespace
 * the same way, then walks each requested directory, updating an existing quota or creating one
 * while collecting errors that outErrorToResponse writes once as JSON. When the namespace query
 * returns code 1077949058, both paths drop the cached session, generate a new token and query once
 * more. On GET, every failure exit after the namespace query calls
 * SystemTokenManager.deleteSession, while the successful GET path does not.
 */
package com.huawei.restagent.directoryquotaset;

import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.bean.ErrorData;
import com.huawei.restagent.bean.ErrorInfo;
import com.huawei.restagent.bean.ErrorInfos;
import com.huawei.restagent.bean.QuotaRequestInfo;
import com.huawei.restagent.bean.domain.DirQuotaInfo;
import com.huawei.restagent.bean.domain.DtreeQuotaBean;
import com.huawei.restagent.bean.response.DtreeQuotaResponse;
import com.huawei.restagent.bean.response.DtreeResponse;
import com.huawei.restagent.bean.response.NamespaceQueryResponse;
import com.huawei.restagent.bean.response.QueryDirQuotaResp;
import com.huawei.restagent.communication.SystemTokenManager;
import com.huawei.restagent.service.QuotaService;
import com.huawei.restagent.utils.AgentUtils;
import com.huawei.restagent.utils.JsonUtils;
import com.huawei.restagent.utils.LogUtil;
import com.huawei.restagent.utils.ParamUtil;
import com.huawei.restagent.utils.PropertiesUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/quotas")
@Controller
public class QuotaSetController
{
    private static final Logger logger = LoggerFactory.getLogger(QuotaSetController.class);

    /**
     * Code treated as success in every backend error object checked here, and also the code placed
     * in a successful GET response.
     */
    private static final String SUCESS = "0";

    /**
     * Used both as a code compared against backend and helper error codes and, parsed to an int,
     * as the HTTP status sent for authorization failures.
     */
    private static final String UNAUTHOR_CODE = "401";

    /**
     * Errors are returned inside the response bean, not as JSON written by outErrorToResponse, so
     * the HTTP status stays at its default unless an auth failure in getFailQueryDirQuotaResp sets
     * 401. The single error object created below is shared with checkQueryDirQuotaParam, which
     * fills it in on failure.
     */
    @ResponseBody
    @RequestMapping(value = "", method = RequestMethod.GET)
    public QueryDirQuotaResp queryDirQuota(@RequestParam(value = "dir", required = true) String dir,
                                           HttpServletRequest request, HttpServletResponse response) {
        logger.info("{} Start method queryDirQuota() and the dir={}", LogUtil.getLogPrefix(request), dir);
        QueryDirQuotaResp queryDirQuotaResp = new QueryDirQuotaResp();
        List<DirQuotaInfo>  dirQuotaList = new ArrayList<DirQuotaInfo>();
        ErrorInfo error = new ErrorInfo();
        String userName = request.getHeader("Admin");
        String passWord = request.getHeader("Password");
        // Computed before validation; checkQueryDirQuotaParam converts the dir again and rejects
        // an empty dtree name, so this value is only used once that check has passed.
        String dtreeName = AgentUtils.convertDir2Dtree(dir);
        // A null result means every parameter check passed; a non-null result already carries a
        // quota_0011 error and is returned as is.
        QueryDirQuotaResp queryDirQuotaResp1 = checkQueryDirQuotaParam(dir, error, userName, passWord);
        if (queryDirQuotaResp1 != null) {
            return queryDirQuotaResp1;
        }
        // 获取配置文件中的nameSpace
        String nameSpace = PropertiesUtils.getProperty("namespace");
        NamespaceQueryResponse namespaceQueryResponse = QuotaService.queryNameSpace(nameSpace, userName, passWord);
        /*根据错误码判断sessionId是否过期，过期则尝试重新获取session，
          获取session失败则授权失败，否则重新查询namespace*/
        if (namespaceQueryResponse.getError() != null
                && "1077949058".equals(namespaceQueryResponse.getError().getCode())) {
            // The cached session is dropped before generating a token so the re-query at the end
            // of this block runs with fresh credentials; only one retry happens, and a second
            // expiry code falls through to the generic error check below.
            SystemTokenManager.deleteSession();
            try {
                SystemTokenManager.generateToken(userName, passWord);
            } catch (Exception e) {
                logger.error("{}Authentication is failed", LogUtil.getLogPrefix(request));
                error.setCode(UNAUTHOR_CODE);
                error.setMessage("Not authorize!");
                queryDirQuotaResp.setData(dirQuotaList);
                queryDirQuotaResp.setError(error);
                return queryDirQuotaResp;
            }
            namespaceQueryResponse = QuotaService.queryNameSpace(nameSpace, userName, passWord);
        }
        // A null error object counts as success here; any other non-"0" code, including 401, goes
        // to the namespace overload of getFailQueryDirQuotaResp.
        if (namespaceQueryResponse.getError() != null && !SUCESS.equals(namespaceQueryResponse.getError().getCode())) {
            SystemTokenManager.deleteSession();
            return getFailQueryDirQuotaResp(dir, request, response, namespaceQueryResponse);
        }
        // A successful query with no data means the configured namespace is missing, reported as
        // quota_0011 rather than as a backend code.
        if (namespaceQueryResponse.getData() == null) {
            error.setCode("quota_0011");
            error.setMessage("the namespace is not exist.");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            SystemTokenManager.deleteSession();
            return queryDirQuotaResp;
        }
        String nameSpaceId = namespaceQueryResponse.getData().getId();
        if (StringUtils.isEmpty(nameSpaceId)) {
            logger.error("{}Query quota is failed, the namespace is not exist. name:{}",
                    LogUtil.getLogPrefix(request), nameSpace);
            error.setCode("quota_0011");
            error.setMessage("the namespace is not exist.");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            SystemTokenManager.deleteSession();
            return queryDirQuotaResp;
        }

        // 根据$Namespace ID$与$Dtree路径$ 来 查询某个dtree信息
        DtreeResponse dtreeResponse = QuotaService.queryDtreeByName(nameSpaceId,dtreeName,userName,passWord);
        // A null response, null data or an empty id all mean the dtree was not found. The default
        // quota_0011 is replaced by the backend code when the response carries a non-"0" error.
        if (dtreeResponse == null || dtreeResponse.getData() == null || StringUtils.isEmpty(dtreeResponse.getData().getId())) {
            logger.info("{} the dtree is not exist. name:{}", LogUtil.getLogPrefix(request), dtreeName);
            logger.error("Query quota is failed,directory param error");
            String errorCode = "quota_0011";
            if (dtreeResponse != null && dtreeResponse.getError() != null
                    && !SUCESS.equals(dtreeResponse.getError().getCode())) {
                errorCode = dtreeResponse.getError().getCode();
            }
            error.setCode(errorCode);
            error.setMessage("Directory param error");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            SystemTokenManager.deleteSession();
            return queryDirQuotaResp;
        }
        String dtreeId = dtreeResponse.getData().getId();
        DtreeQuotaResponse quotaResponse = QuotaService.queryDtreeQuota(dtreeId,userName, passWord);
        // This check runs before the backend error code is read, so any response with an empty
        // result list is reported as quota_0010 whatever its error code says.
        if (quotaResponse == null || CollectionUtils.isEmpty(quotaResponse.getResultList())) {
            error.setCode("quota_0010");
            error.setMessage("Please check to query the directory " + dir + " exists and has set a quota");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            logger.info("[{}][{}]Directory {} does not have quota",
                    new Object[]{request.getRemoteHost(), request.getHeader("Admin"), dir});
            SystemTokenManager.deleteSession();
            return queryDirQuotaResp;
        }

        // The backend code is read only after a non-empty result list is known, and a non-"0"
        // value is passed on to the quota overload of getFailQueryDirQuotaResp.
        String errorCode = quotaResponse.getError().getCode();
        if (!SUCESS.equals(errorCode)) {
            SystemTokenManager.deleteSession();
            return getFailQueryDirQuotaResp(dir, request, response, quotaResponse, errorCode);
        }
        // Only the first quota record is reported, even if the backend returns several for the
        // dtree.
        return getQueryDirQuotaResp(dir, request, queryDirQuotaResp, quotaResponse.getResultList().get(0));
    }

    /**
     * Backend codes 1001 and 401 both lead to an HTTP 401 status and a closed output stream, and
     * the returned bean has neither data nor error set. Any other code is copied, with the backend
     * description as the message, into a bean holding an empty data list.
     */
    private QueryDirQuotaResp getFailQueryDirQuotaResp(String dir, HttpServletRequest request,
                                                       HttpServletResponse response,
                                                       DtreeQuotaResponse quotaResponse, String errorCode) {
        QueryDirQuotaResp queryDirQuotaResp = new QueryDirQuotaResp();
        List<DirQuotaInfo>  dirQuotaList = new ArrayList<DirQuotaInfo>();
        ErrorInfo error = new ErrorInfo();
        if ("1001".equals(errorCode) || UNAUTHOR_CODE.equals(errorCode)) {
            response.setStatus(Integer.parseInt(UNAUTHOR_CODE));
            try {
                response.getOutputStream().close();
            } catch (IOException e) {
                logger.error("Authentication is failed 401, an exception occured while try to close output stream");
            }
            logger.error("[{}][{}]  Authentication is failed", request.getRemoteHost(), request.getHeader("Admin"));
        } else {
            error.setCode(errorCode);
            error.setMessage(quotaResponse.getError().getDescription());
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            logger.error("[{}][{}]  Query {} quota is failed,the code is {} and the description is {} and " +
                            "the suggestion is {}", new Object[]{request.getRemoteHost(), request.getHeader("Admin"), dir,
                            quotaResponse.getError().getCode(), quotaResponse.getError().getDescription(),
                            quotaResponse.getError().getSuggestion()});
        }
        return queryDirQuotaResp;
    }

    /**
     * Unlike the quota overload, only "401" triggers the HTTP 401 path here; a namespace code of
     * 1001 is returned as an ordinary error in the bean.
     */
    private QueryDirQuotaResp getFailQueryDirQuotaResp(String dir, HttpServletRequest request,
                                                       HttpServletResponse response,
                                                       NamespaceQueryResponse namespaceQueryResponse) {
        QueryDirQuotaResp queryDirQuotaResp = new QueryDirQuotaResp();
        List<DirQuotaInfo>  dirQuotaList = new ArrayList<DirQuotaInfo>();
        ErrorInfo error = new ErrorInfo();
        if (UNAUTHOR_CODE.equals(namespaceQueryResponse.getError().getCode())) {
            response.setStatus(Integer.parseInt(UNAUTHOR_CODE));
            try {
                response.getOutputStream().close();
            } catch (IOException e) {
                logger.error("Authentication is failed 401, an exception occured while try to close output stream");
            }
            logger.error("[{}][{}]  Authentication is failed", request.getRemoteHost(), request.getHeader("Admin"));
        } else {
            error.setCode(namespaceQueryResponse.getError().getCode());
            error.setMessage(namespaceQueryResponse.getError().getDescription());
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            logger.error("[{}][{}]  Query {} quota is failed,the code is {} and the description is {} and" +
                            " the suggestion is {}", new Object[]{request.getRemoteHost(), request.getHeader("Admin"),
                            dir, namespaceQueryResponse.getError().getCode(),
                            namespaceQueryResponse.getError().getDescription(),
                            namespaceQueryResponse.getError().getSuggestion()});
        }
        return queryDirQuotaResp;
    }

    /**
     * Builds the success answer in the bean passed in, with exactly two entries: quotatype "1" for
     * capacity, from hardQuota and spaceUsed, and quotatype "2" for file count, from fileHardQuota
     * and fileUsed. An entry is monitored when its hard limit is set. Example: hardQuota
     * "1073741824" with spaceUsed "" gives monitor "true", type "1", used "0"; a hard limit equal
     * to the no-limit marker gives monitor "false" and used "0" whatever the backend reports.
     */
    private QueryDirQuotaResp getQueryDirQuotaResp(String dir, HttpServletRequest request,
                                                   QueryDirQuotaResp queryDirQuotaResp, DtreeQuotaBean quotaInfo) {
        ErrorInfo error = new ErrorInfo();

        List<DirQuotaInfo>  dirQuotaList = new ArrayList<DirQuotaInfo>();
        DirQuotaInfo quotaCapacityInfo = new DirQuotaInfo();
        DirQuotaInfo quotaFileInfo = new DirQuotaInfo();
        // 18446744073709551615 means no hard quota is set
        if (!"18446744073709551615".equals(quotaInfo.getHardQuota())) {
            quotaCapacityInfo.setMonitor("true");
            quotaCapacityInfo.setQuotatype("1");
            // An empty or null usage value from the backend is reported as "0" so callers always
            // receive a number string.
            if (StringUtils.isEmpty(quotaInfo.getSpaceUsed())) {
                quotaCapacityInfo.setUsedcapacity("0");
            } else {
                quotaCapacityInfo.setUsedcapacity(quotaInfo.getSpaceUsed());
            }
        } else {
            quotaCapacityInfo.setMonitor("false");
            quotaCapacityInfo.setQuotatype("1");
            quotaCapacityInfo.setUsedcapacity("0");
        }
        if (!"18446744073709551615".equals(quotaInfo.getFileHardQuota())) {
            quotaFileInfo.setMonitor("true");
            quotaFileInfo.setQuotatype("2");
            quotaFileInfo.setUsedcapacity(quotaInfo.getFileUsed());
            if (StringUtils.isEmpty(quotaInfo.getFileUsed())) {
                quotaFileInfo.setUsedcapacity("0");
            } else {
                quotaFileInfo.setUsedcapacity(quotaInfo.getFileUsed());
            }
        } else {
            quotaFileInfo.setMonitor("false");
            quotaFileInfo.setQuotatype("2");
            quotaFileInfo.setUsedcapacity("0");
        }

        // Capacity is always added first and file count second, so clients can rely on this
        // position order.
        dirQuotaList.add(quotaCapacityInfo);
        dirQuotaList.add(quotaFileInfo);

        error.setCode(SUCESS);
        error.setMessage("Discover directory " + dir + " quotas success");

        queryDirQuotaResp.setData(dirQuotaList);
        queryDirQuotaResp.setError(error);
        logger.info("[{}][{}]End method queryDirQuota() and the dir={}", new Object[]{request.getRemoteHost(), request.getHeader("Admin"), dir});
        return queryDirQuotaResp;
    }

    /**
     * Returns null when all checks pass, otherwise a bean with code quota_0011 and an empty data
     * list. Checks run in order: blank credentials, empty dir, dir format via ParamUtil.checkDir,
     * then a non-empty dtree name, and only the first failure is reported. It writes into the
     * caller's error object rather than a new one.
     */
    private QueryDirQuotaResp checkQueryDirQuotaParam(String dir, ErrorInfo error, String userName, String passWord) {
        QueryDirQuotaResp queryDirQuotaResp = new QueryDirQuotaResp();
        List<DirQuotaInfo>  dirQuotaList = new ArrayList<DirQuotaInfo>();
        // isAnyBlank treats null, empty and whitespace-only values as missing, so a request
        // without either header stops here.
        if (StringUtils.isAnyBlank(userName, passWord)) {
            logger.error("username or password is not correct.");
            error.setCode("quota_0011");
            error.setMessage("Username or password is not correct.");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            return queryDirQuotaResp;
        }
        if (StringUtils.isEmpty(dir)) {
            logger.error("Query quota is failed,directory can not be empty");
            error.setCode("quota_0011");
            error.setMessage("Directory can not be empty");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            return queryDirQuotaResp;
        }
        if (!ParamUtil.checkDir(dir)) {
            logger.error("Query quota is failed,directory param error");
            error.setCode("quota_0011");
            error.setMessage("Directory param error");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            return queryDirQuotaResp;
        }
        String dtreeName = AgentUtils.convertDir2Dtree(dir);
        if (StringUtils.isEmpty(dtreeName)) {
            logger.error("Query quota is failed,directory param error");
            error.setCode("quota_0011");
            error.setMessage("Directory param error");
            queryDirQuotaResp.setData(dirQuotaList);
            queryDirQuotaResp.setError(error);
            return queryDirQuotaResp;
        }
        return null;
    }

    /**
     * On failure the JSON error is already written and the output stream closed by
     * outErrorToResponse, so the caller must return without writing anything further. Both
     * failures use code quota_0003, differing only in the field names and message.
     */
    private boolean checkSetDirQuotas(List<QuotaRequestInfo> requestBody, HttpServletRequest request,
                                      HttpServletResponse response) throws IOException {
        String userName = request.getHeader("Admin");
        String password = request.getHeader("Password");
        List<ErrorData> errors = new ArrayList<>();
        if (StringUtils.isAnyBlank(userName, password)) {
            logger.error("{}Please check the data sent by the client,Admin\u3001Password is empty",
                    LogUtil.getLogPrefix(request));
            errors.add(new ErrorData(
                    "quota_0003",
                    "Admin,Password",
                    "username or password is empty"));
            outErrorToResponse(errors, response, request);
            return false;
        }

        if (CollectionUtils.isEmpty(requestBody)) {
            logger.info("{} quota config param is empty.", LogUtil.getLogPrefix(request));
            errors.add(new ErrorData(
                    "quota_0003",
                    "dir,quota,warning_percent",
                    "Directory, quota or threshold percentage is empty"));
            outErrorToResponse(errors, response, request);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the query has no error or code "0", non-null data and a non-empty id,
     * which the caller relies on when it reads the namespace id straight after. A 401 code becomes
     * an ErrorData with code 401, which outErrorToResponse turns into an HTTP 401 with no body;
     * other codes are sent as a 400 with the backend description.
     */
    private boolean checkNamespaceExist(HttpServletRequest request, HttpServletResponse response,
                                        NamespaceQueryResponse namespaceQueryResponse, String nameSpace)
            throws IOException
    {
        List<ErrorData> errors = new ArrayList<ErrorData>();
        if (namespaceQueryResponse.getError() != null && !SUCESS.equals(namespaceQueryResponse.getError().getCode())) {
            if (UNAUTHOR_CODE.equals(namespaceQueryResponse.getError().getCode())) {
                errors.add(new ErrorData(UNAUTHOR_CODE, null, "Not authorize!"));
            } else {
                errors.add(new ErrorData(namespaceQueryResponse.getError().getCode(), null,
                        namespaceQueryResponse.getError().getDescription()));
            }
            outErrorToResponse(errors, response, request);
            return false;
        }
        if (namespaceQueryResponse.getData() == null) {
            logger.info("{} the namespace is not exist. name:{}", LogUtil.getLogPrefix(request), nameSpace);
            errors.add(new ErrorData("quota_0011",
                    "namespace", "the namespace is not exist."));
            outErrorToResponse(errors, response, request);
            return false;
        }

        String nameSpaceId = namespaceQueryResponse.getData().getId();
        if (StringUtils.isEmpty(nameSpaceId)) {
            logger.info("{} the namespace is not exist. name:{}", LogUtil.getLogPrefix(request), nameSpace);
            errors.add(new ErrorData("quota_0011",
                    "namespace", "the namespace is not exist."));
            outErrorToResponse(errors, response, request);
            return false;
        }
        return true;
    }

    /**
     * The response is written directly through outErrorToResponse rather than returned. Errors for
     * individual directories do not stop the loop; they accumulate and are sent together at the
     * end, so one bad entry still lets the others be applied.
     */
    @ResponseBody
    @RequestMapping(value = "",method = RequestMethod.PUT)
    public void manageSetDirectoryQuotas(@RequestBody List<QuotaRequestInfo> requestBody,
                                         HttpServletRequest request,
                                         HttpServletResponse response) throws IOException {
        logger.info("{}Enter into method manageSetDirectoryQuotas()", LogUtil.getLogPrefix(request));
        // Shared by every step below and by the helper methods, which append to it; its first
        // entry later decides the HTTP status.
        List<ErrorData>  errors = new ArrayList<ErrorData>();
        String userName = request.getHeader("Admin");
        String password = request.getHeader("Password");

        // 入参校验
        if (!checkSetDirQuotas(requestBody, request, response)) {
            return;
        }

        // 获取配置文件中的nameSpace
        String nameSpace = PropertiesUtils.getProperty("namespace");
        NamespaceQueryResponse namespaceQueryResponse = QuotaService.queryNameSpace(nameSpace, userName, password);
        // Same session-expiry handling as the GET path: drop the session, regenerate a token, and
        // query the namespace once more; token failure ends the request with a 401.
        if (namespaceQueryResponse.getError() != null 
                && "1077949058".equals(namespaceQueryResponse.getError().getCode())) {
            SystemTokenManager.deleteSession();
            try {
                SystemTokenManager.generateToken(userName, password);
            } catch (Exception e) {
                logger.error("{}Authentication is failed", LogUtil.getLogPrefix(request));
                errors.add(new ErrorData(UNAUTHOR_CODE, null, "Not authorize!"));
                outErrorToResponse(errors, response, request);
                return;
            }
            namespaceQueryResponse = QuotaService.queryNameSpace(nameSpace, userName, password);
        }
        // The error response has already been written by checkNamespaceExist; the session is
        // dropped only on this failure path and not after the loop.
        if (!checkNamespaceExist(request, response, namespaceQueryResponse, nameSpace)) {
            SystemTokenManager.deleteSession();
            return;
        }
        // Data and id are known to be present because checkNamespaceExist returned true.
        String nameSpaceId = namespaceQueryResponse.getData().getId();

        //存放已校验过的dtree
        Set<String> dtreeSet = new HashSet<String>();
        for (QuotaRequestInfo quotaRequestInfo : requestBody) {
            // checkQuotaInfo returns true when the item is invalid, having already recorded one
            // error for it.
            if (checkQuotaInfo(errors, quotaRequestInfo)) continue;
            String dtreeName = AgentUtils.convertDir2Dtree(quotaRequestInfo.getDir());
            // A dir that passes validation but yields no dtree name is reported with code
            // 1097334786.
            if(StringUtils.isEmpty(dtreeName)) {
                errors.add(new ErrorData(
                        "1097334786",
                        "dir",
                        "dtree format illegal"));
                continue;
            }

            // Only the first valid item for a given dtree is applied; later items mapping to the
            // same dtree are skipped with a log line and add no error. A dtree is recorded only
            // after its item passes validation, so an invalid first item does not block a later
            // valid one.
            if(dtreeSet.contains(dtreeName)){
                logger.error("{} the dtree is duplicated. name is:{}", LogUtil.getLogPrefix(request), dtreeName);
                continue;
            }else{
                dtreeSet.add(dtreeName);
            }

            // 根据$Namespace ID$与$Dtree路径$ 来 查询某个dtree信息
            DtreeResponse dtreeResponse = getDtreeResponse(request, userName, password, errors, nameSpaceId, dtreeName);
            // A null result means the dtree was not found, and getDtreeResponse has already
            // recorded the error.
            if (dtreeResponse == null) {
                continue;
            }
            String dtreeId = dtreeResponse.getData().getId();
            // 根据$Dtree ID$ 查询quota信息
            DtreeQuotaResponse quotaResponse = QuotaService.queryDtreeQuota(dtreeId,userName, password);
            // A null quota response is recorded as code 1800000021 and the loop moves on to the
            // next item.
            if (quotaResponse == null) {
                errors.add(new ErrorData(
                        "1800000021",
                        "dir",
                        "quota query error"));
                logger.info("{}Directory {} does not have quota", LogUtil.getLogPrefix(request), dtreeName);
                continue;
            }

            String errorCode = quotaResponse.getError().getCode();
            // Any non-"0" quota query code is recorded by getSetDirError, which maps auth codes to
            // 1001.
            if (!SUCESS.equals(errorCode)) {
                getSetDirError(request, errors, dtreeName, quotaResponse, errorCode);
                continue;
            }

            // An existing quota record means update, otherwise create. Either helper returns true
            // only on a 401, which breaks out of the loop and leaves the remaining items
            // unprocessed.
            if (!CollectionUtils.isEmpty(quotaResponse.getResultList())) {
                // 存在Quota：更新操作
                if (modifyQuotaInner(request, errors, quotaRequestInfo, quotaResponse, dtreeName)) break;
            } else {
                // 不存在Quota: 创建操作
                if (createQuotaInner(quotaRequestInfo, dtreeId, request, errors, dtreeName)) break;
            }
        }
        // Always reached after the loop, so the client gets a 400 with the error list, a 401, or
        // an empty 200 when no errors were recorded.
        outErrorToResponse(errors, response, request);
        logger.info("[{}][{}]  End method manageSetDirectoryQuotas()", request.getRemoteHost(),
                request.getHeader("Admin"));
    }

    /**
     * Returns true only when the backend answers 401, telling the caller to stop the loop. Any
     * other failure code is recorded with the dtree name appended to its description and returns
     * false. A null result from createNewQuota records nothing and also returns false.
     */
    private boolean createQuotaInner(QuotaRequestInfo quotaRequestInfo,
                                     String dtreeId,
                                     HttpServletRequest request,
                                     List<ErrorData> errors,
                                     String dtreeName) {
        String userName = request.getHeader("Admin");
        String password = request.getHeader("Password");
        ErrorCode errorInfo;
        errorInfo = QuotaService.createNewQuota(quotaRequestInfo,dtreeId,userName,password);
        if(null != errorInfo && SUCESS.equals(errorInfo.getCode())){
            logger.info("[{}][{}]  Create new quato {} success", new Object[]{request.getRemoteHost(),
                    request.getHeader("Admin"), quotaRequestInfo});
        }else{
            if(null != errorInfo){
                if (UNAUTHOR_CODE.equals(errorInfo.getCode())) {
                    errors.add(new ErrorData(UNAUTHOR_CODE, null, "Not authorize!"));
                    return true;
                }
                errors.add(new ErrorData(errorInfo.getCode(),
                        null, errorInfo.getDescription() + " dtree is: " + dtreeName));
                logger.error("[{}][{}]  CreateNewQuota error ={}", new Object[]{request.getRemoteHost(),
                        request.getHeader("Admin"), errorInfo.getDescription()});
            }
        }
        return false;
    }

    /**
     * Returns null, after recording an error, when the response, its data or its id is missing.
     * The default code 1800000021 is replaced by the backend code when the response carries a
     * non-"0" error.
     */
    private DtreeResponse getDtreeResponse(HttpServletRequest request, String userName, String password,
                                           List<ErrorData> errors, String nameSpaceId, String dtreeName) {
        DtreeResponse dtreeResponse = QuotaService.queryDtreeByName(nameSpaceId, dtreeName, userName, password);
        if (dtreeResponse == null || dtreeResponse.getData() == null || StringUtils.isEmpty(dtreeResponse.getData().getId())) {
            logger.info("{}the dtree is not exist. name:{}", LogUtil.getLogPrefix(request), dtreeName);
            String errorCode = "1800000021";
            if (dtreeResponse != null && dtreeResponse.getError() != null && !SUCESS.equals(dtreeResponse.getError().getCode())) {
                errorCode = dtreeResponse.getError().getCode();
            }
            errors.add(new ErrorData(
                    errorCode,
                    "dir",
                    "dtree is not exist"));
            return null;
        }
        return dtreeResponse;
    }

    /**
     * Returns true on the first failed check, so each invalid item contributes exactly one error.
     * Checks run in order: required fields (quota_0003), quota format (quota_0002), threshold
     * percentage format (quota_0001), then dir format (quota_0011).
     */
    private boolean checkQuotaInfo(List<ErrorData> errors,
                                   QuotaRequestInfo quotaRequestInfo) {
        if(!ParamUtil.cheackQuatoParameter(quotaRequestInfo.getDir(),quotaRequestInfo.getQuota(),quotaRequestInfo.getWarningPercent())) {
            errors.add(new ErrorData(
                    "quota_0003",
                    "dir,quota,warning_percent",
                    "Directory, quota or threshold percentage is empty"));
            return true;
        }
        if(!ParamUtil.quatoValidate(quotaRequestInfo.getQuota())) {
            errors.add(new ErrorData(
                    "quota_0002",
                    "quota",
                    "Quota format illegal"));
            return true;
        }
        if(!ParamUtil.percentValidate(quotaRequestInfo.getWarningPercent())) {
            errors.add(new ErrorData(
                    "quota_0001",
                    "warning_percent",
                    "Threshold percentage format illegal"));
            return true;
        }
        if (!ParamUtil.checkDir(quotaRequestInfo.getDir())) {
            errors.add(new ErrorData(
                    "quota_0011",
                    "dir",
                    "Dir format illegal"));
            return true;
        }
        return false;
    }

    /**
     * Updates the quota identified by the first record of the query result. Its return value
     * follows the same rule as createQuotaInner: true only on 401, to stop the loop, and false
     * after recording any other failure.
     */
    private boolean modifyQuotaInner(HttpServletRequest request, List<ErrorData> errors,
                                     QuotaRequestInfo quotaRequestInfo, DtreeQuotaResponse quotaResponse,
                                     String dtreeName) {
        DtreeQuotaBean dtreeQuotaBean = quotaResponse.getResultList().get(0);
        String id = dtreeQuotaBean.getId();
        String userName = request.getHeader("Admin");
        String password = request.getHeader("Password");
        ErrorCode errorInfo;
        errorInfo = QuotaService.updateQuatoSet(id,quotaRequestInfo,userName,password);
        if(null != errorInfo && SUCESS.equals(errorInfo.getCode())){
            logger.info("[{}][{}]  Update quato set {} success", new Object[]{request.getRemoteHost(),
                    request.getHeader("Admin"), quotaRequestInfo});
        }else{
            if(null != errorInfo){
                if (UNAUTHOR_CODE.equals(errorInfo.getCode())) {
                    errors.add(new ErrorData(UNAUTHOR_CODE, null, "Not authorize!"));
                    return true;
                }
                errors.add(new ErrorData(errorInfo.getCode(),
                        null, errorInfo.getDescription() + " dtree is: " + dtreeName));
                logger.error("[{}][{}]  UpdateQuatoSet error ={}", new Object[]{request.getRemoteHost(),
                        request.getHeader("Admin"), errorInfo.getDescription()});
            }
        }
        return false;
    }

    private void getSetDirError(HttpServletRequest request, List<ErrorData> errors,
                                String dtreeName, DtreeQuotaResponse quotaResponse, String errorCode) {
        // Both 1001 and 401 are recorded as 1001, which outErrorToResponse maps to an HTTP 401
        // when that entry comes first.
        if ("1001".equals(errorCode) || UNAUTHOR_CODE.equals(errorCode)) {
            errors.add(new ErrorData("1001",
                    null, "The administrator account name and password of cluster is wrong"));
            logger.error("[{}][{}]  Authentication is failed", request.getRemoteHost(),
                    request.getHeader("Admin"));
        } else {
            // For other codes the recorded entry carries no code, field or message; the backend
            // code, description and suggestion go only to the log.
            errors.add(new ErrorData(null, null, null));
            logger.error("[{}][{}]  Query {} quota is failed,the code is {} and the description is " +
                            "{} and the suggestion is {}", new Object[]{request.getRemoteHost(),
                            request.getHeader("Admin"),
                            dtreeName, quotaResponse.getError().getCode(),
                            quotaResponse.getError().getDescription(), quotaResponse.getError().getSuggestion()});
        }
    }

    /**
     * The HTTP status depends only on the first error. Code 1001 or 401 gives HTTP 401 with no
     * body, any other code gives 400 with the whole ErrorInfos object as UTF-8 JSON, and an empty
     * list leaves the default status with an empty body. Example: errors [quota_0002, 401] produce
     * a 400 listing both entries, because the first entry is not an auth code.
     */
    private void outErrorToResponse(List<ErrorData> errors, HttpServletResponse response,
                                    HttpServletRequest request) throws IOException {
        logger.info("{}Enter into method outErrorToResponse()", LogUtil.getLogPrefix(request));
        ErrorInfos errorInfos = new ErrorInfos();
        errorInfos.setErrors(errors);
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        if (!errors.isEmpty()) {
            if ("1001".equals(errors.get(0).getCode())
                    || UNAUTHOR_CODE.equals(errors.get(0).getCode())) {
                response.setStatus(Integer.parseInt(UNAUTHOR_CODE));
            } else {
                logger.info("{}Quota set error is ={}", LogUtil.getLogPrefix(request),
                        JsonUtils.toJson(errorInfos));
                response.setStatus(400);
                out.write(JsonUtils.toJson(errorInfos).getBytes(StandardCharsets.UTF_8));
            }
        }else{
            logger.info("{}HTTP/1.1 200 OK",LogUtil.getLogPrefix(request));
        }
        // The stream is closed on every path, so nothing can be written to the response after this
        // call.
        out.close();
        logger.info("{}End method outErrorToResponse()", LogUtil.getLogPrefix(request));
    }

}
