package com.huawei.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * /cloudapi/subspace/addcifsusergroup, /getusergroup/{cloudid}, /dropusergroup/{name}.
 */
class CIFSUserGroupControllerTest extends SubSpaceTestBase {

    /**
     * True when the cloud17 listing holds an entry equal to the whole object {cifsusergroupname:
     * group}, so an entry carrying any extra field would not match.
     */
    private boolean listed(String group) {
        JSONObject groups = get("/subspace/getusergroup/cloud17");
        return groups.getJSONObject("usergroups").getJSONArray("usergroup").contains(json("cifsusergroupname", group));
    }

    @Test
    void groupIsAddedListedAndDroppedOnceNoSubspaceUsesIt() {
        assertNull(post("/subspace/addcifsusergroup", json("cifsusergroupname", "group17g").toJSONString()).getString("code"));
        assertTrue(listed("group17g"));
        String id = addSubSpace("space17g", 5, "group17g");

        // The refusal message names the bound subspace as name:id.
        JSONObject refused = call(HttpMethod.DELETE, "/subspace/dropusergroup/group17g", null);
        assertEquals("-1", refused.getString("code"));
        assertEquals("cifs group has bind with space space17g:" + id, refused.getString("message"));
        assertTrue(listed("group17g"));

        call(HttpMethod.DELETE, "/subspace/" + id, null);
        assertNull(call(HttpMethod.DELETE, "/subspace/dropusergroup/group17g", null).getString("code"));
        assertFalse(listed("group17g"));
    }

    @Test
    void storageRefusalsComeBackAsFailures() {
        assertEquals("-1", post("/subspace/addcifsusergroup", "{}").getString("code"));
        assertEquals("-1", call(HttpMethod.DELETE, "/subspace/dropusergroup/nogroup17", null).getString("code"));
    }
}
