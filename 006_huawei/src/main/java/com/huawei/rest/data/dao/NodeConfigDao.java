/*
 * Looks up NodeConfig rows by node id, data unit id or node IP, and updates one named property on
 * the nodes matching an id or an IP, or on all rows.
 */
package com.huawei.rest.data.dao;

import com.huawei.rest.model.Condition;
import com.huawei.rest.model.Conditions;
import com.huawei.rest.model.NodeConfig;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class NodeConfigDao extends BaseDao<NodeConfig> {

    /**
     * Each selectBy method returns the first matching row, or null when none matches.
     */
    public NodeConfig selectByNodeId(String nodeId) {
        List<NodeConfig> rs = this.select(Conditions.where(Condition.eq("nodeId", nodeId)));
        if (rs.size() == 0) {
            rs.add(null);
        }
        return rs.get(0);
    }

    public NodeConfig selectByDataUnitId(String dataUnitId) {
        List<NodeConfig> rs = this.select(Conditions.where(Condition.eq("dataUnitId", dataUnitId)));
        if (rs.size() == 0) {
            rs.add(null);
        }
        return rs.get(0);
    }

    public NodeConfig selectByDataNodeIp(String dataUnitIp) {
        List<NodeConfig> rs = this.select(Conditions.where(Condition.eq("nodeIp", dataUnitIp)));
        if (rs.size() == 0) {
            rs.add(null);
        }
        return rs.get(0);
    }


    /**
     * name must be an entity field name: it is mapped to its column, and the value is bound with
     * that field's SQL type.
     */
    public void updateByNodeId(String nodeId, String name, String value) {
        this.update(Conditions.setValue().set(name, value), Conditions.where(Condition.eq("nodeId", nodeId)));
    }

    public void updateByNodeIp(String nodeIp, String name, String value) {
        this.update(Conditions.setValue().set(name, value), Conditions.where(Condition.eq("nodeIp", nodeIp)));
    }

    /**
     * A null where condition updates every row.
     */
    public void updateAllNodeConfig(String name, String value) {
        this.update(Conditions.setValue().set(name, value), null);
    }
}
