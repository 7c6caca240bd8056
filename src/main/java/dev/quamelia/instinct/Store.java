/*
 * Holds bookmarks, speed-dial shortcuts and browsing history in memory through one lazily created
 * instance, and loads all three in the constructor. Bookmarks and shortcuts are written as JSON
 * arrays to SharedPreferences after each change. History is kept newest first, capped, and written
 * to a JSON file in the app's files directory 1.5 s after the last change, or at once through
 * flush. The JSON snapshot is built on the calling thread; only the file write runs on a single
 * background executor. Shortcuts have no mutators here; saveShortcuts persists the list after it
 * is edited.
 */
package dev.quamelia.instinct;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 書籤 / 歷史 / 速撥。書籤與速撥存 SharedPreferences；歷史存檔案。 */
final class Store {

    /**
     * These strings are stored as the bookmark's folder field.
     */
    static final String TOOLBAR = "toolbar";   // 我的最愛列
    static final String OTHER = "other";       // 其他書籤

    /**
     * Any value other than TOOLBAR, null included, is shown as the other-bookmarks folder.
     */
    static String folderName(String f) {
        return TOOLBAR.equals(f) ? "我的最愛列" : "其他書籤";
    }

    static final class Bookmark {
        long id; String title; String url; String folder;
        Bookmark(long id, String t, String u, String f) { this.id = id; title = t; url = u; folder = f; }
    }

    static final class Shortcut {
        String title; String url;
        Shortcut(String t, String u) { title = t; url = u; }
    }

    static final class Visit {
        String url; String title; long time;
        Visit(String u, String t, long tm) { url = u; title = t; time = tm; }
    }

    static final String QR_POCKET = "https://pocket.example/q/";
    /**
     * addVisit trims history to this count; loadHistory does not trim.
     */
    static final int HISTORY_MAX = 3000;
    static final int SHORTCUT_MAX = 16;

    private static Store sInstance;

    /**
     * Keeps only the application context, so the shared instance never holds an Activity.
     */
    static Store get(Context ctx) {
        if (sInstance == null) sInstance = new Store(ctx.getApplicationContext());
        return sInstance;
    }

    final List<Bookmark> bookmarks = new ArrayList<>();
    final List<Shortcut> shortcuts = new ArrayList<>();
    final List<Visit> history = new ArrayList<>();             // 新→舊（記憶體）

    /**
     * A single thread runs file writes in submission order, so an older history snapshot cannot
     * land after a newer one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel it; a fresh method
     * reference would not match.
     */
    private final Runnable flushHistory = this::writeHistory;
    private boolean historyDirty;

    private final SharedPreferences prefs;
    private final File historyFile;
    /**
     * Highest bookmark id seen or issued; nextId only ever moves it upward.
     */
    private long lastId;

    private Store(Context ctx) {
        prefs = ctx.getSharedPreferences("instinct", Context.MODE_PRIVATE);
        historyFile = new File(ctx.getFilesDir(), "history.json");
        loadBookmarks();
        loadShortcuts();
        loadHistory();
    }

