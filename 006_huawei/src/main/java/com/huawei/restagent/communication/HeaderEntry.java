package com.huawei.restagent.communication;

import java.util.AbstractMap;

/**
 * One key and value of a request's filter list, where a key may come more than once.
 */
public class HeaderEntry extends AbstractMap.SimpleEntry<String, String>
{
    private static final long serialVersionUID = 6003925471367164305L;

    /**
     * SimpleEntry equality compares both key and value, so two entries sharing a key are unequal.
     */
    public HeaderEntry(String key, String value)
    {
        super(key, value);
    }
}
