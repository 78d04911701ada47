/*
 * Plain mutable holder for two keystore locations and their passwords, one pair suffixed DM and
 * one DMA. Each value is read and written only through its own getter and setter, with no checks.
 */
package com.huawei.dm.automation;

public class NodeInformation {

	private String keyStoreLocDM;
	public String getKeyStoreLocDM() {
		return keyStoreLocDM;
	}

	public void setKeyStoreLocDM(String keyStoreLocDM) {
		this.keyStoreLocDM = keyStoreLocDM;
	}

	public String getKeyStorePassDM() {
		return keyStorePassDM;
	}

	public void setKeyStorePassDM(String keyStorePassDM) {
		this.keyStorePassDM = keyStorePassDM;
	}

	public String getKeyStoreLocDMA() {
		return keyStoreLocDMA;
	}

	public void setKeyStoreLocDMA(String keyStoreLocDMA) {
		this.keyStoreLocDMA = keyStoreLocDMA;
	}

	public String getKeyStorePassDMA() {
		return keyStorePassDMA;
	}

	public void setKeyStorePassDMA(String keyStorePassDMA) {
		this.keyStorePassDMA = keyStorePassDMA;
	}

	/**
	 * These fields are declared after the accessors that use them, and all four stay null until
	 * their setters are called.
	 */
	private String keyStorePassDM;
	private String keyStoreLocDMA;
	private String keyStorePassDMA;
	
}
