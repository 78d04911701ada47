package com.huawei.dm.automation;

/**
 * One row of a component sheet: the case's feature, ID, name, description and Execute flag.
 */
public class TestCase {
	private String testCaseFeature;
	private String testCaseID;
	private String testCaseName;
	private String testCaseDesc;
	/**
	 * Kept as the sheet's text, e.g. "Yes", "No" or "no"; no case folding happens here.
	 */
	private String execute;

	/**
	 * The ID is text, so numeric cells must arrive formatted, e.g. "100".
	 */
	public String getTestCaseID() {
		return testCaseID;
	}

	public void setTestCaseID(String testCaseID) {
		this.testCaseID = testCaseID;
	}

	public void setTestCaseFeature(String testCaseFeature) {
		this.testCaseFeature = testCaseFeature;
	}

	public void setTestCaseName(String testCaseName) {
		this.testCaseName = testCaseName;
	}

	public void setTestCaseDesc(String testCaseDesc) {
		this.testCaseDesc = testCaseDesc;
	}

	public void setExecute(String execute) {
		this.execute = execute;
	}
}
