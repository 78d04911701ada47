/*
 * Holds region-wide settings that fastjson reads from or writes to JSON. These are the GlobalLS
 * manager's primary public and private IPs, the RegionLS primary IP, the global domain, the AZ
 * remote DR setting, the number of regions deploying OBS, and whether tenant custom-domain
 * clusters join the default cluster. The JSONField names fix the JSON keys, and two of those keys
 * differ in case from their field names.
 */
package com.huawei.dm.tools.bean.obs;

import com.alibaba.fastjson.annotation.JSONField;

public class RegionCommonDto {

	/**
	 * GlobalLS主管理机的公网IP
	 */
	@JSONField(name = "globalLSPrimaryPublicIP")
	private String globalLSPrimaryPublicIP;

	/**
	 * GlobalLS主管理机的私网IP
	 */
	@JSONField(name = "globalLSPrimaryPrivateIP")
	private String globalLSPrimaryPrivateIP;

	/**
	 * RegionLS主管理机的IP
	 */
	@JSONField(name = "regionLSPrimaryIP")
	private String regionLSPrimaryIP;

	/**
	 * Global域名
	 */
	@JSONField(name = "globalDomainName")
	private String globalDomainName;

	/**
	 * AZ远程容灾配置
	 */
	@JSONField(name = "AZRemoteDR")
	private Integer  azRemoteDr;

	/**
	 * 部署OBS的Region数量
	 */
	@JSONField(name = "RegionForDM")
	private Integer  regionForDm;

	/**
	 * 是否将租户自定义域名的集群加入default cluster
	 */
	@JSONField(name = "isAddToDefaultCluster")
	private boolean isAddToDefaultCluster;

	public String getGlobalLSPrimaryPublicIP() {
		return globalLSPrimaryPublicIP;
	}

	public void setGlobalLSPrimaryPublicIP(String globalLSPrimaryPublicIP) {
		this.globalLSPrimaryPublicIP = globalLSPrimaryPublicIP;
	}

	public String getGlobalLSPrimaryPrivateIP() {
		return globalLSPrimaryPrivateIP;
	}

	public void setGlobalLSPrimaryPrivateIP(String globalLSPrimaryPrivateIP) {
		this.globalLSPrimaryPrivateIP = globalLSPrimaryPrivateIP;
	}

	public String getRegionLSPrimaryIP() {
		return regionLSPrimaryIP;
	}

	public void setRegionLSPrimaryIP(String regionLSPrimaryIP) {
		this.regionLSPrimaryIP = regionLSPrimaryIP;
	}

	public String getGlobalDomainName() {
		return globalDomainName;
	}

	public void setGlobalDomainName(String globalDomainName) {
		this.globalDomainName = globalDomainName;
	}

	/**
	 * Boxed Integer, so it is null when never set; unboxing it into an int then throws
	 * NullPointerException.
	 */
	public Integer getAZRemoteDR() {
		return azRemoteDr;
	}

	public void setAZRemoteDR(Integer azRemoteDr) {
		this.azRemoteDr = azRemoteDr;
	}

	/**
	 * Same null rule as getAZRemoteDR: check for null before treating the region count as an int.
	 */
	public Integer getRegionForDM() {
		return regionForDm;
	}

	public void setRegionForDM(Integer regionForDm) {
		this.regionForDm = regionForDm;
	}

	/**
	 * A primitive, so an unset flag reads false, meaning the clusters are not added to the default
	 * cluster.
	 */
	public boolean isAddToDefaultCluster() {
		return isAddToDefaultCluster;
	}

	public void setAddToDefaultCluster(boolean isAddToDefaultCluster) {
		this.isAddToDefaultCluster = isAddToDefaultCluster;
	}

}
