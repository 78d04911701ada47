package com.huawei.dm.webui.genericLibrary;

import org.openqa.selenium.By;

/**
 * Steps shared by the UI tests, on the browser kept in Driver.
 */
public class CommonLib {

	/**
	 * Fills the login form of the page the browser is on and submits it.
	 */
	public void loginToUser(String userName, String password) {
		// Fields are cleared first so leftover text is not kept. The browser must already be on
		// the login page, or the lookup throws.
		Driver.driver.findElement(By.id("userName")).clear();
		Driver.driver.findElement(By.id("userName")).sendKeys(userName);
		Driver.driver.findElement(By.id("password")).clear();
		Driver.driver.findElement(By.id("password")).sendKeys(password);
		Driver.driver.findElement(By.id("loginButton")).click();
	}
}
