/*
 * Reports the details of one subspace: its mount path, share name, CIFS user group and used space.
 * subSpaceQuery loads the share configuration by numeric id from ConfigService. For CIFS shares,
 * cifsUserGroupNameQuery then finds the group granted access on the share, and quotaQuery fills in
 * the used space from the storage quota API. Both helpers write into the same
 * SubSpaceQueryResponse, which subSpaceQuery returns with code 200.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.Params;
import com.huawei.rest.model.SystemShareConfig;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.resp.SubSpaceQueryResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.SubSpaceQueryService;
import com.huawei.rest.util.StringUtils;
import com.huawei.rest.util.VerifyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSpaceQueryServiceImpl implements SubSpaceQueryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubSpaceQueryServiceImpl.class);
    @Autowired
    private ConfigService configService;
    @Autowired
    private StorageRestService storageRestService;

    @Override
    public CommonResponse subSpaceQuery(String subspaceid) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[SubSpace] Request subspaceID " + subspaceid);
        }
        if (StringUtils.isBlank(subspaceid)) {
            LOGGER.error("[SubSpace] Param id is empty.");
            throw new RestException("Param id is empty.");
        }

        // The id must parse as an int. A non-numeric id such as "abc" throws NumberFormatException
        // from parseInt instead of a RestException.
        SystemShareConfig systemShareConfig = configService.getSystemShareConfigById(Integer.parseInt(subspaceid));
        SubSpaceQueryResponse response = new SubSpaceQueryResponse();
        response.setSubSpaceID(subspaceid);

        // An unknown id is reported with code 108023.
        if (systemShareConfig == null) {
            LOGGER.error("[SubSpace] system share config does not exist.");
            throw new RestException("108023", "subspace does not exist.");
        }
        response.setMountPath(systemShareConfig.getMntDir());
        response.setShareName(systemShareConfig.getShareName());

        // 共享协议类型 1=CIFS
        if (systemShareConfig.getShareType().equals("1")) {
            cifsUserGroupNameQuery(response, subspaceid);
        }
        // Used space is filled in for every share type, whether or not the share is CIFS.
        quotaQuery(response, subspaceid);
        response.setCode("200");
        return response;
    }

    /**
     * Leaves the group name unset when the file system has no CIFS share, when the share has no
     * auth clients, or when no client name starts with @.
     */
    private void cifsUserGroupNameQuery(SubSpaceQueryResponse response, String subspaceid) {
        String cifsId;
        JSONObject cifsJsonObject = storageRestService.get("/api/v2/file_service/cifs_share_list",
                Params.create().param("account_id", "0").param("range", "{\"offset\":0,\"limit\":100}").param("filter",
                        "[{\"file_system_id\":\"" + subspaceid + "\"}]"));
        VerifyUtil.responseCheck(cifsJsonObject);
        JSONArray cifsJsonArray = cifsJsonObject.getJSONArray("data");
        if (cifsJsonArray == null || cifsJsonArray.size() <= 0) {
            return;
        }
        // Only the first CIFS share of the file system is considered, and its id becomes the
        // share_id filter of the next query.
        cifsId = cifsJsonArray.getJSONObject(0).getString("id");

        JSONObject shareUsers = storageRestService.get("/api/v2/file_service/cifs_share_auth_client_list",
                Params.create().param("account_id", "0").param("range", "{\"offset\":0,\"limit\":100}").param("filter",
                        "[{\"share_id\":\"" + cifsId + "\"}]"));
        VerifyUtil.responseCheck(shareUsers);
        JSONArray shareUsersArray = shareUsers.getJSONArray("data");
        if (shareUsersArray == null || shareUsersArray.size() == 0) {
            return;
        }
        //group name 以字符@开头
        for (int i = 0; i < shareUsersArray.size(); i++) {
            JSONObject json = shareUsersArray.getJSONObject(i);
            if (json.getString("name").startsWith("@")) {
                // The leading @ is stripped, so @staff yields staff; the first such entry wins and
                // any later ones are ignored.
                response.setCifsUserGroupName(json.getString("name").substring(1));
                return;
            }
        }
    }

    /**
     * Reads the first quota entry for the file system, sending the query parameters exactly as
     * given, and stores its space_used rounded to two decimals.
     */
    private void quotaQuery(SubSpaceQueryResponse response, String subspaceid) {
        JSONObject fsQuota = storageRestService.get("/api/v2/converged_service/quota",
                Params.create().param("account_id", "0").param("parent_type", "40").param("parent_id", subspaceid)
                        .param("query_type", "2").param("space_unit_type", "2")
                        .param("range", "{\"offset\":0,\"limit\":100}"));
        VerifyUtil.responseCheck(fsQuota);
        JSONArray fsQuotaArray = fsQuota.getJSONArray("data");
        // With no quota entry, the used space reads 0.00 and the query does not fail.
        if (fsQuotaArray == null || fsQuotaArray.size() == 0) {
            LOGGER.error("[SubSpace] quota Object does not exist.");
            response.setUsedSpace("0.00");
        } else {
            double value = Double.parseDouble(fsQuotaArray.getJSONObject(0).getString("space_used"));
            // For example, a space_used of 1536.456 becomes 1536.46.
            response.setUsedSpace(String.format("%.2f", value));
        }
    }
}
