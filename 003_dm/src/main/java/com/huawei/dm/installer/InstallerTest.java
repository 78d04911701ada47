/*
 * Reads a host name, user name and password from fixed cells of a spreadsheet and stores them in a
 * RemoteHostConnector.
 */
package com.huawei.dm.installer;

import com.huawei.dm.dataLibrary.DataLibrary;

public class InstallerTest {

	public static void main(String[] args) {

	}

	private void getValues(String excelName,String sheetName)
	{
		String hostName = "";
		String userName = "";
		String password = "";
		// The cell coordinates are fixed, so moving these values in the sheet changes what is
		// read.
		hostName = DataLibrary.GetExcelCellValue(excelName, sheetName, 2, 1);
		userName = DataLibrary.GetExcelCellValue(excelName, sheetName, 3, 1);
		password = DataLibrary.GetExcelCellValue(excelName, sheetName, 6, 1);
		rh.setHostName(hostName);
		rh.setUserName(userName);
		rh.setPassword(password);
		
	}
	
	/**
	 * The setters called in getValues only store values, so no connection is opened there.
	 */
	RemoteHostConnector rh = new RemoteHostConnector();
}
