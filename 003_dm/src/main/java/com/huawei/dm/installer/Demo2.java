package com.huawei.dm.installer;

import com.huawei.dm.dataLibrary.DataLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Installer flow: fill ${...} placeholders in a local script from the Variables sheet, write it
 * back, copy it to the remote home directory, then run it over a shell.
 */
public class Demo2 {

	public static void main(String[] args) {
		
		RemoteHostConnector rh = new RemoteHostConnector();
		rh.connectHost("10.18.15.176", "testuser", "<password>");
		
				
		// Fetch values from the Variable sheet of the excel file as a map
		Map<String,String> hm = DataLibrary.getValues("D:\\DM\\Installer_Test_Data.xlsx", "Variables");
		
		// Read the file from the path mentioned to a string
		String content = "";
		// On a read failure content stays empty, so an empty script is written and copied.
		try {
			content = DataLibrary.readFile("D:\\DM\\user.sh");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Replace the content read from file to the string after replacing the placeholders with excel variables
		String replacedContent = rh.replaceVariables(content, hm);
		
		// Replace the content to the file again
		DataLibrary.writeToFile("D:\\DM\\user.sh", replacedContent);
		
		// Copy the file to remotehost
		rh.copyFile("D:\\DM\\user.sh", "/home/testuser", "10.18.15.176", "testuser", "<password>");
		
		// Create a list of commands to be executed
		List<String> list = new ArrayList<String>();
		// Runs relative to the shell's start directory, which must be the directory the file was
		// copied to.
		list.add("sh user.sh");
		String outputString = rh.executeCommands(list);
		System.out.println(outputString);
	}

}
