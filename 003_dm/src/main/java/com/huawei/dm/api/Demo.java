/*
 * Parses a fixed two-entry database list with org.json and prints both entries, their databaseName
 * values and their databaseOId values. It uses the same access pattern getAllDBDetails applies to
 * the live reply.
 */
package com.huawei.dm.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Demo {
	
	public static void main(String[] args) {
		
		String text = "[{\"databaseName\":\"postgres\",\"dbId\":1,\"addedTime\":0,\"databaseOId\":13764,\"clusterId\":1,\"monitoringStatus\":\"Active\"},{\"databaseName\":\"auto\",\"dbId\":2,\"addedTime\":0,\"databaseOId\":17243,\"clusterId\":1,\"monitoringStatus\":\"Active\"}]";
		
		try {
			JSONArray j = new JSONArray(text);
			System.out.println(j.get(0));
			System.out.println(j.get(1));
			JSONObject obj1 = (JSONObject) j.get(0);
			JSONObject obj2 = (JSONObject) j.get(1);
			
			String db1 = obj1.getString("databaseName");
			String db2 = obj2.getString("databaseName");
			
			// In the text, databaseOId is numeric (13764 and 17243), so it is read with get and
			// converted with toString.
			String db1OID = obj1.get("databaseOId").toString();
			String db2OID = obj2.get("databaseOId").toString();
			
			System.out.println(db1);
			System.out.println(db2);
			
			System.out.println(db1OID);
			System.out.println(db2OID);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
