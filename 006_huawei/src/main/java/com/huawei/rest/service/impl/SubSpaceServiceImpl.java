/*
 * Adds, resizes and deletes subspaces on a storage system through its REST API, and keeps a local
 * share record for each one in sync. Adding a subspace validates the request, then creates a
 * namespace in the first storage pool. It saves a share record keyed by the new namespace id, then
 * creates an NFS or CIFS share on that namespace. For CIFS it also binds the share to a user
 * group, then sets a directory quota and writes the quota and share ids back into the record.
 * Resizing and deleting load that record by id to find the quota and share to act on.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.SubSpaceTypeEnum;
import com.huawei.rest.model.SystemShareConfig;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.SubSpaceAddRequest;
import com.huawei.rest.model.resp.SubSpaceAddResponse;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.SubSpaceService;
import com.huawei.rest.util.VerifyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSpaceServiceImpl implements SubSpaceService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubSpaceServiceImpl.class);

    @Autowired
    private ConfigService configService;

    @Autowired
    private StorageRestService storageRestService;


    /**
     * The steps run in a fixed order because each one needs an id from the step before it. The
     * namespace response supplies the record id, and the share response supplies the share id that
     * the CIFS binding and the record update read.
     */
    @Override
    public CommonResponse addSubSpace(SubSpaceAddRequest subSpaceAddRequest) {
        // parameter check
        checkSubSpaceAddRequest(subSpaceAddRequest);

        //create namespace
        Map<String, Object> namespaceMapReq = new HashMap<>();
        namespaceMapReq.put("name", subSpaceAddRequest.getSubSpaceName());
        // Only the first pool returned by the storage system is used, so every subspace is created
        // in that pool.
        namespaceMapReq.put("storage_pool_id", queryStroagePool());
        namespaceMapReq.put("account_id", 0);
        JSONObject dtreeJsonObject = new JSONObject(namespaceMapReq);
        JSONObject namespaceResponse = storageRestService.post("/api/v2/converged_service/namespaces",
                dtreeJsonObject);
        LOGGER.info("[subspace]end create namespace, {}", namespaceResponse);
        // The response is checked before its data.id is read.
        VerifyUtil.responseCheck(namespaceResponse);

        SystemShareConfig systemShare = new SystemShareConfig();
        // This namespace id becomes the record id and the subspaceid returned to the caller.
        // modifySubSpace and deleteSubSpace later parse it back to look the record up.
        systemShare.setId(namespaceResponse.getJSONObject("data").getIntValue("id"));
        systemShare.setName(subSpaceAddRequest.getSubSpaceName());
        // The mount dir wraps the name in separators, e.g. name "data1" with separator "/" gives
        // "/data1/". That value is the share_path sent when the share is created.
        systemShare.setMntDir(File.separator + subSpaceAddRequest.getSubSpaceName() + File.separator);
        systemShare.setShareName(subSpaceAddRequest.getSubSpaceName());
        systemShare.setGroupName(subSpaceAddRequest.getCifsUserGroupName());
        Integer type = subSpaceAddRequest.getType();
        // A null type counts as MOUNT and is stored as share type "0" (NFS); any other accepted
        // type is stored as "1" (CIFS). deleteShare and setSubSpaceAddResponse branch on these two
        // strings.
        if (type == null || type.equals(SubSpaceTypeEnum.MOUNT.getValue())) {
            systemShare.setShareType("0");
        } else {
            systemShare.setShareType("1");
        }
        // The record is saved before the share exists, without a quotaId or shareId. Those two are
        // filled in only at the end of createQuotaAndUpdateDb, so a run that stops earlier leaves
        // the record without them.
        configService.saveSystemShareConfig(systemShare);

        // create share
        Map<String, Object> shareMapReq = new HashMap<>();
        shareMapReq.put("share_path", systemShare.getMntDir());
        JSONObject shareRes;
        // This uses the same type test as above. The NFS body carries only share_path, while the
        // CIFS body also needs the share name.
        if (type == null || SubSpaceTypeEnum.MOUNT.getValue().equals(type)) {
            JSONObject shareNfsJsonObject = new JSONObject(shareMapReq);
            shareRes = storageRestService.post("/api/v2/nas_protocol/nfs_share", shareNfsJsonObject);
        } else {
            shareMapReq.put("name", systemShare.getShareName());
            JSONObject shareCifsJsonObject = new JSONObject(shareMapReq);
            shareRes = storageRestService.post("/api/v2/file_service/cifs_share", shareCifsJsonObject);
        }
        LOGGER.info("[subspace]end create share, {}", shareRes);
        VerifyUtil.responseCheck(shareRes);

        // quota
        createQuotaAndUpdateDb(systemShare, shareRes, subSpaceAddRequest);

        return setSubSpaceAddResponse(systemShare);
    }

    /*
     * query stroage pool
     */
    private int queryStroagePool() {
        JSONObject pool = storageRestService.get("/dsware/service/resource/queryStoragePool");
        // Rejects a null response, a missing "storagePools" array, or an empty one.
        if (pool == null || pool.getJSONArray("storagePools") == null || pool.getJSONArray("storagePools").size() == 0) {
            LOGGER.error("[subspace]query Stroage Pool fail.");
            throw new RestException("[subspace]query Stroage Pool fail.");
        }
        JSONObject poolObj = pool.getJSONArray("storagePools").getJSONObject(0);
        if (poolObj == null) {
            LOGGER.error("[subspace]query Stroage Pool fail.");
            throw new RestException("[subspace]query Stroage Pool fail.");
        }
        LOGGER.info("[subspace] storage pool id is {}", poolObj.getIntValue("poolId"));
        // getIntValue yields 0 when "poolId" is absent, so a pool entry without an id sends pool
        // id 0 rather than failing here.
        return poolObj.getIntValue("poolId");
    }

    /**
     * For CIFS subspaces, grants the group access to the new share before creating the quota. It
     * then sets the quota on the namespace and stores the quota id and share id in the local
     * record. The share id is read from the share-creation response's data.id.
     */
    private void createQuotaAndUpdateDb(SystemShareConfig systemShare, JSONObject shareRes,
        SubSpaceAddRequest subSpaceAddRequest) {
        Integer type = subSpaceAddRequest.getType();
        if (type != null && type.equals(SubSpaceTypeEnum.CIFS.getValue())) {
            Map<String, Object> cifsShareAuthClient = new HashMap<>();
            // The group name is sent with an "@" prefix, e.g. group "staff" becomes "@staff".
            cifsShareAuthClient.put("name", "@" + subSpaceAddRequest.getCifsUserGroupName());
            cifsShareAuthClient.put("share_id", shareRes.getJSONObject("data").getString("id"));
            cifsShareAuthClient.put("domain_type", 2);
            cifsShareAuthClient.put("account_id", "0");
            cifsShareAuthClient.put("permission", 1);
            JSONObject cifsObject =new JSONObject(cifsShareAuthClient);
            LOGGER.info("[subspace]start bind cifsShare to cifsGroup, {}", cifsObject);
            JSONObject cifsGroupRes = storageRestService.post("/api/v2/file_service/cifs_share_auth_client", cifsObject);
            LOGGER.info("[subspace]end bind cifsShare to cifsGroup, {}", cifsGroupRes);
            VerifyUtil.responseCheck(cifsGroupRes);
        }
        Map<String, Object> quotaMapReq = new HashMap<>();
        quotaMapReq.put("parent_type", 40);
        // The quota's parent is the namespace created in addSubSpace, which is identified by the
        // same id as the record.
        quotaMapReq.put("parent_id", systemShare.getId());
        quotaMapReq.put("quota_type", 1);
        quotaMapReq.put("directory_quota_target", 1);
        quotaMapReq.put("directory_quota_target", 1);
        quotaMapReq.put("space_unit_type", 3);
        // The hard limit is the requested size as given. Its unit is set by space_unit_type, and
        // modifySubSpace sends the same unit code so that resizes use the same unit.
        quotaMapReq.put("space_hard_quota", subSpaceAddRequest.getSubSpaceSize());
        JSONObject quotaJsonObject = new JSONObject(quotaMapReq);
        LOGGER.info("[subspace]start create quota, {}", quotaJsonObject);
        JSONObject quotaRes = storageRestService.post("/api/v2/converged_service/quota", quotaJsonObject);
        LOGGER.info("[subspace]end create quota {}", quotaRes);
        VerifyUtil.responseCheck(quotaRes);

        // update system_share_config
        configService.updateSystemShareConfigByName(subSpaceAddRequest.getSubSpaceName(), "quotaId",
            quotaRes.getJSONObject("data").getString("id"));
        // Both updates find the record by the subspace name saved in addSubSpace. The shareId
        // written here is what deleteShare later needs to remove the share.
        configService.updateSystemShareConfigByName(subSpaceAddRequest.getSubSpaceName(), "shareId",
            shareRes.getJSONObject("data").getString("id"));
    }


    /**
     * Resizes a subspace by updating its existing quota, found through the quotaId stored in the
     * local record. No record fields change.
     */
    @Override
    public CommonResponse modifySubSpace(String subspaceid, String subspaceSize) {
        // check param
        checkModifySubSpaceRequest(subspaceid, subspaceSize);

        // get system share by id
        SystemShareConfig systemShareConfig = configService.getSystemShareConfigById(Integer.parseInt(subspaceid));

        // modify quota
        Map<String, Object> quotaMapReq = new HashMap<>();
        quotaMapReq.put("id", systemShareConfig.getQuotaId());
        // Both ids and sizes are parsed with Integer.parseInt, e.g. "10" gives 10, while a
        // non-numeric string throws NumberFormatException. The blank check before this only
        // rejects empty input.
        quotaMapReq.put("space_hard_quota", Integer.parseInt(subspaceSize));
        quotaMapReq.put("space_unit_type", 3);
        JSONObject quotaJsonObject = new JSONObject(quotaMapReq);
        LOGGER.info("[subspace]modifySubSpace request {}", quotaJsonObject);
        JSONObject response = storageRestService.put("/api/v2/converged_service/quota", quotaJsonObject);
        LOGGER.info("[subspace]modifySubSpace response {}", response);
        VerifyUtil.responseCheck(response);

        return new CommonResponse();
    }

    /**
     * Deletes in reverse order of creation: quota, then share, then namespace, then the local
     * record. The quota and share responses are only logged, so their failures do not stop the
     * namespace deletion.
     */
    @Override
    public CommonResponse deleteSubSpace(String subspaceid) {
        // check param
        checkDeleteSubSpaceRequest(subspaceid);

        // get system share by id
        SystemShareConfig systemShareConfig = configService.getSystemShareConfigById(Integer.parseInt(subspaceid));
        LOGGER.info("system share is {}", systemShareConfig);

        // delete quota
        deleteQuota(systemShareConfig);

        // delete share
        deleteShare(systemShareConfig);

        // delete namespace
        Map<String, Object> namespaceMapReq = new HashMap<>();
        // The namespace id sent is the caller's subspaceid string, which is the namespace id
        // returned by addSubSpace.
        namespaceMapReq.put("id", subspaceid);
        JSONObject namespaceJsonObject = new JSONObject(namespaceMapReq);
        LOGGER.info("[subspace]delete namespace request {}", namespaceJsonObject);
        JSONObject responseDelnamespace = storageRestService.delete("/api/v2/converged_service/namespaces",
                namespaceJsonObject);
        LOGGER.info("[subspace]delete namespace response {}", responseDelnamespace);
        // One specific result code in the namespace response is treated as done: the record is
        // removed and success returned without the usual response check.
        if(responseDelnamespace.containsKey("result")){
            JSONObject result = responseDelnamespace.getJSONObject("result");
            if(result.getIntValue("code") == 33564679){
                configService.deleteSystemShareConfigById(Integer.parseInt(subspaceid));
                return new CommonResponse();
            }
        }
        // check reponse
        VerifyUtil.responseCheck(responseDelnamespace);
        // Otherwise the local record is removed only after the namespace response passes the
        // check.
        configService.deleteSystemShareConfigById(Integer.parseInt(subspaceid));

        return new CommonResponse();
    }

    /**
     * Removes the share recorded for the subspace, choosing the NFS or CIFS endpoint from the
     * stored share type. It returns without a call when there is no record or no stored share id.
     */
    private void deleteShare(SystemShareConfig systemShareConfig) {
        if (systemShareConfig == null) {
            return;
        }
        // The share id is never stored when creation stopped before the final update. There is
        // then no share id to delete by.
        if (StringUtils.isBlank(systemShareConfig.getShareId())) {
            LOGGER.info("[subspace]no share id stored, skip delete share");
            return;
        }
        Map<String, Object> shareMapReq = new HashMap<>();
        // The stored share id string is sent as a number, e.g. "12" becomes 12.
        shareMapReq.put("id", Integer.parseInt(systemShareConfig.getShareId()));
        JSONObject shareJsonObject = new JSONObject(shareMapReq);
        LOGGER.info("[subspace]delete share request {}", shareJsonObject);
        JSONObject responseDelShare = null;
        // Share type "0" means NFS, as set in addSubSpace; every other value goes to the CIFS
        // endpoint.
        if ("0".equals(systemShareConfig.getShareType())) {
            responseDelShare = storageRestService.delete("/api/v2/nas_protocol/nfs_share", shareJsonObject);
        } else {
            responseDelShare = storageRestService.delete("/api/v2/file_service/cifs_share", shareJsonObject);
        }
        LOGGER.info("[subspace]delete share response {}", responseDelShare);
    }

    /**
     * Sends the stored quotaId, which may be null when creation stopped early, and only logs the
     * response, so deleteSubSpace continues whatever the outcome.
     */
    private void deleteQuota(SystemShareConfig systemShareConfig) {
        if (systemShareConfig == null) {
            return;
        }
        Map<String, Object> quotaMapReq = new HashMap<>();
        quotaMapReq.put("id", systemShareConfig.getQuotaId());
        JSONObject quotaJsonObject = new JSONObject(quotaMapReq);
        LOGGER.info("[subspace]delete Quota request {}", quotaJsonObject);
        JSONObject responseDelQuota = storageRestService.delete("/api/v2/converged_service/quota", quotaJsonObject);
        LOGGER.info("[subspace]delete Quota response {}", responseDelQuota);
    }

    /**
     * Checks run from cheapest to most expensive. Required fields come first, then the name shape,
     * then the CIFS group name and the type range, and only last the remote group lookup.
     */
    private void checkSubSpaceAddRequest(SubSpaceAddRequest subSpaceAddRequest) {
        String errorMessage = "[subspace]Param cloudId and subspaceName and subspaceSize is must not be empty.";
        if (subSpaceAddRequest == null) {
            LOGGER.error(errorMessage);
            throw new RestException(errorMessage);
        }
        String cloudId = subSpaceAddRequest.getCloudID();
        String subspaceName = subSpaceAddRequest.getSubSpaceName();
        Integer subspaceSize = subSpaceAddRequest.getSubSpaceSize();
        Integer type = subSpaceAddRequest.getType();
        String cifsUserGroupName = subSpaceAddRequest.getCifsUserGroupName();
        LOGGER.info("[subspace]Request cloudID: {}, subspaceName: {}, subspaceSize: {}, cifsusergroupname: {}, "
                + "type: {}", cloudId, subspaceName, subspaceSize, cifsUserGroupName, subSpaceAddRequest.getType());
        // cloudId and subspaceName must be non-blank and subspaceSize present. type and the group
        // name may be null at this point.
        if (StringUtils.isBlank(cloudId) || StringUtils.isBlank(subspaceName) || subspaceSize == null) {
            LOGGER.error(errorMessage);
            throw new RestException(errorMessage);
        }
        // The name becomes a directory and share path, so it must stay a single path segment.
        if (!isSinglePathSegment(subspaceName)) {
            LOGGER.error("[subspace]Param subspaceName is invalid.");
            throw new RestException("[subspace]Param subspaceName is invalid.");
        }
        // A CIFS request must name a group, since the share is bound to it after creation.
        if (type != null && type.equals(SubSpaceTypeEnum.CIFS.getValue()) && VerifyUtil.isEmpty(cifsUserGroupName)) {
            LOGGER.error("[subspace]Param cifsusergroupname can not be empty.");
            throw new RestException("[subspace]Param cifsusergroupname can not be empty.");
        }
        // A null type is allowed and handled as MOUNT; any non-null value other than 2 or 5 is
        // rejected.
        if (type != null && type != 2 && type != 5) {
            LOGGER.error("[subspace]Param type is neither 2 nor 5.");
            throw new RestException("[subspace]Param type is neither 2 nor 5.");
        }
        checkCifsUserGroupName(cloudId, type, cifsUserGroupName);
    }

    /**
     * Rejects names containing "/", "\\", the platform separator or a NUL character, and names
     * that trim to "." or "..". For example "a/b" and " .. " fail, while "a..b" passes.
     */
    private boolean isSinglePathSegment(String name) {
        return !name.contains("/") && !name.contains("\\") && !name.contains(File.separator)
                && !name.contains("\0") && !".".equals(name.trim()) && !"..".equals(name.trim());
    }

    private void checkCifsUserGroupName(String cloudId, Integer type, String cifsUserGroupName) {
        if (type != null && type.equals(SubSpaceTypeEnum.CIFS.getValue())) {
            // The group list is fetched from the storage system only for CIFS requests.
            JSONObject queryResult = storageRestService.get("/api/v2/file_service/windows_groups");
            LOGGER.error("[subspace]fail to query windows groups, cloudId:{}", cloudId);
            VerifyUtil.responseCheck(queryResult);
            JSONArray cifsUserGroupsArray = queryResult.getJSONArray("data");
            List<String> cifsUserGroupNameList = new ArrayList<>();
            cifsUserGroupsArray.forEach(object -> {
                if (object instanceof JSONObject) {
                    cifsUserGroupNameList.add(((JSONObject) object).getString("name"));
                }
            });
            // The match is an exact, case-sensitive string comparison against the "name" of each
            // group object returned. Entries that are not JSON objects are ignored.
            if (!cifsUserGroupNameList.contains(cifsUserGroupName)) {
                LOGGER.error("[subspace]cifsUserGroup:{} is not exist.", cifsUserGroupName);
                throw new RestException("[subspace]cifsUserGroupName is not exist");
            }
        }
    }

    private void checkModifySubSpaceRequest(String subspaceid, String subspaceSize) {
        if (StringUtils.isBlank(subspaceid) || StringUtils.isBlank(subspaceSize)) {
            LOGGER.error("[subspace]Param subspaceid and subspaceSize is must not be empty.");
            throw new RestException("[subspace]Param subspaceid and subspaceSize is must not be empty.");
        }
    }

    private void checkDeleteSubSpaceRequest(String subspaceid) {
        if (StringUtils.isBlank(subspaceid)) {
            LOGGER.error("[subspace]Param subspaceid is must not be empty.");
            throw new RestException("[subspace]Param subspaceid is must not be empty.");
        }
    }

    /**
     * Fills the add response from the saved record. The subspaceid is the namespace id as a
     * string, and the token, route and key fields are set to empty strings.
     */
    private SubSpaceAddResponse setSubSpaceAddResponse(SystemShareConfig systemShareConfig) {
        SubSpaceAddResponse response = new SubSpaceAddResponse();
        response.setCode("200");
        response.setSubspaceid(String.valueOf(systemShareConfig.getId()));
        response.setMountpath(systemShareConfig.getMntDir());
        response.setWriteaccesstoken("");
        response.setReadaccesstoken("");
        response.setHttproute("");
        response.setAk("");
        response.setSk("");
        String shareName = StringUtils.EMPTY;
        // A share name is returned only for CIFS (share type "1"); NFS subspaces get an empty
        // share name.
        if ("1".equals(systemShareConfig.getShareType())) {
            shareName = systemShareConfig.getShareName();
        }
        response.setSharename(shareName);
        return response;
    }
}
