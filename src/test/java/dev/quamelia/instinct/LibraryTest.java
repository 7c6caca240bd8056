/* Bookmarks, home shortcuts, history and find in page. */
package dev.quamelia.instinct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the bookmark, shortcut, history and find features through the screen and checks the
 * results both in views and in the Store lists.
 */
public class LibraryTest extends BrowserTest {

    /**
     * Opens the pocket menu through the inherited pocket() and clicks the named entry.
     */
    void pocket(String item) { click(pocket(), item); }

    @Test public void starEditsAndTheBookmarksPageOpensEditsAndDeletes() {
        launch();
        String bee = page("/bee", "Bee", "en", "b"), wasp = page("/wasp", "Wasp", "en", "w");
        go(bee);
        // On a page without a bookmark, the star adds one to Store.TOOLBAR and the favourites row
        // shows its title, along with a confirmation text.
        a.starBtn.performClick();
        idle();
        Store s = Store.get(a);
        assertEquals(Store.TOOLBAR, s.findBookmark(bee).folder);
        assertEquals(List.of("Bee"), texts(a.favBox));
        assertTrue(texts(a.root).contains("已加入我的最愛列"));

        a.starBtn.performClick();           // already starred: the star edits
        idle();
        assertEquals("編輯書籤", shadowOf(dialog()).getTitle().toString());
        // Picking "其他書籤" moves the bookmark to Store.OTHER, and fill sets a new title and URL; the
        // old URL then finds nothing, and the toolbar row falls back to its hint because it is
        // empty.
        find(dialog().getWindow().getDecorView(), "其他書籤").performClick();
        fill("Wasps", wasp);
        Store.Bookmark b = s.bookmarks.get(0);
        assertEquals(List.of("Wasps", wasp, Store.OTHER), List.of(b.title, b.url, b.folder));
        assertNull(s.findBookmark(bee));
        assertEquals("按網址列的 ☆ 把網頁加到我的最愛列", texts(a.favBox).get(0));

        // nav(3) opens the bookmarks page; folder headers carry counts in parentheses: 0 in the
        // toolbar and 1 in the other folder.
        nav(3).performClick();
        BookmarksActivity p = openedPage(BookmarksActivity.class);
        assertTrue(texts(p.list).containsAll(List.of("我的最愛列（0）", "其他書籤（1）", "Wasps", wasp)));
        // A plain tap opens the bookmark in the current tab, so there is still one tab.
        click(p.list, "Wasps");
        returnFrom(p);
        assertEquals(wasp, a.cur.url);
        assertEquals(1, a.tabs.size());

        nav(3).performClick();
        p = openedPage(BookmarksActivity.class);
        // The long-press entry "在新分頁開啟" adds a tab instead, giving two.
        longClick(p.list, "Wasps");
        pick("在新分頁開啟");
        returnFrom(p);
        assertEquals(2, a.tabs.size());
        assertEquals("Wasp", a.cur.title);

        nav(3).performClick();
        p = openedPage(BookmarksActivity.class);
        longClick(p.list, "Wasps");
        // Editing renames the row; deleting it drops the folder count to 0 and empties the store
        // list.
        pick("編輯");
        fill("Hornets");
        assertTrue(texts(p.list).contains("Hornets"));
        longClick(p.list, "Hornets");
        pick("刪除");
        assertTrue(texts(p.list).contains("其他書籤（0）"));
        assertTrue(s.bookmarks.isEmpty());
    }

    @Test public void homeShortcutsAreAddedEditedAndDeleted() {
        launch();
        click(a.homeBox, "新增");
        assertEquals("新增捷徑", shadowOf(dialog()).getTitle().toString());
        fill("Site", " site.example/x ");
        Store s = Store.get(a);
        assertEquals("https://site.example/x", s.shortcuts.get(4).url);
        assertTrue(texts(a.homeBox).contains("Site"));

        longClick(a.homeBox, "Site");
        pick("編輯");
        assertEquals("編輯捷徑", shadowOf(dialog()).getTitle().toString());
        fill("", null);                     // no name: the host stands in
        assertTrue(texts(a.homeBox).contains("site.example"));

        longClick(a.homeBox, "site.example");
        pick("刪除");
        assertFalse(texts(a.homeBox).contains("site.example"));
        // Deleting the edited shortcut leaves the four that were there at the start.
        assertEquals(4, s.shortcuts.size());
    }

