/*
 * Lombok data holder that pairs a storage sequence number with a fufuAlarmId, tagged for table
 * alarm_recode.
 */
package com.huawei.rest.model;

import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "alarm_recode")
public class AlarmRecode {

    private Integer storageSequence;
    private String fufuAlarmId;
}
