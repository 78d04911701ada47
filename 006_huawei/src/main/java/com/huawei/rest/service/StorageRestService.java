/*
 * Declares an HTTP client surface in which each verb takes a request URL and returns its result as
 * a JSONObject. GET can add Params, POST, DELETE and PUT send a JSON body, and PUT also accepts a
 * JSON array.
 */
package com.huawei.rest.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.Params;

public interface StorageRestService {

    JSONObject get(String requestUrl);

    JSONObject get(String requestUrl, Params params);

    JSONObject post(String requestUrl, JSONObject bodyJson);

    JSONObject delete(String requestUrl, JSONObject bodyJson);

    JSONObject put(String requestUrl, JSONObject bodyJson);

    JSONObject put(String requestUrl, JSONArray bodyJsonArray);

    JSONObject auth(String requestUrl);
}
