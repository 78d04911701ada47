/*
 * Maps the count key of a storage reply; other keys are ignored, and a missing count stays 0.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Count reply of the storage (users).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CountBean
{
    private int count;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
