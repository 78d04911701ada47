/*
 * Holds one step record of a deploy status file. fastjson maps the file's snake_case keys through
 * the annotations, and the other fields match their keys by name. The number fields are boxed
 * types, so a key missing from the file leaves null rather than 0. Callers must null-check them
 * before unboxing.
 */
package com.huawei.dm.tools.bean.deploymanager;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One step of a deploy status file (status/deploy_status.json, status/config_resource_status.json).
 */
public class Detail {
    /**
     * Holds the step's name as written in the file.
     */
    private String step;

    /**
     * Holds the position of the step within its phase, as the file records it.
     */
    private Integer order;

    /**
     * Holds the status as the file stores it, in the strings of DeployStatusEnum such as "running"
     * or "failed".
     */
    private String status;

    /**
     * Holds the step's percent as an integer and stays null until the file carries it.
     */
    @JSONField(name = "step_percent")
    private Integer stepPercent;

    /**
     * A Long holds codes that do not fit in an int.
     */
    @JSONField(name = "error_code")
    private Long errorCode;

    @JSONField(name = "failure_reason")
    private String failureReason;

    private String suggestion;

    /**
     * Both times are kept as the strings in the file; nothing here parses or compares them.
     */
    @JSONField(name = "start_time")
    private String startTime;

    @JSONField(name = "end_time")
    private String endTime;

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getStepPercent() {
        return stepPercent;
    }

    public void setStepPercent(Integer stepPercent) {
        this.stepPercent = stepPercent;
    }

    public Long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Long errorCode) {
        this.errorCode = errorCode;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // failureReason and suggestion are left out, so the output stays short when steps are
        // logged.
        return "Detail{step='" + step + "', order=" + order + ", status='" + status + "', stepPercent=" + stepPercent
            + ", errorCode=" + errorCode + ", startTime='" + startTime + "', endTime='" + endTime + "'}";
    }
}
