/*
 * Binds KmcCryptoInterface to native methods, which resolve against the libraries KmcCryptoBuilder
 * loads; calling them while those libraries are not loaded throws UnsatisfiedLinkError.
 */
package com.huawei.kmc.crypto;

public class KmcCryptoImpl implements KmcCryptoInterface {

    public native long init(String rootKeyPath, String workKeyPath, String primaryKeyPath, String standbyKeyPath,
                            String logPath, String configpath);

    public native String encrypt(int domain, int keyId, String ciphertext);

    public native String decrypt(int keyId, String plaintext);

    public native void setlog(int logLevel);

    public native long destory();
}
