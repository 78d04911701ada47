/*
 * Sends JSON REST calls to the storage system at the configured base URL and returns the parsed
 * replies. Every public call goes through sendMessage. It logs in on first use, sends the session
 * token it caches, and if the reply is not judged a success it logs in once more and retries once.
 * Login decrypts the configured password. After a password error it refuses to retry that same
 * password for two minutes. The HTTP client is created lazily, once, and shared by all requests.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.Params;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.StorageRestService;
import com.huawei.rest.util.AuthUtil;
import com.huawei.rest.util.net.HttpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StorageRestServiceImpl implements StorageRestService {
	private static final Logger LOGGER = LoggerFactory.getLogger(StorageRestServiceImpl.class);

	/**
	 * 2 * 60 * 1000 = 120000 ms: for this long after a password error, login skips any attempt
	 * with that same password.
	 */
	private static final long LOGIN_BLOCK_TIME = 2 * 60 * 1000L;

	@Autowired
	private ConfigService configService;

	/**
	 * Set only by getHttpClient. It is volatile so that the unlocked first check in getHttpClient
	 * sees a fully built client.
	 */
	private volatile HttpClient httpClient;

	/**
	 * Session token sent as X-Auth-Token. Only a successful login writes it, and it is reused by
	 * every request until a failed reply triggers another login.
	 */
	private String cacheCookie;

	/**
	 * Starts at 0, so the first login always finds the block window expired and clears
	 * lastLoginFailedPassword.
	 */
	private volatile long lastLoginFailedTime = 0;

	private volatile String lastLoginFailedPassword = "";

	@Override
	public JSONObject get(String url) {
		return sendMessage("GET", getFullUrl(url), null);
	}

	@Override
	public JSONObject get(String url, Params params) {
		// Appends the parameter string after a "?" and then takes the one-argument get path, so
		// the same login and retry rules apply.
		return get(url + "?" + params.getParamsString());
	}

	@Override
	public JSONObject post(String url, JSONObject body) {
		String bodyString = body == null ? null : body.toJSONString();
		return sendMessage("POST", getFullUrl(url), bodyString);
	}

	@Override
	public JSONObject delete(String url, JSONObject body) {
		String bodyString = body == null ? null : body.toJSONString();
		return sendMessage("DELETE", getFullUrl(url), bodyString);
	}

	@Override
	public JSONObject put(String url, JSONObject body) {
		String bodyString = body == null ? null : body.toJSONString();
		return sendMessage("PUT", getFullUrl(url), bodyString);
	}

	@Override
	public JSONObject put(String url, JSONArray body) {
		String bodyString = body == null ? null : body.toJSONString();
		return sendMessage("PUT", getFullUrl(url), bodyString);
	}

	@Override
	public JSONObject auth(String token) {
		Map<String, String> headers = new HashMap<>();
		headers.put("X-Auth-Token", token);
		headers.put("Content-Type", "application/json;charset=UTF-8");
		String fullUrl = getFullUrl("/api/v2/aa/current_session");
		try {
			HttpClient client = getHttpClient();
			byte[] bytesResp = client.execute("GET", fullUrl, headers, null);
			return JSON.parseObject(new String(bytesResp, StandardCharsets.UTF_8));
		} catch (IOException e) {
			LOGGER.error("send message to {} failed", fullUrl, e);
			throw new RestException("send message error");
		}
	}

	private String getFullUrl(String url) {
		// The base URL is read from config on every call, so a changed storage URL applies to the
		// next request.
		SystemConfig systemConfig = configService.getSystemConfig();
		String baseUrl = systemConfig.getStorageUrl();
		return baseUrl + url;
	}

	private JSONObject sendMessage(String method, String fullUrl, String body) {
		try {
			// Any body containing "password" anywhere is logged without its content, and so is a
			// null body.
			if (body != null && !body.contains("password")) {
				LOGGER.debug("[rest]send message to {} {} body {}", method, fullUrl, body);
			} else {
				LOGGER.debug("[rest]send message to {} {}", method, fullUrl);
			}
			HttpClient client = getHttpClient();
			// The first request, or any request after logins that never produced a token, logs in
			// before sending.
			if (cacheCookie == null) {
				login();
			}
			Map<String, String> head = new HashMap<>();
			head.put("X-Auth-Token", cacheCookie);
			head.put("Content-Type", "application/json");
			byte[] bytesResp = client.execute(method, fullUrl, head, body == null ? null : body);
			JSONObject respObject = JSON.parseObject(new String(bytesResp, StandardCharsets.UTF_8));
			// Only one re-login and one retry happen. The second reply is returned even if it is
			// still not a success.
			if (!isSuccess(respObject)) {
				login();
				head.put("X-Auth-Token", cacheCookie);
				bytesResp = client.execute(method, fullUrl, head, body == null ? null : body);
				respObject = JSON.parseObject(new String(bytesResp, StandardCharsets.UTF_8));
			}
			if (respObject != null) {
				return respObject;
			} else {
				LOGGER.error("[rest]send message {} {} got null response", method, fullUrl);
				return new JSONObject();
			}
		} catch (IOException e) {
			LOGGER.error("send message {} {} failed", method, fullUrl, e);
		}
		// An IOException is logged and ends as an empty JSONObject instead of an exception, so
		// callers see a reply with no code.
		return new JSONObject();
	}

	/**
	 * 判断响应报文是否代表调用成功
	 */
	private boolean isSuccess(JSONObject respObject) {
		if (respObject == null) {
			return false;
		}

		// Checks the fields in this order: top-level "code", then "result" as an object holding
		// "code", then "result" as a string or integer. For example, {"result":{"code":0}} gives
		// getString("code") = "0", which is success. A shape that none of these match is logged
		// and counted as success, so it causes no re-login.
		Object code = respObject.get("code");
		if (code != null) {
			return "0".equals(code.toString());
		}

		Object result = respObject.get("result");
		if (result instanceof JSONObject) {
			return "0".equals(((JSONObject) result).getString("code"));
		} else if (result instanceof String) {
			return "0".equals(result.toString());
		}

		if (result instanceof Integer) {
			return "0".equals(result.toString());
		}

		LOGGER.error("cannot judge {}", respObject);
		return true;
	}

	/**
	 * 登录
	 * 
	 * @throws IOException
	 */
	private void login() throws IOException {
		String userName = configService.getSystemConfig().getStorageUsername();
		String password = configService.getSystemConfig().getStoragePassword();

		JSONObject loginRequest = new JSONObject();
		loginRequest.put("user_name", userName);
		// The stored password is decrypted before use. The comparison with lastLoginFailedPassword
		// below uses this decrypted value.
		loginRequest.put("password", AuthUtil.kmcDecrypt(password));

		// 如果密码错误，则在2分钟内不再重试登录
		Long time = System.currentTimeMillis();
		// Example: a password error at time t blocks that password at t+60s, but at t+121s the
		// difference exceeds 120000 ms, the blocked password is cleared, and login is tried again.
		if (time - lastLoginFailedTime > LOGIN_BLOCK_TIME) {
			lastLoginFailedPassword = null;
		}
		if (loginRequest.getString("password").equals(lastLoginFailedPassword)) {
			LOGGER.error("current password is error, no need to login!");
			return;
		}
		String loginUrl = getFullUrl("/api/v2/aa/sessions");
		byte[] bytesResp = getHttpClient().execute("POST", loginUrl, new HashMap<String, String>(),
				loginRequest.toJSONString());
		JSONObject respObject = JSON.parseObject(new String(bytesResp, StandardCharsets.UTF_8));
		JSONObject result = respObject.getJSONObject("result");
		// On any failure cacheCookie keeps its old value (or null), and the caller still sends the
		// request with it.
		if (result.getIntValue("code") != 0) {
			LOGGER.error("login failed {}", result.toJSONString());
			// Only the password-error code starts the block window. Other login failures may be
			// retried on the very next request.
			if (isPasswordwordError(result)) {
				lastLoginFailedTime = System.currentTimeMillis();
				lastLoginFailedPassword = loginRequest.getString("password");
			}
			return;
		}
		// On success the token is read from data.x_auth_token.
		cacheCookie = respObject.getJSONObject("data").getString("x_auth_token");
	}

	/**
	 * 判断登录错误是否为密码错误
	 * 
	 * @return true or false
	 */
	private boolean isPasswordwordError(JSONObject result) {
		if (result.getIntValue("code") == 1077987870) {
			LOGGER.error("login password is error!");
			return true;
		}
		return false;
	}

	public HttpClient getHttpClient() {
		if (httpClient != null) {
			return httpClient;
		}
		// Double-checked creation, locked on the shared static logger. If initSSLContext throws,
		// the field stays null, null is returned, and the next call tries again.
		synchronized (LOGGER) {
			if (httpClient == null) {
				try {
					HttpClient tmpHttpClient = new HttpClient();
					tmpHttpClient.initSSLContext();
					this.httpClient = tmpHttpClient;
				} catch (SSLException e) {
					LOGGER.error("got exception", e);
				}
			}
		}
		return this.httpClient;
	}
}
