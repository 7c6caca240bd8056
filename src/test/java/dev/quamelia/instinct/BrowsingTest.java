/* The home screen, the address bar, tabs with their snapshot, and navigation. */
package dev.quamelia.instinct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Every test except the snapshot rules test calls launch() before touching the screen; that test
 * first writes preferences so the start reads them.
 */
public class BrowsingTest extends BrowserTest {

    /**
     * Checks that the recent-history section is absent before any visit, and that it shows the
     * page title after one visit and a return home.
     */
    @Test public void launchShowsHomeWithShortcutsFavouritesHintAndRecentHistory() {
        launch();
        assertEquals(View.VISIBLE, a.homeView.getVisibility());
        List<String> home = texts(a.homeBox);
        assertTrue(home.containsAll(List.of("Instinct", "常用網站", "Google", "YouTube", "維基百科", "QR口袋", "新增")));
        // Nothing has been visited yet, so the "最近瀏覽" header must not appear; the same header is
        // expected once a page is in history.
        assertFalse(home.contains("最近瀏覽"));
        assertEquals("按網址列的 ☆ 把網頁加到我的最愛列", texts(a.favBox).get(0));

        go(page("/news", "每日新聞", "zh-TW", "今天"));
        // nav(2) is the home button, as the navigation test also shows; the home box is read again
        // only after idle().
        nav(2).performClick();
        idle();
        home = texts(a.homeBox);
        assertTrue(home.containsAll(List.of("最近瀏覽", "全部紀錄", "每日新聞")));
    }

    /**
     * Covers both paths for address text: a URL loads as given, and plain words become a search
     * with the chosen engine.
     */
    @Test public void addressBarLoadsUrlsAndSearchesWordsWithTheChosenEngine() {
        launch();
        String url = page("/a", "Page A", "en", "hello");
        go(url);
        assertEquals(url, a.cur.url);
        assertEquals("Page A", a.cur.title);
        // After a load the field shows only the host, not the port or path of the loaded address.
        assertEquals("127.0.0.1", a.urlField.getText().toString());
        assertEquals(View.GONE, a.homeView.getVisibility());

        a.prefs.setEngine("duckduckgo");
        // The words contain spaces, so they are not taken as an address; the expected URL comes
        // from searchUrl and only its host prefix is fixed here.
        go("kittens and cats");
        assertEquals(a.prefs.searchUrl("kittens and cats"), a.cur.url);
        assertTrue(a.cur.url, a.cur.url.startsWith("https://duckduckgo.com/"));
    }

    @Test public void tabsOpenSwitchCloseAndCloseAll() {
        launch();
        go(page("/one", "One", "en", "1"));
        // The + chip is the last child of tabsBox, so getChildCount() - 1 picks it; the new tab
        // starts on home and the counter reads 2.
        a.tabsBox.getChildAt(a.tabsBox.getChildCount() - 1).performClick();   // the + chip
        idle();
        assertEquals(2, a.tabs.size());
        assertTrue(a.cur.home);
        assertEquals("2", a.tabCount.getText().toString());

        click(pocket(), "新私密分頁");
        assertTrue(a.cur.priv);
        assertTrue(texts(a.homeBox).contains("私密瀏覽"));
        // A private tab sets FLAG_SECURE on the window, and switching back to a normal tab clears
        // it, as checked below.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        a.showTabList();
        pick("One");
        assertEquals("One", a.tabTitle(a.cur));
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Selecting chip 0 makes "One" current before its second child, the ×, closes it; of the
        // three tabs two remain, and the current one is titled "新分頁".
        click(a.tabsBox.getChildAt(0), "One");                              // the chip itself
        ((ViewGroup) a.tabsBox.getChildAt(0)).getChildAt(1).performClick();  // its ×
        idle();
        assertEquals(2, a.tabs.size());
        assertEquals("新分頁", a.tabTitle(a.cur));

        a.showTabList();
        // The tab list's neutral button closes every tab; one fresh, non-private home tab is then
        // left, so close-all still leaves a tab to show.
        dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(1, a.tabs.size());
        assertTrue(a.cur.home);
        assertFalse(a.cur.priv);
    }

    @Test public void tabSnapshotIsSavedOnPauseAndRestoredOnTheNextStart() throws Exception {
        launch();
        String one = page("/s1", "First", "en", "1"), two = page("/s2", "Second", "en", "2");
        go(one);
        // Three tabs result: one, two and a private home tab; selecting index 1 makes "two" the
        // current tab, so the saved index should point at it.
        a.newTab(two, true);
        a.newTab(null, true, true);        // private: not saved
        idle();
        a.select(a.tabs.get(1));
        // The copy keeps the tab objects after destroy, so each session can still be checked for
        // being closed.
        List<MainActivity.Tab> old = List.copyOf(a.tabs);
        controller.pause().stop().destroy();
        for (MainActivity.Tab t : old) assertFalse(t.session.isOpen());   // nothing left on the runtime

        freshApp();                         // a new process: statics gone, preferences kept
        launch();
        // The private tab is not saved, so two tabs return, and the saved index makes "two"
        // current again.
        assertEquals(2, a.tabs.size());
        assertEquals(two, a.cur.url);
        assertEquals("Second", a.cur.title);
        // The unselected tab keeps its address in pending instead of loading; selecting it loads
        // the page, clears pending and fills in the title.
        assertEquals(one, a.tabs.get(0).pending);   // loads only when selected
        a.select(a.tabs.get(0));
        idle();
        assertNull(a.tabs.get(0).pending);
        assertEquals("First", a.tabs.get(0).title);
    }

