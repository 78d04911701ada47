/*
 * Declares storage for system, node, share and alarm settings. It covers key-value string updates,
 * lookups of NodeConfig by node id, data-unit IP or data-unit id, share configs by name, id or
 * group, and saved alarm records. The reset and bulk-delete methods clear whole groups of entries
 * at once.
 */
package com.huawei.rest.service;

import com.huawei.rest.model.AlarmQueryInfo;
import com.huawei.rest.model.AlarmRecode;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.SystemShareConfig;

import java.util.List;

public interface ConfigService {

    void updateSystemConfig(String key, String value);

    SystemConfig getSystemConfig();

    /**
     * This overload returns one setting as a String, while the no-argument form returns the whole
     * SystemConfig.
     */
    String getSystemConfig(String key);

    void updateNodeConfig(String nodeId, String key, String value);

    void updateNodeConfigByNodeIp(String nodeIp, String key, String value);

    List<NodeConfig> getAllNodeConfig();

    NodeConfig getNodeConfig(String nodeId);

    NodeConfig getNodeConfigByDataUnitIp(String dataUnitIp);

    NodeConfig getNodeConfigByDataUnitId(String dataUnitId);

    AlarmQueryInfo getAlarmQueryInfo();

    /**
     * Alarm records are looked up by sequence number but deleted by record id, which are two
     * separate int keys.
     */
    AlarmRecode getAlarmRecodeBySequence(int alarmSequence);

    void resetSystemConfig();

    void deleteAllNodeConfig();

    void deleteNodeConfig(String nodeId);

    SystemShareConfig getSystemShareConfigByName(String shareName);

    SystemShareConfig getSystemShareConfigById(Integer id);

    void saveSystemShareConfig(SystemShareConfig systemShareConfig);

    void saveAlarmRecode(AlarmRecode alarmRecode);

    void deleteSystemShareConfigByName(String shareName);

    void deleteAlarmRecode(int alarmRecodeId);

    void updateSystemShareConfigByName(String shareName, String fieldName, String fieldValue);

    /**
     * Takes no node id, so unlike updateNodeConfig the change is not limited to a single node.
     */
    void updateAllNodeConfig(String fieldName, String fieldValue);

    /**
     * The end time is passed as a long rather than as the string values the other update methods
     * accept.
     */
    void updateLastQueryEndTime(long endTime);

    void deleteAllAlarmRecode();

    List<SystemShareConfig> getSystemShareConfigByGroupName(String groupName);

    void deleteSystemShareConfigById(Integer id);

}
