/*
 * Checks, with plain JUnit, how BelleNoGmailSecurity reads a From header and which
 * Authentication-Results headers make a sender count as authenticated.
 */
package com.belleno.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BelleNoGmailSecurityTest {
    @Test
    public void senderIsTheAddressOfTheFromHeader() {
        assertEquals("alertas@bhd.com.do", BelleNoGmailSecurity.normalizeSender("\"BHD\" <Alertas@BHD.com.do>"));
        // A display name shaped like an address is ignored; only the bracketed address counts.
        assertEquals("x@evil.example",
            BelleNoGmailSecurity.normalizeSender("\"alertas@bhd.com.do\" <x@evil.example>"));
        assertEquals("", BelleNoGmailSecurity.normalizeSender("BHD"));
        assertEquals("", BelleNoGmailSecurity.normalizeSender(null));
        assertTrue(BelleNoGmailSecurity.isAllowedSender("notificaciones@qik.do"));
        // The allowed list matches whole addresses, so a longer domain is refused.
        assertFalse(BelleNoGmailSecurity.isAllowedSender("notificaciones@qik.do.example"));
    }

    @Test
    public void onlyGmailsPassingResultsForTheSendersDomainCount() {
        String sender = "alertas@bhd.com.do";
        assertTrue(trusted(sender, "mx.google.com; dmarc=pass (p=REJECT) header.from=bhd.com.do"));
        // The authserv-id matches case-insensitively across a folded line, and DKIM passing for a
        // subdomain of the sender's domain is enough although DMARC fails.
        assertTrue(trusted(sender, "MX.Google.com;\n dkim=pass header.i=@mail.bhd.com.do; dmarc=fail"));
        // One passing mx.google.com header among several suffices; the evil.example header alone
        // does not, as the next case shows.
        assertTrue(trusted(sender, "evil.example; dmarc=pass header.from=bhd.com.do",
            "mx.google.com; dkim=pass (good) header.i=@bhd.com.do"));
        assertFalse(trusted(sender, "evil.example; dmarc=pass header.from=bhd.com.do"));
        assertFalse(trusted(sender, "mx.google.com; dmarc=fail header.from=bhd.com.do"));
        assertFalse(trusted(sender, "mx.google.com; dkim=passed header.i=@bhd.com.do"));
        // A pass for another domain does not carry over to a fail for the sender's own.
        assertFalse(trusted(sender,
            "mx.google.com; dkim=pass header.i=@evil.example; dkim=fail header.i=@bhd.com.do"));
        // The dot must match literally, and a domain that merely starts with the sender's one
        // fails.
        assertFalse(trusted(sender, "mx.google.com; dmarc=pass header.from=bhdxcom.do"));
        assertFalse(trusted(sender, "mx.google.com; dkim=pass header.i=@bhd.com.do.evil.example"));
        assertFalse(trusted(sender, "dmarc=pass header.from=bhd.com.do"));
        assertFalse(trusted("alertas@", "mx.google.com; dmarc=pass header.from="));
    }

    private static boolean trusted(String sender, String... authenticationResults) {
        return BelleNoGmailSecurity.hasAuthenticatedSender(sender, asList(authenticationResults));
    }
}
