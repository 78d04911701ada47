/*
 * Starts the whole application on a random port and checks over HTTP what startup writes to the
 * system config and how POST /cloudapi/system/config stores settings. The nested TempDatabase
 * configuration swaps in a fresh SQLite file as the data source, and the other test classes import
 * it as well. Each POST carries one key, and every stored value is read back with GET.
 */
package com.huawei.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.util.AuthUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.test.annotation.DirtiesContext;
import org.sqlite.SQLiteDataSource;

/**
 * The REST converter as SpringBootStart wires it (application.properties, schema, InitTask, the
 * controllers over HTTP), on a temporary restconvert.db.
 */
@SpringBootTest(classes = SpringBootStart.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(SpringBootStartTest.TempDatabase.class)
@DirtiesContext
class SpringBootStartTest {

    @TestConfiguration
    static class TempDatabase {
        @Bean
        @Primary
        DataSource tempDataSource() throws IOException {
            File db = File.createTempFile("restconvert", ".db");
            db.deleteOnExit();
            SQLiteDataSource dataSource = new SQLiteDataSource();
            dataSource.setUrl("jdbc:sqlite:" + db.getAbsolutePath());
            return dataSource;
        }
    }

    @Autowired
    private TestRestTemplate rest;

    private JSONObject post(String key, String value) {
        // Sends a single key as a JSON object, matching the one-setting-per-request use in these
        // tests.
        return JSON.parseObject(rest.postForObject("/cloudapi/system/config", Collections.singletonMap(key, value),
            String.class));
    }

    private JSONObject systemConfig() {
        JSONObject response = JSON.parseObject(rest.getForObject("/cloudapi/system/config", String.class));
        // Asserting code 0 here makes every read-back fail at once if the GET itself is refused.
        assertEquals("0", response.getString("code"));
        return response.getJSONObject("systemConfig");
    }

    @Test
    void startWritesFloatIpAndStorageUrlFromServerAddress() {
        JSONObject config = systemConfig();
        assertEquals("127.0.0.1", config.getString("floatIp"));
        assertEquals("https://127.0.0.1:8088", config.getString("storageUrl"));
        assertEquals("ges_user", config.getString("storageUsername"));
    }

    @Test
    void configStoresOneKeyOnlyWhileThirdPartySwitchIsOn() {
        assertEquals("0", post("thirdPartySwitch", "1").getString("code"));
        assertEquals("0", post("clusterName", "cluster-a").getString("code"));
        assertEquals("cluster-a", systemConfig().getString("clusterName"));

        // Once the switch is off, other keys are refused with this code and their stored value
        // stays as it was.
        assertEquals("0", post("thirdPartySwitch", "0").getString("code"));
        JSONObject refused = post("clusterName", "cluster-b");
        assertEquals("33605923", refused.getString("code"));
        assertEquals("thirdPartySwitch is off", refused.getString("message"));
        assertEquals("cluster-a", systemConfig().getString("clusterName"));

        // An invalid switch value and an unknown key are refused, and the switch stays at 0.
        assertEquals("InvalidParameter", post("thirdPartySwitch", "2").getString("message"));
        assertEquals("unknown property", post("noSuchKey", "1").getString("message"));
        assertEquals("0", systemConfig().getString("thirdPartySwitch"));
    }

    @Test
    void storagePasswordAndKeyAreStoredEncrypted() {
        assertEquals("0", post("thirdPartySwitch", "1").getString("code"));
        assertEquals("0", post("storagePassword", "Storage@123").getString("code"));
        assertEquals("0", post("storageKey", "access-key-1").getString("code"));

        JSONObject config = systemConfig();
        // The stored values differ from what was sent yet decrypt back to it with
        // AuthUtil.kmcDecrypt, so the GET returns ciphertext.
        assertNotEquals("Storage@123", config.getString("storagePassword"));
        assertNotEquals("access-key-1", config.getString("storageKey"));
        assertEquals("Storage@123", AuthUtil.kmcDecrypt(config.getString("storagePassword")));
        assertEquals("access-key-1", AuthUtil.kmcDecrypt(config.getString("storageKey")));
    }
}
