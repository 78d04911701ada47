/*
 * Keeps the stored float IP, the storage URL and the storage node info current, once at startup
 * and then every 60 seconds. The float IP is read from the server.address property, and the
 * storage URL is built from it on port 8088.
 */
package com.huawei.rest.config;

import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.service.ConfigService;
import com.huawei.rest.service.StorageClusterService;
import com.huawei.rest.util.StringUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class InitTask {
    private static final Logger log = LoggerFactory.getLogger(InitTask.class);
    @Autowired
    private StorageClusterService storageClusterService;
    @Autowired
    private ConfigService configService;
    @Autowired
    private ApplicationContext applicationContext;

    private volatile boolean isInit = false;

    @PostConstruct
    public void init(){
        // A startup failure is logged instead of thrown, so bean creation still completes; isInit
        // becomes true only if both refreshes finish.
        try {
            refreshFloatIp();
            storageClusterService.refreshNodeInfo();
            isInit = true;
        } catch (Exception e) {
            log.error("init error", e);
        }
    }

    /**
     * fixedRate runs every 60000 ms, measured from each start; unlike init, this method does not
     * catch exceptions.
     */
    @Scheduled(fixedRate = 60_000)
    private void configUpadateTask() {
        refreshFloatIp();
        storageClusterService.refreshNodeInfo();
    }

    private void refreshFloatIp(){
        String floatIp = applicationContext.getEnvironment().getProperty("server.address");
        if (StringUtils.isNotBlank(floatIp)) {
            configService.updateSystemConfig(Constant.SystemProperty.FLOAT_IP.getName(), floatIp);
            // A colon marks an IPv6 literal, which has to be put in brackets in a URL before the
            // port is added. A blank or missing property leaves both settings unchanged.
            if (floatIp.contains(":")) {
                configService.updateSystemConfig(Constant.SystemProperty.STORAGE_URL.getName(), "https://[" + floatIp + "]:8088");
            } else {
                configService.updateSystemConfig(Constant.SystemProperty.STORAGE_URL.getName(), "https://" + floatIp + ":8088");
            }
        }
    }
}
