/*
 * DAO for SystemConfig rows that logs a warning before every delete.
 */
package com.huawei.rest.data.dao;

import com.huawei.rest.model.Condition;
import com.huawei.rest.model.Conditions;
import com.huawei.rest.model.SystemConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class SystemConfigDao extends BaseDao<SystemConfig> {
    private static final Logger log = LoggerFactory.getLogger(SystemConfigDao.class);

    public  SystemConfig selectById(long id){
        return this.selectOne(Conditions.where(Condition.eq("id", id)));
    }

    /**
     * this.delete resolves to the override below, so one deleteById logs two warnings.
     */
    public void deleteById(long id) {
        log.warn("delete system config {}", id);
        this.delete(Conditions.where(Condition.eq("id", id)));
    }

    @Override
    public void deleteAll() {
        log.warn("deleteAll system config");
        // super.deleteAll calls delete on this object, which lands in the override, so a second
        // warning is logged.
        super.deleteAll();
    }

    @Override
    public void delete(Conditions conditions) {
        log.warn("delete system config {}", conditions);
        super.delete(conditions);
    }
}
