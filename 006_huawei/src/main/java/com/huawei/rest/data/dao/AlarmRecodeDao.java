/*
 * Reads, inserts and deletes AlarmRecode rows keyed by their storageSequence field through the
 * generic reflective DAO.
 */
package com.huawei.rest.data.dao;

import com.huawei.rest.model.AlarmRecode;
import com.huawei.rest.model.Condition;
import com.huawei.rest.model.Conditions;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class AlarmRecodeDao extends BaseDao<AlarmRecode> {
    /**
     * Returns the first row with that sequence, or null when none matches.
     */
    public AlarmRecode selectBySequence(int sequence) {
        List<AlarmRecode> rs = this.select(Conditions.where(Condition.eq("storageSequence", sequence)));
        if (rs.size() == 0) {
            rs.add(null);
        }
        return rs.get(0);
    }

    public void insertAlarmRecode(AlarmRecode alarmRecode) {
        insert(alarmRecode);
    }

    /**
     * Removes every row carrying the sequence, not just one.
     */
    public void deleteAlarmRecode(int sequence) {
        this.delete(Conditions.where(Condition.eq("storageSequence", sequence)));
    }
}
