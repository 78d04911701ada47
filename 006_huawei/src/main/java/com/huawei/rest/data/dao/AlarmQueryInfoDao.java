/*
 * Reflective DAO for AlarmQueryInfo rows.
 */
package com.huawei.rest.data.dao;

import com.huawei.rest.model.AlarmQueryInfo;
import com.huawei.rest.model.Conditions;

import org.springframework.stereotype.Repository;

@Repository
public class AlarmQueryInfoDao extends BaseDao<AlarmQueryInfo> {
    /**
     * Passes no where condition, so every row gets the new value.
     */
    public void updateLastQueryEndTime(String property, long value) {
        this.update(Conditions.setValue().set(property, value), null);
    }
}
