package com.huawei.dm.tools.rest.service;

public class DeploymentServerService {
}
