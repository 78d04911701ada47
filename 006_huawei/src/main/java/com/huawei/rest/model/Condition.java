package com.huawei.rest.model;

import lombok.Data;

/**
 * One field condition of BaseDao's SQL: field (an entity field name), operation and value (bound
 * as a parameter).
 */
@Data
public class Condition {
    /**
     * Used when no operation is given, by eq and by the two-argument constructor.
     */
    private static final String EQ = "=";

    private String field;

    private String operation;

    private Object value;

    /**
     * With these constructors Lombok adds none of its own, so there is no no-argument constructor.
     */
    public Condition(String field, Object value) {
        this(field, EQ, value);
    }

    public Condition(String field, String operation, Object value) {
        this.field = field;
        this.operation = operation;
        this.value = value;
    }

    public static Condition eq(String field, Object value) {
        return new Condition(field, EQ, value);
    }
}
