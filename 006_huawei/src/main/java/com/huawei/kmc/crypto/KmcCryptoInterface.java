/*
 * Declares the crypto calls: init from key, log and config paths, encrypt and decrypt by key id, a
 * log level setter, and destory.
 */
package com.huawei.kmc.crypto;

public interface KmcCryptoInterface {

    long init(String rootKeyPath, String workKeyPath, String primaryKeyPath, String standbyKeyPath, String logPath,
              String configpath);

    String encrypt(int domain, int keyId, String ciphertext);

    String decrypt(int keyId, String plaintext);

    void setlog(int logLevel);

    long destory();
}
