/*
 * Maps system-level and node-level configuration requests under /cloudapi onto
 * InterconnectService. These cover reading and changing system settings, registering and
 * unregistering the system, adding and removing nodes, and reading or changing node slot settings.
 * Bodies arrive as raw strings or a map and are picked apart here, mostly through fastjson's
 * untyped JSONObject, so only the named keys reach the service. The controller holds no state
 * besides its loggers and the injected service.
 */
package com.huawei.rest.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.service.InterconnectService;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/cloudapi")
public class InterconnectController {
    private static final Logger log = LoggerFactory.getLogger(InterconnectController.class);
    private static final Logger LOGGER = LoggerFactory.getLogger(InterconnectController.class);

    @Autowired
    private InterconnectService interconnectService;

    /**
     * CommonResponse configSystem(Map<String, String> dataMap)
     * /cloudapi/system/config
     *
     * @param dataMap 配置信息
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/system/config", method = RequestMethod.POST)
    public CommonResponse configSystem(@RequestBody Map<String, String> dataMap) {
        // Accepts exactly one key/value pair: {"k":"v"} becomes configSystem("k", "v"). An empty
        // map, or two or more pairs, skips the service entirely and falls through to the response
        // built below.
        if (dataMap != null && dataMap.size() == 1) {
            Iterator iterator = dataMap.entrySet().iterator();
            if (iterator.hasNext()) {
                // The raw Iterator type is why the entry needs a cast back to Map.Entry<String,
                // String>.
                Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                LOGGER.debug("change {} value to {}", entry.getKey(), entry.getValue());
                // Logs the key and its new value at debug level, then returns the service's
                // response unchanged.
                return interconnectService.configSystem(entry.getKey(), entry.getValue());
            }
        }
        // Reached only when the map does not hold a single entry; the service is not called and
        // only the code field is set, to "0".
        CommonResponse response = new CommonResponse();
        response.setCode("0");
        return response;
    }

    /**
     * CommonResponse showSystemConfig()
     * /cloudapi/system/config
     *
     * @return commonResponse 请求处理结果
     */
    @GetMapping("/system/config")
    public CommonResponse showSystemConfig() {
        return interconnectService.showSystemConfig();
    }

    /**
     * CommonResponse registerSystem()
     * /cloudapi/system/add
     *
     * @return commonResponse 请求处理结果
     */
    @PutMapping(value = "/system/add")
    public CommonResponse registerSystem() {
        return interconnectService.registerSystem();
    }

    /**
     * CommonResponse unregisterSystem()
     * /cloudapi/system/delete
     *
     * @return commonResponse 请求处理结果
     */
    @DeleteMapping(value = "/system/delete")
    public CommonResponse unregisterSystem() {
        return interconnectService.unregisterSystem();
    }

    /**
     * CommonResponse addNode(String requestStr)
     * /cloudapi/node/add
     *
     * @param requestStr 含nodeId的json字符串
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/node/add", method = RequestMethod.POST)
    public CommonResponse addNode(@RequestBody String requestStr) {
        // Parses the body into a generic JSONObject and reads only nodeId, ignoring other keys. If
        // nodeId is absent, getString yields null, and that null is passed to the service as is.
        JSONObject jsonObject = JSON.parseObject(requestStr);
        String nodeId = jsonObject.getString("nodeId");
        return interconnectService.addNode(nodeId);
    }

    /**
     * CommonResponse deleteNode(String requestStr)
     * /cloudapi/node/delete
     *
     * @param requestStr 含nodeId的json字符串
     * @return commonResponse 请求处理结果
     */
    @DeleteMapping("/node/delete")
    public CommonResponse deleteNode(@RequestBody String requestStr) {
        // Same parsing as addNode, but the JSON is read from the body of a DELETE request, so
        // callers must send a body with this method.
        JSONObject jsonObject = JSON.parseObject(requestStr);
        String nodeId = jsonObject.getString("nodeId");
        return interconnectService.deleteNode(nodeId);
    }

    /**
     * showAllNodeConfig(): 获取所有节点的配置
     * GET /cloudapi/node/config
     *
     * @return commonResponse 请求处理结果
     */
    @GetMapping("/node/config")
    public CommonResponse showAllNodeConfig(){
        // Shares /node/config with changeNodeConfig and differs from it only by HTTP method; this
        // handler takes no input.
        return interconnectService.showAllNodeConfig();
    }

    /**
     * changeNodeConfig(String body): 设置节点插槽配置
     * POST /cloudapi/node/config
     * @param body 含节点id和插槽类型的json字符串
     * @return commonResponse 请求处理结果
     */
    @PostMapping("/node/config")
    public CommonResponse changeNodeConfig(@RequestBody String body){
        JSONObject req = JSONObject.parseObject(body);
        // Both key names come from Constant.NodeProperty rather than literals, so the JSON field
        // names the client must send are the names those enum constants report.
        String nodeId = req.getString(Constant.NodeProperty.NODE_ID.getName());
        String slotType = req.getString(Constant.NodeProperty.SLOT_TYPE.getName());
        // The SLOT_TYPE constant tells configNode which property to change, and slotType carries
        // the new value; either string is null if its key is missing from the body.
        return interconnectService.configNode(nodeId,Constant.NodeProperty.SLOT_TYPE,slotType);
    }

    /**
     * 获取指定节点信息
     * GET    /cloudapi/node/{nodeId}/config
     * @param nodeId 节点id
     * @return commonResponse 请求处理结果
     */
    @GetMapping("/node/{nodeId}/config")
    public CommonResponse showNodeConfig(@PathVariable String nodeId){
        // The node id is the middle path segment, so GET /cloudapi/node/n1/config passes "n1"; the
        // extra segment keeps this route apart from GET /node/config.
        return interconnectService.showNodeConfig(nodeId);
    }
}
