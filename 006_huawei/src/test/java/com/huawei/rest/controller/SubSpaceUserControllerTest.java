/*
 * Checks the CIFS user endpoints of the converter. Users are added to groups, listed for the whole
 * cloud and for one group, given a new password, and dropped, with a repeated password change and
 * a repeated drop each answered with -1. The second test covers refused requests: no password, an
 * unknown group, and an alteruser body with no password.
 */
package com.huawei.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * /cloudapi/subspace/adduser, /getuser/{cloudid}[/{group}], /alteruser, /dropuser/{username}.
 */
class SubSpaceUserControllerTest extends SubSpaceTestBase {

    /**
     * User names of a listing in the order returned; a listing with no user array gives an empty
     * list.
     */
    private List<String> users(String path) {
        JSONArray users = get(path).getJSONObject("users").getJSONArray("user");
        List<String> names = new ArrayList<>();
        for (int i = 0; users != null && i < users.size(); i++) {
            names.add(users.getJSONObject(i).getString("username"));
        }
        return names;
    }

    @Test
    void usersAreAddedListedAlteredAndDropped() {
        // Two groups, so the per-group listing can be seen to leave out user17c.
        post("/subspace/addcifsusergroup", json("cifsusergroupname", "group17u").toJSONString());
        post("/subspace/addcifsusergroup", json("cifsusergroupname", "other17u").toJSONString());
        for (String user : new String[] {"user17a", "user17b"}) {
            assertEquals("200", post("/subspace/adduser",
                json("username", user, "password", "Passw0rd@17", "cifsusergroupname", "group17u").toJSONString())
                .getString("code"));
        }
        assertEquals("200", post("/subspace/adduser",
            json("username", "user17c", "password", "Passw0rd@17", "cifsusergroupname", "other17u").toJSONString())
            .getString("code"));

        assertTrue(users("/subspace/getuser/cloud17").containsAll(Arrays.asList("user17a", "user17b", "user17c")));
        assertEquals(Arrays.asList("user17a", "user17b"), users("/subspace/getuser/cloud17/group17u"));

        String alter = json("username", "user17a", "password", "N3wPassw0rd@17").toJSONString();
        // A successful alteruser answers with no code.
        assertNull(call(HttpMethod.PUT, "/subspace/alteruser", alter).getString("code"));
        // the storage now holds that password: setting it again is refused
        assertEquals("-1", call(HttpMethod.PUT, "/subspace/alteruser", alter).getString("code"));

        // A drop answers 200 and removes the user from both listings, and dropping the same name
        // again gives -1.
        assertEquals("200", call(HttpMethod.DELETE, "/subspace/dropuser/user17a", null).getString("code"));
        assertEquals(Arrays.asList("user17b"), users("/subspace/getuser/cloud17/group17u"));
        assertFalse(users("/subspace/getuser/cloud17").contains("user17a"));
        assertEquals("-1", call(HttpMethod.DELETE, "/subspace/dropuser/user17a", null).getString("code"));
    }

    @Test
    void emptyFieldsAndUnknownGroupsAreRefused() {
        // A request with no password is reported as an empty parameter.
        assertEquals("Param is empty.", post("/subspace/adduser",
            json("username", "user17x", "cifsusergroupname", "group17u").toJSONString()).getString("message"));
        assertEquals("No userGroups cifsusergroupname.", post("/subspace/adduser",
            json("username", "user17x", "password", "Passw0rd@17", "cifsusergroupname", "nogroup17").toJSONString())
            .getString("message"));
        assertEquals("Param userName and passWord is must not be empty.",
            call(HttpMethod.PUT, "/subspace/alteruser", json("username", "user17x").toJSONString()).getString("message"));
    }
}
