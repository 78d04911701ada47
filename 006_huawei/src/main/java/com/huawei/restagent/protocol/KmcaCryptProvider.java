/*
 * Wraps the native KMCA library to encrypt and decrypt passwords. The first constructor call runs
 * KMCA_Init with a logging callback and with primary and standby key files under the catalina.home
 * directory. It records success in a static flag that all instances share. Both crypto methods
 * return an empty string when that flag is false, when the input is null or empty, or when the
 * native call fails. Otherwise they copy the native result into a Java string and then free the
 * native buffer.
 */
package com.huawei.restagent.protocol;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encryption Provider implements by Kmca
 *
 */
public class KmcaCryptProvider {
    private static final Logger LOG = LoggerFactory.getLogger(KmcaCryptProvider.class);

    private static final String KMCA_KEY_DIR = System.getProperty("catalina.home");

    private static final String KMCA_PRIMARY_KEY = KMCA_KEY_DIR + "/kmc/kmca_primary_file.dat";

    private static final String KMCA_STANDBY_KEY = KMCA_KEY_DIR + "/kmc/kmca_standby_file.dat";

    private static final int LOG_LEVEL = 4;

    private static boolean isInitialed = false;

    /**
     * Static field handed to native code; the class keeps it reachable while KMCA may call it.
     */
    private static KmcaUtil.P_FUNC_KMCA_LOG log_fn = new KmcaUtil.P_FUNC_KMCA_LOG() {
        @Override
        public void invoke(int uiPid, int uiLogLev, String pszFuncNam, int iLine, int uiLogId, String pszFormat,
            Pointer pointer) {
            // For example, level 5 returns here, level 2 is logged as an error and level 4 as
            // info. Only the raw format text is logged; the argument pointer is not expanded.
            if (uiLogLev > LOG_LEVEL) {
                return;
            }
            if (uiLogLev < LOG_LEVEL) {
                LOG.error("[KMCA][{}][Pid={},FuncNam={}, Line={}]{}", uiLogLev, uiPid, pszFuncNam, iLine, pszFormat);
            } else {
                LOG.info("[KMCA][{}][Pid={},FuncNam={}, Line={}]{}", uiLogLev, uiPid, pszFuncNam, iLine, pszFormat);
            }
        }
    };

    /**
     * Constructor be used to call KMCA_Init
     */
    public KmcaCryptProvider() {
        // Initialization is process-wide: once one instance succeeds, every later instance returns
        // here without reading the key files again.
        if (isInitialed) {
            LOG.debug("KMCA has initialed");
            return;
        }
        int ret = KmcaUtil.INSTANCE.KMCA_Init(log_fn, KMCA_PRIMARY_KEY, KMCA_STANDBY_KEY);
        if (ret != KmcaUtil.KMCA_SUCCESS) {
            LOG.error("KMCA_Init failed, ret =" + ret);
            // A failed init leaves the flag false, so the next construction retries; until then
            // both crypto methods return "".
            return;
        }
        isInitialed = true;
        LOG.info("KMCA_Init success");
    }

    /**
     * Kmca decrypted function
     *
     * @param password: Before the password decryption
     * @param domainId : Encryption field Id
     * @return Decrypted password
     */
    public String decryptWithDomainId(String password, int domainId) {
        if (password == null || password.equals("")) {
            return "";
        }

        if (!isInitialed) {
            LOG.info("KMCA has not initialed");
            return "";
        }

        PointerByReference plainText = new PointerByReference();
        IntByReference plainTextLen = new IntByReference();
        // Native code allocates the plaintext buffer and writes its address and length into the
        // two out-parameters.
        int ret = KmcaUtil.INSTANCE.KMCA_Decrypt(domainId, password, password.length(), plainText, plainTextLen);
        if (ret != KmcaUtil.KMCA_SUCCESS) {
            LOG.error("KMCA_Decrypt failed, ret =" + ret);
            return "";
        }
        // The string must be copied out before the free below, because that call clears and
        // releases the native buffer; getString reads up to the first NUL byte.
        String result = plainText.getValue().getString(0);
        KmcaUtil.INSTANCE.KMCA_MemClearFree(plainText.getValue(), plainTextLen.getValue());
        return result;
    }

    /**
     * Kmca encrypted function
     *
     * @param password: Before the password encryption
     * @param domainId : Encryption field Id
     * @return encrypted password
     */
    public String encrypt(String password, int domainId) {
        // Unlike decryption, the init check comes before the empty-input check, though both paths
        // yield "".
        if (!isInitialed) {
            LOG.info("KMCA has not initialed");
            return "";
        }
        if (password == null || password.equals("")) {
            return "";
        }
        PointerByReference cipherText = new PointerByReference();
        IntByReference cipherTextLen = new IntByReference();
        int ret = KmcaUtil.INSTANCE.KMCA_Encrypt(domainId, password, password.length(), cipherText, cipherTextLen);
        if (ret != KmcaUtil.KMCA_SUCCESS) {
            LOG.warn("KMCA_Encrypt failed, ret =" + ret);
            return "";
        }
        String result = cipherText.getValue().getString(0);
        KmcaUtil.INSTANCE.KMCA_MemClearFree(cipherText.getValue(), cipherTextLen.getValue());
        return result;
    }
}
