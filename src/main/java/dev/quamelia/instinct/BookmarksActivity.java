/*
 * Lists bookmarks in two fixed sections, toolbar then other, each with its count and an
 * empty-state hint. A tap opens a bookmark; a long press or the more button opens an action menu.
 * Each change made through the menu is written to the Store and followed by a full render.
 */
package dev.quamelia.instinct;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 書籤清單，依資料夾分區。 */
public class BookmarksActivity extends PageActivity {

    Store store;

    @Override String pageTitle() { return "書籤"; }

    @Override void render() {
        // The Store is fetched lazily on the first render and reused afterwards.
        if (store == null) store = Store.get(this);
        list.removeAllViews();
        for (String key : new String[]{Store.TOOLBAR, Store.OTHER}) section(key);
    }

    /**
     * Adds a header and then either the hint or one row per bookmark; the hint text depends on
     * which folder is empty.
     */
    void section(String key) {
        List<Store.Bookmark> marks = store.inFolder(key);
        list.addView(Ui.sectionHeader(this, Store.folderName(key) + "（" + marks.size() + "）"));
        if (marks.isEmpty()) {
            String hint = Store.TOOLBAR.equals(key)
                    ? "按網址列的 ☆ 就會把網頁加到這裡"
                    : "編輯書籤時把資料夾改成「其他書籤」就會放到這裡";
            TextView empty = Ui.text(this, hint, 14, Ui.TEXT2);
            empty.setPadding(dp(16), dp(4), dp(16), dp(12));
            list.addView(empty);
            return;
        }
        for (int i = 0; i < marks.size(); i++) {
            Store.Bookmark b = marks.get(i);
            // Each row captures its index and the folder size, so the menu can offer only the
            // moves that stay inside the folder.
            int pos = i, total = marks.size();
            ImageView more = Ui.iconButton(this, R.drawable.ic_more, 44, Ui.TEXT2,
                    v -> menu(b, pos, total));
            more.setRotation(90);
            View row = Ui.listRow(this,
                    Ui.letterTile(this, b.title, b.url, 36),
                    TextUtils.isEmpty(b.title) ? Ui.host(b.url) : b.title,
                    b.url, more);
            row.setOnClickListener(v -> openUrl(b.url, false));
            row.setOnLongClickListener(v -> { menu(b, pos, total); return true; });
            list.addView(row);
        }
    }

    /**
     * labels and acts are parallel lists filled in the same order, so the index that setItems
     * reports picks the matching action. Example: the first item gets no "往上移", so every later
     * index shifts by one in both lists together.
     */
    void menu(Store.Bookmark b, int pos, int total) {
        String other = Store.TOOLBAR.equals(b.folder) ? Store.OTHER : Store.TOOLBAR;
        List<String> labels = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        labels.add("在新分頁開啟"); acts.add(() -> openUrl(b.url, true));
        labels.add("編輯"); acts.add(() -> Dialogs.editBookmark(this, b, this::render));
        labels.add("移到「" + Store.folderName(other) + "」");
        // Moving to the other folder keeps the title and URL and changes only the folder.
        acts.add(() -> { store.updateBookmark(b, b.title, b.url, other); render(); });
        if (pos > 0) { labels.add("往上移"); acts.add(() -> { store.moveBookmark(b, -1); render(); }); }
        if (pos < total - 1) { labels.add("往下移"); acts.add(() -> { store.moveBookmark(b, 1); render(); }); }
        labels.add("複製網址"); acts.add(() -> Ui.copy(this, b.url));
        labels.add("刪除"); acts.add(() -> { store.removeBookmark(b); render(); });
        Ui.dialog(this).setTitle(b.title)
                .setItems(labels.toArray(new String[0]), (d, i) -> acts.get(i).run())
                .show();
    }
}
