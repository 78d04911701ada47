/*
 * Each of the four handlers only calls RestConnect.getInstance() and returns null. The request is
 * never read, and callers get no response builder back.
 */
package com.huawei.dm.tools.rest.service;

import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.RestfulRespBuilder;

public class RedirectService {
    public RestfulRespBuilder doGet(RequestInfo requestInfo) {
        RestConnect.getInstance();

        return null;
    }

    public RestfulRespBuilder doPut(RequestInfo requestInfo) {
        RestConnect.getInstance();

        return null;
    }

    public RestfulRespBuilder doPost(RequestInfo requestInfo) {
        RestConnect.getInstance();

        return null;
    }

    public RestfulRespBuilder doDelete(RequestInfo requestInfo) {
        RestConnect.getInstance();

        return null;
    }
}
