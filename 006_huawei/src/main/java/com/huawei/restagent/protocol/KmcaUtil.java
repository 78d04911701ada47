package com.huawei.restagent.protocol;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Class file by JNA
 *
 */
public interface KmcaUtil extends Library {
    /**
     * RestAgent call omm_kmca
     */
    public static KmcaUtil INSTANCE = Native.load("omm_kmca", KmcaUtil.class);

    /**
     * Return value after successful operation
     */
    public final static int KMCA_SUCCESS = 0;

    /**
     * Initialize the KMCA start function
     *
     * @param log_fn               : Log call back function
     * @param pszPrimaryKeyFile    : Primary key address
     * @param psZstandbyKeyFile    : Standby key address
     * @return Initialization results
     */
    public int KMCA_Init(KmcaUtil.P_FUNC_KMCA_LOG log_fn, String pszPrimaryKeyFile, String psZstandbyKeyFile);

    /**
     *  Finalize the KMCA stop function
     * @return Finalize results
     */
    public int KMCA_Finalize();

    /**
     * Reset the KMCA initial conditions
     * @return Reset results
     */
    public int KMCA_Reset();

    /**
     * Encryption function
     *
     * @param enEnvelopeDomainId   : Domain ID
     * @param pszPlainText         : Password before encryption
     * @param ulPlainTextLen       : Password before encryption length
     * @param ppszCipherText       : Password after encryption
     * @param ulCipherTextLen      : Password after encryption length
     * @return Results of encryption
     */
    public int KMCA_Encrypt(int enEnvelopeDomainId, String pszPlainText, int ulPlainTextLen, PointerByReference ppszCipherText, IntByReference ulCipherTextLen);

    /**
     * Decryption function
     *
     * @param enEnvelopeDomainId   : Domain ID
     * @param pszPlainText         : Password before decryption
     * @param ulPlainTextLen       : Password before decryption length
     * @param ppszCipherText       : Password after decryption
     * @param ulCipherTextLen      : Password after decryption length
     * @return Results of decryption
     */
    public int KMCA_Decrypt(int enEnvelopeDomainId, String pszPlainText, int ulPlainTextLen, PointerByReference ppszCipherText, IntByReference ulCipherTextLen);

    /**
     * Function to clear and free memory
     *
     * @param pvPtr : Memory to free
     * @param ulLen : Memory length
     */
    public void KMCA_MemClearFree(Pointer pvPtr, int ulLen);

    /**
     * Log call back function
     */
    public interface P_FUNC_KMCA_LOG extends Callback {
        /**
         * Receives a log record from KMCA
         *
         * @param logPid     : Process id
         * @param logLevel   : Log level
         * @param pszFuncNam : Function name
         * @param iLine      : Line number
         * @param uiLogId    : Log id
         * @param Format     : Log message
         * @param param      : Message arguments
         */
        public void invoke(int logPid, int logLevel, String pszFuncNam, int iLine, int uiLogId, String Format, Pointer param);
    }
}
