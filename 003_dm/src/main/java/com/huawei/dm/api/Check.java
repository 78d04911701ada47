/*
 * Logs in to the DM REST service with fixed credentials, then calls the cluster status-summary and
 * CPU-usage endpoints and prints what comes back. One APIEngine instance is reused for every
 * request. Each request is configured through the setters, then showCertificates, executeRequest
 * and showProperties are called in that order, and clearAll runs before the next request is built.
 * The auth key from the login reply is appended to later URLs. The isPwdExpired flag from the same
 * reply picks which pair of final requests is sent.
 */
package com.huawei.dm.api;

public class Check {

	public static void main(String[] args) {
		try {
			// The dm.check.baseurl system property can override this. Every path below starts with
			// a slash and is appended directly, so a base ending in a slash would give a doubled
			// slash.
			String baseURL = System.getProperty("dm.check.baseurl", "https://10.18.15.176:9192");
			String requestContent = "{\"userName\":\"sampleuser100\",\"userPassword\":\"PASSWORD_PLACEHOLDER\"}";
			APIEngine api = new APIEngine();
			api.setApiType("REST");
			// The anonymous class is declared inside main, so its enclosing method is main and the
			// name passed here is always "main"; the same idiom appears before each request.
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

			// Both values must be read before clearAll runs. authKey goes into the URLs that
			// follow, and passwordExpired picks the branch near the end.
			String passwordExpired = api.getParamValue("isPwdExpired");
			String authKey = api.getParamValue("authkey");
			System.out.println("Authetnication Key       : " + authKey);
			System.out.println("Password Expired         : " + passwordExpired);
			System.out.println("User Role\t\t\t\t \t: " + api.getParamValue("role"));
			System.out.println("Server IP Address        : " + api.getParamValue("serverIpaddress"));
			System.out.println("Number of Days Remaining : " + api.getParamValue("noOfDaysRemaining"));
			System.out.println("Last Succesful Login     : " + api.getParamValue("lastSuccessfulLogin"));
			api.clearAll();

			api.setApiType("REST");
			api.setCallingFNName(new Object() {
			}.getClass().getEnclosingMethod().getName());
			// The auth key is the last path segment; this POST sets no request content.
			api.setUrlString(baseURL + "/GMS/rest/cluster/statusSummary/" + authKey);
			api.setRequestType("application/json");
			api.setAcceptMediaType("application/json");
			api.setRequestMethod("POST");
			api.showCertificates();
			api.executeRequest();
			api.showProperties();
			api.clearAll();

			api.setApiType("REST");
			api.setCallingFNName(new Object() {
			}.getClass().getEnclosingMethod().getName());
			// Same endpoint style as the summary call above, but for CPU usage and sent as GET.
			api.setUrlString(baseURL + "/GMS/rest/cluster/cpuUsage/" + authKey);
			api.setRequestType("application/json");
			api.setAcceptMediaType("application/json");
			api.setRequestMethod("GET");
			api.showCertificates();
			api.executeRequest();
			api.showProperties();
			api.clearAll();

			// Only the exact string "false" takes this branch, which calls both paths without the
			// auth key using GET. Any other value sends both calls again with the key appended, as
			// POST.
			if (passwordExpired.equals("false")) {
				api.setApiType("REST");
				api.setCallingFNName(new Object() {
				}.getClass().getEnclosingMethod().getName());
				api.setUrlString(baseURL + "/GMS/rest/cluster/statusSummary");
				api.setRequestType("application/json");
				api.setAcceptMediaType("application/json");
				api.setRequestMethod("GET");
				api.showCertificates();
				api.executeRequest();
				api.showProperties();
				api.clearAll();

				api.setApiType("REST");
				api.setCallingFNName(new Object() {
				}.getClass().getEnclosingMethod().getName());
				api.setUrlString(baseURL + "/GMS/rest/cluster/cpuUsage");
				api.setRequestType("application/json");
				api.setAcceptMediaType("application/json");
				api.setRequestMethod("GET");
				api.showCertificates();
				api.executeRequest();
				api.showProperties();
			} else {
				api.setApiType("REST");
				api.setCallingFNName(new Object() {
				}.getClass().getEnclosingMethod().getName());
				api.setUrlString(baseURL + "/GMS/rest/cluster/statusSummary/" + authKey);
				api.setRequestType("application/json");
				api.setAcceptMediaType("application/json");
				api.setRequestMethod("POST");
				api.showCertificates();
				api.executeRequest();
				api.showProperties();
				api.clearAll();

				api.setApiType("REST");
				api.setCallingFNName(new Object() {
				}.getClass().getEnclosingMethod().getName());
				api.setUrlString(baseURL + "/GMS/rest/cluster/cpuUsage/" + authKey);
				api.setRequestType("application/json");
				api.setAcceptMediaType("application/json");
				api.setRequestMethod("POST");
				api.showCertificates();
				api.executeRequest();
				api.showProperties();
			}
		} catch (Exception e) {
			// An exception from any setup step, request or reply lookup skips all remaining calls;
			// it is only printed.
			System.out.println(e);
		}
	}
}
