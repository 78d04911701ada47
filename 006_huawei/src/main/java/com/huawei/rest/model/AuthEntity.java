package com.huawei.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One key=value pair of a signed request.
 */
@Data
@AllArgsConstructor
public class AuthEntity {
    /**
     * Lombok's all-argument constructor takes the fields in declaration order, key then value;
     * reordering them swaps the arguments.
     */
    private String key;

    private String value;
}
