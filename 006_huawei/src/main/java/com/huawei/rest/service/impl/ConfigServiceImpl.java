/*
 * Spring service that reads and writes configuration records through five DAOs: one system
 * configuration row keyed by id 0, per-node rows found by node id, data-unit id or IP, share rows
 * keyed by name or id, alarm records keyed by sequence, and alarm query bookkeeping. The node and
 * share update methods follow an upsert pattern. They look the row up, insert a bare row holding
 * only the key when it is missing, then update one named property, so callers may set a property
 * on a row that does not exist yet. Property names pass through as plain strings to the DAO layer.
 */
package com.huawei.rest.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.data.dao.AlarmQueryInfoDao;
import com.huawei.rest.data.dao.AlarmRecodeDao;
import com.huawei.rest.data.dao.NodeConfigDao;
import com.huawei.rest.data.dao.SystemConfigDao;
import com.huawei.rest.data.dao.SystemShareConfigDao;
import com.huawei.rest.model.AlarmQueryInfo;
import com.huawei.rest.model.AlarmRecode;
import com.huawei.rest.model.Condition;
import com.huawei.rest.model.Conditions;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.SystemConfig;
import com.huawei.rest.model.SystemShareConfig;
import com.huawei.rest.service.ConfigService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl implements ConfigService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServiceImpl.class);
    /**
     * Id of the single system configuration row; the update, the select and the reset all target
     * this id.
     */
    private static final long FINAL_SYSTEM_ID = 0;

    @Autowired
    private SystemConfigDao systemConfigDao;

    @Autowired
    private NodeConfigDao nodeConfigDao;
    @Autowired
    private SystemShareConfigDao systemShareConfigDao;
    @Autowired
    private AlarmQueryInfoDao alarmQueryInfoDao;
    @Autowired
    private AlarmRecodeDao alarmRecodeDao;

    @Override
    public void updateSystemConfig(String property, String value) {
        // Unlike the node and share updates, no row is inserted first, so this affects only an
        // existing row with id 0, such as the one resetSystemConfig creates.
        systemConfigDao.update(Conditions.setValue().set(property, value),
                Conditions.where(Condition.eq("id", FINAL_SYSTEM_ID)));
    }

    @Override
    public SystemConfig getSystemConfig() {
        SystemConfig systemConfig = systemConfigDao.selectById(FINAL_SYSTEM_ID);
        // A missing row yields an empty SystemConfig instead of null, so the string overload and
        // DataUnitServiceImpl's switch checks can call getters without a null check.
        if (systemConfig == null) {
            return new SystemConfig();
        }
        return systemConfig;
    }

    @Override
    public String getSystemConfig(String propertyName) {
        // Serialises the config to JSON and reads the key back, so propertyName must match the
        // field name fastjson writes; an unknown name returns null.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(getSystemConfig()));
        return jsonObject.getString(propertyName);
    }

    @Override
    public void updateNodeConfig(String nodeId, String property, String value) {
        // Upsert: a missing node first gets a row holding only its node id, so the property update
        // below has a row to change.
        NodeConfig nodeConfig = nodeConfigDao.selectByNodeId(nodeId);
        if (nodeConfig == null) {
            nodeConfig = new NodeConfig();
            nodeConfig.setNodeId(nodeId);
            nodeConfigDao.insert(nodeConfig);
        }
        nodeConfigDao.updateByNodeId(nodeId, property, value);
    }

    @Override
    public void updateNodeConfigByNodeIp(String nodeIp, String property, String value) {
        // Same upsert as updateNodeConfig but keyed by IP; the inserted row carries only the IP,
        // and the update is applied by IP as well.
        NodeConfig nodeConfig = nodeConfigDao.selectByDataNodeIp(nodeIp);
        if (nodeConfig == null) {
            nodeConfig = new NodeConfig();
            nodeConfig.setNodeIp(nodeIp);
            nodeConfigDao.insert(nodeConfig);
        }
        nodeConfigDao.updateByNodeIp(nodeIp, property, value);
    }

    @Override
    public List<NodeConfig> getAllNodeConfig() {
        return nodeConfigDao.selectAll();

    }

    @Override
    public NodeConfig getNodeConfig(String nodeId) {
        return nodeConfigDao.selectByNodeId(nodeId);
    }

    @Override
    public NodeConfig getNodeConfigByDataUnitId(String dataUnitId) {
        return nodeConfigDao.selectByDataUnitId(dataUnitId);
    }

    @Override
    public NodeConfig getNodeConfigByDataUnitIp(String dataUnitIp) {
        return nodeConfigDao.selectByDataNodeIp(dataUnitIp);
    }

    @Override
    public void resetSystemConfig() {
        // Drops every system row, then recreates the single row with id 0 and a default storage
        // user name; all other fields keep the SystemConfig defaults.
        systemConfigDao.deleteAll();
        SystemConfig systemConfig = new SystemConfig();
        systemConfig.setId(FINAL_SYSTEM_ID);
        systemConfig.setStorageUsername("ges_user");
        systemConfigDao.insert(systemConfig);
    }

    @Override
    public void deleteAllNodeConfig() {
        nodeConfigDao.deleteAll();
    }

    @Override
    public void deleteNodeConfig(String nodeId) {
        nodeConfigDao.delete(Conditions.where(Condition.eq("nodeId", nodeId)));
    }

    @Override
    public SystemShareConfig getSystemShareConfigByName(String name) {
        return this.systemShareConfigDao.selectByName(name);
    }

    @Override
    public SystemShareConfig getSystemShareConfigById(Integer id) {
        return this.systemShareConfigDao.selectById(id);
    }

    @Override
    public void saveSystemShareConfig(SystemShareConfig systemShareConfig) {
        this.systemShareConfigDao.insert(systemShareConfig);
    }

    @Override
    public void saveAlarmRecode(AlarmRecode alarmRecode) {
        this.alarmRecodeDao.insertAlarmRecode(alarmRecode);
    }

    @Override
    public void deleteSystemShareConfigByName(String name) {
        this.systemShareConfigDao.deleteByName(name);
    }

    @Override
    public void deleteAlarmRecode(int sequence) {
        alarmRecodeDao.deleteAlarmRecode(sequence);
    }

    @Override
    public void updateSystemShareConfigByName(String name, String property, String value) {
        // Same lookup-insert-update pattern as the node methods, keyed by share name.
        SystemShareConfig shareConfig = this.systemShareConfigDao.selectByName(name);
        if (shareConfig == null) {
            shareConfig = new SystemShareConfig();
            shareConfig.setName(name);
            this.systemShareConfigDao.insert(shareConfig);
        }
        this.systemShareConfigDao.updateByName(name, property, value);
    }

    @Override
    public void updateAllNodeConfig(String name, String value) {
        this.nodeConfigDao.updateAllNodeConfig(name, value);
    }

    @Override
    public AlarmQueryInfo getAlarmQueryInfo() {
        // Passes a null condition and takes the first result, so an empty table makes get(0) throw
        // IndexOutOfBoundsException.
        return this.alarmQueryInfoDao.select(null).get(0);
    }

    @Override
    public AlarmRecode getAlarmRecodeBySequence(int sequence) {
        return this.alarmRecodeDao.selectBySequence(sequence);
    }

    @Override
    public void updateLastQueryEndTime(long thisQueryEndTime) {
        // The column name is fixed here; only the time value comes from the caller.
        this.alarmQueryInfoDao.updateLastQueryEndTime("lastQueryEndTime", thisQueryEndTime);
    }

    @Override
    public void deleteAllAlarmRecode() {
        alarmRecodeDao.deleteAll();
    }

    @Override
    public List<SystemShareConfig> getSystemShareConfigByGroupName(String cifsUserGroupName) {
        // Returns every share row whose groupName column equals the given name.
        return this.systemShareConfigDao.select(Conditions.where(Condition.eq("groupName", cifsUserGroupName)));
    }

    @Override
    public void deleteSystemShareConfigById(Integer id) {
        this.systemShareConfigDao.delete(Conditions.where(Condition.eq("id", id)));
    }
}
