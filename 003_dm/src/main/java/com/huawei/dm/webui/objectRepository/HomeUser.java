/*
 * Page object for the home page after login: FindBy locates the statistics panel by element id and
 * the three navigation links by their exact link text, and the getters hand those elements to the
 * tests.
 */
package com.huawei.dm.webui.objectRepository;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

/**
 * The home page shown after login: its statistics panel and the navigation links.
 */
public class HomeUser {

	@FindBy(id = "statistics")
	private WebElement statistics;

	@FindBy(linkText = "Cluster Monitoring")
	private WebElement clusterMonitoringLink;

	@FindBy(linkText = "Dashboard")
	private WebElement dashboardLink;

	@FindBy(linkText = "Database Monitoring")
	private WebElement databaseMonitoringLink;

	public WebElement getStatistics() {
		return statistics;
	}

	public WebElement getClusterMonitoringLink() {
		return clusterMonitoringLink;
	}

	public WebElement getDashboardLink() {
		return dashboardLink;
	}

	public WebElement getDatabaseMonitoringLink() {
		return databaseMonitoringLink;
	}
}
