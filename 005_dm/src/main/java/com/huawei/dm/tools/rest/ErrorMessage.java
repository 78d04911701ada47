package com.huawei.dm.tools.rest;

/**
 * One error of the error files: {@code <error><id/><reason/><suggestion/></error>}.
 */
public class ErrorMessage {
    /**
     * There are no setters here; the values come only from the error files.
     */
    private long id;

    private String reason;

    private String suggestion;

    public long getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