    @Test public void snapshotRulesSkipExpiredTabsClampTheIndexAndCanBeTurnedOff() throws Exception {
        long now = System.currentTimeMillis();
        Prefs p = new Prefs(org.robolectric.RuntimeEnvironment.getApplication());
        // With "day", a tab last active more than 86400000 ms ago is dropped: "Old" is 3 ×
        // 86400000 = 259200000 ms old and goes, while "New" at 1000 ms stays.
        p.setTabAutoClose("day");
        p.raw().edit().putString("tabs", new JSONArray()
                .put(new org.json.JSONObject().put("u", "http://127.0.0.1:1/old").put("t", "Old").put("a", now - 3 * 86400000L))
                .put(new org.json.JSONObject().put("u", "http://127.0.0.1:1/new").put("t", "New").put("a", now - 1000))
                .put(new org.json.JSONObject().put("u", "").put("t", "新分頁"))
                .toString()).putInt("tabIndex", 7).commit();
        // The entry with an empty address comes back as a home tab; the saved index 7 is past the
        // two survivors, so it is clamped to the last one, index 1.
        launch();
        assertEquals(2, a.tabs.size());
        assertEquals("New", a.tabs.get(0).title);
        assertTrue(a.tabs.get(1).home);
        assertEquals(a.tabs.get(1), a.cur);

        freshApp();
        // The preferences written before freshApp are kept, so turning restore off makes the next
        // start ignore the saved tabs and open one home tab.
        p.setRestoreTabs(false);
        launch();
        assertEquals(1, a.tabs.size());
        assertTrue(a.cur.home);
    }

    @Test public void aViewIntentOpensItsUrlInANewTab() {
        String url = page("/link", "Linked", "en", "from another app");
        // A link from another app opens in the only tab; no extra home tab is created beside it.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertEquals(1, a.tabs.size());
        assertEquals("Linked", a.cur.title);

        // Even with a private tab current, a second link adds a third tab that is not private and
        // shows the link.
        a.newTab(null, true, true);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        idle();
        assertEquals(3, a.tabs.size());
        assertFalse(a.cur.priv);
        assertEquals(url, a.cur.url);
    }

    @Test public void anAppLinkThatNoAppTakesFallsBackOnlyToAWebPage() {
        launch();
        // Strict activity checking means the made-up noapp scheme finds no app, so the intent's
        // browser_fallback_url is what decides the result.
        shadowOf(a.getApplication()).checkActivities(true);
        String one = page("/f1", "One", "en", "1"), two = page("/f2", "Fallback", "en", "2");
        go(one);
        // A javascript: fallback is not followed; the tab stays on the first page.
        a.cur.session.loadUri("intent:#Intent;scheme=noapp;S.browser_fallback_url=javascript%3Aalert(1);end");
        idle();
        assertEquals(one, a.cur.url);
        // An encoded http fallback is decoded and loaded, and the title shows the fallback page.
        a.cur.session.loadUri("intent:#Intent;scheme=noapp;S.browser_fallback_url=" + Uri.encode(two) + ";end");
        idle();
        assertEquals("Fallback", a.cur.title);
    }

    @Test public void backForwardRefreshAndHome() {
        launch();
        String one = page("/n1", "One", "en", "1"), two = page("/n2", "Two", "en", "2");
        go(one);
        go(two);
        assertTrue(a.cur.canBack);
        nav(0).performClick();              // back
        idle();
        assertEquals(one, a.cur.url);
        assertTrue(a.cur.canFwd);
        nav(0).performLongClick();          // long press: forward
        idle();
        assertEquals("Two", a.cur.title);

        // Registering /n2 again with a new title lets the refresh be seen as a title change.
        page("/n2", "Two again", "en", "2");
        // Child 1 of the panel is the address row; its last child is the refresh button.
        ViewGroup omni = (ViewGroup) a.panel.getChildAt(1);
        omni.getChildAt(omni.getChildCount() - 1).performClick();   // refresh
        idle();
        assertEquals("Two again", a.cur.title);

        nav(2).performClick();              // home
        idle();
        assertTrue(a.cur.home);
        // Home is shown over the page, so back removes the overlay and the earlier page is current
        // again without a new load.
        a.handleBack();                     // the page under the overlay comes back
        assertFalse(a.cur.home);
        assertEquals(two, a.cur.url);

        // A tab opened straight onto an address has no earlier entry, so back moves the task to
        // the background instead of showing home.
        a.newTab(one, true);
        idle();
        a.handleBack();                     // opened with an address: nothing earlier, the app goes back
        assertFalse(a.cur.home);
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
