/*
 * Declares cluster operations that take Spring HttpHeaders together with a raw body or a cluster
 * id. Each returns a CommonResponse and signals failure through RestException. setAlarmValues is
 * the only one that takes a typed request and no headers.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.CommonResponse;
import com.huawei.rest.model.exception.RestException;
import com.huawei.rest.model.req.AlarmThresholdSetRequest;

import org.springframework.http.HttpHeaders;

public interface ClusterService {

    CommonResponse addCluster(HttpHeaders headers, String requestBody) throws RestException;

    CommonResponse queryCluster(HttpHeaders headers, String requestBody) throws RestException;

    /**
     * The new values come as a raw body, and the target cluster comes separately as an id.
     */
    CommonResponse modifyCluster(HttpHeaders headers, String body, String clusterId) throws RestException;

    CommonResponse deleteCluster(HttpHeaders headers, String clusterId) throws RestException;

    CommonResponse stopClusterAlarm(HttpHeaders headers, String clusterId) throws RestException;

    CommonResponse startClusterAlarm(HttpHeaders headers, String clusterId) throws RestException;

    /**
     * Looks up sub-spaces by cluster id alone, with no body.
     */
    CommonResponse querySubSpace(HttpHeaders headers, String clusterId) throws RestException;

    /**
     * Unlike querySubSpace, this method takes a body as well as the cluster id.
     */
    CommonResponse queryClusterDataUnitInfos(HttpHeaders headers, String body, String clusterId) throws RestException;

    CommonResponse setAlarmValues(AlarmThresholdSetRequest alarmThresholdSetRequest) throws RestException;

}
