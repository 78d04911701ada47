package com.huawei.rest.model;

import lombok.Data;

/**
 * Code and message of every answer; the response classes add their own fields.
 */
@Data
public class CommonResponse {
    /**
     * The code is kept as text, not as a number.
     */
    private String code;

    private String message;
}
