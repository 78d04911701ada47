/*
 * Jackson target for an authentication reply. It maps snake_case JSON keys onto camelCase String
 * fields, and any field whose key is absent stays null. ignoreUnknown lets the reply carry keys
 * that have no field here without failing deserialization. Several Java names differ from their
 * JSON keys, so match a payload by the annotation value, not by the field name.
 */
package com.huawei.restagent.bean.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthDataBean 
{
    @JsonProperty("user_id")
    private String userId;
    
    /**
     * Its accessors are spelled getxCsrfToken and setxCsrfToken, with a lowercase x before the
     * capital.
     */
    @JsonProperty("x_csrf_token")
    private String xCsrfToken;
    
    @JsonProperty("user_name")
    private String username;
    
    /**
     * deviceId is filled from the system_esn key; no key named after the field exists in the
     * mapping.
     */
    @JsonProperty("system_esn")
    private String deviceId;
    
    /**
     * userScope is filled from the plain key scope.
     */
    @JsonProperty("scope")
    private String userScope;
    
    @JsonProperty("password_status")
    private String passwordStatus;
    
    /**
     * The local-time and UTC forms of the password change time are stored separately as raw
     * strings, and no parsing or conversion between them happens here.
     */
    @JsonProperty("password_last_modified_time")
    private String lastModifyTime;
    
    @JsonProperty("password_last_modified_utc_time")
    private String lastModifyUtcTime;
    
    /**
     * role_id is stored in level as a String, with no numeric conversion.
     */
    @JsonProperty("role_id")
    private String level;
    
    /**
     * last_login_time and last_login_client_ip are kept exactly as received.
     */
    @JsonProperty("last_login_time")
    private String lastLoginTime;
    
    @JsonProperty("last_login_client_ip")
    private String lastLoginIp;
    
    @JsonProperty("usergroup")
    private String userGroup;
    
    /**
     * x_auth_token is stored in iBaseToken. It is read and written through getiBaseToken and
     * setiBaseToken.
     */
    @JsonProperty("x_auth_token")
    private String iBaseToken;
    
    /**
     * The system time arrives as text and stays a String; callers must parse it before comparing
     * times.
     */
    @JsonProperty("system_current_time")
    private String systemTime;

    public String getUserId() 
    {
        return userId;
    }

    public void setUserId(String userId) 
    {
        this.userId = userId;
    }

    public String getxCsrfToken() 
    {
        return xCsrfToken;
    }

    public void setxCsrfToken(String xCsrfToken) 
    {
        this.xCsrfToken = xCsrfToken;
    }

    public String getUsername() 
    {
        return username;
    }

    public void setUsername(String username) 
    {
        this.username = username;
    }

    public String getDeviceId() 
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId) 
    {
        this.deviceId = deviceId;
    }

    public String getUserScope() 
    {
        return userScope;
    }

    public void setUserScope(String userScope)
    {
        this.userScope = userScope;
    }

    public String getPasswordStatus() 
    {
        return passwordStatus;
    }

    public void setPasswordStatus(String passwordStatus) 
    {
        this.passwordStatus = passwordStatus;
    }

    public String getLastModifyTime() 
    {
        return lastModifyTime;
    }

    public void setLastModifyTime(String lastModifyTime) 
    {
        this.lastModifyTime = lastModifyTime;
    }

    public String getLastModifyUtcTime() 
    {
        return lastModifyUtcTime;
    }

    public void setLastModifyUtcTime(String lastModifyUtcTime) 
    {
        this.lastModifyUtcTime = lastModifyUtcTime;
    }

    public String getLevel() 
    {
        return level;
    }

    public void setLevel(String level) 
    {
        this.level = level;
    }

    public String getLastLoginTime() 
    {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) 
    {
        this.lastLoginTime = lastLoginTime;
    }

    public String getLastLoginIp() 
    {
        return lastLoginIp;
    }

    public void setLastLoginIp(String lastLoginIp) 
    {
        this.lastLoginIp = lastLoginIp;
    }

    public String getUserGroup() 
    {
        return userGroup;
    }

    public void setUserGroup(String userGroup)
    {
        this.userGroup = userGroup;
    }

    public String getiBaseToken() 
    {
        return iBaseToken;
    }

    public void setiBaseToken(String iBaseToken) 
    {
        this.iBaseToken = iBaseToken;
    }

    public String getSystemTime() 
    {
        return systemTime;
    }

    public void setSystemTime(String systemTime) 
    {
        this.systemTime = systemTime;
    }
    
}
