package com.huawei.dm.webui.genericLibrary;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;

/**
 * Opens the browser named by the suite on the monitoring UI and keeps it in the static field the
 * page objects and helpers use.
 * Settings: dm.ui.url (the UI address) and dm.chrome.args (extra Chromium switches, space separated,
 * e.g. headless ones).
 */
public class Driver {

	public static WebDriver driver;

	public static WebDriver getDriver(String browser) {
		if ("firefox".equalsIgnoreCase(browser)) {
			driver = new FirefoxDriver();
		} else {
			ChromeOptions options = new ChromeOptions();
			// The monitoring service's certificate is its own, not one the browser knows.
			options.setAcceptInsecureCerts(true);
			String args = System.getProperty("dm.chrome.args", "").trim();
			if (!args.isEmpty()) {
				options.addArguments(args.split("\\s+"));
			}
			driver = new ChromeDriver(options);
		}
		driver.get(System.getProperty("dm.ui.url", "https://10.18.97.231:8954/GMS/"));
		return driver;
	}
}
