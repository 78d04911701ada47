package com.huawei.dm.installer;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps one SSH session and one shell channel, reopening either when it is null or disconnected.
 */
public class RemoteHostConnector {
    private Session sshSession;              
    private ChannelShell channel;
    //stores value of username
    private String userName = "";
    //stores value of password
    private String password = "";
    //stored value of hostName
    private String hostName = "";

    /**
     * To get username of the host.
     * @return username
     */
    public String getUserName() {
		return userName;
	}

    /**
     * To set username of the host.
     * @param userName
     */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
    * To get password of the host.
    * @return password
    */
	public String getPassword() {
		return password;
	}

	/**
    * To set password of the host.
    * @param password
    */
	public void setPassword(String password) {
		this.password = password;
	}

	  /**
    * To get host name.
    * @return host name
    */
	public String getHostName() {
		return hostName;
	}

	 /**
    * To set host name.
    * @param hostName
    */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	/**
	 * To establish new SSH connection if connection doesn't exists
	 * @return
	 */
	private Session getSshSession(){
		// Relies on hostName, userName and password being set beforehand; the empty defaults give
		// a failed connection.
		if(sshSession == null || !sshSession.isConnected()){
			sshSession = this.connectHost(hostName,userName,password);
		}
		return sshSession;
	}
	
	/**
	 * To open a new channel to execute commands if channel doesn't exist
	 * @return
	 */
	private Channel getChannel(){
		// On failure only a message is printed and the old or null channel is returned, so callers
		// can see null.
		if(channel == null || !channel.isConnected()){
			try{
				channel =(ChannelShell) getSshSession().openChannel("shell");
				channel.connect();
			}catch (Exception e) {
				System.out.println("Error while opening channel: " + e);
			}
		}
		return channel;
	}
	
	/**
	 * To read output from channel
	 * @param ch
	 * @return
	 */
	private String readChannelOutput(Channel ch){
		String line="";
        String commandOutput = "";
        byte[] buffer = new byte[1024];
        int i;

        try{
        	InputStream in = ch.getInputStream();
            while(true){
            	// Drains only what is already buffered, then sleeps a second and polls again until
            	// the channel closes.
            	while (in.available() > 0) {
                	i = in.read(buffer, 0, 1024);
                    if (i< 0)  {
                    		break;
                    }
                    line = new String(buffer, 0, i);
                    commandOutput += line;
                 }

                 // line holds only the last chunk read, so this matches only when a whole chunk
                 // equals "logout"; channel closure is the usual exit.
                 if(line.equals("logout")||ch.isClosed()){
                        break;
                 }                         
                 
                 try{
                	 Thread.sleep(1000);
                 }catch(Exception e){
                	 System.out.println(e);
                 }
            }   // End of while loop

            // Reading output ends both channel and session, so each executeCommands call needs a
            // fresh connection, which getSshSession and getChannel provide.
            close();
	     }
	     catch(Exception e){
	    	 System.out.println("SSHException : " + e);
	    	 commandOutput = "No Output";
	    }
	   return commandOutput;
	}
	
    /**
     * Host keys are checked against the user's known_hosts; an unknown host fails to connect. On
     * any failure the message is printed and the session is returned unconnected or left as
     * before.
     */
    public Session connectHost(String hostname, String username, String password) {
        JSch jSch = new JSch();
        try{
            
            jSch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            sshSession = jSch.getSession(username,hostname,22);
            Properties config = new Properties(); 
            config.put("StrictHostKeyChecking", "yes");
            sshSession.setConfig(config);
            sshSession.setPassword(password);
            System.out.println("Connection Status : Connecting");
            sshSession.connect();
            System.out.println("Connection Status : Connected");

        }catch(Exception e){
        	System.out.println("Connection to "+ hostname +" Failed : " + e);
        }
        
        return sshSession;
    }
    
