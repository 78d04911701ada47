/*
 * Loads the three native libraries from fixed absolute paths when the class is first initialized,
 * then hands out new KmcCryptoImpl instances.
 */
package com.huawei.kmc.crypto;

public class KmcCryptoBuilder {

    static {
        System.load("/opt/dfv/oam/rest/RestConvert/kmclib/libomm_kmca.so");
        System.load("/opt/dfv/oam/rest/RestConvert/kmclib/libjkmccrypto.so");
        System.load("/opt/dfv/oam/rest/RestConvert/kmclib/libcrypto.so");
    }
    public static KmcCryptoInterface buildInterface() {
        return new KmcCryptoImpl();
    }
}
