/* The Add-ons page on the add-ons service replacement, add-on actions, popups and tabs,
   and web notifications. */
package dev.quamelia.instinct;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;
import org.mozilla.geckoview.WebNotification;
import org.mozilla.geckoview.WebNotificationDelegate;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class AddonsTest extends BrowserTest {
    static final String TALLY = "tab-tally@example.org";
    static String service;
    AddonsActivity p;

    @Before public void addonsService() throws Exception {
        if (service == null) service = "http://127.0.0.1:" + addons.AddonsService.start(0).getAddress().getPort();
        server(service);
    }

    static void server(String url) {
        new Prefs(RuntimeEnvironment.getApplication()).raw().edit().putString("addonsServer", url).commit();
    }

    void addonsPage() { click(pocket(), "附加元件"); p = openedPage(AddonsActivity.class); }

    View details(String row) { click(p.list, row); return dialog().getWindow().getDecorView(); }

    @Test public void addonsPageListsRecommendedInstallsTogglesShowsDetailsAndRemoves() throws Exception {
        launch();
        server("http://127.0.0.1:1");
        addonsPage();
        String retry = "無法載入推薦的附加元件（點一下重試）";
        waitFor(() -> texts(p.list).contains(retry));
        server(service);
        click(p.list, retry);
        waitFor(() -> texts(p.list).contains("夜色頁面"));
        assertTrue(texts(p.list).containsAll(List.of("已安裝（0）", "分頁計數器", "★ 4.3　·　5 萬 位使用者\n在工具列顯示目前開啟的分頁數量。")));

        trailing(p.list, "分頁計數器").performClick();
        waitFor(() -> texts(p.list).containsAll(List.of("已安裝（1）", "夜色頁面")));
        assertEquals("已安裝「分頁計數器」", ShadowToast.getTextOfLatestToast());
        List<String> t = texts(p.list);
        assertTrue(t.contains("版本 1.3.0"));
        assertEquals(1, Collections.frequency(t, "分頁計數器"));      // no longer recommended

        assertTrue(texts(details("版本 1.3.0")).contains(
                "在工具列顯示目前開啟的分頁數量。\n\n作者：Instinct 範例\n版本：1.3.0\n\n權限：\n• 存取瀏覽器分頁"));
        find(dialog().getWindow().getDecorView(), "在私密分頁執行").performClick();
        idle();
        assertTrue(Addons.byId(TALLY).metaData.allowedInPrivateBrowsing);
        dialog().dismiss();

        trailing(p.list, "版本 1.3.0").performClick();
        idle();
        assertFalse(Addons.enabled(Addons.byId(TALLY)));
        details("版本 1.3.0　·　已停用");
        assertEquals("關閉", dialog().getButton(BUTTON_POSITIVE).getText().toString());   // no options while off
        press(BUTTON_POSITIVE);
        trailing(p.list, "版本 1.3.0　·　已停用").performClick();
        idle();
        details("版本 1.3.0");
        press(BUTTON_POSITIVE);                                      // its options page, in a new tab
        returnFrom(p);
        assertEquals("分頁計數器 設定", a.cur.title);

        addonsPage();
        details("版本 1.3.0");
        press(BUTTON_NEGATIVE);
        press(BUTTON_POSITIVE);                                      // confirm the removal
        assertTrue(Addons.installed.isEmpty());
        assertTrue(texts(p.list).contains("已安裝（0）"));
        Addons.install(service + "/files/none.xpi");
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("無法安裝附加元件："));
    }

    @Test public void addOnActionsShowInThePocketTogglePopupsAndOpenTabs() {
        launch();
        Addons.install(service + "/files/" + TALLY + ".xpi");
        idle();
        View sheet = pocket();
        assertEquals(2, Collections.frequency(texts(sheet), "附加元件"));
        click(sheet, "分頁計數器");
        assertNotNull(a.popupDialog);
        click(pocket(), "分頁計數器");                               // a second tap closes the popup
        assertNull(a.popupDialog);

        WebExtension ext = Addons.byId(TALLY);
        ext.createTab(page("/ext", "From add-on", "en", "x"), false);
        idle();
        assertEquals(2, a.tabs.size());
        assertTrue(a.cur.home);                                     // opened in the background
        assertEquals("From add-on", a.tabs.get(1).title);
        ext.openOptionsPage();
        idle();
        assertEquals(ext.metaData.optionsPageUrl, a.cur.url);

        MainActivity.sRuntime.getWebExtensionController().disable(ext, WebExtensionController.EnableSource.USER);
        Addons.refresh();
        idle();
        assertFalse(texts(pocket()).contains("分頁計數器"));
    }

    @Test public void aWebNotificationShowsOnAndroidAndItsTapComesBackToTheBrowser() {
        launch();
        boolean[] clicked = {false};
        WebNotificationDelegate d = MainActivity.sRuntime.getWebNotificationDelegate();
        d.onShowNotification(new WebNotification("t1", "New mail", "From Bee", web) {
            @Override public void click() { clicked[0] = true; }
        });
        ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));
        Notification n = nm.getNotification("t1", 1);
        assertEquals(Notifs.CHANNEL, n.getChannelId());
        assertEquals("New mail|From Bee", n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        assertTrue(clicked[0]);

        WebNotification gone = new WebNotification("t2", "x", "y", web) { };
        d.onShowNotification(gone);
        d.onCloseNotification(gone);
        assertNull(nm.getNotification("t2", 1));
        assertTrue(Notifs.needsAndroidPermission(a));
        shadowOf(a.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertFalse(Notifs.needsAndroidPermission(a));
    }
}
