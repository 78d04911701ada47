/*
 * Declares calls that each take one typed Fufu request and return the outcome as a fastjson
 * JSONObject. They cover adding and deleting the cloud, adding and deleting nodes, and sending
 * alarms and alarm recoveries. Unlike most services here, results come back as raw JSON objects
 * rather than as CommonResponse.
 */
package com.huawei.rest.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.req.FufuAddNodeRequest;
import com.huawei.rest.model.req.FufuAlarmInfoRequest;
import com.huawei.rest.model.req.FufuAlarmRecoverInfoRequest;
import com.huawei.rest.model.req.FufuDeleteNodeRequest;
import com.huawei.rest.model.req.FufuRegisterRequest;
import com.huawei.rest.model.req.FufuUnRegisterRequest;

public interface FufuRestService {

    JSONObject addCloud(FufuRegisterRequest fufuRegisterRequest);

    JSONObject deleteCloud(FufuUnRegisterRequest fufuUnRegisterRequest);

    JSONObject addNode(FufuAddNodeRequest fufuAddNodeRequest);

    JSONObject deleteNode(FufuDeleteNodeRequest fufuDeleteNodeRequest);

    JSONObject sendAlarmInfo(FufuAlarmInfoRequest fufuAlarmInfoRequest);

    JSONObject sendAlarmRecoverInfo(FufuAlarmRecoverInfoRequest fufuAlarmRecoverInfoRequest);
}
