/*
 * Runs maintenance SQL over one lazily opened connection shared by its public methods: inserting a
 * file's bytes into qa_cstore_bytea_table, reading a database's on-disk size, and truncating that
 * table. If GaussConnection returns null, con stays null and the next call retries. The resulting
 * NullPointerException is caught and printed like any other error.
 */
package com.huawei.dm.webui;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProfileManager {

	private Connection con=null;	
	
	public void uploadFile(String uploadFile){
		try{
			if(con == null)
				con = GaussConnection.getConnection();
			PreparedStatement pst  = null;
			pst = con.prepareStatement("INSERT INTO qa_cstore_bytea_table VALUES(?,?)");
			byte[]imageBytes = readFile(uploadFile);
			if(imageBytes == null){
				pst.close();
				return;
			}
			// Every upload uses the same first-column value, 100.
			pst.setInt(1,100);
			pst.setBytes(2, imageBytes);
			int result = pst.executeUpdate();
			if( result > 0)
				pst.close();
		}catch(Exception e){
			System.out.println("createProfile Exception "+e);
		}
	}
	
	public String getDiskMemory(String dbName){
		String diskMemory = "";
		try{
			if(con == null)
				con = GaussConnection.getConnection();
			PreparedStatement pst	= null;
			// pg_database_size gives the size in bytes, so the returned string is a byte count, or
			// "" when no database has that name or the query fails.
			pst=con.prepareStatement("SELECT Upper(pg_database.datname) as \"Database Name\", pg_database_size(pg_database.datname)AS \"Memory Consumption\" FROM pg_database "+
					 "where pg_database.datname = ?");
			pst.setString(1, dbName);
			ResultSet rs=pst.executeQuery();
			
			if(rs.next()){
				diskMemory=rs.getString(2);
			}
			pst.close();
		}catch(Exception e){
			System.out.println("Exception "+e);
		}
		return diskMemory;
	}
	
	public void reduceDiskSize(){
		try{
			if(con == null)
				con = GaussConnection.getConnection();
			PreparedStatement pst	= null;
			pst=con.prepareStatement("TRUNCATE table qa_cstore_bytea_table");
			int updatedResult=pst.executeUpdate();
			System.out.println(updatedResult);
			pst.close();
		}catch(Exception e){
			System.out.println("Exception "+e);
			e.printStackTrace();
		}
	}
	
	private byte[] readFile(String filePath){
		int i=0,fileSize=0;
		try{
			InputStream is=new FileInputStream(filePath);
			InputStream iss=new FileInputStream(filePath);
			
			// The first pass counts bytes one read at a time to size the array; the second stream
			// then fills it byte by byte, so the file is read twice.
			while(iss.read() != -1)
				fileSize+=1;
			
			iss.close();
			byte[] fileBytes = new byte[fileSize];
			for(i=0;i<fileSize;i++)
				fileBytes[i]=(byte)is.read();			
			is.close();
			return fileBytes;
		}catch(Exception e){
			System.out.println("Exception "+e);
		}
		// On any read error returns null so that nothing is inserted.
		return null;
	}
	
	private void writeFile(String filePath, byte[] fileBytes){
		try{
			OutputStream os=new FileOutputStream(filePath);
			System.out.println("Output File Size : "+fileBytes.length);
			// Writes one byte per call; if a write fails, the exception is printed and the
			// remaining bytes are not written.
			for(int i=0;i< fileBytes.length; i++)
		    	os.write(fileBytes[i]);
			os.close();
		}catch(Exception e){
			System.out.println("Exception "+e);
		}	
	}
	
	public static void main(String[] args) {
		ProfileManager cmp = new ProfileManager();
        
        System.out.println("Disk Memory Before File Upload : "+cmp.getDiskMemory("postgres"));
        System.out.println("Disk Memory After File Upload : "+cmp.getDiskMemory("postgres"));
	}

}
