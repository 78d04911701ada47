/*
 * Fluent builder that collects Condition entries in insertion order. where or setValue creates a
 * new instance, and set and and append to the same list and return this for chaining.
 */
package com.huawei.rest.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Conditions {

    private List<Condition> conditionList;

    public Conditions() {

        conditionList = new ArrayList<>();
    }

    public static Conditions where(Condition condition) {

        Conditions conditions = new Conditions();

        conditions.getConditionList().add(condition);

        return conditions;
    }

    /**
     * Takes no argument and returns an empty instance; values are added by later set calls.
     */
    public static Conditions setValue() {

        return new Conditions();
    }

    public Conditions set(String fieldName, Object value) {
        this.conditionList.add(new Condition(fieldName, value));

        return this;
    }

    public Conditions and(Condition condition) {
        this.conditionList.add(condition);

        return this;
    }

}
