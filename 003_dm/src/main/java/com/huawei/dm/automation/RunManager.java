/*
 * Reads one spreadsheet in two passes. processRunManager fills testComponents with the names from
 * the ComponentSelection sheet whose Required cell is "Yes". callScripts then walks that list, and
 * for a "WebUI" entry it builds a TestCase per WebUI row and hands those marked for execution to
 * BrowserInterface. processRunManager must run first, since callScripts iterates testComponents.
 */
package com.huawei.dm.automation;

import com.huawei.dm.dataLibrary.Excel;
import com.huawei.dm.webui.BrowserInterface;

import java.util.ArrayList;
import java.util.List;

public class RunManager {

	private Excel excel;
	private TestPlatform testPlatform;
	private List<NodeInformation> clusterConfiguration;
	private TestCase webUITest;
	private List<TestCase> testCaseList;
	private List<String> testComponents;
	void processRunManager(String path)
	{
		
		excel = new Excel(path);
        testComponents = new ArrayList<String>();
        // populate test components
        int rows = excel.getRows("ComponentSelection");
        // The loop starts at index 1, so row 0 is never read as a component.
        for (int i=1; i < rows; i++) {
            String componentName = excel.getValue("ComponentSelection", i, "Component");
            String compRequiredFlag = excel.getValue("ComponentSelection", i, "Required");

            // Case-sensitive match, unlike the Execute check below, so a "yes" value leaves the
            // component out.
            if (compRequiredFlag.equals("Yes")) {
                testComponents.add(componentName);
            }
        }
        
	}
	
	/**
	 * Any exception aborts all remaining components; its stack trace is printed to standard error.
	 */
	void callScripts(String path)
	{
		try
		{
			//Call installer test
			for (String testComponent:
				testComponents) {
				if (testComponent.equals("Installer")) {
	
		        } else if (testComponent.equals("WebUI")) {
					// The workbook is opened again here from the same path.
					excel = new Excel(path);
		            // populate test cases
					testCaseList = new ArrayList<TestCase>();
		            int rows = excel.getRows("WebUI");
		            System.out.println("Row count : " + String.valueOf(rows));
		            for (int i=1; i < rows; i++) {
		            	// Every row is read into a fresh TestCase, but only rows marked for
		            	// execution are kept in the list.
		            	webUITest = new TestCase();
		            	webUITest.setTestCaseFeature(excel.getValue("WebUI", i, "Feature"));
		            	webUITest.setTestCaseID(excel.getValue("WebUI", i, "TC_ID"));
		            	webUITest.setTestCaseName(excel.getValue("WebUI", i, "Test_Case"));
		            	webUITest.setTestCaseDesc(excel.getValue("WebUI", i, "TC_Description"));
		            	webUITest.setExecute(excel.getValue("WebUI", i, "Execute"));
		                String execute = excel.getValue("WebUI", i, "Execute");
		                System.out.println("Feature :"+excel.getValue("WebUI", i, "Feature"));
		                System.out.println(excel.getValue("WebUI", i, "TC_ID"));
		                // Case-insensitive, so "YES" and "yes" both select the row.
		                if(execute.equalsIgnoreCase("Yes")){
		                	testCaseList.add(webUITest);
		                	System.out.println(testCaseList.size());
		                }
		            }
		            // Runs once after all rows are read. If no row is marked for execution, it
		            // receives an empty list.
		            BrowserInterface bi = new BrowserInterface();
		            bi.setTestCaseList(testCaseList);
		            bi.executeCases();
		        }
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void main(String[] args) {
		// The workbook path comes from the dm.runmanager system property, with a fixed local path
		// as the fallback.
		String path = System.getProperty("dm.runmanager", "D:\\DM\\RunManager.xls");
		System.out.println("Starting");
		RunManager rm = new RunManager();
		// This must precede callScripts, which iterates the components collected here.
		rm.processRunManager(path);
		rm.callScripts(path);

	}

}
