/*
 * Plain Jackson data holder for a quota request: a directory, a quota value and a warning
 * percentage, all kept as Strings.
 */
package com.huawei.restagent.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QuotaRequestInfo 
{

    private String dir;
    
    private String quota;
    
    /**
     * This field is read and written under the JSON name warning_percent, while dir and quota use
     * their field names.
     */
    @JsonProperty("warning_percent")
    private String warningPercent;

    public String getDir()
    {
        return dir;
    }

    public void setDir(String dir)
    {
        this.dir = dir;
    }

    public String getQuota()
    {
        return quota;
    }

    public void setQuota(String quota)
    {
        this.quota = quota;
    }

    public String getWarningPercent()
    {
        return warningPercent;
    }

    public void setWarningPercent(String warningPercent)
    {
        this.warningPercent = warningPercent;
    }
    
    /**
     * The label printed is QuotaInfo, and the key shown is warning_percent to match the JSON name.
     */
    @Override
    public String toString()
    {
        return "QuotaInfo [dir=" + dir + ", quota=" + quota + ", warning_percent=" + warningPercent + "]";
    }
    
    
}
