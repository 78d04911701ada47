package com.huawei.dm.api;

import org.json.JSONArray;

/**
 * Helpers over JSON replies.
 */
public class JSONProcessor {

	/**
	 * Counts the entries of a JSON array reply and prints the count.
	 */
	public static int arrayCount(String content) {
		// Content that is not a JSON array throws; nothing is caught here.
		int count = new JSONArray(content).length();
		System.out.println("Array Count              : " + count);
		return count;
	}
}
