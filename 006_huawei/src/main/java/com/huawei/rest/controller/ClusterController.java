/*
 * Maps cluster operations under /cloudapi/cloud to ClusterService. These cover adding, reading,
 * renaming and deleting a cluster by id, stopping and starting its alarms, listing its subspaces
 * and storage units, and setting alarm thresholds. Every handler except setAlarmValues forwards
 * the full set of request headers along with the path values, so any header-based handling is left
 * to the service. setAlarmValues parses its JSON body itself. The controller keeps no state beyond
 * the final service reference.
 */
package com.huawei.rest.controller;

import com.alibaba.fastjson.JSON;
import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.req.AlarmThresholdSetRequest;
import com.huawei.rest.service.ClusterService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/cloudapi")
public class ClusterController {

    private final ClusterService service;

    @Autowired
    public ClusterController(ClusterService service) {
        this.service = service;
    }

    /**
     * /cloudapi/cloud/add/{cloudid}
     *
     * @param httpHeaders http请求头
     * @param cloudid     集群id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/add/{cloudid}", method = RequestMethod.GET)
    public CommonResponse addCluster(@RequestHeader HttpHeaders httpHeaders,
                                     @PathVariable String cloudid) {

        // @RequestHeader on an HttpHeaders parameter makes Spring inject every header of the
        // request rather than a single named one, so the service sees the caller's complete header
        // set.
        return service.addCluster(httpHeaders, cloudid);
    }

    /**
     * /cloudapi/cloud/{cloudid}
     *
     * @param httpHeaders http请求头
     * @param cloudid     集群id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/{cloudid}", method = RequestMethod.GET)
    public CommonResponse queryCluster(@RequestHeader HttpHeaders httpHeaders,
                                       @PathVariable String cloudid) {
        // This route has one segment after /cloud, while /cloud/add/{cloudid} and
        // /cloud/subspace/{cloudid} have two, so these GET routes never compete for the same URL.
        return service.queryCluster(httpHeaders, cloudid);
    }

    /**
     * /cloudapi/cloud/{cloudid}/{cloudname}
     *
     * @param httpHeaders http请求头
     * @param cloudid     集群id
     * @param cloudname   集群名字
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/{cloudid}/{cloudname}", method = RequestMethod.PUT)
    public CommonResponse modifyCluster(@RequestHeader HttpHeaders httpHeaders,
                                        @PathVariable String cloudid,
                                        @PathVariable String cloudname) {
        // PUT /cloud/stop/{cloudid} and /cloud/start/{cloudid} also match this two-variable
        // pattern. Spring prefers the pattern with fewer URI variables, so PUT
        // /cloudapi/cloud/stop/c1 reaches stopClusterAlarm, and a cluster id of "stop" or "start"
        // never reaches this handler.
        return service.modifyCluster(httpHeaders, cloudid, cloudname);
    }

    /**
     * /cloudapi/cloud/{cloudid}
     *
     * @param httpHeaders http请求头
     * @param cloudid     集群id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/{cloudid}", method = RequestMethod.DELETE)
    public CommonResponse deleteCluster(@RequestHeader HttpHeaders httpHeaders,
                                        @PathVariable String cloudid) {
        // Shares its path with queryCluster; only the DELETE method tells the two apart.
        return service.deleteCluster(httpHeaders, cloudid);
    }

    /**
     * /cloudapi/cloud/stop/{cloudid}
     *
     * @param httpHeaders http请求头
     * @param cloudid     集群id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/stop/{cloudid}", method = RequestMethod.PUT)
    public CommonResponse stopClusterAlarm(@RequestHeader HttpHeaders httpHeaders,
                                           @PathVariable String cloudid) {
        // Wins over modifyCluster for /cloud/stop/{cloudid} because its pattern holds one URI
        // variable instead of two.
        return service.stopClusterAlarm(httpHeaders, cloudid);
    }

    /**
     * /cloudapi/cloud/start/{cloudid}
     *
     * @param httpHeaders http请求头
     * @param cloudid     集群id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/start/{cloudid}", method = RequestMethod.PUT)
    public CommonResponse startClusterAlarm(@RequestHeader HttpHeaders httpHeaders,
                                            @PathVariable String cloudid) {
        return service.startClusterAlarm(httpHeaders, cloudid);
    }

    /**
     * /cloudapi/cloud/subspace/{cloudid}
     *
     * @param httpHeaders http请求头
     * @param cloudid     集群id
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/subspace/{cloudid}", method = RequestMethod.GET)
    public CommonResponse querySubSpace(@RequestHeader HttpHeaders httpHeaders,
                                        @PathVariable String cloudid) {
        // The literal "subspace" segment plus the id makes two segments after /cloud, which keeps
        // this route apart from GET /cloud/{cloudid}.
        return service.querySubSpace(httpHeaders, cloudid);
    }

    /**
     * /cloudapi/cloud/dataunit/{cloudid}/{dataunittype}
     *
     * @param httpHeaders  http请求头
     * @param cloudid      集群id
     * @param dataunittype 存储单元类型
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/dataunit/{cloudid}/{dataunittype}", method = RequestMethod.GET)
    public CommonResponse queryNodeDetail(@RequestHeader HttpHeaders httpHeaders,
                                          @PathVariable String cloudid, @PathVariable String dataunittype) {
        // Delegates to queryClusterDataUnitInfos and passes dataunittype as the raw path string,
        // with no conversion here, so which type values are accepted is decided by the service.
        return service.queryClusterDataUnitInfos(httpHeaders, cloudid, dataunittype);
    }

    /**
     * /cloudapi/cloud/setalarmvalue
     *
     * @param json 告警阈值设置请求信息
     * @return commonResponse 请求处理结果
     */
    @RequestMapping(value = "/cloud/setalarmvalue", method = RequestMethod.PUT)
    public CommonResponse setAlarmValues(@RequestBody String json) {
        // Unlike the other handlers, this one takes no headers and reads the thresholds from the
        // body with fastjson. Keys absent from the JSON leave the matching
        // AlarmThresholdSetRequest fields at their defaults, and malformed JSON throws before the
        // service is called.
        AlarmThresholdSetRequest alarmThresholdSetRequest = JSON.parseObject(json,AlarmThresholdSetRequest.class) ;
        return service.setAlarmValues(alarmThresholdSetRequest);
    }
}
