/*
 * Checks the file names of uploaded packages and throws CustomException with a code at the first
 * rule a name fails. The basic, value-added and hot patch entry points share a suffix test and a
 * character whitelist. The basic and value-added paths also run an architecture check over SSH.
 * The basic and hot patch paths check the new name's version against the counterpart package in
 * InstallServers.getItems(), and each asks PackageService to refresh that slot first when it is
 * empty.
 */
package com.huawei.dm.tools.rest;

import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.bean.commonenum.ServicePackageEnum;
import com.huawei.dm.tools.exception.CustomException;
import com.huawei.dm.tools.expect.CommandResult;
import com.huawei.dm.tools.expect.Shell;
import com.huawei.dm.tools.rest.service.PackageService;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * check package utils.
 *
 */

public class PackageValidatyUtil {
    private static final Logger LOGGER = LogManager.getLogger(PackageValidatyUtil.class);
    private static final String NAME_STANDARD = "VALUE-ADDEDSERVICE";

    /**
     * Check the base package file name.
     *
     * @param name file name
     */
    public static void checkBasicPackageName(String name) {
        // Re-decoding the name from its UTF-8 bytes gives the same text for well-formed strings;
        // any unpaired surrogate becomes '?'.
        name = new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // Upper-casing with the English locale makes these tests case-insensitive without
        // locale-specific letter mapping.
        if (name.toUpperCase(Locale.ENGLISH).contains("OBS")) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1000080L);
        }
        // A basic package must not carry the value-added marker, which checkDataPilotPackageName
        // requires, so a name can pass only one of the two.
        if (name.toUpperCase(Locale.ENGLISH).contains(NAME_STANDARD)) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1000080L);
        }
        // The suffix has no leading dot, so "pkgtar.gz" passes this test as well as "pkg.tar.gz".
        if (!name.endsWith("tar.gz")) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1000079L);
        }
        if (!checkChar(name)) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1000079L);
        }
        if (!checkVersion(name)) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1088509471L);
        }
        // checkComponent matches only the all-lowercase or all-uppercase form, so "dpc" and "VBS"
        // are rejected but "Dpc" passes.
        if (checkComponent(name, "dpc") || checkComponent(name, "vbs")) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1000079L);
        }

        PackageService packageService = new PackageService();
        FileItem patchPackage = InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()];
        if (patchPackage == null) {
            // After the refresh the slot is read again; if it is still empty, the version
            // cross-check is skipped and the name is accepted.
            packageService.refreshHotPatchPackage();
        }
        patchPackage = InstallServers.getItems()[ServicePackageEnum.HOT_PATCH.getFileIndex()];
        // checkHotPatchVersion takes the basic name first and the patch name second, as in
        // checkHotPatchPackageName.
        if (patchPackage != null && !(packageService.checkHotPatchVersion(name, patchPackage.getName()))) {
            throw new CustomException(1000079L);
        }
        LOGGER.info("upload file name is:[{}]", name);
    }

    /**
     * check data pilot package file name.
     *
     * @param name file name
     */
    public static void checkDataPilotPackageName(String name) {
        if (!name.toUpperCase(Locale.ENGLISH).contains(NAME_STANDARD)) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1000080L);
        }
        checkPackageNameBase(name);
        if (!checkVersion(name)) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1088509472L);
        }
    }

    /**
     * check hot patch package file name.
     *
     * @param name file name
     */
    public static void checkHotPatchPackageName(String name) {
        // The patch marker "SPH" may appear anywhere in the name, in any case.
        if (!name.toUpperCase(Locale.ENGLISH).contains("SPH")) {
            LOGGER.error("upload file name is:[{}]", name);
            throw new CustomException(1000080L);
        }
        checkPackageNameBase(name);
        PackageService packageService = new PackageService();
        FileItem basicPackage = InstallServers.getItems()[ServicePackageEnum.BASIC.getFileIndex()];
        if (basicPackage == null) {
            packageService.refreshDeployPackage();
        }
        basicPackage = InstallServers.getItems()[ServicePackageEnum.BASIC.getFileIndex()];
        // Unlike the basic path, a hot patch with no basic package even after the refresh is
        // rejected.
        if (basicPackage == null) {
            LOGGER.error("Basic package is not exist.");
            throw new CustomException(1000079L);
        }
        if (!packageService.checkHotPatchVersion(basicPackage.getName(), name)) {
            LOGGER.error("Check hot patch version is failed.");
            throw new CustomException(1000079L);
        }
    }

    private static void checkPackageNameBase(String name) {
        if (!name.endsWith("tar.gz")) {
            LOGGER.error("Pkg name should end in tar.gz, upload file name is:[{}]", name);
            throw new CustomException(1000079L);
        }
        if (!checkChar(name)) {
            LOGGER.error("Pkg name should end in tar.gz, upload file name is:[{}]", name);
            throw new CustomException(1000079L);
        }
    }

    /**
     * check package version.
     *
     * @param name file name
     */
    private static boolean checkVersion(String name) {
        // Only names that mention an architecture trigger the remote check; every other name
        // passes.
        if(name.contains("x86_64") || name.contains("aarch64")){
           // Each missing link in the chain from HA info to SSH shell skips the check and accepts
           // the name.
           if (InstallServers.getHaInfo() == null) {
               return true;
           }

           if (InstallServers.getHaInfo().getHostPrimary() == null) {
               return true;
           }

           if (InstallServers.getHaInfo().getHostPrimary().getSshDriver() == null) {
               return true;
           }

           Shell shell = InstallServers.getHaInfo().getHostPrimary().getSshDriver().open();
            if (shell == null) {
                return true;
            }
            
            // The sed expression strips leading whitespace from the uname -m output; 5 * 60 gives
            // 300 as the execute limit.
            String command = "uname -m | sed 's/^\\s\\{1,\\}//'";
            CommandResult result;
            try {
                result = shell.execute(command, 5 * 60);
            } finally {
                // The shell is closed even when execute throws, and the exception still
                // propagates.
                shell.close();
            }
            if (result.getExitCode() == 0) {
                // get command normally
                String sysname = result.getCommandResult().trim();
                LOGGER.info("system name [{}]", sysname);
                // A blank result accepts the name; otherwise the reported architecture must appear
                // in it, so "aarch64" rejects a name that mentions only "x86_64".
                return StringUtils.isEmpty(sysname) || name.contains(sysname);
            }
        }
        // A non-zero exit code also falls through to here and accepts the name.
        return true;
    }

    /**
     * check whether the character is legal.
     *
     * @param packageName package name
     * @return valid or not
     */
    private static boolean checkChar(String packageName) {
        // Allows only ASCII letters, digits, '.', '-' and '_' up to 256 characters, so "pkg
        // 1.tar.gz" fails on its space.
        if (packageName.matches("^[A-Za-z0-9.\\-_]{0,256}$")) {
            return true;
        }
        return false;
    }

    /**
     * check whether the package is dpc or vbs.
     *
     * @param packageName package name
     * @return isvalid
     */
    private static boolean checkComponent(String packageName, String component) {
        if (packageName.contains(component.toLowerCase(Locale.ENGLISH))
            || packageName.contains(component.toUpperCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }
}
