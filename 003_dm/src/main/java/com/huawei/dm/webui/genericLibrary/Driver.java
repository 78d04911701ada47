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

	/**
	 * Each getDriver call replaces this field; every browser opened keeps its own shutdown hook.
	 */
	public static WebDriver driver;

	public static WebDriver getDriver(String browser) {
		// Any other name, null included, opens Chrome. Firefox gets neither these options nor
		// dm.chrome.args.
		if ("firefox".equalsIgnoreCase(browser)) {
			driver = new FirefoxDriver();
		} else {
			ChromeOptions options = new ChromeOptions();
			// The monitoring service's certificate is its own, not one the browser knows.
			options.setAcceptInsecureCerts(true);
			// Chromium 111 and later refuse Selenium's DevTools connection from another origin without it.
			options.addArguments("--remote-allow-origins=*");
			String args = System.getProperty("dm.chrome.args", "").trim();
			if (!args.isEmpty()) {
				// Split on whitespace, so no switch value may contain a space.
				options.addArguments(args.split("\\s+"));
			}
			driver = new ChromeDriver(options);
		}
		// The suite never closes the browser, so it goes when the program ends.
		final WebDriver opened = driver;
		Runtime.getRuntime().addShutdownHook(new Thread(opened::quit));
		driver.get(System.getProperty("dm.ui.url", "https://10.18.97.231:8954/GMS/"));
		return driver;
	}
}
