/*
 * Selects, deletes and updates SystemShareConfig rows by name, and selects them by id, through the
 * generic reflective DAO.
 */
package com.huawei.rest.data.dao;

import com.huawei.rest.model.Condition;
import com.huawei.rest.model.Conditions;
import com.huawei.rest.model.SystemShareConfig;

import org.springframework.stereotype.Repository;

@Repository
public class SystemShareConfigDao extends BaseDao<SystemShareConfig> {
    /**
     * selectOne yields the first matching row or null.
     */
    public SystemShareConfig selectByName(String name) {
        return this.selectOne(Conditions.where(Condition.eq("name", name)));
    }

    public  SystemShareConfig selectById(Integer id){
        return this.selectOne(Conditions.where(Condition.eq("id", id)));
    }

    public void deleteByName(String name) {
        this.delete(Conditions.where(Condition.eq("name", name)));
    }

    /**
     * propertyName is an entity field name, mapped to its column; every row with the given name is
     * updated.
     */
    public void updateByName(String name, String propertyName, String propertyValue) {
        this.update(Conditions.setValue().set(propertyName, propertyValue), Conditions.where(Condition.eq("name", name)));
    }
}
