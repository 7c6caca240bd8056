/* Prefs' address and search handling, tab closing times and DoH modes. */
package dev.quamelia.instinct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks Prefs alone, without launching the app.
 */
public class PrefsRulesTest extends BrowserTest {

    /**
     * Each call makes a new Prefs on the test application, so all of them share the same stored
     * preferences.
     */
    static Prefs prefs() { return new Prefs(RuntimeEnvironment.getApplication()); }

    @Test public void addressTextBecomesAListedSchemeAHostOrASearch() {
        Prefs p = prefs();
        // Blank text gives null, not a search.
        assertNull(p.toUrl("  "));
        assertEquals("about:config", p.toUrl(" about:config "));
        // A dotted host gets https; localhost and a bare IPv4 address get http; ports and paths
        // are kept.
        assertEquals("https://site.example:8443/x", p.toUrl("site.example:8443/x"));
        assertEquals("http://localhost:8080/a", p.toUrl("localhost:8080/a"));
        assertEquals("http://10.0.0.1", p.toUrl("10.0.0.1"));
        // Text with a non-web scheme or with spaces becomes a search, form-encoded: ':' to %3A,
        // '@' to %40, a space to + and '&' to %26.
        assertEquals("https://www.google.com/search?q=mailto%3Ax%40y.z", p.toUrl("mailto:x@y.z"));
        assertEquals("https://www.google.com/search?q=a+%26+b.example", p.toUrl("a & b.example"));
        p.setEngine("gone");                                        // an unknown engine falls back to the first
        assertEquals("Google", p.engineName());
        assertEquals("https://www.google.com/search?q=foo", p.toUrl("foo"));
    }

    @Test public void tabClosingTimesAndDohModesMapToTheirValues() {
        Prefs p = prefs();
        // Each id maps to days in ms: a day is 24 × 60 × 60 × 1000 = 86400000, a week 7 of those
        // and a month 30; "never" and an unknown id both give 0.
        long[] ms = {0, 86400000L, 604800000L, 2592000000L, 0};
        String[] ids = {"never", "day", "week", "month", "gone"};
        for (int i = 0; i < ids.length; i++) {
            p.setTabAutoClose(ids[i]);
            assertEquals(ids[i], ms[i], p.tabAutoCloseMs());
        }
        GeckoRuntimeSettings s = p.buildRuntimeSettings();
        // The built settings start at resolver mode 0 with autoselect on.
        assertEquals(0, s.getTrustedRecursiveResolverMode());
        assertTrue(s.getDohAutoselectEnabled());
        p.setDohUrl("https://dns.example/q");
        // "off" sets mode 5, turns autoselect off and leaves the resolver URI unset even though
        // one is stored.
        p.setDoh("off");
        p.applyDoh(s);
        assertEquals(5, s.getTrustedRecursiveResolverMode());
        assertFalse(s.getDohAutoselectEnabled());
        assertNull(s.getTrustedRecursiveResolverUri());             // off sets no resolver
        // "max" sets mode 3 and uses the stored resolver URI.
        p.setDoh("max");
        p.applyDoh(s);
        assertEquals(3, s.getTrustedRecursiveResolverMode());
        assertEquals("https://dns.example/q", s.getTrustedRecursiveResolverUri());
    }
}
