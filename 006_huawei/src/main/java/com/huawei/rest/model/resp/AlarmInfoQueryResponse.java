/*
 * Receives one alarm record from a JSON reply, with fastjson @JSONField names mapping snake_case
 * keys such as alarm_id and create_time onto camelCase fields. Lombok generates the constructor,
 * equals, hashCode and toString. With no final fields, the generated constructor takes no
 * arguments, so fastjson can create an empty instance and fill it through the setters. Most
 * numbers are primitive int or long, so a key missing from the reply leaves 0 rather than null.
 */
package com.huawei.rest.model.resp;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * equals and hashCode compare all eighteen fields. Two records with the same alarm_id but a
 * different status or clear_time are therefore unequal and hash differently, which matters when
 * they are kept in a set or used as map keys.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class AlarmInfoQueryResponse {
    /**
     * alarmObjType, under key "alarmObjType", and alarmObjectType, under key "alarm_object_type",
     * read two separate keys, as do alarmStatus and status. Merging either pair would lose one of
     * the values the reply carries.
     */
    @JSONField(name = "alarmObjType")
    int alarmObjType;

    @JSONField(name = "alarmStatus")
    int alarmStatus;

    @JSONField(name = "alarm_id")
    String alarmId;

    @JSONField(name = "alarm_name")
    String alarmName;

    @JSONField(name = "alarm_object_type")
    int alarmObjectType;

    @JSONField(name = "alarm_params")
    String alarmParams;

    @JSONField(name = "alarm_type")
    int alarmType;

    /**
     * clearTime and createTime are long, so values above int's limit of 2147483647 fit without
     * overflow. No unit conversion is done on them.
     */
    @JSONField(name = "clear_time")
    long clearTime;

    @JSONField(name = "clear_type")
    int clearType;

    @JSONField(name = "clear_user")
    String clearUser;

    @JSONField(name = "create_time")
    long createTime;

    @JSONField(name = "description")
    String description;

    @JSONField(name = "detail")
    String detail;

    @JSONField(name = "position")
    int position;

    @JSONField(name = "sequence")
    int sequence;

    @JSONField(name = "severity")
    int severity;

    @JSONField(name = "status")
    int status;

    @JSONField(name = "suggestion")
    String suggestion;
    
    public int getAlarmObjType() {
        return alarmObjType;
    }

    public int getAlarmStatus() {
        return alarmStatus;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public int getAlarmObjectType() {
        return alarmObjectType;
    }

    public String getAlarmParams() {
        return alarmParams;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public long getClearTime() {
        return clearTime;
    }

    public int getClearType() {
        return clearType;
    }

    public String getClearUser() {
        return clearUser;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    public int getPosition() {
        return position;
    }

    public int getSequence() {
        return sequence;
    }

    public int getSeverity() {
        return severity;
    }

    public int getStatus() {
        return status;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setAlarmObjType(int alarmObjType) {
        this.alarmObjType = alarmObjType;
    }

    public void setAlarmStatus(int alarmStatus) {
        this.alarmStatus = alarmStatus;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public void setAlarmObjectType(int alarmObjectType) {
        this.alarmObjectType = alarmObjectType;
    }

    public void setAlarmParams(String alarmParams) {
        this.alarmParams = alarmParams;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setClearTime(long clearTime) {
        this.clearTime = clearTime;
    }

    public void setClearType(int clearType) {
        this.clearType = clearType;
    }

    public void setClearUser(String clearUser) {
        this.clearUser = clearUser;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }
}
