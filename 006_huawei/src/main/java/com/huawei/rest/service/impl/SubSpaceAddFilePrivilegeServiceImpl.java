/*
 * Applies read and write flags from a request to the client permissions of a subspace's file share
 * on the storage system. The subspace ID selects a stored share config. Share type "0" goes to the
 * NFS path, and any other type goes to the CIFS path. Both paths list share auth clients through
 * StorageRestService, filtered by a JSON filter from buildShareFilter. They then PUT new
 * permission values, and the CIFS path may also POST new clients. Validation in checkParams runs
 * before any storage call. Every storage reply is passed to VerifyUtil.responseCheck.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.FilePrivilegeTypeEnum;
import com.huawei.rest.model.Params;
import com.huawei.rest.model.SystemShareConfig;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.SubSpaceAddFilePrivilegeRequest;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.service.SubSpaceAddFilePrivilegeService;
import com.huawei.rest.util.CommonUtil;
import com.huawei.rest.util.StringUtils;
import com.huawei.rest.util.VerifyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubSpaceAddFilePrivilegeServiceImpl implements SubSpaceAddFilePrivilegeService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SubSpaceAddFilePrivilegeServiceImpl.class);

	/**
	 * The list endpoints are queried with offset 0 and limit 100, so at most the first 100
	 * matching clients are read per query.
	 */
	private static final String API_NFS_SHARE_AUTH_CLIENT_LIST = "/api/v2/nas_protocol/nfs_share_auth_client_list";

	private static final String API_NFS_SHARE_AUTH_CLIENT = "/api/v2/nas_protocol/nfs_share_auth_client";

	private static final String API_CIFS_SHARE_AUTH_CLIENT_LIST = "/api/v2/file_service/cifs_share_auth_client_list";

	private static final String API_CIFS_SHARE_AUTH_CLIENT = "/api/v2/file_service/cifs_share_auth_client";

	@Autowired
	private ConfigService configService;

	@Autowired
	private StorageRestService storageRestService;

	/**
	 * 子空间添加文件权限
	 * 
	 * @return CommonResponse
	 */
	@Override
	public CommonResponse subSpaceAddFilePrivilege(SubSpaceAddFilePrivilegeRequest requset) {
		// Validation runs first. A subspace ID that passes it is still parsed with
		// Integer.parseInt, which throws NumberFormatException for non-numeric text.
		checkParams(requset);

		String id = requset.getSubSpaceID();
		SystemShareConfig systemShareConfig = configService.getSystemShareConfigById(Integer.parseInt(id));
		if (systemShareConfig == null) {
			LOGGER.error("[SubSpace] system share config does not exist.");
			throw new RestException("108023", "system share config does not exist.");
		}

		// Any share type other than "0", including an unexpected value, takes the CIFS path.
		if (systemShareConfig.getShareType().equals("0")) {
			nfsAddFilePrivilege(requset, systemShareConfig);
		} else {
			cifsAddFilePrivilege(requset, systemShareConfig);
		}
		CommonResponse response = new CommonResponse();
		response.setCode("200");
		return response;
	}

	private void nfsAddFilePrivilege(SubSpaceAddFilePrivilegeRequest requset, SystemShareConfig systemShareConfig) {

		String nfsShareId = systemShareConfig.getShareId();
		if (StringUtils.isBlank(nfsShareId)) {
			LOGGER.error("[SubSpace] NFS share custom does not exist.");
			throw new RestException("108024", "NFS share custom does not exist.");
		}

		// NFS access value from the flags: read "1" gives 5, read "0" with write "0" gives 1, and
		// read "0" with write "1" gives 0. A null flag counts as "0" through getOrDefault.
		Integer accessVal = 5;
		String rPrivilege = CommonUtil.getOrDefault(requset.getrPrivilege(), "0");
		String wPrivilege = CommonUtil.getOrDefault(requset.getwPrivilege(), "0");
		if ("0".equals(rPrivilege)) {
			accessVal = "0".equals(wPrivilege) ? 1 : 0;
		}

		String whiteList = requset.getWhiteList();
		JSONObject nfsShareClientListRes;
		// With no whitelist every client of the share is listed. Otherwise the filter also
		// requires access_name to equal the whitelist string.
		if (StringUtils.isEmpty(whiteList)) {
			nfsShareClientListRes = storageRestService.get(API_NFS_SHARE_AUTH_CLIENT_LIST,
					Params.create().param("account_id", "0").param("range", "{\"offset\":0,\"limit\":100}")
							.param("filter", buildShareFilter(nfsShareId, null, null)));
		} else {
			nfsShareClientListRes = storageRestService.get(API_NFS_SHARE_AUTH_CLIENT_LIST,
					Params.create().param("account_id", "0").param("range", "{\"offset\":0,\"limit\":100}")
							.param("filter", buildShareFilter(nfsShareId, "access_name", whiteList)));
		}

		VerifyUtil.responseCheck(nfsShareClientListRes);
		JSONArray nfsShareClientArray = nfsShareClientListRes.getJSONArray("data");
		if (nfsShareClientArray == null || nfsShareClientArray.size() <= 0) {
			LOGGER.error("[SubSpace] Nfs Auth Client Object does not exist.");
			throw new RestException("108024", "Nfs Auth Client does not exist.");
		}

		// Each listed client is rewritten with only its access value changed. Its sync, all_squash
		// and root_squash values are copied back so the PUT keeps them.
		for (int i = 0; i < nfsShareClientArray.size(); i++) {
			Map<String, Object> nfsShareClientReq = new HashMap<String, Object>();
			nfsShareClientReq.put("id", nfsShareClientArray.getJSONObject(i).getString("id"));
			nfsShareClientReq.put("sync", nfsShareClientArray.getJSONObject(i).getIntValue("sync"));
			nfsShareClientReq.put("all_squash", nfsShareClientArray.getJSONObject(i).getIntValue("all_squash"));
			nfsShareClientReq.put("root_squash", nfsShareClientArray.getJSONObject(i).getIntValue("root_squash"));
			nfsShareClientReq.put("access_value", accessVal);
			nfsShareClientReq.put("account_id", "0");
			JSONObject nfsShareClientReqJsonObject = new JSONObject(nfsShareClientReq);
			JSONObject response = storageRestService.put(API_NFS_SHARE_AUTH_CLIENT, nfsShareClientReqJsonObject);
			VerifyUtil.responseCheck(response);
		}
	}

	private void cifsAddFilePrivilege(SubSpaceAddFilePrivilegeRequest requset, SystemShareConfig systemShareConfig) {

		String type = requset.getType();
		// Type is optional in checkParams, because the NFS path does not use it, but the CIFS path
		// needs it.
		if (type == null) {
			LOGGER.error("Param type is mandary.");
			throw new RestException("Param type is mandary.");
		}

		String cifsShareId = systemShareConfig.getShareId();
		if (StringUtils.isBlank(cifsShareId)) {
			LOGGER.error("[SubSpace] Cifs share custom does not exist.");
			throw new RestException("108025", "Cifs share custom does not exist.");
		}

		String name = requset.getCifsUserName();
		// MU looks up a user name. MUG and MUUG look up a group name.
		if (FilePrivilegeTypeEnum.MUG.getValue().equals(type) || FilePrivilegeTypeEnum.MUUG.getValue().equals(type)) {
			name = requset.getCifsUserGroupName();
		}
		// The filter value "like <name>" can return near matches. checkHasClient then picks the
		// exact entry.
		JSONObject cifsAuthClientObject = storageRestService.get(API_CIFS_SHARE_AUTH_CLIENT_LIST,
				Params.create().param("account_id", "0").param("range", "{\"offset\":0,\"limit\":100}")
						.param("filter", buildShareFilter(cifsShareId, "name", "like " + name)));
		VerifyUtil.responseCheck(cifsAuthClientObject);
		JSONArray cifsShareClientArray = cifsAuthClientObject.getJSONArray("data");
		String cifsClientId = "";
		boolean hasClientFlag = false;
		if (cifsShareClientArray != null && cifsShareClientArray.size() > 0) {

			Pair<String, Boolean> res = checkHasClient(cifsShareClientArray, name, type);
			cifsClientId = res.getLeft();
			hasClientFlag = res.getRight();
		}
		Integer permission = getPermission(requset);
		// When no exact client exists, only MU creates one. MUG and MUUG fail, because a group
		// must already be a client of the share.
		if (!hasClientFlag) {
			// 此处为MU，若不存在客户端，则添加
			if (FilePrivilegeTypeEnum.MU.getValue().equals(type)) {
				addCifShareAuthClient(name, cifsShareId, permission);
				return;
			}
			LOGGER.error("[SubSpace] cifs Auth Client Object does not exist.");
			throw new RestException("108025", "cifsAuthClient does not exist.");
		}
		Map<String, Object> modifyClient = new HashMap<String, Object>();
		modifyClient.put("id", cifsClientId);
		modifyClient.put("permission", permission);
		modifyClient.put("account_id", "0");
		JSONObject modifyObject = new JSONObject(modifyClient);
		JSONObject modifyResp = storageRestService.put(API_CIFS_SHARE_AUTH_CLIENT, modifyObject);
		VerifyUtil.responseCheck(modifyResp);

		// For MUUG, after the group entry is updated, each member user of the group also gets the
		// same permission.
		if (FilePrivilegeTypeEnum.MUUG.getValue().equals(type)) {
			cifsAddFilePrivilegeMUUG(cifsShareId, name, permission);
		}
	}

	/**
	 * Scans the listed clients and returns the ID and true for the first exact match. For MU the
	 * entry name must equal the name. For any other type it must equal "@" + name, the form group
	 * entries take here. Without a match it returns "" and false.
	 */
	public Pair<String, Boolean> checkHasClient(JSONArray cifsShareClientArray, String name, String type) {

		Boolean hasClientFlag = false;
		String cifsID = "";
		for (int i = 0; i < cifsShareClientArray.size(); i++) {
			JSONObject user = cifsShareClientArray.getJSONObject(i);
			if (user.getString("name").equals(name) && FilePrivilegeTypeEnum.MU.getValue().equals(type)) {
				hasClientFlag = true;
				cifsID = cifsShareClientArray.getJSONObject(i).getString("id");
				break;
			} else if (user.getString("name").equals("@" + name)
					&& !FilePrivilegeTypeEnum.MU.getValue().equals(type)) {
				hasClientFlag = true;
				cifsID = cifsShareClientArray.getJSONObject(i).getString("id");
				break;
			}
		}
		LOGGER.info("[SubSpace] checkHasClient hasClientFlag: {}, cifsID: {}", hasClientFlag, cifsID);
		return Pair.of(cifsID, hasClientFlag);
	}

	// cifsShareId:共享路径ID name:用户或者组名 permission:权限级别 MUUG添加用户用到
	private void addCifShareAuthClient(String name, String cifsShareId, Integer permission) {
		Map<String, Object> cifShareAuthClient = new HashMap<String, Object>();
		cifShareAuthClient.put("name", name);
		cifShareAuthClient.put("share_id", cifsShareId);
		// Every client this class creates uses domain_type 2 and account 0.
		cifShareAuthClient.put("domain_type", 2);
		cifShareAuthClient.put("permission", permission);
		cifShareAuthClient.put("account_id", "0");

		JSONObject cifShareAuthClientObject = new JSONObject(cifShareAuthClient);
		final JSONObject post = storageRestService.post(API_CIFS_SHARE_AUTH_CLIENT, cifShareAuthClientObject);
		VerifyUtil.responseCheck(post);
	}

	// cifsShareId:共享路径ID cifsUserGroupName:组名 permission:权限级别 MUUG添加用户组用到
	private void cifsAddFilePrivilegeMUUG(String cifsShareId, String cifsUserGroupName, Integer permission) {
		// The group name is URL-encoded before it goes into the query string, for example "my
		// group" becomes "my+group". A group with no members ends the MUUG step with nothing
		// changed.
		JSONObject usersResp = storageRestService
				.get("/api/v2/file_service/windows_user_group_map?account_id=0&account_type=0&group_name="
						+ encodeQueryValue(cifsUserGroupName));
		VerifyUtil.responseCheck(usersResp);
		JSONArray users = usersResp.getJSONArray("data");

		if (users == null || users.size() == 0) {
			return;
		}

		JSONObject cifsAllUsersResp = storageRestService.get(API_CIFS_SHARE_AUTH_CLIENT_LIST,
				Params.create().param("account_id", "0").param("range", "{\"offset\":0,\"limit\":100}")
						.param("filter", buildShareFilter(cifsShareId, null, null)));
		VerifyUtil.responseCheck(cifsAllUsersResp);
		JSONArray cifsAllUsers = cifsAllUsersResp.getJSONArray("data");

		// Entries starting with "@" are groups, so only user entries are kept for matching against
		// the group's members.
		JSONArray oldArray = new JSONArray();
		for (int i = 0; i < cifsAllUsers.size(); i++) {
			JSONObject user = cifsAllUsers.getJSONObject(i);
			if (!user.getString("name").startsWith("@")) {
				oldArray.add(user);
			}
		}
		updateCifsShareAuthClient(users, oldArray, cifsShareId, permission);
	}

	/**
	 * For each group member, every existing user entry with the same name gets a PUT with the new
	 * permission. If none matches, or the share has no user entries, a new client is POSTed for
	 * that member.
	 */
	private void updateCifsShareAuthClient(JSONArray users, JSONArray clientArray, String cifsShareId,
			Integer permission) {
		for (int i = 0; i < users.size(); i++) {
			JSONObject json = users.getJSONObject(i);

			if (clientArray.isEmpty()) {
				addCifShareAuthClient(json.getString("name"), cifsShareId, permission);
			} else {
				boolean isTrue = true;
				for (int j = 0; j < clientArray.size(); j++) {
					JSONObject oldJson = clientArray.getJSONObject(j);
					if (oldJson.getString("name").equals(json.getString("name"))) {
						Map<String, Object> modifyClient = new HashMap<String, Object>();
						modifyClient.put("id", oldJson.getString("id"));
						modifyClient.put("permission", permission);
						modifyClient.put("account_id", "0");
						JSONObject modifyObject = new JSONObject(modifyClient);
						JSONObject modifyResp = storageRestService.put(API_CIFS_SHARE_AUTH_CLIENT, modifyObject);
						VerifyUtil.responseCheck(modifyResp);
						isTrue = false;
					}
				}
				if (isTrue) {
					addCifShareAuthClient(json.getString("name"), cifsShareId, permission);
				}
			}
		}
	}

	private static String buildShareFilter(String shareId, String fieldName, String fieldValue) {
		// The true argument keeps insertion order, so share_id comes first. For example, ("12",
		// "name", "like alice") gives [{"share_id":"12","name":"like alice"}]. A null fieldName
		// leaves only share_id.
		JSONObject condition = new JSONObject(true);
		condition.put("share_id", shareId);
		if (fieldName != null) {
			condition.put(fieldName, fieldValue);
		}
		JSONArray filter = new JSONArray();
		filter.add(condition);
		return filter.toJSONString();
	}

	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RestException("Param encoding is not supported.");
		}
	}

	/**
	 * CIFS permission from the flags. Read 1 gives 2, read 0 and write 0 gives 5, and read 0 with
	 * write 1 gives 0. A null or empty flag counts as "0".
	 */
	private Integer getPermission(SubSpaceAddFilePrivilegeRequest requset) {
		String readPrivilege = VerifyUtil.isEmpty(requset.getrPrivilege()) ? "0" : requset.getrPrivilege();
		String writePrivilege = VerifyUtil.isEmpty(requset.getwPrivilege()) ? "0" : requset.getwPrivilege();
		// Because checkReadAndWritePrivilege requires write "1" whenever read is "1", permission 2
		// is reached only with both flags set.
		Integer permission = 2;
		if ("0".equals(readPrivilege)) {
			permission = "0".equals(writePrivilege) ? 5 : 0;
		}
		return permission;
	}

	private void checkParams(SubSpaceAddFilePrivilegeRequest requset) {
		if (VerifyUtil.isEmpty(requset)) {
			LOGGER.error("[SubSpace] Requset is empty.");
			throw new RestException("Requset id is empty.");
		}

		// Type, when present, must be MU, MUG or MUUG. MU then needs a CIFS user name, and MUG or
		// MUUG need a group name.
		if (StringUtils.hasNULLStr(requset.getSubSpaceID())) {
			LOGGER.error("Param subspaceid is empty.");
			throw new RestException("Param subspaceid is empty.");
		}

		checkReadAndWritePrivilege(requset);

		String type = requset.getType();

		if (type != null) {
			if (!FilePrivilegeTypeEnum.MUG.getValue().equals(type)
					&& !FilePrivilegeTypeEnum.MUUG.getValue().equals(type)
					&& !FilePrivilegeTypeEnum.MU.getValue().equals(type)) {
				LOGGER.error("[SubSpace] Param type is error.");
				throw new RestException("Param type is error.");
			}

			if (FilePrivilegeTypeEnum.MU.getValue().equals(type) && StringUtils.isEmptyStr(requset.getCifsUserName())) {
				LOGGER.error("[SubSpace] Param userName is mandary.");
				throw new RestException("Param userName is mandary.");
			}

			if ((FilePrivilegeTypeEnum.MUG.getValue().equals(type)
					|| FilePrivilegeTypeEnum.MUUG.getValue().equals(type))
					&& StringUtils.isEmptyStr(requset.getCifsUserGroupName())) {
				LOGGER.error("[SubSpace] Param cifsUserGroupName is mandary.");
				throw new RestException("[SubSpace] Param cifsUserGroupName is mandary.");
			}
		}
	}

	private void checkReadAndWritePrivilege(SubSpaceAddFilePrivilegeRequest requset) {
		// Each flag must be empty or exactly "0" or "1". Read "1" also needs write "1", so read
		// "1" with an empty write flag is rejected, while read "0" or empty with either write
		// value passes.
		if (!VerifyUtil.isEmpty(requset.getrPrivilege()) && !requset.getrPrivilege().matches("^(1|0)$")) {
			throw new RestException("Param readprivilege is invalid.");
		}

		if (!VerifyUtil.isEmpty(requset.getwPrivilege()) && !requset.getwPrivilege().matches("^(1|0)$")) {
			throw new RestException("Param writeprivilege is invalid.");
		}

		if ("1".equals(requset.getrPrivilege()) && !"1".equals(requset.getwPrivilege())) {
			throw new RestException("Param writeprivilege must be 1 while readprivilege is 1.");
		}
	}
}
