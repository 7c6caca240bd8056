/* The Settings page's rows, clearing browsing data, and the Site permissions page. */
package dev.quamelia.instinct;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.*;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.StorageController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends BrowserTest {
    SettingsActivity s;

    void settings() { click(pocket(), "設定"); s = openedPage(SettingsActivity.class); }

    /** Taps a row and picks item i of the choice dialog that it opens. */
    static void choose(PageActivity p, String row, int i) { click(p.list, row); item(i); }

    /** The text shown right after label in the page. */
    static String after(PageActivity p, String label) {
        List<String> t = texts(p.list);
        return t.get(t.indexOf(label) + 1);
    }

    @Test public void settingsRowsStoreTheirChoicesApplyThemAndOpenWhatTheyName() {
        launch();
        settings();
        GeckoRuntimeSettings rt = MainActivity.sRuntime.getSettings();
        choose(s, "搜尋引擎", 1);
        assertEquals("Bing", after(s, "搜尋引擎"));
        assertEquals("bing", s.prefs.engine());
        choose(s, "關閉分頁", 2);
        assertEquals(7 * 86400000L, s.prefs.tabAutoCloseMs());
        choose(s, "首頁", 1);
        fill(" site.example ");
        assertEquals("https://site.example", after(s, "首頁"));
        choose(s, "加密 DNS（DNS over HTTPS）", 1);
        item(0);                                                    // the first provider
        assertEquals(2, rt.getTrustedRecursiveResolverMode());
        assertEquals(Prefs.DOH_PROVIDER_URLS[0], rt.getTrustedRecursiveResolverUri());
        choose(s, "加密 DNS（DNS over HTTPS）", 2);
        item(2);                                                    // an own address, refused without https
        fill("http://dns.example/q");
        assertEquals("網址要以 https:// 開頭", ShadowToast.getTextOfLatestToast());
        assertEquals("increased", s.prefs.doh());
        choose(s, "加強型追蹤保護", 1);
        assertEquals(2, rt.getContentBlocking().getEnhancedTrackingProtectionLevel());
        choose(s, "網頁外觀", 2);
        assertEquals(GeckoRuntimeSettings.COLOR_SCHEME_DARK, rt.getPreferredColorScheme());
        choose(s, "在 App 中開啟連結", 2);
        assertEquals("never", s.prefs.openInApp());
        click(s.list, "僅限 HTTPS 模式");
        assertEquals(2, rt.getAllowInsecureConnections());
        assertEquals("版本 1.0　·　Gecko 引擎 161.0.1", after(s, "Instinct"));

        click(s.list, "設為預設瀏覽器");
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        click(s.list, "通知");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        click(s.list, "網站權限");
        assertEquals(SitePermsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        click(s.list, "附加元件");
        assertEquals(AddonsActivity.class.getName(),
                shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());

        click(s.list, "授權");
        press(BUTTON_POSITIVE);                                                       // read the licence in a new tab
        returnFrom(s);
        assertEquals(2, a.tabs.size());
        assertEquals(SettingsActivity.MPL_URL, a.cur.url);
    }

    @Test public void clearingBrowsingDataEmptiesHistoryThenBackListsThenTabs() {
        launch();
        go(page("/c1", "C1", "en", "x"));
        go(page("/c2", "C2", "en", "x"));
        a.newTab(null, true, false);
        settings();
        click(s.list, "刪除瀏覽資料");
        press(BUTTON_POSITIVE);
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.get(a).history.isEmpty());
        controller.pause().resume();
        idle();
        assertEquals(2, a.tabs.size());
        assertFalse(a.tabs.get(0).canBack);

        settings();
        click(s.list, "刪除瀏覽資料");
        item(4);                                                    // the open tabs too
        press(BUTTON_POSITIVE);
        controller.pause().resume();
        idle();
        assertEquals(1, a.tabs.size());
        assertTrue(a.cur.home);
    }

    @Test public void sitePermissionsPageSetsDefaultsAndChangesResetsAndClearsExceptions() {
        launch();
        StorageController sc = MainActivity.sRuntime.getStorageController();
        sc.setPermission(new ContentPermission("https://a.example/x", null, false, PERMISSION_GEOLOCATION, VALUE_ALLOW), VALUE_ALLOW);
        sc.setPermission(new ContentPermission("https://a.example/y", null, false, PERMISSION_DESKTOP_NOTIFICATION, VALUE_DENY), VALUE_DENY);
        sc.setPermission(new ContentPermission("https://b.example/", null, false, PERMISSION_GEOLOCATION, VALUE_ALLOW), VALUE_ALLOW);
        sc.setPermission(new ContentPermission("https://c.example/", null, true, PERMISSION_GEOLOCATION, VALUE_ALLOW), VALUE_ALLOW);
        settings();
        click(s.list, "網站權限");
        SitePermsActivity p = Robolectric.buildActivity(SitePermsActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        idle();
        choose(p, "相機", 1);
        assertEquals("封鎖", after(p, "相機"));
        assertEquals("block", p.prefs.perm("camera"));
        choose(p, "持久儲存空間", 2);
        assertEquals("allow", p.prefs.perm("storage"));
        choose(p, "自動播放", 2);
        assertEquals("allowAll", p.prefs.autoplay());

        assertEquals("位置：允許、通知：封鎖", after(p, "a.example"));
        assertEquals("位置：允許", after(p, "b.example"));
        assertFalse(texts(p.list).contains("c.example"));           // private answers are not listed
        click(p.list, "a.example");
        pick("位置：允許");
        item(1);
        assertEquals("通知：封鎖、位置：封鎖", after(p, "a.example"));
        click(p.list, "a.example");
        pick("清除這個網站的權限");
        assertFalse(texts(p.list).contains("a.example"));
        click(p.list, "清除所有例外");
        press(BUTTON_POSITIVE);
        assertTrue(texts(p.list).contains("你在網站上允許或封鎖的權限會列在這裡。"));
    }
}
