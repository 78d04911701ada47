/*
 * Turns a sheet name into a new parse handler for that sheet. The static map is filled on the
 * first getHandler call with four SheetEnum values, each bound to a creator method. Every lookup
 * then returns a fresh parser instance, so no handler state is shared between calls. A name with
 * no entry is logged and rejected with a CustomException.
 */
package com.huawei.dm.tools.rest.service.template;

import com.huawei.dm.tools.bean.commonenum.SheetEnum;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.rest.service.template.parser.ActionStepInfoParser;
import com.huawei.dm.tools.rest.service.template.parser.ClusterInfoParser;
import com.huawei.dm.tools.rest.service.template.parser.IscsiParser;
import com.huawei.dm.tools.rest.service.template.parser.StorageInfoParser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TemplateService factory class
 *
 */
public class TemplateFactory {
    private static final Logger logger = LogManager.getLogger(TemplateFactory.class);

    /**
     * Keys are SheetEnum values. The function receives the requested name, but the creator methods
     * below ignore it.
     */
    private static final Map<String, Function<String, TemplateParseHandler>> map = new HashMap<>();

    /**
     * get Template Instance by name
     *
     * @param name the name of service name
     * @return the TemplateParseHandler instance
     */
    public static TemplateParseHandler getHandler(String name) {
        // The map is filled only while it is empty, so later calls reuse the four entries.
        if (map.isEmpty()) {
            initMap();
        }
        if (map.containsKey(name)) {
            // Builds a new handler each time; for example, the cluster info sheet name yields a
            // new ClusterInfoParser.
            return map.get(name).apply(name);
        } else {
            logger.error("unknown name: {}", name);
            // Reached for any name outside the four registered sheet values.
            throw new CustomException(37000212L);
        }
    }

    private static void initMap() {
        map.put(SheetEnum.CLUSTER_INFO.getValue(), TemplateFactory::getClusterInfo);
        map.put(SheetEnum.STORAGE_NODE_INFO.getValue(), TemplateFactory::getStorageInfo);
        map.put(SheetEnum.ACTION_STEP_INFO.getValue(), TemplateFactory::getActionStepInfo);
        map.put(SheetEnum.ISCSI_NETWORK_INFO.getValue(), TemplateFactory::getIscsiNetworkInfo);
    }

    private static TemplateParseHandler getClusterInfo(String name) {
        return new ClusterInfoParser();
    }

    private static TemplateParseHandler getStorageInfo(String name) {
        return new StorageInfoParser();
    }

    private static TemplateParseHandler getActionStepInfo(String name) {
        return new ActionStepInfoParser();
    }

    private static TemplateParseHandler getIscsiNetworkInfo(String name) {
        return new IscsiParser();
    }
}
