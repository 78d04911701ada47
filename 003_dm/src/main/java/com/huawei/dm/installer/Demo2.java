package com.huawei.dm.installer;

import com.huawei.dm.dataLibrary.DataLibrary;

import java.io.File;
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
		
		String host = System.getProperty("dm.ssh.host", "10.18.15.176");
		String user = System.getProperty("dm.ssh.user", "testuser");
		String password = System.getProperty("dm.ssh.password", "<password>");
		String remoteDir = System.getProperty("dm.ssh.dir", "/home/testuser");
		String dataFile = System.getProperty("dm.installer.data", "D:\\DM\\Installer_Test_Data.xlsx");
		String script = System.getProperty("dm.installer.script", "D:\\DM\\user.sh");
		RemoteHostConnector rh = new RemoteHostConnector();
		rh.connectHost(host, user, password);
		
				
		// Fetch values from the Variable sheet of the excel file as a map
		Map<String,String> hm = DataLibrary.getValues(dataFile, "Variables");
		
		// Read the file from the path mentioned to a string
		String content = "";
		// On a read failure content stays empty, so an empty script is written and copied.
		try {
			content = DataLibrary.readFile(script);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Replace the content read from file to the string after replacing the placeholders with excel variables
		String replacedContent = rh.replaceVariables(content, hm);
		
		// Replace the content to the file again
		DataLibrary.writeToFile(script, replacedContent);
		
		// Copy the file to remotehost
		rh.copyFile(script, remoteDir, host, user, password);
		
		// Create a list of commands to be executed
		List<String> list = new ArrayList<String>();
		// Runs relative to the shell's start directory, which must be the directory the file was
		// copied to.
		list.add("sh " + new File(script).getName());
		String outputString = rh.executeCommands(list);
		System.out.println(outputString);
	}

}
