package com.huawei.dm.tools.rest;

import java.util.Comparator;

/**
 * <Description>compare ignoring case sensitivity, used in TreeMap etc.<br/>
 * 
 */
public class IgnoreCaseComperator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        // Null arguments throw NullPointerException; "a" and "A" compare equal, so a TreeMap keeps
        // only one of them.
        return o1.compareToIgnoreCase(o2);
    }

}
