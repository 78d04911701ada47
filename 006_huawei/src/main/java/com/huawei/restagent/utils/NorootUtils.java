/*
 * Reads the open_no_root property once at class load; when it is "true", convertSudoCmd prefixes
 * commands with sudo and isSupportNoRoot reports true. createDirectory always runs a fixed script
 * through sudo and returns its trimmed output.
 */
package com.huawei.restagent.utils;

import com.huawei.restagent.command.OSCmdUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorootUtils {
	private static final Logger logger = LoggerFactory
			.getLogger(NorootUtils.class);
	private static final OSCmdUtils osCmdUtils = new OSCmdUtils("UTF-8");
	private static final String MKDIR_SHELL = "/var/shell/restagent/restagent_mkdir.sh";

	private static String OPEN_NO_ROOT = "false";
	static {
		OPEN_NO_ROOT = PropertiesUtils.getProperty("open_no_root");
	}

	public static String createDirectory(String path, String type) {
		String cmd = "sudo " + MKDIR_SHELL + " " + type + " " + quoteArgument(path);
		String result = osCmdUtils.executeCmd(cmd);
		return result.trim();
	}

	private static String quoteArgument(String value) {
		// Each ' becomes '\'' inside single quotes, so "it's" becomes 'it'\''s' and the shell
		// reads the path as one literal word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static String convertSudoCmd(String cmd) {
		if ("true".equals(OPEN_NO_ROOT)) {
			return "sudo /bin/" + cmd + " ";
		} else {
			return cmd + " ";
		}
	}

	public static boolean isSupportNoRoot() {
		if ("true".equals(OPEN_NO_ROOT)) {
			return true;
		}
		return false;
	}
}
