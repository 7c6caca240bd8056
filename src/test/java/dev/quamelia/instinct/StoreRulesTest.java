/* Store's history and bookmark rules, and Dialogs' address fixing. */
package dev.quamelia.instinct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoreRulesTest extends BrowserTest {

    static List<String> urls(Store s) { return s.history.stream().map(v -> v.url).collect(Collectors.toList()); }

    @Test public void historyKeepsWebVisitsOnceNewestFirstAndSurvivesARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store s = Store.get(app);
        s.addVisit("ftp://f.example/", "F");
        s.addVisit("about:blank", "A");
        s.addVisit("", "E");
        assertTrue(s.history.isEmpty());
        s.addVisit("http://a.example/", "A");
        s.addVisit("https://b.example/", "B");
        s.addVisit("http://a.example/", null);      // again: to the top, keeping its title
        assertEquals(List.of("http://a.example/", "https://b.example/"), urls(s));
        assertEquals("A", s.history.get(0).title);
        s.updateTitle("https://b.example/", "B2");
        assertEquals("B2", s.history.get(1).title);

        s.flush();
        File f = new File(app.getFilesDir(), "history.json");
        waitFor(f::exists);
        freshApp();                                 // a new process reads the file
        Store t = Store.get(app);
        assertEquals(urls(s), urls(t));
        assertEquals("B2", t.history.get(1).title);

        t.history.get(0).time = 1000;
        t.history.get(1).time = 999;
        t.clearHistory(1000);                       // since: that moment and later go
        assertEquals(List.of("https://b.example/"), urls(t));
        t.clearHistory(0);                          // 0: everything
        assertTrue(t.history.isEmpty());

        for (int i = 0; i <= Store.HISTORY_MAX; i++) t.addVisit("https://n.example/" + i, "n");
        assertEquals(Store.HISTORY_MAX, t.history.size());
        assertFalse(urls(t).contains("https://n.example/0"));
        t.updateTitle("https://n.example/1", "late"); // past the 50 newest: not looked at
        assertEquals("n", t.history.get(Store.HISTORY_MAX - 1).title);
    }

    @Test public void bookmarksMoveWithinTheirFolderGoLastInAnotherAndFallBackToTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store s = Store.get(app);
        Store.Bookmark x = s.addBookmark("X", "https://x.example/", Store.TOOLBAR),
                o = s.addBookmark("", "https://www.o.example/p", Store.OTHER),
                y = s.addBookmark("Y", "https://y.example/", Store.TOOLBAR);
        assertEquals("o.example", o.title);
        assertEquals(List.of(x, y), s.inFolder(Store.TOOLBAR));
        s.moveBookmark(y, -1);                      // swaps with x, o stays put
        assertEquals(List.of(y, o, x), s.bookmarks);
        s.moveBookmark(y, -1);                      // already first in its folder
        s.moveBookmark(o, 1);                       // alone in its folder
        s.updateBookmark(o, "O", o.url, Store.OTHER); // same folder: keeps its place
        assertEquals(List.of(y, o, x), s.bookmarks);
        s.updateBookmark(y, "", "https://z.example/", Store.OTHER);
        assertEquals(List.of(o, x, y), s.bookmarks);
        assertEquals(List.of(o, y), s.inFolder(Store.OTHER));
        assertEquals("z.example", y.title);

        freshApp();
        List<String> back = new ArrayList<>();
        for (Store.Bookmark b : Store.get(app).bookmarks) back.add(b.title + " " + b.url + " " + b.folder);
        assertEquals(List.of("O https://www.o.example/p other", "X https://x.example/ toolbar",
                "z.example https://z.example/ other"), back);
    }

    @Test public void dialogsAddHttpsOnlyWithoutASchemeAndRefuseAnEmptyAddress() {
        assertEquals("https://site.example/p", Dialogs.fixUrl("  site.example/p "));
        assertEquals("https://127.0.0.1:8080/", Dialogs.fixUrl("127.0.0.1:8080/"));
        assertEquals("HTTP://Site.example", Dialogs.fixUrl("HTTP://Site.example"));
        assertEquals("mailto:me@site.example", Dialogs.fixUrl("mailto:me@site.example"));

        launch();
        click(a.homeBox, "新增");
        fill("Nothing", "   ");
        List<EditText> l = new ArrayList<>();
        edits(dialog().getWindow().getDecorView(), l);
        assertTrue(dialog().isShowing());
        assertEquals("請輸入網址", l.get(1).getError().toString());
        assertEquals(4, Store.get(a).shortcuts.size());
    }
}
