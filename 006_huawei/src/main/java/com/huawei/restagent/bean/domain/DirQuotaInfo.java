/*
 * Serializable holder for a directory quota's type, monitor setting and used capacity. All three
 * are Strings whose field names are also their JSON keys. NON_NULL leaves null values out of
 * Jackson output.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class DirQuotaInfo implements Serializable
{
    private static final long serialVersionUID = 5463434409796142383L;

    private String quotatype;
    
    private String monitor;
    
    private String usedcapacity;

    public String getQuotatype()
    {
        return quotatype;
    }

    public void setQuotatype(String quotatype)
    {
        this.quotatype = quotatype;
    }

    public String getMonitor()
    {
        return monitor;
    }

    public void setMonitor(String monitor)
    {
        this.monitor = monitor;
    }

    public String getUsedcapacity()
    {
        return usedcapacity;
    }

    public void setUsedcapacity(String usedcapacity)
    {
        this.usedcapacity = usedcapacity;
    }

    /**
     * The printed label is QueryDirQuotaResponse, not the class name, so search logs for that
     * label.
     */
    @Override
    public String toString()
    {
        return "QueryDirQuotaResponse [quotatype=" + quotatype + ", monitor=" + monitor + ", usedcapacity="
            + usedcapacity + "]";
    }
    
}
