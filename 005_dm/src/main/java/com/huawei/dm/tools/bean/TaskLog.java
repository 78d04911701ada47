/*
 * Carries one progress entry of an installation task: when it happened, which component and
 * manager IP it concerns, and numeric action type and status codes whose meanings are listed by
 * the nested enums.
 */
package com.huawei.dm.tools.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskLog {
    /**
     * Defaults to the creation time for constructors that do not take a time.
     */
    private Date time = new Date();
    /**
     * Each instance has its own formatter, so getTime calls on different logs never share
     * SimpleDateFormat state. The pattern separates milliseconds from seconds with a colon rather
     * than a dot.
     */
    private final SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private int actionType;
    private String managerIP;
    private String componentName;
    private int actionStatus;
    private String allContent;

    public TaskLog() {
    }

    public TaskLog(String allContent) {
        this.allContent = allContent;
    }

    /**
     * Type and status are raw ints, so callers pass the numbers the enums below define, such as 0
     * and 2 for a running decompression.
     */
    public TaskLog(Date time, String componentName, String managerIP, int actionType,
                   int actionStatus) {
        this.time = time;
        this.componentName = componentName;
        this.managerIP = managerIP;
        this.actionType = actionType;
        this.actionStatus = actionStatus;
    }

    public String getTime() {
        return formatter2.format(time);
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getManagerIP() {
        return managerIP;
    }

    public void setManagerIP(String managerIP) {
        this.managerIP = managerIP;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(int actionStatus) {
        this.actionStatus = actionStatus;
    }

    /**
     * Status codes start at 2 and overlap in value with ActionType codes (SUCCESS and CHECK_STATUS
     * are both 3), so an int alone does not tell which enum it belongs to.
     */
    public enum ActionStatus {
        RUNNING(2), SUCCESS(3), FAILED(4);
        public final int status;

        ActionStatus(int status) {
            this.status = status;
        }
    }

    public enum ActionType {
        DECOMPRESSION(0), INSTALL(1), START(2), CHECK_STATUS(3), ONLINE(4), CLEAR(5), PRE_CHECK(6), PRE_INSTALL(7);
        public final int type;

        ActionType(int type) {
            this.type = type;
        }

    }
}