    // ===== 書籤 =====
    private void loadBookmarks() {
        bookmarks.clear();
        String s = prefs.getString("bookmarks", null);
        try {
            if (s != null) {
                JSONArray a = new JSONArray(s);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    bookmarks.add(new Bookmark(o.getLong("id"), o.getString("t"),
                            o.getString("u"), o.optString("f", OTHER)));
                    // Raising lastId to the largest stored id ensures later nextId calls never
                    // reuse an id.
                    lastId = Math.max(lastId, o.getLong("id"));
                }
                // Returning here skips saveBookmarks, since the data is already stored under this
                // key.
                return;
            }
            // Used only when no bookmarks key exists. Each old entry becomes a toolbar bookmark,
            // except entries whose URL contains one specific host string.
            String oldFavs = prefs.getString("favs", null);     // 舊的「favs」遷移為我的最愛列書籤
            if (oldFavs != null) {
                JSONArray a = new JSONArray(oldFavs);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    if (o.getString("u").contains("legacy-shop.example")) continue;
                    bookmarks.add(new Bookmark(nextId(), o.getString("t"),
                            o.getString("u"), TOOLBAR));
                }
                // saveBookmarks below then writes the bookmarks key even if the list is empty, so
                // the next load takes the first branch and migration never repeats.
                prefs.edit().remove("favs").apply();
            }
        } catch (Exception ignored) { }
        saveBookmarks();
    }

    void saveBookmarks() {
        JSONArray a = new JSONArray();
        try {
            for (Bookmark m : bookmarks)
                a.put(new JSONObject().put("id", m.id).put("t", m.title)
                        .put("u", m.url).put("f", m.folder));
        } catch (Exception ignored) { }
        prefs.edit().putString("bookmarks", a.toString()).apply();
    }

    private long nextId() {
        // 時間戳 id 在系統正常時不會撞，再加遞增保險
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    Bookmark findBookmark(String url) {
        if (TextUtils.isEmpty(url)) return null;
        // Exact string match; returns the first bookmark in list order.
        for (Bookmark b : bookmarks) if (b.url.equals(url)) return b;
        return null;
    }

    Bookmark addBookmark(String title, String url, String folder) {
        Bookmark b = new Bookmark(nextId(),
                TextUtils.isEmpty(title) ? Ui.host(url) : title, url, folder);
        bookmarks.add(b);
        saveBookmarks();
        return b;
    }

    void removeBookmark(Bookmark b) {
        bookmarks.remove(b);
        saveBookmarks();
    }

    void updateBookmark(Bookmark b, String title, String url, String folder) {
        boolean moved = !b.folder.equals(folder);
        b.title = TextUtils.isEmpty(title) ? Ui.host(url) : title;
        b.url = url;
        b.folder = folder;
        // Appending to the global list puts the bookmark last within its new folder; an edit that
        // keeps the folder leaves its position unchanged.
        if (moved) { bookmarks.remove(b); bookmarks.add(b); }   // 移到該資料夾末尾
        saveBookmarks();
    }

    List<Bookmark> inFolder(String folder) {
        List<Bookmark> r = new ArrayList<>();
        for (Bookmark b : bookmarks) if (b.folder.equals(folder)) r.add(b);
        return r;
    }

    /** 在同資料夾內上下移動順位。 */
    void moveBookmark(Bookmark b, int dir) {
        // Swaps b with its neighbour inside the same folder, using their positions in the global
        // list, so other folders' entries stay put. Example: with [A(toolbar), X(other),
        // B(toolbar)] and B moved with dir -1, group is [A,B], gi=1, dst=0, i=2, j=0, giving [B,
        // X, A].
        List<Bookmark> group = inFolder(b.folder);
        int gi = group.indexOf(b), dst = gi + dir;
        // Moving past either end of the folder, or moving a bookmark that is not in the list,
        // changes nothing.
        if (gi < 0 || dst < 0 || dst >= group.size()) return;
        int i = bookmarks.indexOf(b), j = bookmarks.indexOf(group.get(dst));
        bookmarks.set(i, group.get(dst));
        bookmarks.set(j, b);
        saveBookmarks();
    }

    // ===== 速撥 =====
    private void loadShortcuts() {
        shortcuts.clear();
        String s = prefs.getString("shortcuts", null);
        try {
            // Defaults are used only when the key is absent; a saved empty array loads as no
            // shortcuts.
            if (s == null) {
                // 預設：Google、YouTube、維基、QR 口袋
                shortcuts.add(new Shortcut("Google", "https://www.google.com/"));
                shortcuts.add(new Shortcut("YouTube", "https://www.youtube.com/"));
                shortcuts.add(new Shortcut("維基百科", "https://zh.wikipedia.org/"));
                shortcuts.add(new Shortcut("QR口袋", QR_POCKET));
                saveShortcuts();
            } else {
                JSONArray a = new JSONArray(s);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    shortcuts.add(new Shortcut(o.getString("t"), o.getString("u")));
                }
            }
        } catch (Exception ignored) { }
    }

    void saveShortcuts() {
        JSONArray a = new JSONArray();
        try {
            for (Shortcut s : shortcuts)
                a.put(new JSONObject().put("t", s.title).put("u", s.url));
        } catch (Exception ignored) { }
        prefs.edit().putString("shortcuts", a.toString()).apply();
    }

    // ===== 歷史 =====
    private void loadHistory() {
        history.clear();
        if (!historyFile.exists()) return;
        try (FileInputStream in = new FileInputStream(historyFile)) {
            // The whole file is read by its length. The loop is needed because read may return
            // fewer bytes than asked, and it stops early at end of file.
            int n = (int) historyFile.length();
            byte[] buf = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(buf, off, n - off);
                if (r <= 0) break;
                off += r;
            }
            // Only the bytes actually read are decoded.
            JSONArray a = new JSONArray(new String(buf, 0, off, StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A missing title becomes an empty string through optString.
                history.add(new Visit(o.getString("u"), o.optString("t"), o.getLong("d")));
            }
        } catch (Exception ignored) { }
    }

    private void scheduleHistorySave() {
        historyDirty = true;
        // Each call restarts the 1500 ms timer, so a burst of changes produces one write.
        main.removeCallbacks(flushHistory);
        main.postDelayed(flushHistory, 1500);   // 去抖動：操作停一下再寫檔
    }

    /** 背景執行緒寫檔（snapshot 在主執行緒取，避免邊遍歷邊被改）。 */
    private void writeHistory() {
        // Cleared here, so flush does nothing until the next change marks history dirty again.
        historyDirty = false;
        JSONArray a = new JSONArray();
        try {
            for (Visit v : history)
                a.put(new JSONObject().put("u", v.url).put("t", v.title).put("d", v.time));
        } catch (Exception ignored) { }
        final String out = a.toString();
        io.execute(() -> {
            // Writing to a temporary file and then renaming it replaces history.json in one step;
            // if the write fails, the rename is skipped and the previous file stays.
            File tmp = new File(historyFile.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(out.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) { return; }
            tmp.renameTo(historyFile);
        });
    }

    /** 立刻落盤。 */
    void flush() {
        if (!historyDirty) return;
        // Cancels the pending delayed write and writes now; the file write itself still runs on
        // the io thread.
        main.removeCallbacks(flushHistory);
        writeHistory();
    }

    /** 記錄 http/https 造訪；同網址去重（移到最新）。 */
    void addVisit(String url, String title) {
        if (TextUtils.isEmpty(url)
                || (!url.startsWith("http:") && !url.startsWith("https:"))) return;
        // At most one earlier entry can match, because every add removes the previous copy of that
        // URL.
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).url.equals(url)) {
                // 新標題為空時沿用舊的標題
                if (TextUtils.isEmpty(title)) title = history.get(i).title;
                history.remove(i);
                break;
            }
        }
        // Newest visits go to index 0, timestamped now.
        history.add(0, new Visit(url, title, System.currentTimeMillis()));
        while (history.size() > HISTORY_MAX) history.remove(history.size() - 1);
        scheduleHistorySave();
    }

    /** 更新歷史中該網址的標題（只掃最近 50 筆）。 */
    void updateTitle(String url, String title) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) return;
        int scan = Math.min(history.size(), 50);     // 只掃最近幾筆（同網址會被 dedupe 移到頭）
        for (int i = 0; i < scan; i++) {
            Visit v = history.get(i);
            if (!v.url.equals(url)) continue;
            // Only the first match is checked, and a save is scheduled only when the title
            // actually changes.
            if (!title.equals(v.title)) { v.title = title; scheduleHistorySave(); }
            return;
        }
    }

    void removeVisit(Visit v) {
        history.remove(v);
        scheduleHistorySave();
    }

    /** 清除某時間點起的紀錄；since&lt;=0 表示全部。 */
    void clearHistory(long since) {
        // Any positive since keeps older visits. For example, with since=1000, a visit at 1000 is
        // removed and a visit at 999 is kept.
        if (since <= 0) history.clear();
        else history.removeIf(vis -> vis.time >= since);
        scheduleHistorySave();
    }
}
