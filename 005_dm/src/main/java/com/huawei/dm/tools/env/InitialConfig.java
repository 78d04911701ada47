/*
 * Prepares a Windows host for packet capture with Jpcap: copies the WinPcap npf.sys driver and the
 * DLL and JAR files under lib\ethernet in the working directory into the Windows system32 folders
 * with xcopy, registers the driver from its inf file, then loads the Jpcap native library. Every
 * xcopy command is first scanned for the characters in ILLEGAL_STRING and is skipped if any
 * appears. setLocalLib runs the install before loading; checkLocalLibIsValid instead copies and
 * loads one Jpcap.dll candidate at a time.
 */
package com.huawei.dm.tools.env;

import com.huawei.dm.tools.utils.OSCmdUtils;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * initial config
 * 
 */
public final class InitialConfig {
    private static final Logger LOGGER = LogManager.getLogger(InitialConfig.class);

    private static final String WPCAP_PATH = System.getProperty("user.dir") + "\\lib\\ethernet\\wpcap\\";

    private static final String ENTHERNET_PATH = System.getProperty("user.dir") + "\\lib\\ethernet\\";

    private static final String[] ILLEGAL_STRING = { "&", "|", ";", "<", ">", "$", "`", "!", "-", "\0", "\t", "\n",
            "\r", "\f" }; // 非法字符

    /**
     * Set once in the static block below; stays null if resolving the windir path throws
     * IOException.
     */
    private static String XCOPY_PATH = null;

    /**
     * wpcap url
     */
    private static final String WINPCAPURL = "http://www.winpcap.org";

    static {
        try {
            XCOPY_PATH = new File(System.getenv("windir")).getCanonicalPath() + "\\system32\\xcopy.exe";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private InitialConfig() {

    }

    /**
     * initial jpcap
     */
    public static void setLocalLib() {
        // The driver and DLLs must be in system32 before the native library loads. On a link Error
        // the install is repeated, but loading is not retried.
        try {
            installWpcap();
            System.loadLibrary("Jpcap");
            System.load(ENTHERNET_PATH + "x64\\Jpcap.dll");
            LOGGER.info("load jpcap lib success.");
        } catch (Error e) {
            LOGGER.error(e);
            installWpcap();
        }
    }

    /**
     * install wpcap
     */
    private static void installWpcap() {
        File npfSysPath = new File(System.getenv("windir"), "system32/drivers/npf.sys");
        // Only logged: the copy and registration below still run when npf.sys is present.
        if (npfSysPath.exists()) {
            LOGGER.info("{} is exists ,returned install.", npfSysPath);
        }

        try {
            String driverSysPath = WPCAP_PATH + "npf.sys";
            // The trailing /Y is appended to the command after the target folder, so xcopy
            // overwrites existing files without prompting.
            copyFileToWin(driverSysPath, System.getenv("windir") + "\\system32\\drivers /Y");

            // listFiles returns null if the folder is missing; the resulting exception is caught
            // below and the registration step is skipped.
            File[] files = new File(ENTHERNET_PATH).listFiles();
            File win32Dir = new File(System.getenv("windir"), "system32");
            for (File file : files) {
                String fName = file.getName();
                File targetFile = new File(win32Dir, fName);
                if (file.isFile() && !targetFile.exists()
                        && (fName.endsWith(".dll") || fName.endsWith(".jar"))) {
                    copyFileToWin(ENTHERNET_PATH + fName, System.getenv("windir") + "\\system32 /Y");
                }
            }

            String npfIniPath = WPCAP_PATH + "npf.inf";
            // register the npf driver from its inf file
            String registerCmd = "rundll32.exe setupapi,InstallHinfSection DefaultInstall 128 " + npfIniPath;
            OSCmdUtils.executeCmd(registerCmd);
            LOGGER.debug("{}{}", registerCmd, System.lineSeparator());
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    private static void copyFileToWin(String filePath, String targetFilePath) {
        StringBuilder copySysFile = new StringBuilder();
        copySysFile.append(XCOPY_PATH);
        copySysFile.append(" ");
        copySysFile.append("\"");
        copySysFile.append(filePath);
        copySysFile.append("\"");
        copySysFile.append(" ");
        copySysFile.append(targetFilePath);
        // The whole command, including the xcopy path, is checked, so a path containing a hyphen
        // or any other listed character means nothing is copied and only an error is logged.
        if (!checkeLegality(copySysFile.toString())) {
            LOGGER.error("illegal command");
            return;
        }
        Runtime run = Runtime.getRuntime();
        try {
            // The process is started and awaited, so later steps run after the copy
            // finishes.
            run.exec(copySysFile.toString()).waitFor();

        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    private static boolean checkeLegality(String s) {
        for (String illegalStr : ILLEGAL_STRING) {
            if (s.contains(illegalStr)) {
                return false;
            }
        }
        return true;
    }

    /**
     * check the jpcap lib.dll is valid ?
     */
    public static boolean checkLocalLibIsValid() {
        String[] jpcalFile = { "Jpcap.dll", "\\x64\\Jpcap.dll" };
        // Candidates are tried in order; the first one that loads returns true, and false is
        // returned only when both throw an Error.
        for (String file : jpcalFile) {
            try {
                copyJpcap(file);
                System.load(ENTHERNET_PATH + file);
                LOGGER.info("load jpcap lib success.");
                return true;
            } catch (Error e) {
                LOGGER.error(e);
            }
        }
        return false;
    }

    private static void copyJpcap(String file) {
        try {
            String sysPath = ENTHERNET_PATH + file;
            if (new File(sysPath).exists()) {
                copyFileToWin(sysPath, System.getenv("windir") + "\\system32 /Y");
            }
        } catch (Error e) {
            LOGGER.error(e);
        }
    }
}
