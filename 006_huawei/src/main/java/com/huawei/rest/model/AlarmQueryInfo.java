/*
 * Lombok generates accessors for a single value, the end time of the last alarm query, and the
 * class is tagged for table alarm_query_info.
 */
package com.huawei.rest.model;

import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "alarm_query_info")
public class AlarmQueryInfo {

    Long lastQueryEndTime;
}
