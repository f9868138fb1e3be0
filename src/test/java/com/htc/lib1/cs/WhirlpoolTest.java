/*
 * Checks Whirlpool.getWhirlpoolHash against known digests of five strings, from the empty string
 * to a full sentence. Each expected value is 128 upper-case hex digits, which is the 512-bit
 * digest. The test therefore also fixes the output format: upper case with no separators.
 */
package com.htc.lib1.cs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Whirlpool hash that passwords and sign-in tickets are built from, against the algorithm's
 * published test vectors.
 */
public class WhirlpoolTest {

    @Test
    public void publishedTestVectors() {
        // The empty input covers hashing the padding alone, with no message bytes.
        assertEquals("19FA61D75522A4669B44E39C1D2E1726C530232130D407F89AFEE0964997F7A7"
                + "3E83BE698B288FEBCF88E3E03C4F0757EA8964E59B63D93708B138CC42A66EB3",
                Whirlpool.getWhirlpoolHash(""));
        assertEquals("8ACA2602792AEC6F11A67206531FB7D7F0DFF59413145E6973C45001D0087B42"
                + "D11BC645413AEFF63A42391A39145A591A92200D560195E53B478584FDAE231A",
                Whirlpool.getWhirlpoolHash("a"));
        assertEquals("4E2448A4C6F486BB16B6562C73B4020BF3043E3A731BCE721AE1B303D97E6D4C"
                + "7181EEBDB6C57E277D0E34957114CBD6C797FC9D95D8B582D225292076D4EEF5",
                Whirlpool.getWhirlpoolHash("abc"));
        assertEquals("378C84A4126E2DC6E56DCC7458377AAC838D00032230F53CE1F5700C0FFB4D3B"
                + "8421557659EF55C106B4B52AC5A4AAA692ED920052838F3362E86DBD37A8903E",
                Whirlpool.getWhirlpoolHash("message digest"));
        assertEquals("B97DE512E91E3828B40D2B0FDCE9CEB3C4A71F9BEA8D88E75C4FA854DF36725F"
                + "D2B52EB6544EDCACD6F8BEDDFEA403CB55AE31F03AD62A5EF54E42EE82C3FB35",
                Whirlpool.getWhirlpoolHash("The quick brown fox jumps over the lazy dog"));
    }
}
