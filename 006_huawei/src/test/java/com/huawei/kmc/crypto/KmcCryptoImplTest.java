package com.huawei.kmc.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.rest.model.constant.Constant;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The key-management library (stubs/kmc, installed under /opt/dfv/oam/rest/RestConvert/kmclib) as
 * the REST converter's AuthUtil calls it: the key files and ids of Constant.
 */
class KmcCryptoImplTest {

    @Test
    void encryptedTextDecryptsBackWithTheKeysOfTheKeyFiles() {
        KmcCryptoInterface kmc = KmcCryptoBuilder.buildInterface();
        assertEquals(0, kmc.init("", "", Constant.PRIMARY_KS_PATH, Constant.STANDBY_KS_PATH, Constant.KMC_LOG_PATH, ""));
        assertTrue(Files.isRegularFile(Paths.get(Constant.PRIMARY_KS_PATH)));
        assertTrue(Files.isRegularFile(Paths.get(Constant.STANDBY_KS_PATH)));

        String cipher = kmc.encrypt(Constant.ALGORITHM_AES128_CBC, Constant.KMC_ID, "Storage@Pass1");
        assertNotEquals("Storage@Pass1", cipher);
        assertEquals("Storage@Pass1", kmc.decrypt(Constant.KMC_ID, cipher));

        // a fresh init reads the same keys back from the key files
        assertEquals(0, kmc.init("", "", Constant.PRIMARY_KS_PATH, Constant.STANDBY_KS_PATH, Constant.KMC_LOG_PATH, ""));
        assertEquals("Storage@Pass1", kmc.decrypt(Constant.KMC_ID, cipher));
    }
}
