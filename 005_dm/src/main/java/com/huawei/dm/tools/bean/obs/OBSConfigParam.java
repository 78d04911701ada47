/*
 * Carries the settings for an OBS deployment: the single-cluster and default-cluster flags, the
 * global and region domain names, the service cluster name and domain, a floating IP, the auth
 * mode, a POE domain, two credentials, and the location service name and address. Each field is a
 * plain property with a getter and a setter and no checks. Callers can fill it in any order and
 * read it back as stored.
 */
package com.huawei.dm.tools.bean.obs;

public class OBSConfigParam {

    /**
     * OBS集群配置是否为单集群
     */
    private boolean isSingleCluster;
    /**
     * OBS集群配置是否支持默认集群
     */
    private boolean isDefaultCluster;
    /**
     * 全局域名
     */
    private String globalDomainName;
    /**
     * 表示局点是否为存量局点，为true表示局点为存量局点，为false表示局点为新建局点。
     */
    private boolean isDefaultRegion;
    /**
     * OBS服务的region名称
     */
    private String regionName;
    /**
     * region域名
     */
    private String regionDomainName;
    /**
     * OBS服务集群名称
     */
    private String obsServiceClusterName;
    /**
     * OBS的域名，用户访问OBS服务使用的域名。
     */
    private String obsServiceDomainName;
    /**
     * 浮动IP
     */
    private String obsFloatIp;
    /**
     * 鉴权模式
     */
    private String authType;
    /**
     * POE服务域名
     */
    private String poeServiceDomainName;
    /**
     * 访问凭证
     */
    private String accessCert;
    /**
     * 安全凭证
     */
    private String securityCert;
    /**
     * 位置服务名称
     */
    private String locationServiceName;
    /**
     * region位置服务业务地址
     */
    private String regionLocationServiceBusinessAddress;
	/**
	 * The three boolean flags start false until set. Their accessors drop the is prefix, so the
	 * property names are singleCluster, defaultCluster and defaultRegion.
	 */
	public boolean isSingleCluster() {
		return isSingleCluster;
	}
	public void setSingleCluster(boolean isSingleCluster) {
		this.isSingleCluster = isSingleCluster;
	}
	public boolean isDefaultCluster() {
		return isDefaultCluster;
	}
	public void setDefaultCluster(boolean isDefaultCluster) {
		this.isDefaultCluster = isDefaultCluster;
	}
	public String getGlobalDomainName() {
		return globalDomainName;
	}
	public void setGlobalDomainName(String globalDomainName) {
		this.globalDomainName = globalDomainName;
	}
	/**
	 * True marks an existing site and false a new one, as the field comment states. Because the
	 * field is a primitive, an unset value reads as a new site.
	 */
	public boolean isDefaultRegion() {
		return isDefaultRegion;
	}
	public void setDefaultRegion(boolean isDefaultRegion) {
		this.isDefaultRegion = isDefaultRegion;
	}
	public String getRegionName() {
		return regionName;
	}
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
	public String getRegionDomainName() {
		return regionDomainName;
	}
	public void setRegionDomainName(String regionDomainName) {
		this.regionDomainName = regionDomainName;
	}
	public String getObsServiceClusterName() {
		return obsServiceClusterName;
	}
	public void setObsServiceClusterName(String obsServiceClusterName) {
		this.obsServiceClusterName = obsServiceClusterName;
	}
	public String getObsServiceDomainName() {
		return obsServiceDomainName;
	}
	public void setObsServiceDomainName(String obsServiceDomainName) {
		this.obsServiceDomainName = obsServiceDomainName;
	}
	/**
	 * The floating IP is kept as a string with no format check, so any text, including null or
	 * empty, is stored as given.
	 */
	public String getObsFloatIp() {
		return obsFloatIp;
	}
	public void setObsFloatIp(String obsFloatIp) {
		this.obsFloatIp = obsFloatIp;
	}
	/**
	 * The auth mode is free text; nothing here limits it to known values.
	 */
	public String getAuthType() {
		return authType;
	}
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	public String getPoeServiceDomainName() {
		return poeServiceDomainName;
	}
	public void setPoeServiceDomainName(String poeServiceDomainName) {
		this.poeServiceDomainName = poeServiceDomainName;
	}
	public String getLocationServiceName() {
		return locationServiceName;
	}
	public void setLocationServiceName(String locationServiceName) {
		this.locationServiceName = locationServiceName;
	}
	/**
	 * Both credentials are held as plain strings and returned exactly as stored.
	 */
	public String getAccessCert() {
		return accessCert;
	}
	public void setAccessCert(String accessCert) {
		this.accessCert = accessCert;
	}
	public String getSecurityCert() {
		return securityCert;
	}
	public void setSecurityCert(String securityCert) {
		this.securityCert = securityCert;
	}
	/**
	 * The region location service address is stored as given, with no parsing of host or port.
	 */
	public String getRegionLocationServiceBusinessAddress() {
		return regionLocationServiceBusinessAddress;
	}
	public void setRegionLocationServiceBusinessAddress(String regionLocationServiceBusinessAddress) {
		this.regionLocationServiceBusinessAddress = regionLocationServiceBusinessAddress;
	}
	/**
	 * Prints every field except accessCert and securityCert, so the two credentials are left out
	 * of this string. String values are quoted, and unset ones print as null.
	 */
	@Override
	public String toString() {
		return "OBSConfigParam{" +
				"isSingleCluster=" + isSingleCluster +
				", isDefaultCluster=" + isDefaultCluster +
				", globalDomainName='" + globalDomainName + '\'' +
				", isDefaultRegion=" + isDefaultRegion +
				", regionName='" + regionName + '\'' +
				", regionDomainName='" + regionDomainName + '\'' +
				", obsServiceClusterName='" + obsServiceClusterName + '\'' +
				", obsServiceDomainName='" + obsServiceDomainName + '\'' +
				", obsFloatIp='" + obsFloatIp + '\'' +
				", authType='" + authType + '\'' +
				", poeServiceDomainName='" + poeServiceDomainName + '\'' +
				", locationServiceName='" + locationServiceName + '\'' +
				", regionLocationServiceBusinessAddress='" + regionLocationServiceBusinessAddress + '\'' +
				'}';
	}
}
