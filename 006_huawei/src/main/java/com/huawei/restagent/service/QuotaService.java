/*
 * Wraps the storage REST API for namespaces, dtrees and filesystem quotas in static methods, each
 * building a request that carries the caller's user name and password and sending it through the
 * SendRestMessage singleton. Query methods mark the request as bodiless and encode their filters
 * into the URI with AgentUtils.constructQueryUri, while create and update methods send the
 * settings as a request body. Ids chain between calls: the dtree methods send a namespace id as
 * file_system_id, and the quota methods send a dtree id as the quota's parent_id. No state is
 * shared apart from the static logger.
 */
package com.huawei.restagent.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.restagent.bean.CommonRequest;
import com.huawei.restagent.bean.ErrorCode;
import com.huawei.restagent.bean.QuotaRequestInfo;
import com.huawei.restagent.bean.request.QuotaCreateRequest;
import com.huawei.restagent.bean.request.QuotaUpdateRequest;
import com.huawei.restagent.bean.response.DtreeQuotaResponse;
import com.huawei.restagent.bean.response.DtreeResponse;
import com.huawei.restagent.bean.response.NamespaceQueryResponse;
import com.huawei.restagent.communication.SendRestMessage;
import com.huawei.restagent.directoryquotaset.QuotaEnum;
import com.huawei.restagent.utils.AgentUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuotaService {
    /**
     * Static and shared by every method, since the class holds no instance state.
     */
    private static final Logger logger = LoggerFactory.getLogger(QuotaService.class);
    /*
     *  Function Description: query namespace 
     *  inputpara: 
     * 		namespace: namespace name to query
     * return: NamespaceQueryResponse.class
     */
    public static NamespaceQueryResponse queryNameSpace(String namespace, String userName, String passWord) {
        logger.info("enter to query namespace");
        CommonRequest req = new CommonRequest("query namespace");
        req.setNameforAu(userName);
        req.setPasswordForAu(passWord);
        req.setHasBody(false);
        
        // The namespace name becomes the only filter in the query string, so the response may
        // describe any namespace with that name.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("name", namespace);
        String uri = AgentUtils.constructQueryUri("/api/v2/converged_service/namespaces", paramMap);
        NamespaceQueryResponse resp = SendRestMessage.getInstance().get(uri, req, NamespaceQueryResponse.class);
        logger.info("exit to query namespace");
        return resp;
    }
    
    /*
     *  Function Description: query dtree
     *  inputpara: 
     *      namespaceId: the id of corresponding namespace
     *      dtreeName: the name of dtree
     * return: DtreeResponse.class
     */
    public static DtreeResponse queryDtreeByName(String namespaceId, String dtreeName, String userName, String passWord) {
        logger.info("enter to query dtree");
        // A null namespace id returns null before any request is built or sent, so callers must
        // check for null as well as for an error in the response.
        if (namespaceId == null) {
            return null;
        }
        
        CommonRequest req = new CommonRequest("fsquota");
        req.setNameforAu(userName);
        req.setPasswordForAu(passWord);
        req.setHasBody(false);
        // Both the dtree name and the owning namespace id (sent as file_system_id) go into the
        // query string, so a dtree of the same name in another file system is not matched.
        JSONObject dtreeJson = new JSONObject();
        dtreeJson.put("name", dtreeName);
        dtreeJson.put("file_system_id", namespaceId);
        
        String uri = AgentUtils.constructQueryUri("/api/v2/file_service/dtrees", dtreeJson);
        DtreeResponse resp = SendRestMessage.getInstance().get(uri, req, DtreeResponse.class);
        logger.info("exit to query dtree");
        return resp;
    }
    
    /*
     *  Function Description: create dtree
     *  inputpara: 
     *      namespaceId: the id of corresponding namespace
     *      dtreeName: the name of dtree
     * return: DtreeResponse.class
     */
    public static DtreeResponse createDtree(String namespaceId, String dtreeName, String userName, String passWord) {
        logger.info("enter to create dtree");
        if (namespaceId == null) {
            return null;
        }
        
        CommonRequest req = new CommonRequest("create dtree");
        req.setNameforAu(userName);
        req.setPasswordForAu(passWord);
        // The new dtree is placed directly under the root "/" of the file system, with UNIX
        // permission 750 and the UNIX security style; only the name and file system change per
        // call.
        JSONObject reqJson = new JSONObject();
        reqJson.put("name", dtreeName);
        reqJson.put("file_system_id", namespaceId);
        reqJson.put("parent_dir", "/");
        reqJson.put("unix_permission", "750");
        reqJson.put("security_style", QuotaEnum.SecurityModeEnum.UNIX.getValue());
        req.setReqBody(reqJson.toString());
        
        logger.info("exit to create dtree");
        DtreeResponse resp = SendRestMessage.getInstance().post("/api/v2/file_service/dtrees", req, DtreeResponse.class);
        logger.info("exit to create dtree");
        return resp;
    }
    
    /*
     *  Function Description: query dtree quota 
     *  inputpara: 
     *      dtreeid: the id of corresponding dtree to create/update quota
     * return: DtreeQuotaResponse.class
     */
    public static DtreeQuotaResponse queryDtreeQuota(String dtreeid, String userName, String passWord) {
        logger.info("enter to query quota");
        CommonRequest req = new CommonRequest("fsquota");
        req.setNameforAu(userName);
        req.setPasswordForAu(passWord);
        req.setHasBody(false);
        Map<String, Object> paramMap = new HashMap<>();
        // The pair parent_type 16445 and parent_id set to the dtree id limits the query to quotas
        // on that dtree; createNewQuota sends the same parent type when it creates a quota.
        paramMap.put("parent_type", 16445);
        paramMap.put("parent_id", dtreeid);
        // Space values in this query are requested in MB, while updateQuatoSet and createNewQuota
        // send their limits in GB, so compare results only after converting units.
        paramMap.put("space_unit_type", QuotaEnum.QuotaCapacityTypeEnum.MB.getValue());
        paramMap.put("query_type", 2);
        // request at most 100 quota entries, starting at offset 0
        JSONObject rangeJson = new JSONObject();
        rangeJson.put("offset", 0);
        rangeJson.put("limit", 100);
        // The range goes into the URI as one JSON string, for example {"offset":0,"limit":100}, so
        // at most 100 quotas come back and any beyond that are not read.
        paramMap.put("range", rangeJson.toJSONString());
        
        String uri = AgentUtils.constructQueryUri("/api/v2/file_service/fs_quota", paramMap);
        DtreeQuotaResponse resp = SendRestMessage.getInstance().get(uri, req, DtreeQuotaResponse.class);
        logger.info("exit to query quota");
        return resp;
    }
    
    /*
     *  Function Description: update quota 
     *  inputpara: 
     *      id: the id of the quota to update
     *      info: the corresponding quota info to update
     * return: ErrorCode of the response
     */
    public static ErrorCode updateQuatoSet(String id, QuotaRequestInfo info, String userName, String passWord) {
        logger.info("enter to update quota");
        QuotaUpdateRequest req = new QuotaUpdateRequest("updateQuatoSet");
        req.setNameforAu(userName);
        req.setPasswordForAu(passWord);
        req.setId(id);
        
        // The hard limit is the requested quota, and the advisory limit is derived from the
        // warning percent and that quota by AgentUtils.getAdviseLimit; the soft limit and its
        // grace time are both set to zero.
        req.setHardQuota(info.getQuota());
        req.setAdvisoryQuota(AgentUtils.getAdviseLimit(info.getWarningPercent(), info.getQuota()));
        req.setSoftQuota("0");
        req.setSoftGraceTime((long)0);
        // The GB unit applies to the hard and advisory values above, so info.getQuota() must
        // already be in GB.
        req.setUnitType(QuotaEnum.QuotaCapacityTypeEnum.GB.getValue());
        req.setHasBody(true);
        DtreeQuotaResponse resp = SendRestMessage.getInstance().put("/api/v2/file_service/fs_quota", req, DtreeQuotaResponse.class);
        // Only the error part of the PUT response is returned; any quota data in the body is
        // dropped.
        ErrorCode outInfo = resp.getError();
        logger.info("exit to update quota");
        return outInfo;
    }
    
    /*
     *  Function Description: create quota 
     *  inputpara: 
     *      info: set the corresponding quota info for quota
     *      dtreeId: the id of the dtree to create quota for
     * return: ErrorCode of the response
     */
    public static ErrorCode createNewQuota(QuotaRequestInfo info, String dtreeId, String userName, String passWord) {
        logger.info("enter to create quota");
        QuotaCreateRequest req = new QuotaCreateRequest("createNewQuato");
        req.setNameforAu(userName);
        req.setPasswordForAu(passWord);
        // Parent type 16445 plus the dtree id attach the new directory quota to that dtree,
        // matching the filter queryDtreeQuota uses.
        req.setParentType("16445");
        req.setParentId(dtreeId);
        req.setQuotaType(QuotaEnum.QuotaTypeEnum.DIRECTORY_QUOTA.getValue() + "");
        
        req.setAdvisoryQuota(AgentUtils.getAdviseLimit(info.getWarningPercent(), info.getQuota()));
        req.setHardQuota(info.getQuota());
        req.setSoftQuota("0");
        req.setSoftGraceTime(0);
        req.setUnitType(QuotaEnum.QuotaCapacityTypeEnum.GB.getValue() + "");
        req.setUsrgrpType(1);
        // The quota is applied with the owner name "everyone", together with user group type 1 and
        // domain type 2.
        req.setUsrgrpOwnerName("everyone");
        req.setDomainType(2);
        req.setHasBody(true);
        // The limits are sent in GB, as in updateQuatoSet, and the caller gets back only the
        // response's error part.
        DtreeQuotaResponse resp = SendRestMessage.getInstance().post("/api/v2/file_service/fs_quota", req, DtreeQuotaResponse.class);
        ErrorCode outInfo = resp.getError();
        logger.info("exit to create quota");
        return outInfo;
    }
}