    @Test public void historyPageListsNewestFirstOpensRemovesAndClearsARange() {
        launch();
        String one = page("/h1", "One", "en", "1"), two = page("/h2", "Two", "en", "2");
        go(one);
        go(two);
        Store s = Store.get(a);
        // Index 0 of the history list is the newest visit.
        assertEquals("Two", s.history.get(0).title);
        // The entry is 7200000 ms, two hours, old; appending it keeps the list newest-first and
        // puts it outside the one-hour range cleared below.
        s.history.add(new Store.Visit("https://old.example/", "Old", System.currentTimeMillis() - 7200000L));

        pocket("歷史紀錄");
        HistoryActivity p = openedPage(HistoryActivity.class);
        List<String> t = texts(p.list);
        assertEquals("清除瀏覽紀錄…", t.get(0));
        // The list itself is the failure message, so a wrong order shows every row.
        assertTrue(t.toString(), t.indexOf("Two") < t.indexOf("One") && t.indexOf("One") < t.indexOf("Old"));
        click(p.list, "One");
        returnFrom(p);
        assertEquals(one, a.cur.url);
        // Reopening "One" moves it to the front instead of adding a duplicate: Two, One, Old stay
        // at three entries.
        assertEquals(one, s.history.get(0).url);

        pocket("歷史紀錄");
        p = openedPage(HistoryActivity.class);
        // The button at the end of the "Two" row removes only that visit, taking three entries
        // down to two.
        trailing(p.list, "Two").performClick();                    // its delete button
        idle();
        assertFalse(texts(p.list).contains("Two"));
        assertEquals(2, s.history.size());

        click(p.list, "清除瀏覽紀錄…");
        // "最近一小時" clears the fresh "One" visit and keeps "Old", which is two hours old.
        pick("最近一小時");
        assertEquals(1, s.history.size());
        assertEquals("Old", s.history.get(0).title);
        assertFalse(texts(p.list).contains("One"));
        click(p.list, "清除瀏覽紀錄…");
        pick("全部");
        // After clearing everything, the list holds only its empty-state text.
        assertEquals(List.of("還沒有瀏覽紀錄"), texts(p.list));
    }

    @Test public void findInPageCountsStepsBothWaysAndCloses() {
        launch();
        go(page("/f", "Fruit", "en", "apple pie, apple tart and Apple juice"));
        pocket("頁面中尋找");
        assertEquals(View.VISIBLE, a.findBar.getVisibility());
        assertEquals(View.GONE, a.panel.getVisibility());
        a.findField.setText("apple");
        idle();
        // "apple" matches three times, including "Apple", so matching ignores case; the count
        // starts at 1/3.
        assertEquals("1/3", a.findCount.getText().toString());
        a.findBar.getChildAt(3).performClick();      // next
        idle();
        assertEquals("2/3", a.findCount.getText().toString());
        a.findBar.getChildAt(2).performClick();      // previous, twice: wraps to the last
        a.findBar.getChildAt(2).performClick();
        idle();
        assertEquals("3/3", a.findCount.getText().toString());
        // Text with no match shows 0/0.
        a.findField.setText("kiwi");
        idle();
        assertEquals("0/0", a.findCount.getText().toString());
        // Child 4 of the find bar closes it, and the panel that was hidden during the search shows
        // again.
        a.findBar.getChildAt(4).performClick();      // close
        idle();
        assertEquals(View.GONE, a.findBar.getVisibility());
        assertEquals(View.VISIBLE, a.panel.getVisibility());
    }

    @Test public void homeRefusesStarAndFindPrivateVisitsAreNotKeptAndEmptyPagesSaySo() {
        launch();
        // On the home screen the star only shows a toast, and find shows a toast and leaves the
        // bar hidden.
        a.starBtn.performClick();
        idle();
        assertEquals("這個頁面不能加入書籤", ShadowToast.getTextOfLatestToast());
        pocket("頁面中尋找");
        assertEquals("先開啟一個網頁", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findBar.getVisibility());

        // A page opened in a private tab loads normally but adds nothing to history.
        a.newTab(page("/p", "Secret", "en", "p"), true, true);
        idle();
        assertEquals("Secret", a.cur.title);
        assertTrue(Store.get(a).history.isEmpty());

        // With no history and no bookmarks, both pages show their empty-state texts instead of
        // rows.
        pocket("歷史紀錄");
        assertEquals(List.of("還沒有瀏覽紀錄"), texts(openedPage(HistoryActivity.class).list));
        nav(3).performClick();
        assertTrue(texts(openedPage(BookmarksActivity.class).list).containsAll(List.of(
                "按網址列的 ☆ 就會把網頁加到這裡", "編輯書籤時把資料夾改成「其他書籤」就會放到這裡")));
    }
}
