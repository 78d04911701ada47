/*
 * Wraps common Selenium actions (sleeps, waits, text and element checks, alert handling and
 * dropdown selection) around the static Driver.driver, so that driver must be set before any
 * method is called. Several checks also store their result in the static status field, which every
 * instance shares and the latest call overwrites.
 */
package com.huawei.dm.webui.genericLibrary;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebDriverCommonUtils {
	
	public static boolean status=false;
	

	public boolean wait(int sec) throws InterruptedException
	{
		
		try{
			// Interruption or a negative sec is caught and reported as false instead of being
			// thrown.
			Thread.sleep(sec*1000);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		
	}
	
	public void waitForPageToLoad() {
	   // Only sets a 20-second implicit wait, which then applies to every later element lookup on
	   // this driver; it does not itself wait.
	   Driver.driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
	}
	
	public void waitForLinkPresent(String linkTest){
		   WebDriverWait wait=new WebDriverWait(Driver.driver, Duration.ofSeconds(10));
		   // Throws TimeoutException if the link is not clickable within 10 seconds.
		   wait.until(ExpectedConditions.elementToBeClickable(By.linkText(linkTest)));
	}
	
	public void waitForElementPresent(String elementxPath){
		   WebDriverWait wait=new WebDriverWait(Driver.driver, Duration.ofSeconds(10));
		   wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath(elementxPath)));
	}
	
	public void waitForXpathPresent(String waitableElement){
		   WebDriverWait wait=new WebDriverWait(Driver.driver, Duration.ofSeconds(20));
		   // Waits only for presence in the DOM, not visibility, for up to 20 seconds.
		   wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(waitableElement)));
	}
	
	public boolean verifyTextPresent(String expectedText){
		boolean flag=false;
		String entirePageSrc = Driver.driver.getPageSource();
		// Matches against the raw page source, so text inside markup or attributes also counts.
		if(entirePageSrc.contains(expectedText))
			flag = true;
		return flag;
	}
	
	public boolean veifyText(String xPathOfElement, String expectedText){
		boolean flag=false;
		String actualText =Driver.driver.findElement(By.xpath(xPathOfElement)).getText();
		if(actualText.equals(expectedText))
			flag=true;
		return flag;
	}
	
	public boolean verifyElementPresent(String elementXpath) throws InterruptedException{
		int count = 0;
		boolean flag=false;
		// Tries up to 10 times with a 2-second sleep after each miss, so it takes about 20 seconds
		// plus any implicit wait per lookup before returning false.
		while(count<10)
			try{
				Driver.driver.findElement(By.xpath(elementXpath));
				flag=true;
				break;
			}catch(Throwable e){				
				Thread.sleep(2000);
				count++;
			}
		return flag;
	}
	
	public boolean isEnabled(String xpathElement)
    {
		WebElement reportWbElement=Driver.driver.findElement(By.xpath(xpathElement));
		return reportWbElement.isEnabled();
    }
	
	public boolean isDisabled(String xpathElement)
    {
		// Returns the inverse of isEnabled, also storing it in the shared status.
		status=Driver.driver.findElement(By.xpath(xpathElement)).isEnabled();
		
		if(status==false)
    	{
    		status=true;
    		
    	}
    	else
    	{
    		status=false;
    	}		
		
		
		return status;
    }
	
	public boolean acceptAlert(){
		try{
			// Returns true only if an alert was open and got accepted.
			Alert alert=Driver.driver.switchTo().alert();
			alert.accept();
			status=true;
		}catch(NoAlertPresentException e){
			System.out.println("No Alert Present");
			status=false;
		}
		return status;
	}
	
	public boolean cancelAlert(){
		try{
			Alert alert=Driver.driver.switchTo().alert();
			alert.dismiss();
			status=true;
		}catch(NoAlertPresentException e){
			System.out.println("No Alert Present");
			status=false;
		}
		return status;
	}
	
	public boolean getAndVerifyText(String xPathOfElement, String expectedText){

		String actualText =Driver.driver.findElement(By.xpath(xPathOfElement)).getText();
		if(actualText.equals(expectedText)){
			System.out.println(expectedText+"is verified ==> PASS");
			status=true;
		}
		else{

			System.out.println(expectedText+"is not verified ==> FAIL");
			status=false;
		}
		return status;
	}
	
	public void select(String SelwbxPath, String Value){
		WebElement wbSel=Driver.driver.findElement(By.xpath(SelwbxPath));
        // Select throws UnexpectedTagNameException if the element is not a select.
        Select sel=new Select(wbSel);
        sel.selectByVisibleText(Value);
	}
	public void select(String SelwbxPath, int index){
		WebElement wbSel=Driver.driver.findElement(By.xpath(SelwbxPath));
        Select sel=new Select(wbSel);
        sel.selectByIndex(index);
	}
	
	

}