    /**
     * Execute the commands and returns the o/p from command prompt.
     * @param commands
     * @return command status
     */
    public String executeCommands(List<String>commands){
        String commandOutput = "No Output";

        try{
           	Channel channel = this.getChannel();
           	sendCommands(channel,commands);
           	commandOutput = readChannelOutput(channel);
           	
        } catch(Exception e){
          	System.out.println("An error ocurred during executeCommands: "+e);
        }
        return commandOutput;
    }
    
 // Sending the commands to the shell channel
    private void sendCommands(Channel channel, List<String>commands) {
        try{
        	
                //commands on newline and execute.
                PrintStream out = new PrintStream(channel.getOutputStream());
                // Sent as ordinary input to an interactive shell, where it is only a comment line.
                out.println("#!/bin/bash");
                for(String command:commands)
                	out.println(command);
                // The trailing exit makes the remote shell close the channel, which is what ends
                // the read loop.
                out.println("exit");
                out.flush();
                System.out.println("Execution Status  : Executing");
        } 
        catch(Exception e){
        	System.out.println("SSHException : " + e);
        }
    }
    
    /**
     * To copy a file from Windows local machine to other node
     * @param fileName
     * @param destinationPath
     * @param destinationHost
     * @param destinationUserName
     * @param destinationPassword
     * @return filename at destination node
     */
	public String copyFile(String fileName, String destinationPath,String destinationHost,String destinationUserName,String destinationPassword) {
		try {
			JSch jsch = new JSch();
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			Session session = null;  
			session = jsch.getSession(destinationUserName,destinationHost,22); 
			session.setPassword(destinationPassword);  
			session.setConfig("StrictHostKeyChecking", "yes");  
			session.connect();
	
			ChannelSftp channel = null;  
			channel = (ChannelSftp) session.openChannel("sftp");  
			channel.connect();  
	
			System.out.println("Step 1 : Connected To  : "+destinationHost);   
			
			File localFile = new File(fileName);  		  // Get File Name
			System.out.println("Step 2 : Source File Accessed ("+fileName+")");
	
			channel.cd(destinationPath);  				  // Set Path to cd
			System.out.println("Step 3 : Changed to Destination Directory ("+destinationPath+")");
			// Stored under the local base name only, in the directory just changed to.
			channel.put(new FileInputStream(localFile), localFile.getName());
			System.out.println("Step 4 : File Copied");
			channel.disconnect();
			session.disconnect();
			System.out.println("Step 5 : Session Closed");
			System.out.println("===============================================================================================");
			
			if(!destinationPath.endsWith("/"))
				destinationPath+="/";
			return (destinationPath+localFile.getName());
		  } catch (Exception e) {
			  System.out.println("Unable to Execute Roach Setup : " +e);
		  }
		return "";
	}
	
	/**
	 * To replace the variables with text with a specified text.
	 * @param content
	 * @param m
	 * @return the new file content
	 */
	public String replaceVariables(String content,Map<String,String> m){
		String beginSet = "${";
		String endSet = "}";
		try{
			
			if(content==null){
				return "";
			}
			
			String variableName = "";
			String variableValue = "";
			String replaceString = "";
			
			// Each pass replaces every copy of the first placeholder, so the loop ends once none
			// remain; unknown names become empty.
			while((content.indexOf(beginSet)!=-1 && content.indexOf(endSet)!=-1)){	
				
				// Uses the first "}" after the first "${", so a "}" earlier in the text is ignored.
				variableName = content.substring(content.indexOf(beginSet)+2, content.indexOf(endSet, content.indexOf(beginSet)+2));
	
				replaceString = beginSet + variableName + endSet; 
				
				variableValue = "";
				if(m.containsKey(variableName)){
					// Lookup uses the trimmed name while the check uses the untrimmed one, so a
					// name with spaces only matches a key containing those spaces.
					variableValue = m.get(variableName.trim()).toString();
				}			
	
				if(variableValue==null){
					variableValue="";
				}
				
				content = content.replace(replaceString,variableValue);
				
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return content;
	}
	
    /**
     * To close the shell channel and ssh session to host machine.
     */
    public void close() {
	    channel.disconnect();	    
        sshSession.disconnect();
	}
}
