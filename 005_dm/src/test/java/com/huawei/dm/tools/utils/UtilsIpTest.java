/*
 * Tests the IPv4 and IPv6 checks, the normal form that management IPs are compared in, and the
 * conversion of an IPv4 mask to a prefix length.
 */
package com.huawei.dm.tools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.dm.tools.exception.CustomException;

import org.junit.jupiter.api.Test;

/**
 * The IP checks and conversions that the template parsers and the pre-checks rest on.
 */
class UtilsIpTest {
    @Test
    void ipChecksAcceptOnlyWellFormedAddresses() {
        assertTrue(Utils.isValidIPV4("192.168.0.1"));
        // All zeros counts as well formed.
        assertTrue(Utils.isValidIPV4("0.0.0.0"));
        assertFalse(Utils.isValidIPV4("256.1.1.1"));
        assertFalse(Utils.isValidIPV4("1.1.1"));
        // A trailing dot makes a fifth, empty part and is refused.
        assertFalse(Utils.isValidIPV4("1.1.1.1."));
        assertFalse(Utils.isValidIPV4("a.b.c.d"));
        // A null is refused with false rather than an exception.
        assertFalse(Utils.isValidIPV4(null));

        assertTrue(Utils.isValidIPV6("fe80::1"));
        assertTrue(Utils.isValidIPV6("2001:DB8:0:0:8:800:200C:417A"));
        assertTrue(Utils.isValidIPV6("::"));
        // A dotted IPv4 tail counts as the last two groups.
        assertTrue(Utils.isValidIPV6("::ffff:192.168.0.1"));
        // "::" may appear only once, since two would leave the number of zero groups unknown.
        assertFalse(Utils.isValidIPV6("1::2::3"));
        assertFalse(Utils.isValidIPV6("1:2:3:4:5:6:7:8:9"));
        // Seven groups without "::" are one short of a full address.
        assertFalse(Utils.isValidIPV6("1:2:3:4:5:6:7"));
        assertFalse(Utils.isValidIPV6("12345::1"));
        assertFalse(Utils.isValidIPV6("fe80::g"));
        assertFalse(Utils.isValidIPV6("192.168.0.1"));

        // checkIp accepts either family, and refuses blanks and host names.
        assertTrue(Utils.checkIp("10.0.0.1"));
        assertTrue(Utils.checkIp("fe80::1"));
        assertFalse(Utils.checkIp(""));
        assertFalse(Utils.checkIp("host.example"));
    }

    @Test
    void managementIpsCompareInOneForm() {
        // Surrounding spaces are trimmed, hex is lowercased, leading zeros are dropped, and the
        // run of zero groups is compressed.
        assertEquals("2001:db8::1", Utils.checkManagementIp(" 2001:0DB8:0000:0000:0000:0000:0000:0001 "));
        // The trailing run of five zeros is compressed rather than the single zero in the second
        // group.
        assertEquals("1:0:1::", Utils.checkManagementIp("1:0:1:0:0:0:0:0"));
        // The IPv4 tail is written as hex groups: 192.168 gives c0a8 and 0.1 gives 1.
        assertEquals("::ffff:c0a8:1", Utils.checkManagementIp("::ffff:192.168.0.1"));
        // Octets with leading zeros are read as decimal, so 010 gives 10.
        assertEquals("10.0.0.1", Utils.checkManagementIp("010.000.0.01"));
        // An address that cannot be read throws the same error id that the template upload answers
        // for an invalid IP.
        assertEquals(48322132L, assertThrows(CustomException.class,
            () -> Utils.checkManagementIp(" not-an-ip ")).getErrorId());

        assertTrue(Utils.checkManagementIpSame("fe80::1", "FE80:0:0:0:0:0:0:0001"));
        assertFalse(Utils.checkManagementIpSame("fe80::1", "fe80::2"));
        // Two empty strings are not the same IP, although their text is equal.
        assertFalse(Utils.checkManagementIpSame("", ""));
    }

    @Test
    void ipv4MaskGivesItsPrefixLength() {
        assertEquals("24", Utils.ipv4MaskToPrefix("255.255.255.0"));
        assertEquals("17", Utils.ipv4MaskToPrefix("255.255.128.0"));
        assertEquals("32", Utils.ipv4MaskToPrefix("255.255.255.255"));
        assertEquals("0", Utils.ipv4MaskToPrefix("0.0.0.0"));
    }
}
