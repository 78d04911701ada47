/*
 * Grants or revokes NFS client access to the share of one subspace on the storage system.
 * subSpaceAddPrivilege validates the request through checkParams, builds the client access name
 * from the source IP and CIDR, and finds the NFS share by file system id. It then either posts a
 * new auth client or passes the work to deleteNfsShareClient. buildFilter supplies the JSON filter
 * string for both list queries, and every storage call goes through the injected
 * StorageRestService.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.Params;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.SubSpaceAddPrivilegeRequset;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.SubSpaceAddPrivilegeService;
import com.huawei.rest.util.StringUtils;
import com.huawei.rest.util.VerifyUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSpaceAddPrivilegeServiceImpl implements SubSpaceAddPrivilegeService {

    private final static Logger LOGGER = LoggerFactory.getLogger(SubSpaceAddPrivilegeServiceImpl.class);
    @Autowired
    private StorageRestService storageRestService;

    @Override
    public CommonResponse subSpaceAddPrivilege(SubSpaceAddPrivilegeRequset requset) {
        // Validation runs first, so the later reads of CIDR and privilege see a CIDR within 0 to
        // 32 inclusive and a privilege of 0 or 1.
        checkParams(requset);
        String sourceIpName = requset.getSourceIP();

        String CIDR = String.valueOf(requset.getCIDR());
        if (sourceIpName.equals("*")) {
            sourceIpName = "*";
        } else if (!"32".equals(CIDR) && !"0".equals(CIDR)) {
            sourceIpName = sourceIpName + "/" + CIDR;
        }

        Map<String, Object> shareCondition = new LinkedHashMap<>();
        shareCondition.put("fs_id", requset.getSubSpaceID());
        // Lists NFS shares whose fs_id equals the subspace id, asking for at most the first 100
        // rows; responseCheck validates the reply before its data array is read.
        JSONObject nfsShareJsonObject = storageRestService.get("/api/v2/nas_protocol/nfs_share_list", Params.create().param("account_id", "0").param(
                "range", "{\"offset\":0,\"limit\":100}").param("filter", buildFilter(shareCondition)));
        VerifyUtil.responseCheck(nfsShareJsonObject);
        JSONArray nfsShareJsonArray = nfsShareJsonObject.getJSONArray("data");
        // An absent or empty data array means the subspace has no NFS share, which is reported
        // with code 108024.
        if (nfsShareJsonArray == null || nfsShareJsonArray.size() == 0) {
            LOGGER.error("[SubSpace] NFSshare does not exist.");
            throw new RestException("108024", "NFSshare does not exist.");
        }
        // Only the first matching share is used, and its id becomes the share_id for both the add
        // and the delete path.
        String nfsShareId = nfsShareJsonArray.getJSONObject(0).getString("id");
        String privilege = String.valueOf(requset.getPrivilege());
        // Privilege 1 adds an auth client for the access name on that share. Privilege 0, the only
        // other value checkParams lets through, removes that client.
        if ("1".equals(privilege)) {
            Map<String, Object> nfsShareClient = new HashMap<>();
            nfsShareClient.put("access_name", sourceIpName);
            nfsShareClient.put("access_value", 1);
            nfsShareClient.put("sync", 1);
            nfsShareClient.put("all_squash", 1);
            nfsShareClient.put("root_squash", 1);
            nfsShareClient.put("account_id", "0");
            nfsShareClient.put("share_id", nfsShareId);
            JSONObject nfsShareClientObject = new JSONObject(nfsShareClient);
            JSONObject response = storageRestService.post("/api/v2/nas_protocol/nfs_share_auth_client", nfsShareClientObject);
            VerifyUtil.responseCheck(response);
        } else {
            //上一步如果查到文件共享权限，access_name为启用信息。我们用access_name传回删除共享权限
            deleteNfsShareClient(nfsShareId, sourceIpName);
        }
        // Reaching this point means every storage call passed its check, because each failure
        // leaves by exception.
        CommonResponse response = new CommonResponse();
        response.setCode("200");
        return response;
    }

    /**
     * Finds the auth client by share id and access name, then deletes the first match. The access
     * name must be built the same way as when the client was added, or the lookup finds nothing
     * and the call fails with code -1.
     */
    private void deleteNfsShareClient(String nfsShareId, String sourceIpName) {
        //用nfsShareId 和 sourceIpName来查询，这2个字段应该能定位准确，如果不能附加id过滤即可。
        Map<String, Object> clientCondition = new LinkedHashMap<>();
        clientCondition.put("share_id", nfsShareId);
        clientCondition.put("access_name", sourceIpName);
        JSONObject nfsShareClientListRes = storageRestService.get("/api/v2/nas_protocol/nfs_share_auth_client_list", Params.create().param(
                "account_id", "0").param("range", "{\"offset\":0,\"limit\":100}").param("filter", buildFilter(clientCondition)));
        VerifyUtil.responseCheck(nfsShareClientListRes);
        JSONArray nfsShareClientArray = nfsShareClientListRes.getJSONArray("data");
        if (nfsShareClientArray == null || nfsShareClientArray.size() <= 0) {
            throw new RestException("-1", "NFS privilege is already deleted.");
        }
        String deleteId = nfsShareClientArray.getJSONObject(0).getString("id");
        JSONObject deleteClientRes = storageRestService.delete("/api/v2/nas_protocol/nfs_share_auth_client?id=" + deleteId + "&account_id" + "=0", null);
        // Success is judged by the result code in the delete reply being "0"; any other code
        // raises a RestException with code -1.
        if (!deleteClientRes.getJSONObject("result").getString("code").equals("0")) {
            LOGGER.error("[SubSpace] NFS share client delete fail.");
            throw new RestException("-1", "NFS privilege delete fail.");
        }
    }

    /**
     * Wraps the conditions in a one-element JSON array, so {fs_id=12} gives [{"fs_id":"12"}]. The
     * LinkedHashMap that callers pass keeps the keys in insertion order.
     */
    private static String buildFilter(Map<String, Object> conditions) {
        JSONArray filter = new JSONArray();
        filter.add(new JSONObject(conditions));
        return filter.toJSONString();
    }

    /**
     * Throws RestException on the first rule that fails: an empty request, any of the four fields
     * missing, a privilege other than 0 or 1, or a CIDR outside 0 to 32 inclusive.
     */
    private void checkParams(SubSpaceAddPrivilegeRequset requset) {
        if (VerifyUtil.isEmpty(requset)) {
            LOGGER.error("[SubSpace] requset is empty.");
            throw new RestException("Param id is empty.");
        }
        String subspaceid = requset.getSubSpaceID();
        String sourceip = requset.getSourceIP();
        String cidr = StringUtils.getNumberString(requset.getCIDR());
        String privilege = StringUtils.getNumberString(requset.getPrivilege());
        // The guard skips building the concatenated message when info logging is off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[SubSpace] Request SubspaceID : " + subspaceid + " , SourceIP: " + sourceip
                    + " , CIDR " + cidr + " , Privilege" + privilege);
        }
        if (StringUtils.hasNULLStr(subspaceid, sourceip, cidr, privilege)) {
            LOGGER.error("[SubSpace] 4 Param subspaceid, sourceip,cidr and privilege has empty.");
            throw new RestException("Param is error.");
        }
        if (!VerifyUtil.isMatchRegx(privilege, "^(0|1)$")) {
            LOGGER.error("[SubSpace] Param privilege {} is invalid", privilege);
            throw new RestException("Param privilege is invalid.");
        }

        if (requset.getCIDR() < 0 || requset.getCIDR() > 32) {
            LOGGER.error("[SubSpace] Param cir {} is invalid", requset.getCIDR());
            throw new RestException("Param cir is invalid.");
        }
    }
}
