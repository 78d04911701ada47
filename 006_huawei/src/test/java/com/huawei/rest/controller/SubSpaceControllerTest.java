package com.huawei.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.Params;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * /cloudapi/subspace/add, /size/{id}/{size}, GET and DELETE /{id}.
 */
class SubSpaceControllerTest extends SubSpaceTestBase {

    @Test
    void subspacesAreCreatedResizedReadAndDeleted() {
        assertNull(post("/subspace/addcifsusergroup", json("cifsusergroupname", "group17s").toJSONString()).getString("code"));
        String nfsId = addSubSpace("space17nfs", 2, null);
        String cifsId = addSubSpace("space17cifs", 5, "group17s");

        // A new subspace reads back with the mount path /name/ and used space 0.00, and an NFS
        // subspace has no group.
        JSONObject nfs = get("/subspace/" + nfsId);
        assertEquals("200", nfs.getString("code"));
        assertEquals("/space17nfs/", nfs.getString("mountpath"));
        assertEquals("0.00", nfs.getString("usedspace"));
        assertNull(nfs.getString("cifsusergroupname"));
        JSONObject cifs = get("/subspace/" + cifsId);
        assertEquals("space17cifs", cifs.getString("sharename"));
        assertEquals("group17s", cifs.getString("cifsusergroupname"));

        // A resize answers with no code. The storage's quota for the subspace, asked with
        // parent_type 40, the subspace id and space_unit_type 3, must then hold a hard quota of
        // 20.
        assertNull(call(HttpMethod.PUT, "/subspace/size/" + nfsId + "/20", null).getString("code"));
        assertEquals("20", storage("/api/v2/converged_service/quota", Params.create().param("parent_type", "40")
            .param("parent_id", nfsId).param("space_unit_type", "3")).getJSONArray("data").getJSONObject(0)
            .getString("space_hard_quota"));

        // After deletion each id reads as subspace does not exist with 108023, and the storage's
        // NFS and CIFS share lists for these ids come back empty.
        for (String id : new String[] {nfsId, cifsId}) {
            assertNull(call(HttpMethod.DELETE, "/subspace/" + id, null).getString("code"));
            JSONObject gone = get("/subspace/" + id);
            assertEquals("108023", gone.getString("code"));
            assertEquals("subspace does not exist.", gone.getString("message"));
        }
        assertEquals(0, storageList("/api/v2/nas_protocol/nfs_share_list", json("fs_id", nfsId)).size());
        assertEquals(0, storageList("/api/v2/file_service/cifs_share_list", json("file_system_id", cifsId)).size());
        // a subspace the storage no longer has is deleted again without complaint
        assertNull(call(HttpMethod.DELETE, "/subspace/" + nfsId, null).getString("code"));
    }

    @Test
    void emptyFieldsAndUnknownGroupsAreRefused() {
        // A missing subspace name gives one message that covers all three required fields.
        assertEquals("[subspace]Param cloudId and subspaceName and subspaceSize is must not be empty.",
            post("/subspace/add", json("cloudid", "cloud17", "subspacesize", 1).toJSONString()).getString("message"));
        // Type 5 needs a group name, and that group must already exist.
        assertEquals("[subspace]Param cifsusergroupname can not be empty.", post("/subspace/add",
            json("cloudid", "cloud17", "subspacename", "space17x", "subspacesize", 1, "type", 5).toJSONString())
            .getString("message"));
        assertEquals("[subspace]cifsUserGroupName is not exist", post("/subspace/add", json("cloudid", "cloud17",
            "subspacename", "space17x", "subspacesize", 1, "type", 5, "cifsusergroupname", "nogroup17").toJSONString())
            .getString("message"));
        // A path id of a single space counts as empty for resize, delete and read, each with its
        // own message.
        assertEquals("[subspace]Param subspaceid and subspaceSize is must not be empty.",
            call(HttpMethod.PUT, "/subspace/size/1/ ", null).getString("message"));
        assertEquals("[subspace]Param subspaceid is must not be empty.",
            call(HttpMethod.DELETE, "/subspace/ ", null).getString("message"));
        assertEquals("Param id is empty.", get("/subspace/ ").getString("message"));
    }
}
