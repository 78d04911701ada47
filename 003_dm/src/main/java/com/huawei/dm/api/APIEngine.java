package com.huawei.dm.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * One request at a time: the setters describe it, executeRequest sends it and keeps the reply,
 * clearAll resets everything for the next one. HTTPS replies are accepted from any certificate, as
 * the monitoring service uses its own.
 */
public class APIEngine {

	/**
	 * All request and reply state lives in these fields; clearAll puts them back to their
	 * defaults.
	 */
	private String apiType;
	private String callingFNName;
	private String urlString;
	private String requestType;
	private String acceptMediaType;
	private String requestMethod;
	private String requestContent;
	private boolean showCertificates;
	private int responseCode;
	private String responseContent;

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public void setCallingFNName(String callingFNName) {
		this.callingFNName = callingFNName;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setAcceptMediaType(String acceptMediaType) {
		this.acceptMediaType = acceptMediaType;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setRequestContent(String requestContent) {
		this.requestContent = requestContent;
	}

	public String getResponseContent() {
		return responseContent;
	}

	/**
	 * The server's certificates are printed when the next request is executed.
	 */
	public void showCertificates() {
		showCertificates = true;
	}

	/**
	 * Sends the request; the reply body (or error body) is kept whatever the status. A failure to
	 * connect is printed and leaves no reply.
	 */
	public void executeRequest() {
		try {
			// A null or malformed URL ends in the catch below, is printed, and leaves no reply.
			HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
			if (con instanceof HttpsURLConnection) {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) con).setHostnameVerifier((host, session) -> true);
			}
			con.setRequestMethod(requestMethod);
			con.setRequestProperty("Content-Type", requestType);
			con.setRequestProperty("Accept", acceptMediaType);
			// Output is enabled only when a body is set. HttpURLConnection turns a GET with output
			// enabled into a POST, so GETs must leave requestContent null.
			if (requestContent != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(requestContent.getBytes("UTF-8"));
				}
			}
			// This call sends the request. Server certificates can only be read after it.
			responseCode = con.getResponseCode();
			if (showCertificates && con instanceof HttpsURLConnection) {
				for (Certificate cert : ((HttpsURLConnection) con).getServerCertificates()) {
					X509Certificate x509 = (X509Certificate) cert;
					System.out.println("Certificate Subject      : " + x509.getSubjectX500Principal());
					System.out.println("Certificate Expiry       : " + x509.getNotAfter());
				}
			}
			// Statuses of 400 and above come on the error stream, where getInputStream would
			// throw. A null error stream gives an empty reply.
			InputStream in = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			// Set only on success. After an exception the previous reply stays unless clearAll ran
			// in between.
			responseContent = body.toString("UTF-8");
		} catch (Exception e) {
			System.out.println(callingFNName + " : " + e);
		}
	}

	/**
	 * Prints the request and the last reply for the log; unset fields print as null.
	 */
	public void showProperties() {
		System.out.println("API Type                 : " + apiType);
		System.out.println("Calling Function         : " + callingFNName);
		System.out.println("URL                      : " + urlString);
		System.out.println("Request Method           : " + requestMethod);
		System.out.println("Request Content          : " + requestContent);
		System.out.println("Response Code            : " + responseCode);
		System.out.println("Response Content         : " + responseContent);
	}

	/**
	 * The named value of a JSON object reply as text; null when the reply is no object or has no
	 * such name.
	 */
	public String getParamValue(String name) {
		try {
			// A JSON null value comes back as the text "null", not as null.
			Object value = new JSONObject(responseContent).opt(name);
			return value == null ? null : value.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public void clearAll() {
		apiType = null;
		callingFNName = null;
		urlString = null;
		requestType = null;
		acceptMediaType = null;
		requestMethod = null;
		requestContent = null;
		showCertificates = false;
		responseCode = 0;
		responseContent = null;
	}
}
