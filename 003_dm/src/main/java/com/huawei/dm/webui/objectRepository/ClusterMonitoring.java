package com.huawei.dm.webui.objectRepository;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

/**
 * The cluster monitoring page: the cluster's status, shown as "(Normal)" when it is healthy.
 */
public class ClusterMonitoring {

	/**
	 * Filled only through PageFactory.initElements; a plain new instance leaves it null.
	 */
	@FindBy(id = "clusterStatus")
	private WebElement normal;

	public WebElement getNormal() {
		return normal;
	}
}
