package com.huawei.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * /cloudapi/subspace/addfileprivileges: read/write on the NFS clients of a subspace, or on the
 * CIFS share's users and groups by type MU, MUG and MUUG.
 */
class SubSpaceAddFilePrivilegeControllerTest extends SubSpaceTestBase {

    /**
     * Sends the given key, value pairs as the JSON body and returns the converter's answer.
     */
    private JSONObject filePrivilege(Object... fields) {
        return post("/subspace/addfileprivileges", json(fields).toJSONString());
    }

    /**
     * Client name to its access value (NFS) or permission (CIFS), as the storage holds them.
     */
    private Map<String, Integer> clients(String path, String shareId, String nameKey, String valueKey) {
        // Clients of the share, filtered by share_id. The TreeMap sorts them by name, so the
        // toString forms compared below are fixed; '@' sorts before letters, giving {@group17f=1,
        // user17fa=0}.
        JSONArray clients = storageList(path, json("share_id", shareId));
        Map<String, Integer> values = new TreeMap<>();
        for (int i = 0; i < clients.size(); i++) {
            values.put(clients.getJSONObject(i).getString(nameKey), clients.getJSONObject(i).getInteger(valueKey));
        }
        return values;
    }

    @Test
    void nfsClientsGetTheAccessOfTheFlags() {
        // A type 2 (NFS) subspace, whose NFS share is found through the fs_id filter with the
        // subspace id.
        String id = addSubSpace("space17fn", 2, null);
        String shareId = storageList("/api/v2/nas_protocol/nfs_share_list", json("fs_id", id)).getJSONObject(0).getString("id");
        // Two /32 host clients with privilege 1 are registered first, so the later calls have
        // clients to change.
        for (String ip : new String[] {"127.0.0.8", "127.0.0.9"}) {
            post("/subspace/addprivilege", json("subspaceid", id, "sourceip", ip, "cidr", 32, "privilege", 1).toJSONString());
        }
        String path = "/api/v2/nas_protocol/nfs_share_auth_client_list";

        // Read 1 and write 1 with no whitelist set both clients to 5.
        assertEquals("200", filePrivilege("subspaceid", id, "readprivilege", "1", "writeprivilege", "1").getString("code"));
        assertEquals("{127.0.0.8=5, 127.0.0.9=5}", clients(path, shareId, "access_name", "access_value").toString());
        assertEquals("200", filePrivilege("subspaceid", id, "readprivilege", "0", "writeprivilege", "1",
            "whitelist", "127.0.0.9").getString("code"));
        assertEquals("{127.0.0.8=5, 127.0.0.9=0}", clients(path, shareId, "access_name", "access_value").toString());
        // Without a whitelist, read 0 and write 0 reach both clients again and give 1.
        assertEquals("200", filePrivilege("subspaceid", id, "readprivilege", "0", "writeprivilege", "0").getString("code"));
        assertEquals("{127.0.0.8=1, 127.0.0.9=1}", clients(path, shareId, "access_name", "access_value").toString());

        // A whitelist address that is not a client of the share is refused with 108024.
        JSONObject none = filePrivilege("subspaceid", id, "whitelist", "127.0.0.7");
        assertEquals("108024", none.getString("code"));
        assertEquals("Nfs Auth Client does not exist.", none.getString("message"));
    }

