/*
 * Runs a smoke test against the DM REST service: main logs in, sends a fixed sequence of cluster
 * and database requests, then logs off. A single APIEngine field is shared by every call. dmLogin
 * stores the auth key that all later URLs end with, so it must run first. Each test method builds
 * its request, parses the JSON reply with org.json, checks fields of the first entry or entries,
 * and appends its test-case ID with Passed or Failed to the result file through updateTC. If
 * parsing throws JSONException, only a stack trace is printed and no result line is written for
 * that test.
 */
package com.huawei.dm.api;

import java.io.BufferedWriter;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMServices {
	/**
	 * Every method sets this up afresh. clearAll runs after the request in dmLogin and before the
	 * request in the other methods.
	 */
	APIEngine api = new APIEngine();
	/**
	 * The dm.api.baseurl system property can override this.
	 */
	String baseURL = System.getProperty("dm.api.baseurl", "https://10.18.97.231:8954");
	/**
	 * Set in the constructor; updateTC appends to it.
	 */
	String resultFile = "";
	/**
	 * Empty until dmLogin stores the key from the login reply. Any request built before then ends
	 * its URL with a bare slash.
	 */
	String authKey = "";

	/**
	 * Resolves the result path from dm.api.resultfile or the default. It opens the file in append
	 * mode and closes it at once, which creates the file if it is missing and keeps earlier
	 * results. Exceptions here are ignored; updateTC reports its own write failures.
	 */
	public DMServices() {
		try {
			resultFile = System.getProperty("dm.api.resultfile", "C:\\Project_DB_Tool_Automation_Suite\\GMC\\GMC_Test_Results\\GMC_Smoke_Test_Result.txt");
			FileWriter fw = new FileWriter(resultFile, true);
			fw.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Logs in with fixed credentials, prints fields of the reply and keeps its authkey in the
	 * authKey field for every later call. clearAll runs only after all values have been read.
	 */
	public void dmLogin() {
		String requestContent = "{\"userName\":\"sampleuser\",\"userPassword\":\"PASSWORD_PLACEHOLDER\"}";
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/login/loginUser");
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("POST");
		api.setRequestContent(requestContent);
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		String passwordExpired = api.getParamValue("isPwdExpired");
		authKey = api.getParamValue("authkey");
		System.out.println("Authetnication Key       : " + authKey);
		System.out.println("Password Expired         : " + passwordExpired);
		System.out.println("User Role\t\t\t\t : " + api.getParamValue("role"));
		System.out.println("Server IP Address        : " + api.getParamValue("serverIpaddress"));
		System.out.println("Number of Days Remaining : " + api.getParamValue("noOfDaysRemaining"));
		System.out.println("Last Succesful Login     : " + api.getParamValue("lastSuccessfulLogin"));
		api.clearAll();
	}

	/**
	 * Sends the logout request for the stored auth key. The message value is fetched, but this
	 * method writes no result line.
	 */
	public void dmLogoff() {
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/user/logout/dmuser/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		api.getParamValue("message");
	}

	/**
	 * Passes only if the first cluster in the reply matches every expected value exactly. A
	 * missing key makes getString throw, and that case records nothing.
	 */
	public void getAllclusterDetails() {
		String tcID = "SDV_WS_GMC_get_cluster_details_1";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/importcluster/getAllclusterDetails/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		try {
			JSONArray response = new JSONArray(api.getResponseContent());
			JSONObject obj = (JSONObject) response.get(0);
			// get().toString() accepts the ID whether the JSON holds it as a number or a string:
			// both 1 and "1" become "1".
			String clusterID = obj.get("CLUSTER_ID").toString();
			String clusterName =  obj.getString("CLUSTER_NAME");
			String clusterStatus =  obj.getString("CLUSTER_STATUS");
			String clusterStatusLevel =  obj.getString("CLUSTER_STATUS_LEVEL");
			String clusterType =  obj.getString("CLUSTER_TYPE");
			if (clusterID.equals("1") && clusterName.equals("2016LAB") && clusterStatus.equals("Normal") && clusterStatusLevel.equals("OPERATIONAL") && clusterType.equals("PRIMARY")) {
				updateTC(tcID, "Passed");
			} else {
				updateTC(tcID, "Failed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The literal 1 in the path selects cluster 1. The test passes if the first two entries both
	 * have a non-empty name and OID. A reply with fewer than two entries makes j.get(1) throw
	 * JSONException, so no result is written.
	 */
	public void getClusterDatabaseList() {
		String tcID = "SDV_WS_GMC_cluster_get_DB_details_2";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/importcluster/getClusterDatabaseList/" + 1 + "/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		try {
			JSONArray j = new JSONArray(api.getResponseContent());
			JSONObject obj1 = (JSONObject) j.get(0);
			JSONObject obj2 = (JSONObject) j.get(1);
			String db1 = obj1.getString("DATABASE_NAME");
			String db2 = obj2.getString("DATABASE_NAME");
			String db1OID = obj1.get("DATABASE_OID").toString();
			String db2OID = obj2.get("DATABASE_OID").toString();
			if (!db1.equals("") && !db2.equals("") && !db1OID.equals("") && !db2OID.equals("")) {
				updateTC(tcID, "Passed");
			} else {
				updateTC(tcID, "Failed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same two-entry check as getClusterDatabaseList, but this endpoint uses the keys databaseName
	 * and databaseOId. The result is recorded under the same test-case ID that insertDb uses.
	 */
	public void getAllDBDetails() {
		String tcID = "SDV_WS_GMC_create_Database_to_monitor_3";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/database/getAllDBDetails/" + 1 + "/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		try {
			JSONArray j = new JSONArray(api.getResponseContent());
			JSONObject obj1 = (JSONObject) j.get(0);
			JSONObject obj2 = (JSONObject) j.get(1);
			String db1 = obj1.getString("databaseName");
			String db2 = obj2.getString("databaseName");
			String db1OID = obj1.get("databaseOId").toString();
			String db2OID = obj2.get("databaseOId").toString();
			if (!db1.equals("") && !db2.equals("") && !db1OID.equals("") && !db2OID.equals("")) {
				updateTC(tcID, "Passed");
			} else {
				updateTC(tcID, "Failed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the service to monitor database auto with OID 17243 in cluster 1. The test passes only
	 * on the exact success message; stopMonitoredDb later sends the identical body.
	 */
	public void insertDb() {			
		String tcID = "SDV_WS_GMC_create_Database_to_monitor_3";
		String requestContent = "[{\"databaseOid\" : \"17243\", \"clusterId\":\"1\", \"databaseName\":\"auto\"}]";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/database/insertDb/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("POST");
		api.setRequestContent(requestContent);
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		String message = api.getParamValue("message");
		if(message.equals("Database Added Successfully for Monitoring")) {
			updateTC(tcID,"Passed");
		} else {
			updateTC(tcID,"Failed");			
		}
	}

	/**
	 * Requests the same list as getAllDBDetails and hands the raw reply text to
	 * JSONProcessor.arrayCount. It records no result, and main does not call it.
	 */
	public void getAllDBDetailsPost() {
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/database/getAllDBDetails/" + 1 + "/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		JSONProcessor.arrayCount(api.getResponseContent());
	}

	/**
	 * Sends the same database body that insertDb used. The test passes only on the exact stopped
	 * message.
	 */
	public void stopMonitoredDb() {
		String tcID = "SDV_WS_GMC_stop_database_monitor_4";
		String requestContent = "[{\"databaseOid\" : \"17243\", \"clusterId\":\"1\", \"databaseName\":\"auto\"}]";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/database/stopMonitoredDb/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("POST");
		api.setRequestContent(requestContent);
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		String message = api.getParamValue("message");
		if(message.equals("Database is now stopped for monitoring")) {
			updateTC(tcID,"Passed");
		} else {
			updateTC(tcID,"Failed");			
		}
	}

	/**
	 * The postgres and 90 path segments are sent as written. The test passes if the first entry
	 * has any unused_Index_Count value: a count of 0 still passes, because toString gives "0", not
	 * "".
	 */
	public void unUsedIndexCount() {
		String tcID = "SDV_WS_GMC_unused_idx_count_5";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/cluster/unusedIndexCount/postgres/90/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		try {
			JSONArray j = new JSONArray(api.getResponseContent());
			JSONObject obj1 = (JSONObject) j.get(0);
			String unusedCount = obj1.get("unused_Index_Count").toString();
			if (!unusedCount.equals("")) {
				updateTC(tcID, "Passed");
			} else {
				updateTC(tcID, "Failed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The postgres and 90 segments match unUsedIndexCount; 30 is an extra segment. DB_NAME must
	 * equal postgres exactly, and the table, index and schema names must be non-empty.
	 */
	public void unUsedIndexDetails() {
		String tcID = "SDV_WS_GMC_unused_idx_details_6";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/cluster/unusedIndexDetails/postgres/90/30/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		try {
			JSONArray j = new JSONArray(api.getResponseContent());
			JSONObject obj1 = (JSONObject) j.get(0);
			String dbName = obj1.getString("DB_NAME");
			String tableName = obj1.getString("TABLE_NAME");
			String indexName = obj1.getString("INDEX_NAME");
			String schemaName = obj1.getString("SCHEMA_NAME");
			if (dbName.equals("postgres") && !tableName.equals("") && !indexName.equals("") && !schemaName.equals("")) {
				updateTC(tcID, "Passed");
			} else {
				updateTC(tcID, "Failed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first dead-row entry is checked. FULL_COUNT and LIVE_ROWS go through toString, so a
	 * numeric 0 counts as present.
	 */
	public void tablesToBeVaccumed() {
		String tcID = "SDV_WS_GMC_vcuum_tbl_details_7";
		api.clearAll();
		api.setApiType("REST");
		api.setCallingFNName(new Object() {
		}.getClass().getEnclosingMethod().getName());
		api.setUrlString(baseURL + "/GMS/rest/cluster/deadRowTable/postgres/" + authKey);
		api.setRequestType("application/json");
		api.setAcceptMediaType("application/json");
		api.setRequestMethod("GET");
		api.showCertificates();
		api.executeRequest();
		api.showProperties();
		try {
			JSONArray j = new JSONArray(api.getResponseContent());
			JSONObject obj1 = (JSONObject) j.get(0);
			String tableName = obj1.getString("TABLE_NAME");
			String schemaName = obj1.getString("SCHEMA_NAME");
			String fullCount = obj1.get("FULL_COUNT").toString();
			String liveRows = obj1.get("LIVE_ROWS").toString();
			if (!tableName.equals("") && !schemaName.equals("") && !fullCount.equals("") && !liveRows.equals("")) {
				updateTC(tcID, "Passed");
			} else {
				updateTC(tcID, "Failed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * dmLogin must come first so authKey is set. insertDb runs before stopMonitoredDb on the same
	 * database, and dmLogoff is sent last.
	 */
	public static void main(String[] args) {
		DMServices service = new DMServices();
		service.dmLogin();
		service.getAllclusterDetails();
		service.insertDb();
		service.getClusterDatabaseList();
		service.getAllDBDetails();
		service.unUsedIndexCount();
		service.unUsedIndexDetails();
		service.stopMonitoredDb();
		service.tablesToBeVaccumed();
		service.dmLogoff();

	}

	/**
	 * Reopens the result file in append mode on each call and writes one line, for example
	 * "SDV_WS_GMC_unused_idx_count_5 Passed " with a trailing space, followed by the platform line
	 * separator. On any failure it prints a message and that result is not recorded.
	 */
	void updateTC(String tcID, String tcStatus) {
		try {
			FileWriter fw = new FileWriter(resultFile, true);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(tcID + " " + tcStatus + " ");
			bw.write(System.getProperty("line.separator"));
			bw.close();
			fw.close();
		} catch (Exception e) {
			System.out.println("Unable to write to log");
		}
	}

}
