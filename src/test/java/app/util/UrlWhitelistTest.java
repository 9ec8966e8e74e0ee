/*
 * Checks the whitelist singleton: an allowed domain passes in any letter case and with subdomains,
 * the javascript, file and about schemes pass, other hosts fail, and checkUrl returns either the
 * URL itself or the bundled error page.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlWhitelistTest {

    @Test
    public void listedHostsAndLocalSchemesAreAllowed() {
        assertTrue(UrlWhitelist.INSTANCE.isUrlAllowed("https://ralrerix.com/page"));
        assertTrue(UrlWhitelist.INSTANCE.isUrlAllowed("https://Docs.Mobile.Ralrerix.com/x"));
        assertTrue(UrlWhitelist.INSTANCE.isUrlAllowed("javascript:void(0)"));
        assertTrue(UrlWhitelist.INSTANCE.isUrlAllowed("file:///android_asset/a.html"));
        assertTrue(UrlWhitelist.INSTANCE.isUrlAllowed("ABOUT:BLANK"));
        assertTrue(UrlWhitelist.INSTANCE.isHostAllowed("localhost"));
    }

    @Test
    public void otherHostsAreRefusedAndCheckUrlGivesTheErrorPage() {
        assertFalse(UrlWhitelist.INSTANCE.isUrlAllowed("https://example.com/"));
        // A host that merely starts with the allowed domain must fail, so the match is on the end
        // of the host.
        assertFalse(UrlWhitelist.INSTANCE.isUrlAllowed("https://ralrerix.com.example.com/"));
        // A null host is refused, not an exception.
        assertFalse(UrlWhitelist.INSTANCE.isHostAllowed(null));
        assertEquals("file:///android_asset/html/notInWhiteListError.html",
                UrlWhitelist.INSTANCE.checkUrl("https://example.com/"));
        assertEquals("https://ralrerix.com/a", UrlWhitelist.INSTANCE.checkUrl("https://ralrerix.com/a"));
    }
}
