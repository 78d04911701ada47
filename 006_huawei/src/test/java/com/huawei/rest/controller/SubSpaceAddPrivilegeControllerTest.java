package com.huawei.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * /cloudapi/subspace/addprivilege: NFS client access granted (privilege 1) and revoked (0).
 */
class SubSpaceAddPrivilegeControllerTest extends SubSpaceTestBase {

    /**
     * A null cidr or privilege stays null in the map, and fastjson's default serialisation drops
     * null fields, so the body then lacks that key.
     */
    private JSONObject privilege(String id, String sourceIp, Integer cidr, Integer privilege) {
        return post("/subspace/addprivilege",
            json("subspaceid", id, "sourceip", sourceIp, "cidr", cidr, "privilege", privilege).toJSONString());
    }

    private JSONArray clients(String shareId) {
        return storageList("/api/v2/nas_protocol/nfs_share_auth_client_list", json("share_id", shareId));
    }

    @Test
    void clientsAreGrantedAndRevoked() {
        String id = addSubSpace("space17p", 2, null);
        String shareId = storageList("/api/v2/nas_protocol/nfs_share_list", json("fs_id", id)).getJSONObject(0).getString("id");

        // A /24 network is stored as address/24, a /32 host as the bare address, and * as given;
        // the clients come back in the order they were added.
        assertEquals("200", privilege(id, "127.0.0.0", 24, 1).getString("code"));
        assertEquals("200", privilege(id, "127.0.0.5", 32, 1).getString("code"));
        assertEquals("200", privilege(id, "*", 24, 1).getString("code"));
        JSONArray clients = clients(shareId);
        assertEquals(3, clients.size());
        assertEquals("127.0.0.0/24", clients.getJSONObject(0).getString("access_name"));
        assertEquals("127.0.0.5", clients.getJSONObject(1).getString("access_name"));
        assertEquals("*", clients.getJSONObject(2).getString("access_name"));
        assertEquals(1, clients.getJSONObject(0).getIntValue("access_value"));

        assertEquals("200", privilege(id, "127.0.0.0", 24, 0).getString("code"));
        assertEquals(2, clients(shareId).size());
        JSONObject again = privilege(id, "127.0.0.0", 24, 0);
        assertEquals("NFS privilege is already deleted.", again.getString("message"));
    }

    @Test
    void emptyOrInvalidFieldsAndMissingSharesAreRefused() {
        // A missing cidr and an empty id share one message; cidr 33 is refused while 32 is
        // accepted below.
        assertEquals("Param is error.", privilege("1", "127.0.0.1", null, 1).getString("message"));
        assertEquals("Param is error.", privilege("", "127.0.0.1", 32, 1).getString("message"));
        assertEquals("Param privilege is invalid.", privilege("1", "127.0.0.1", 32, 2).getString("message"));
        assertEquals("Param cir is invalid.", privilege("1", "127.0.0.1", 33, 1).getString("message"));
        JSONObject noShare = privilege("999999", "127.0.0.1", 32, 1);
        assertEquals("108024", noShare.getString("code"));
        assertEquals("NFSshare does not exist.", noShare.getString("message"));
    }
}
