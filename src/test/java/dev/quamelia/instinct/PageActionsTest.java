/* The pocket menu, desktop mode and translation, downloads, the context menu, quit and clear.
   The pocket's desktop, translate and quit entries are driven in their own tests. */
package dev.quamelia.instinct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement.*;
import static org.mozilla.geckoview.GeckoSessionSettings.*;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests the pocket menu, context menus, downloads, translation, desktop mode and quitting, mostly
 * by calling GeckoView delegates directly and checking intents, toasts and dialogs.
 */
public class PageActionsTest extends BrowserTest {

    /**
     * Finds the snack by its tag anywhere under root.
     */
    View snack() { return a.root.findViewWithTag("snack"); }

    /**
     * Robolectric hands back each started intent once, so every call takes the next one.
     */
    Intent started() { return shadowOf(a).getNextStartedActivity(); }

    /** The text a share chooser carries. */
    static String shared(Intent chooser) {
        // The result is subject|text; a missing subject prints as "null", which the image share
        // test expects.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    ShadowDownloadManager downloads() { return shadowOf(a.getSystemService(DownloadManager.class)); }

    /**
     * Calls the current session's content delegate as a long press at 0,0 would, then runs idle().
     */
    void menu(ContextElement el) {
        a.cur.session.getContentDelegate().onContextMenu(a.cur.session, 0, 0, el);
        idle();
    }

    @Test public void pocketMenuEntriesRunTheirActions() {
        launch();
        String url = page("/p", "Pocket", "en", "x");
        go(url);
        // The quit entry "結束" appears only after setQuitClear(true), as checked at the end.
        assertFalse(texts(pocket()).contains("結束"));
        click(pocket(), "分享");
        assertEquals("Pocket|" + url, shared(started()));
        click(pocket(), "下載");
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
        // Bookmarks, history and settings each open their page for a result with REQ_PAGE.
        String[] labels = {"書籤", "歷史紀錄", "設定"};
        Class<?>[] cls = {BookmarksActivity.class, HistoryActivity.class, SettingsActivity.class};
        for (int i = 0; i < 3; i++) {
            click(pocket(), labels[i]);
            ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(cls[i].getName(), r.intent.getComponent().getClassName());
            assertEquals(MainActivity.REQ_PAGE, r.requestCode);
        }
        a.prefs.setQuitClear(true);
        assertTrue(texts(pocket()).contains("結束"));
    }

    /**
     * The zh-rTW qualifier makes Chinese the app language, so an English page brings up the offer
     * to translate into Chinese.
     */
    @Config(qualifiers = "zh-rTW")
    @Test public void desktopModeIsPerTabAndAForeignPageIsTranslatedAndRestored() {
        launch();
        String en = page("/en", "English", "en", "Hello");
        go(en);
        MainActivity.Tab first = a.cur;
        assertEquals("要把這個頁面翻譯成中文嗎？", texts(snack()).get(0));
        // Registering /en again with a new title shows whether the desktop switch reloads the
        // page.
        page("/en", "English v2", "en", "Hello");
        click(pocket(), "桌面版");
        // Desktop mode sets both the user agent and the viewport of that tab's session, and the
        // tab reloads to "English v2".
        GeckoSessionSettings s = first.session.getSettings();
        assertEquals(USER_AGENT_MODE_DESKTOP, s.getUserAgentMode());
        assertEquals(VIEWPORT_MODE_DESKTOP, s.getViewportMode());
        assertEquals("English v2", first.title);              // reloaded
        // A new tab on the same address stays on mobile, so the mode belongs to each tab and the
        // menu offers "桌面版" again.
        a.newTab(en, true);
        idle();
        assertEquals(USER_AGENT_MODE_MOBILE, a.cur.session.getSettings().getUserAgentMode());
        assertTrue(texts(pocket()).contains("桌面版"));
        a.select(first);
        // Back on the first tab, "手機版" restores the mobile viewport.
        click(pocket(), "手機版");
        assertEquals(VIEWPORT_MODE_MOBILE, s.getViewportMode());

        // Translating through the snack marks the tab as translated; the menu then offers "顯示原文",
        // which clears it, and "翻譯" returns.
        click(snack(), "翻譯");
        assertEquals("翻譯中…第一次使用需要下載語言模型", ShadowToast.getTextOfLatestToast());
        assertTrue(first.translated);
        click(pocket(), "顯示原文");
        assertFalse(first.translated);
        assertTrue(texts(pocket()).contains("翻譯"));
    }

    @Test public void attachmentsGoToTheDownloadManagerAndAddOnPackagesToInstall() {
        launch();
        // The third value holds an attachment disposition naming report.pdf, which becomes the
        // download title and file name.
        pages.put("/report", new String[]{"application/pdf", "%PDF-1.4", "attachment; filename=\"report.pdf\""});
        go(web + "/report");
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request r = downloads().getRequest(0);
        assertEquals(web + "/report", shadowOf(r).getUri().toString());
        assertEquals("report.pdf", shadowOf(r).getTitle().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(r).getNotificationVisibility());
        // The file goes to the public Download folder, and the request shows a notification when
        // finished.
        assertTrue(shadowOf(r).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("開始下載：report.pdf", texts(snack()).get(0));

        // Both an add-on MIME type and an .xpi name served as octet-stream are treated as add-ons;
        // the bodies are not zips, so each fails with the no-manifest message.
        pages.put("/addon", new String[]{"application/x-xpinstall", "not a zip", null});
        pages.put("/bad.xpi", new String[]{"application/octet-stream", "not a zip", null});
        for (String p : List.of("/addon", "/bad.xpi")) {
            // The toast is reset for each load, so each check sees that load's own message.
            ShadowToast.reset();
            go(web + p);
            assertEquals("無法安裝附加元件：not an add-on package: no manifest.json", ShadowToast.getTextOfLatestToast());
        }
        // Neither add-on load reached DownloadManager; the count is still the one PDF.
        assertEquals(1, downloads().getRequestCount());
    }

    @Test public void linkAndImageContextMenusOfferTheirActions() {
        launch();
        go(page("/c", "Ctx", "en", "x"));
        MainActivity.Tab first = a.cur;
        String link = page("/l", "Linked", "en", "y");
        // The element has a link and a title and no media, so only link entries are offered.
        ContextElement el = new ContextElement(link, "Linked", TYPE_NONE, null);
        menu(el);
        assertEquals(List.of("在新分頁開啟", "在背景分頁開啟", "複製連結", "分享連結", "下載連結的檔案"), items());
        // "在背景分頁開啟" adds a tab but keeps the first one current; the snack's "切換" then switches to
        // it.
        pick("在背景分頁開啟");
        assertEquals(2, a.tabs.size());
        assertEquals(first, a.cur);
        click(snack(), "切換");
        assertEquals("Linked", a.cur.title);
        a.select(first);
        menu(el);
        pick("複製連結");
        assertEquals(link, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        menu(el);
        pick("分享連結");
        assertEquals("Linked|" + link, shared(started()));
        menu(el);
        pick("下載連結的檔案");
        // This is the first download request in this test, so index 0 is the link's.
        assertEquals(link, shadowOf(downloads().getRequest(0)).getUri().toString());
        menu(el);
        pick("在新分頁開啟");
        assertEquals(3, a.tabs.size());
        assertEquals(link, a.cur.url);

        String img = web + "/cat.png";
        menu(new ContextElement(link, null, TYPE_IMAGE, img));
        // For an image the four image entries replace the link's download entry.
        assertEquals(List.of("在新分頁開啟", "在背景分頁開啟", "複製連結", "分享連結",
                "在新分頁開啟圖片", "下載圖片", "複製圖片網址", "分享圖片網址"), items());
        pick("分享圖片網址");
        // The image element has no title, so the shared subject prints as "null".
        assertEquals("null|" + img, shared(started()));
    }

    @Test public void contextMenuRulesForScriptLinksMediaKindsEmptyElementsAndHiddenTabs() {
        launch();
        go(page("/r", "Rules", "en", "x"));
        // A javascript: link gives no link entries, and the video gets its own four; a data:
        // source cannot be downloaded, so only a toast appears.
        menu(new ContextElement("javascript:void(0)", null, TYPE_VIDEO, "data:video/mp4,x"));
        assertEquals(List.of("在新分頁開啟影片", "下載影片", "複製影片網址", "分享影片網址"), items());
        pick("下載影片");
        assertEquals("這個檔案無法直接下載", ShadowToast.getTextOfLatestToast());
        // With no link, an audio element's menu starts with its open entry.
        menu(new ContextElement(null, null, TYPE_AUDIO, web + "/a.ogg"));
        assertEquals("在新分頁開啟音訊", items().get(0));

        // Neither the image with no link and an empty source nor the menu from a tab that is no
        // longer current opens a dialog, so the latest dialog is still the earlier one.
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        menu(new ContextElement(null, "t", TYPE_IMAGE, ""));                 // no link, no source
        GeckoSession hidden = a.cur.session;
        a.newTab(null, true);
        hidden.getContentDelegate().onContextMenu(hidden, 0, 0, new ContextElement(web + "/x", null, TYPE_NONE, null));
        idle();
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test public void quitClearsTheChosenDataWhilePrivateScreenshotsAndScrollingFollowSettings() {
        launch();
        String url = page("/q", "Quit", "en", "x");
        go(url);
        GeckoSession.ScrollDelegate sd = a.cur.session.getScrollDelegate();
        // A 50 px scroll is still near the top, so the panel stays.
        sd.onScrollChanged(a.cur.session, 0, 50);                        // still near the top
        assertFalse(a.panelHidden);
        // At 400 px the panel hides and the handle appears.
        sd.onScrollChanged(a.cur.session, 0, 400);
        idle();
        assertTrue(a.panelHidden);
        assertEquals(View.VISIBLE, a.handle.getVisibility());
        sd.onScrollChanged(a.cur.session, 0, 398);                       // a jiggle changes nothing
        assertTrue(a.panelHidden);
        // Scrolling back up to 300 px shows the panel again and hides the handle.
        sd.onScrollChanged(a.cur.session, 0, 300);
        idle();
        assertFalse(a.panelHidden);
        assertEquals(View.GONE, a.handle.getVisibility());

        // With private screenshots allowed, a private tab does not set FLAG_SECURE.
        a.prefs.setPrivScreenshots(true);
        a.newTab(null, true, true);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Storing a site permission first lets the test check that quitting removes it.
        MainActivity.sRuntime.getStorageController().setPermission(
                new ContentPermission(url, null, false, 0, ContentPermission.VALUE_ALLOW), ContentPermission.VALUE_ALLOW);
        a.prefs.setQuitClear(true);
        // History is left out of the clearing, so the visit is still there after quitting.
        a.prefs.setQuitClears("history", false);
        click(pocket(), "結束");
        assertEquals("正在刪除瀏覽資料…", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Quitting closes every tab, leaves no current tab, and saves an empty snapshot, so
        // nothing comes back on the next start.
        assertTrue(a.tabs.isEmpty());
        assertNull(a.cur);
        assertEquals("[]", a.prefs.raw().getString("tabs", null));
        assertEquals(url, a.store.history.get(0).url);
        MainActivity.sRuntime.getStorageController().getAllPermissions().accept(l -> assertTrue(l.isEmpty()), null);
    }
}
