/*
 * Checks the option table's short and long names and enabled flags, the parsing of a
 * user@host#port list, and the embedded ascp path for the running platform.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.valrinex.util.AddressListParser;
import com.valrinex.util.Platform;

import org.junit.Test;

/**
 * M14: AscpOption, AddressListParser and Platform.
 */
public class AscpOptionTest {

    @Test
    public void optionsHaveShortOrLongNames() {
        assertEquals("-A", AscpOption.Version.getOpt());
        assertEquals("--version", AscpOption.Version.getLongOpt());
        assertEquals("--symbolic-links", AscpOption.SymbolicLinks.getOpt());
        assertNull(AscpOption.DisableEncryption.getLongOpt());
        assertFalse(AscpOption.Source.hasOpt());
        assertTrue(AscpOption.ProbeRate.isDisabled());
        assertTrue(AscpOption.DisableEncryption.isEnabled());
    }

    @Test
    public void parsesAddressLists() {
        // Entries need exactly one '#': "bad" and "h3#1#2" are dropped, and the user@ prefix is
        // taken off h1.
        AddressListParser parser = new AddressListParser("user@h1#22,h2#33,bad,h3#1#2");
        parser.parse();
        assertEquals(Arrays.asList("h1", "h2"), parser.getHostArray());
        assertEquals(Arrays.asList("22", "33"), parser.getPortArray());
        AddressListParser noUser = new AddressListParser("h1#22");
        noUser.parse();
        // Without a user@ prefix the parser yields no hosts at all, even for a well formed entry.
        assertEquals(Collections.emptyList(), noUser.getHostArray());
    }

    @Test
    public void findsTheEmbeddedAscpForThisPlatform() {
        // The expected path uses the linux directory names, choosing 64 or 32 from the JVM's
        // architecture.
        String arch = System.getProperty("os.arch").contains("64") ? "linux-64" : "linux-32";
        assertEquals("/opt/a/bin/" + arch + "/ascp", Platform.ascpEmbeddedPath("/opt/a"));
        assertNull(Platform.ascpEmbeddedPath(null));
    }
}
