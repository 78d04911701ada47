/*
 * Jackson target for one quota record that tracks space and file counts side by side. Each has an
 * advisory, soft and hard limit and a used amount; space also has a unit type and a used rate.
 * Further fields describe the owning object by type and id, the user group, the domain type and
 * the soft grace time. Every value is a String, so numeric checks need parsing by the caller. A
 * key absent from the payload leaves its field null, and unknown keys are ignored.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * dtree配额信息
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DtreeQuotaBean 
{
    @JsonProperty("id")
    private String id;

    // 配额所属对象的类型
    @JsonProperty("parent_type")
    private String parentType;
    
    /**
     * Read together with parentType, which says what kind of object this id refers to.
     */
    @JsonProperty("parent_id")
    private String parentId;
    
    /**
     * quotaType is kept as received; nothing here checks it against the space or file fields.
     */
    @JsonProperty("quota_type")
    private String quotaType;

    /**
     * The field is bound to the JSON key exactly as spelled, resuse_name. Changing the annotation
     * value changes which key fills dtreeName.
     */
    @JsonProperty("resuse_name")
    private String dtreeName;
    
    /**
     * 空间配额建议配额
     */
    @JsonProperty(value="space_advisory_quota")
    private String advisoryQuota;
    
    /**
     * 空间配额软配额
     */
    @JsonProperty(value="space_soft_quota")
    private String softQuota;
    
    /**
     * 空间配额硬配额
     */
    @JsonProperty(value="space_hard_quota")
    private String hardQuota;
    
    @JsonProperty("space_unit_type")
    private String unitType;
    
    /**
     * spaceUsed and spaceUsedRate are raw strings. The rate is not computed here from spaceUsed
     * and the hard quota.
     */
    @JsonProperty("space_used")
    private String spaceUsed;
    
    @JsonProperty("space_used_rate")
    private String spaceUsedRate;
    
    // 用户组类型
    @JsonProperty("usr_grp_type")
    private String usrgrpType;
    
    /**
     * The owner name is paired with usrgrpType from the same record.
     */
    @JsonProperty("usr_grp_owner_name")
    private String usrgrpOwnerName;
    
    /**
     * domainType is stored as received, with no mapping to constants.
     */
    @JsonProperty("domain_type")
    private String domainType;
    
    // 软限期
    @JsonProperty("soft_grace_time")
    private String softGraceTime;
    
    /**
     * 文件配额建议配额的数量
     */
    @JsonProperty("file_advisory_quota")
    private String fileAdvisoryQuota;
    /**
     * 文件上限软
     */
    @JsonProperty("file_soft_quota")
    private String fileSoftQuota;
    /**
     * 文件上限硬
     */
    @JsonProperty("file_hard_quota")
    private String fileHardQuota;
    /**
     * 文件 已用
     */
    @JsonProperty("file_used")
    private String fileUsed;

    public String getFileAdvisoryQuota()
    {
        return fileAdvisoryQuota;
    }

    public void setFileAdvisoryQuota(String fileAdvisoryQuota)
    {
        this.fileAdvisoryQuota = fileAdvisoryQuota;
    }

    public String getFileSoftQuota()
    {
        return fileSoftQuota;
    }

    public void setFileSoftQuota(String fileSoftQuota)
    {
        this.fileSoftQuota = fileSoftQuota;
    }

    public String getFileHardQuota()
    {
        return fileHardQuota;
    }

    public void setFileHardQuota(String fileHardQuota)
    {
        this.fileHardQuota = fileHardQuota;
    }

    public String getSoftGraceTime()
    {
        return softGraceTime;
    }

    public void setSoftGraceTime(String softGraceTime)
    {
        this.softGraceTime = softGraceTime;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getParentType()
    {
        return parentType;
    }

    public void setParentType(String parentType)
    {
        this.parentType = parentType;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public String getQuotaType()
    {
        return quotaType;
    }

    public void setQuotaType(String quotaType)
    {
        this.quotaType = quotaType;
    }

    public String getDtreeName()
    {
        return dtreeName;
    }

    public void setDtreeName(String dtreeName)
    {
        this.dtreeName = dtreeName;
    }

    public String getAdvisoryQuota()
    {
        return advisoryQuota;
    }

    public void setAdvisoryQuota(String advisoryQuota)
    {
        this.advisoryQuota = advisoryQuota;
    }

    public String getSoftQuota()
    {
        return softQuota;
    }

    public void setSoftQuota(String softQuota)
    {
        this.softQuota = softQuota;
    }

    public String getHardQuota()
    {
        return hardQuota;
    }

    public void setHardQuota(String hardQuota)
    {
        this.hardQuota = hardQuota;
    }

    public String getUnitType()
    {
        return unitType;
    }

    public void setUnitType(String unitType)
    {
        this.unitType = unitType;
    }

    public String getSpaceUsed()
    {
        return spaceUsed;
    }

    public void setSpaceUsed(String spaceUsed)
    {
        this.spaceUsed = spaceUsed;
    }

    public String getSpaceUsedRate()
    {
        return spaceUsedRate;
    }

    public void setSpaceUsedRate(String spaceUsedRate)
    {
        this.spaceUsedRate = spaceUsedRate;
    }

    public String getUsrgrpType()
    {
        return usrgrpType;
    }

    public void setUsrgrpType(String usrgrpType)
    {
        this.usrgrpType = usrgrpType;
    }

    public String getUsrgrpOwnerName()
    {
        return usrgrpOwnerName;
    }

    public void setUsrgrpOwnerName(String usrgrpOwnerName)
    {
        this.usrgrpOwnerName = usrgrpOwnerName;
    }

    public String getDomainType()
    {
        return domainType;
    }

    public void setDomainType(String domainType)
    {
        this.domainType = domainType;
    }

    public String getFileUsed()
    {
        return fileUsed;
    }

    public void setFileUsed(String fileUsed)
    {
        this.fileUsed = fileUsed;
    }
    
    
}
