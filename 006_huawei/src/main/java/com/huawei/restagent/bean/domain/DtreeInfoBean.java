/*
 * Jackson target that describes a dtree. It holds the dtree's id and name, the file system it
 * belongs to by name and id, its parent directory, a Unix permission string and a numeric security
 * style. ignoreUnknown skips any other keys in the payload.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DtreeInfoBean 
{
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;
    
    /**
     * The getters and setters spell this filesystemName, while the JSON key is file_system_name.
     */
    @JsonProperty("file_system_name")
    private String filesystemName;
    
    @JsonProperty("file_system_id")
    private String filesystemId;
    
    @JsonProperty("parent_dir")
    private String parentDir;
    
    /**
     * The permission is held as the received String, not as a parsed mode number.
     */
    @JsonProperty("unix_permission")
    private String unixPermission;
    
    /**
     * securityStyle is a primitive int, so when security_style is missing from the JSON it stays
     * 0, the int default.
     */
    @JsonProperty(value="security_style")
    private int securityStyle;

    public String getName() 
    {
        return name;
    }

    public void setName(String name) 
    {
        this.name = name;
    }

    public String getFilesystemName() 
    {
        return filesystemName;
    }

    public void setFilesystemName(String filesystemName) 
    {
        this.filesystemName = filesystemName;
    }

    public String getFilesystemId() 
    {
        return filesystemId;
    }

    public void setFilesystemId(String filesystemId) 
    {
        this.filesystemId = filesystemId;
    }

    public String getParentDir() 
    {
        return parentDir;
    }

    public void setParentDir(String parentDir) 
    {
        this.parentDir = parentDir;
    }

    public String getUnixPermission() 
    {
        return unixPermission;
    }

    public void setUnixPermission(String unixPermission) 
    {
        this.unixPermission = unixPermission;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getSecurityStyle()
    {
        return securityStyle;
    }

    public void setSecurityStyle(int securityStyle)
    {
        this.securityStyle = securityStyle;
    }
 
}
