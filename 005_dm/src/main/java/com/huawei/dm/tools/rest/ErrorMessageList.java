package com.huawei.dm.tools.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the error files: {@code <root><errors><error>...</error></errors></root>}.
 */
public class ErrorMessageList {
    /**
     * Starts empty rather than null, for a root with no errors.
     */
    private List<ErrorMessage> errors = new ArrayList<>();

    public List<ErrorMessage> getErrors() {
        return errors;
    }
}
