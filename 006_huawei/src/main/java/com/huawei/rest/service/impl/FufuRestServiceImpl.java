/*
 * Sends signed HTTP requests to the remote service configured in SystemConfig. Clouds and data
 * units are registered and removed against the dsmp URL, and alarms and alarm recoveries are
 * posted against the alarm URL. Each public method builds the list of key/value pairs to sign,
 * either flattened from the JSON body or taken from the path IDs. It then passes that list to
 * sendMessage (no body) or sendMessageNew (with body). Both senders put one timestamp into the
 * Date header and into the HMAC-SHA1 signature from calculateSignature, and both share one lazily
 * created HttpClient.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.rest.model.AuthEntity;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.exception.RestConvertException;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.FufuAddNodeRequest;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.req.FufuDeleteNodeRequest;
import com.huawei.rest.model.req.FufuRegisterRequest;
import com.huawei.rest.model.req.FufuUnRegisterRequest;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.FufuRestService;
import com.huawei.rest.util.AuthUtil;
import com.huawei.rest.util.StringUtils;
import com.huawei.rest.util.net.HttpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FufuRestServiceImpl implements FufuRestService {
    private static final Logger log = LoggerFactory.getLogger(FufuRestServiceImpl.class);

    /**
     * Besides logging, this static instance is the lock object in getHttpClient.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FufuRestServiceImpl.class);

    /* httpclient对象 */
    private volatile HttpClient httpClient;

    @Autowired
    private ConfigService configService;

    @Override
    public JSONObject addCloud(FufuRegisterRequest fufuRegisterRequest) {
        String jsonMessage = JSON.toJSONString(fufuRegisterRequest);
        // Re-parsing the serialized request with OrderedField keeps keys in body order, so the
        // signed pairs follow the order of the fields actually sent.
        JSONObject requestJson = JSONObject.parseObject(jsonMessage, Feature.OrderedField);
        List<AuthEntity> authEntityList = computeAllKeyValueMapWithSameLevel(requestJson);
        return sendMessageNew("POST", getFullUrl("/cloud/add"), jsonMessage,
                authEntityList);
    }

    @Override
    public JSONObject deleteCloud(FufuUnRegisterRequest fufuUnRegisterRequest) {
        // A DELETE carries no body, so the cloud ID from the path is the only signed pair.
        String url = "/cloud/" + fufuUnRegisterRequest.getCloudId();
        List<AuthEntity> authEntityList = new ArrayList<>(1);
        authEntityList.add(new AuthEntity("cloudid", fufuUnRegisterRequest.getCloudId()));
        return sendMessage("DELETE", getFullUrl(url), authEntityList);
    }

    @Override
    public JSONObject addNode(FufuAddNodeRequest fufuAddNodeRequest) {
        String jsonMessage = JSON.toJSONString(fufuAddNodeRequest);
        JSONObject requestJson = JSONObject.parseObject(jsonMessage, Feature.OrderedField);
        List<AuthEntity> authEntityList = computeAllKeyValueMapWithSameLevel(requestJson);
        return sendMessageNew("POST", getFullUrl("/dataunit/add"), jsonMessage,
                authEntityList);
    }

    @Override
    public JSONObject deleteNode(FufuDeleteNodeRequest fufuDeleteNodeRequest) {
        // Both path IDs are signed, cloudid first and then dataunitid, the same order as in the
        // path.
        String url = "/dataunit/" + fufuDeleteNodeRequest.getCloudId() + "/"
                + fufuDeleteNodeRequest.getDataUnitID();
        List<AuthEntity> authEntityList = new ArrayList<>(2);
        authEntityList.add(new AuthEntity("cloudid", fufuDeleteNodeRequest.getCloudId()));
        authEntityList.add(new AuthEntity("dataunitid", fufuDeleteNodeRequest.getDataUnitID()));
        return sendMessage("DELETE", getFullUrl(url), authEntityList);
    }

    @Override
    public JSONObject sendAlarmInfo(FufuAlarmInfoRequest fufuAlarmInfoRequest) {
        String jsonMessage = JSON.toJSONString(fufuAlarmInfoRequest);
        JSONObject requestJson = JSONObject.parseObject(jsonMessage, Feature.OrderedField);
        List<AuthEntity> authEntityList = computeAllKeyValueMapWithSameLevel(requestJson);
        // Alarm messages go to the alarm URL, not the dsmp URL, so the two can point to different
        // hosts.
        return sendMessageNew("POST", getFullAlarmUrl("/cloud/alarm"), jsonMessage,
                authEntityList);
    }

    @Override
    public JSONObject sendAlarmRecoverInfo(FufuAlarmRecoverInfoRequest fufuAlarmRecoverInfoRequest) {
        String jsonMessage = JSON.toJSONString(fufuAlarmRecoverInfoRequest);
        JSONObject requestJson = JSONObject.parseObject(jsonMessage, Feature.OrderedField);
        List<AuthEntity> authEntityList = computeAllKeyValueMapWithSameLevel(requestJson);
        return sendMessageNew("POST", getFullAlarmUrl("/cloud/recover"), jsonMessage, authEntityList);
    }

    /**
     * Builds the same headers and signature as sendMessageNew but sends a null body and logs the
     * target. I/O failures are logged and rethrown as RestConvertException with code "-1".
     */
    private JSONObject sendMessage(String method, String url, List<AuthEntity> authEntityList) {
        SystemConfig systemConfig = configService.getSystemConfig();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Local time at second precision. This one string is both the Date header and part of the
        // signed text, so the two always match.
        String dateString = formatter.format(LocalDateTime.now());
        Map<String, String> head = new HashMap<>();
        head.put("Accept", "*/*");
        head.put("Connection", "keep-alive");
        head.put("If-Modified-Since", "0");
        head.put("Cache-Control", "max-age=0");
        head.put("X-Requested-With", "XMLHttpRequest");
        head.put("version", "4.0");
        head.put("StorageKeyID", systemConfig.getStorageKeyId());
        String signature = calculateSignature(method, systemConfig, dateString, authEntityList);
        head.put("Signature", signature);
        head.put("Date", dateString);
        try {
            log.info("send to {} {}", method, url);
            byte[] rs = getHttpClient().execute(method, url, head, null);
            return JSON.parseObject(new String(rs, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("exception ", e);
            throw new RestConvertException("-1");
        }
    }

    /**
     * 向FUFU服务器发送消息
     *
     * @param method HTTP请求方法
     * @param url    URL
     * @param body   BODY
     * @param authEntityList 参与签名的键值对
     * @return 响应
     */
    private JSONObject sendMessageNew(String method, String url, String body, List<AuthEntity> authEntityList) {
        SystemConfig systemConfig = configService.getSystemConfig();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(LocalDateTime.now());
        Map<String, String> head = new HashMap<>();
        head.put("Accept", "*/*");
        head.put("Connection", "keep-alive");
        head.put("If-Modified-Since", "0");
        head.put("Cache-Control", "max-age=0");
        head.put("X-Requested-With", "XMLHttpRequest");
        head.put("version", "4.0");
        head.put("StorageKeyID", systemConfig.getStorageKeyId());
        // The signature depends on the method, the date, the key ID and the pairs, but not on the
        // URL or the raw body text.
        String signature = calculateSignature(method, systemConfig, dateString, authEntityList);
        head.put("Signature", signature);
        head.put("Date", dateString);
        try {
            byte[] rs = getHttpClient().execute(method, url, head, body);
            return JSON.parseObject(new String(rs, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("seed message to fufu error:{}", e);
            throw new RestConvertException("-1");
        }
    }

    /**
     * Double-checked lazy creation: the volatile field lets the unlocked read see a fully built
     * client. The second null check inside the lock stops two threads from each creating one.
     * Redirects are followed for every request.
     */
    private HttpClient getHttpClient() {
        if (httpClient != null) {
            return httpClient;
        }
        synchronized (LOGGER) {
            if (httpClient == null) {
                httpClient = new HttpClient();
                httpClient.setFollowRedirects(true);
            }
        }
        return httpClient;
    }

    private String getFullUrl(String url) {
        SystemConfig systemConfig = configService.getSystemConfig();
        if (isInvalidUrl(systemConfig.getDsmpUrl())) {
            throw new RestConvertException("-1", "dsmp url is not config");
        }
        String prefix = systemConfig.getDsmpUrl();
        if (prefix.charAt(prefix.length() - 1) == '/') {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix + addPrefix(url);
    }

    /**
     * Uses the same joining rules as getFullUrl, applied to the alarm URL, but a bad value raises
     * RestException instead of RestConvertException.
     */
    private String getFullAlarmUrl(String url) {
        SystemConfig systemConfig = configService.getSystemConfig();
        if (isInvalidUrl(systemConfig.getAlarmUrl())) {
            throw new RestException("alarm url is not config");
        }
        String prefix = systemConfig.getAlarmUrl();
        if (prefix.charAt(prefix.length() - 1) == '/') {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix + addPrefix(url);
    }

    private boolean isInvalidUrl(String url) {
        return StringUtils.isBlank(url) || !(url.startsWith("https://") || url.startsWith("http://"));
    }

    /**
     * JSON对象转换为同级Map
     * 例子：{a ： {b : 1, c : 2}, d : 3} ==> b : 1  c : 2 d : 3
     *
     * @param jsonObject JSON对象
     * @return AuthEntity实体集合，忽略层级，包含所有 k-v 键值对
     */
    private List<AuthEntity> computeAllKeyValueMapWithSameLevel(JSONObject jsonObject) {
        // Recursion descends only into JSONObject values; arrays and scalars are signed as their
        // toString text. Nested keys get no prefix, so a key name that appears at two levels
        // yields two entries, in order of appearance.
        List<AuthEntity> authEntities = new LinkedList<>();
        Set<Map.Entry<String, Object>> sets = jsonObject.entrySet();
        sets.forEach(entry -> {
            if (entry.getValue() instanceof JSONObject) {
                authEntities.addAll(computeAllKeyValueMapWithSameLevel((JSONObject) entry.getValue()));
            } else {
                authEntities.add(new AuthEntity(entry.getKey(), entry.getValue().toString()));
            }
        });
        return authEntities;
    }

    private String calculateSignature(String method, SystemConfig systemConfig, String dateString,
            List<AuthEntity> authEntityList) {
        // The signed text is the upper-cased method, the fixed version, the date and the key ID,
        // followed by each pair as &key=value in list order. For deleteNode this gives
        // "DELETE&version=4.0&date=<date>&storagekeyid=<id>&cloudid=c1&dataunitid=d1".
        StringBuilder encryptTextBuilder = new StringBuilder().append(method.toUpperCase(Locale.ROOT))
                .append("&version=4.0").append("&date=").append(dateString).append("&storagekeyid=")
                .append(systemConfig.getStorageKeyId());
        for (AuthEntity authEntity : authEntityList) {
            encryptTextBuilder.append("&").append(authEntity.getKey()).append("=").append(authEntity.getValue());
        }
        try {
            // The stored storage key goes through kmcDecrypt before it serves as the HMAC-SHA1
            // key. Algorithm or key errors surface as RestConvertException "-1".
            return AuthUtil.hmacSha1Encrypt(encryptTextBuilder.toString(),
                    AuthUtil.kmcDecrypt(systemConfig.getStorageKey()));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RestConvertException("-1");
        }
    }

    private String addPrefix(String url) {
        // A slash is added only when missing, so "/cloud/add" and "cloud/add" both become
        // "/cloud/add".
        return url.startsWith("/") ? url: "/" + url;
    }
}