    @Test
    void cifsUsersAndGroupsGetThePermissionOfTheFlagsByType() {
        // The group and its two users must exist before a type 5 subspace can be bound to the
        // group.
        post("/subspace/addcifsusergroup", json("cifsusergroupname", "group17f").toJSONString());
        for (String user : new String[] {"user17fa", "user17fb"}) {
            post("/subspace/adduser",
                json("username", user, "password", "Passw0rd@17", "cifsusergroupname", "group17f").toJSONString());
        }
        String id = addSubSpace("space17fc", 5, "group17f");
        String shareId = storageList("/api/v2/file_service/cifs_share_list", json("file_system_id", id))
            .getJSONObject(0).getString("id");
        String path = "/api/v2/file_service/cifs_share_auth_client_list";
        // Binding the group at creation leaves the share one client, the group with a leading @,
        // at permission 1.
        assertEquals("{@group17f=1}", clients(path, shareId, "name", "permission").toString());

        // Type MU makes the named user a client: read 0 and write 1 give 0, and a second call with
        // read 1 and write 1 changes it to 2.
        assertEquals("200", filePrivilege("subspaceid", id, "readprivilege", "0", "writeprivilege", "1", "type", "MU",
            "cifsusername", "user17fa").getString("code"));
        assertEquals("{@group17f=1, user17fa=0}", clients(path, shareId, "name", "permission").toString());
        assertEquals("200", filePrivilege("subspaceid", id, "readprivilege", "1", "writeprivilege", "1", "type", "MU",
            "cifsusername", "user17fa").getString("code"));
        assertEquals("{@group17f=1, user17fa=2}", clients(path, shareId, "name", "permission").toString());
        // Type MUG changes only the group client: read 0 and write 0 give 5, while user17fa keeps
        // 2.
        assertEquals("200", filePrivilege("subspaceid", id, "readprivilege", "0", "writeprivilege", "0", "type", "MUG",
            "cifsusergroupname", "group17f").getString("code"));
        assertEquals("{@group17f=5, user17fa=2}", clients(path, shareId, "name", "permission").toString());
        // Type MUUG sets the group and every user of the group to one permission, here 0, which
        // also adds user17fb as a client.
        assertEquals("200", filePrivilege("subspaceid", id, "readprivilege", "0", "writeprivilege", "1", "type", "MUUG",
            "cifsusergroupname", "group17f").getString("code"));
        assertEquals("{@group17f=0, user17fa=0, user17fb=0}", clients(path, shareId, "name", "permission").toString());

        // On this CIFS subspace, flags without a type are refused.
        assertEquals("Param type is mandary.", filePrivilege("subspaceid", id, "readprivilege", "1",
            "writeprivilege", "1").getString("message"));
        // MUG on a group that is not a client of the share gives 108025.
        JSONObject noGroupClient = filePrivilege("subspaceid", id, "type", "MUG", "cifsusergroupname", "nogroup17");
        assertEquals("108025", noGroupClient.getString("code"));
        assertEquals("cifsAuthClient does not exist.", noGroupClient.getString("message"));
    }

    @Test
    void emptyOrInvalidFieldsAndUnknownSubspacesAreRefused() {
        // Each of these requests fails a parameter check: no subspace id, a read flag of 2, write
        // 0 with read 1, an unknown type, MU without a user name, and MUUG without a group name.
        assertEquals("Param subspaceid is empty.", filePrivilege("readprivilege", "1", "writeprivilege", "1").getString("message"));
        assertEquals("Param readprivilege is invalid.", filePrivilege("subspaceid", "1", "readprivilege", "2").getString("message"));
        assertEquals("Param writeprivilege must be 1 while readprivilege is 1.",
            filePrivilege("subspaceid", "1", "readprivilege", "1", "writeprivilege", "0").getString("message"));
        assertEquals("Param type is error.", filePrivilege("subspaceid", "1", "type", "MX").getString("message"));
        assertEquals("Param userName is mandary.", filePrivilege("subspaceid", "1", "type", "MU").getString("message"));
        assertEquals("[SubSpace] Param cifsUserGroupName is mandary.",
            filePrivilege("subspaceid", "1", "type", "MUUG").getString("message"));
        // An id with no share behind it passes the checks and is refused with 108023.
        JSONObject unknown = filePrivilege("subspaceid", "999999", "readprivilege", "1", "writeprivilege", "1");
        assertEquals("108023", unknown.getString("code"));
        assertEquals("system share config does not exist.", unknown.getString("message"));
    }
}
