/*
 * Opens JDBC connections through the PostgreSQL driver, with URL, user and password read from the
 * dm.gauss.* system properties or fixed fallbacks; main is a manual check that prints a database
 * size twice.
 */
package com.huawei.dm.webui;

import java.sql.Connection;
import java.sql.DriverManager;

public class GaussConnection {

	/**
	 * Each call opens a new connection; any failure, including a missing driver class, is printed
	 * and null is returned.
	 */
	public static Connection getConnection(){
		Connection con     = null;
		try{
			Class.forName("org.postgresql.Driver");
			String connectionString = System.getProperty("dm.gauss.url", "jdbc:postgresql://10.18.100.22:38000/postgres");
			String userName  	    = System.getProperty("dm.gauss.user", "SP2_V1R6");
			String passwordString   = System.getProperty("dm.gauss.password", "<password>");
			con = DriverManager.getConnection(connectionString, userName, passwordString);
		}catch(Exception e){
			System.out.println(e);
		}
		return con;
	}
	
	public static void main(String[] args) throws ClassNotFoundException {
		
        Connection con = getConnection();
		
        System.out.println("Connection established");
        ProfileManager cmp = new ProfileManager();
        
        System.out.println("Disk Memory Before File Upload : "+cmp.getDiskMemory("postgres"));
        System.out.println("Disk Memory After File Upload : "+cmp.getDiskMemory("postgres"));
	}

}
