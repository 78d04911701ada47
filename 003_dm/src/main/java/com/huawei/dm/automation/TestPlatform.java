/*
 * Plain mutable holder for a test platform's operating system, browser and two version strings,
 * each exposed through a getter and setter with no validation.
 */
package com.huawei.dm.automation;

public class TestPlatform {
	private String operatingSystem;

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getVersionOLAP() {
		return versionOLAP;
	}

	public void setVersionOLAP(String versionOLAP) {
		this.versionOLAP = versionOLAP;
	}

	public String getVersionDM() {
		return versionDM;
	}

	public void setVersionDM(String versionDM) {
		this.versionDM = versionDM;
	}

	public String getBrowser() {
		return browser;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}
	/**
	 * These three fields and operatingSystem stay null until set.
	 */
	private String versionOLAP;
	private String versionDM;
	private String browser;
}
