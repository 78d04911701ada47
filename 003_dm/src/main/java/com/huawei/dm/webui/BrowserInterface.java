/*
 * Runs web UI checks as a TestNG suite, with cases gated by a shared list of selected test cases.
 * A caller stores the list with setTestCaseList, then calls executeCases, which runs the
 * configured suite. When that suite includes this class, TestNG calls configBeforeClass to build
 * the Excel reader, helpers, driver and page objects. Each test method acts only when its fixed
 * case ID is found in the list.
 */
package com.huawei.dm.webui;

import com.huawei.dm.automation.TestCase;
import com.huawei.dm.automation.TestPlatform;
import com.huawei.dm.dataLibrary.Excel;
import com.huawei.dm.webui.genericLibrary.CommonLib;
import com.huawei.dm.webui.genericLibrary.Driver;
import com.huawei.dm.webui.genericLibrary.WebDriverCommonUtils;
import com.huawei.dm.webui.objectRepository.ClusterMonitoring;
import com.huawei.dm.webui.objectRepository.HomeUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.PageFactory;
import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.testng.collections.Lists;
import org.testng.xml.XmlTest;

public class BrowserInterface {
	
	
	WebDriver driver;
	Excel excel;
	WebDriverCommonUtils wlib;
	CommonLib clib;
	ValueConversion vlc;
	ProfileManager cmp;
	ArrayList <String> sPassFail = new ArrayList<String>();
	List<String> list;	
	/**
	 * Static, so a list set through any instance is the one checkCaseExists reads in every
	 * instance, including instances the test framework creates; it stays null until
	 * setTestCaseList runs.
	 */
	private static List<TestCase> testCaseList;
	private TestPlatform testPlatform;
	
	
	public TestPlatform getTestPlatform() {
		return testPlatform;
	}

	public void setTestPlatform(TestPlatform testPlatform) {
		this.testPlatform = testPlatform;
	}

	HomeUser homeUserPage;
	ClusterMonitoring clusterMonitoringPage;
	

	public List<TestCase> getTestCaseList() {
		return testCaseList;
	}

	/**
	 * Assigns the shared static list; passing null makes the size() log below throw
	 * NullPointerException.
	 */
	public void setTestCaseList(List<TestCase> testCaseList2) {
		System.out.println("Setting Test Case List");
		this.testCaseList = testCaseList2;
		System.out.println("Setting Test Case List"+testCaseList.size());
	} 
	
	private void initiatePlatform(){
		
	}
	
	public void executeCases(){
		try{
		System.out.println("Set Test Case List to Browser");
		TestListenerAdapter tla = new TestListenerAdapter();
		TestNG testng = new TestNG();
        List<String> suites = Lists.newArrayList();
        // The suite file path comes from the dm.testng.xml system property, with a fixed fallback
        // path.
        suites.add(System.getProperty("dm.testng.xml", "D:\\DM_workspace\\dm_automation\\testng.xml"));//path to xml..
        testng.setTestSuites(suites);
        System.out.println("about to run");
        // Any exception raised while building or running the suite is printed and swallowed, so
        // the caller gets no failure signal.
        testng.run();
        System.out.println("Started Running");
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	/**
	 * Linear search of the shared list by exact, case-sensitive ID match. Any exception, such as a
	 * null list or an entry with a null ID, is printed and treated as not found, so the calling
	 * test then does nothing.
	 */
	boolean checkCaseExists(String tcID){
		try{
			System.out.println("Inside checkCase "+testCaseList.size());
			Iterator <TestCase> tc =testCaseList.iterator();
				while(tc.hasNext()){
					TestCase tc1 = tc.next();
					System.out.println("Get ID1 :  "+tc1.getTestCaseID());
					String id = tc1.getTestCaseID();
					System.out.println(tcID+"  : "+id);
					if(id.equals(tcID)){
						return true;
					}
				}
		}catch(Exception e){
			System.out.println(e);
		}
		return false;
	}
	/**
	 * TestNG injects the current XmlTest, whose browser parameter picks the driver. The page
	 * objects are initialised against the static Driver.driver after getDriver runs, and their
	 * elements are located lazily on whatever page that driver shows.
	 */
	@BeforeClass
	public void configBeforeClass(XmlTest config){
		System.out.println("Before Class");
		// The run-manager workbook path comes from dm.runmanager, with a fixed fallback.
		excel = new Excel(System.getProperty("dm.runmanager", "D:\\DM\\RunManager.xls"));
		wlib = new WebDriverCommonUtils();
		clib = new CommonLib();
		vlc = new ValueConversion();
		cmp = new ProfileManager(); 		
		driver = Driver.getDriver(config.getParameter("browser"));
		homeUserPage = PageFactory.initElements(Driver.driver, HomeUser.class);
		clusterMonitoringPage = PageFactory.initElements(Driver.driver, ClusterMonitoring.class);

	}
	
	@BeforeMethod
	public void configBeforeMethod() throws InterruptedException
	{
		System.out.println("Inside Before Method");
		
	}
	
	@Test
	public void navigateAllLinks() throws InterruptedException{
		
		System.out.println("Navigate");
		String testCaseID="100";
		System.out.println("Executing : "+testCaseID);
		// Requires setTestCaseList to have run first; with a null list this throws
		// NullPointerException before any check.
		System.out.println(testCaseList.size());
		if(checkCaseExists(testCaseID)){
			System.out.println("Here");
			// Credentials come from row 1 of the WebUI sheet.
			String userName=excel.getValue("WebUI", 1, "UserName");
			String password=excel.getValue("WebUI", 1, "Password");
			clib.loginToUser(userName, password);
			wlib.wait(5);
			boolean statistics= homeUserPage.getStatistics().isDisplayed();
			wlib.waitForPageToLoad();
			wlib.waitForPageToLoad();
		List <WebElement> links=driver.findElements(By.xpath("//a"));
			homeUserPage.getClusterMonitoringLink().click();
			wlib.wait(2);			
			String actualCond = clusterMonitoringPage.getNormal().getText();
			String exepCond = "(Normal)";
			// A mismatch throws AssertionError here, failing the test and skipping the remaining
			// navigation.
			Assert.assertEquals(actualCond, exepCond);
		
			homeUserPage.getDashboardLink().click();
			wlib.wait(2);
			homeUserPage.getDatabaseMonitoringLink().click();
			wlib.wait(2);
			homeUserPage.getDashboardLink().click();
			wlib.wait(2);
		}
	}
	
	@Test
	public void diskSpace() throws InterruptedException{
		String testCaseID="101";
		System.out.println("Executing : "+testCaseID);
		System.out.println(testCaseList.size());
		if(checkCaseExists(testCaseID)){
			System.out.println("diskSpace");
		}
	}

	@AfterMethod(alwaysRun=true)
	public void configAfterMethod()
	{
		System.out.println("After");
		

	}
}
