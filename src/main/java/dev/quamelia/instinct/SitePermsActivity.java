/*
 * Builds a site-permission settings page: a defaults section with one row per permission type from
 * Prefs plus an autoplay row, then an exceptions section that GeckoView's storage controller fills
 * asynchronously. Each row opens a single-choice dialog through choose. Picking an option writes
 * to Prefs or to the StorageController and calls render again, which rebuilds the whole list from
 * scratch. Exceptions are grouped by host, and tapping a host opens siteDialog to change or reset
 * each stored permission. When MainActivity.sRuntime is null, the exceptions section stays empty.
 */
package dev.quamelia.instinct;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.StorageController;

/** 網站權限：預設 + 例外（依網站、可逐站修改或清除）+ 自動播放。 */
public class SitePermsActivity extends PageActivity {

    /**
     * Created on the first render call and reused by every later one.
     */
    Prefs prefs;

    @Override
    String pageTitle() { return "網站權限"; }

    @Override
    void render() {
        if (prefs == null) prefs = new Prefs(this);
        // Every pick calls render again, so the old rows must be removed first or each rebuild
        // would append a second copy.
        list.removeAllViews();

        list.addView(Ui.sectionHeader(this, "預設"));
        for (int i = 0; i < Prefs.PERM_IDS.length; i++) {
            String id = Prefs.PERM_IDS[i], name = Prefs.PERM_NAMES[i];
            // Only these two types use the ask-style option set from Prefs; every other type gets
            // the fixed ask/block pair.
            boolean askOnly = id.equals("storage") || id.equals("drm");
            String[] ids = askOnly ? Prefs.ASK_IDS : new String[]{"ask", "block"};
            String[] names = askOnly ? Prefs.ASK_NAMES
                    : new String[]{"每次詢問", "封鎖"};
            // ids and names are parallel arrays, so the position of the stored value in ids also
            // selects its display name.
            int sel = Prefs.indexOf(ids, prefs.perm(id));
            row(name, names[sel], v -> choose(name, names, sel, w -> {
                prefs.setPerm(id, ids[w]); render();
            }));
        }
        // Autoplay is stored apart from PERM_IDS, so it gets its own row, looked up in
        // AUTOPLAY_IDS the same way.
        int as = Prefs.indexOf(Prefs.AUTOPLAY_IDS, prefs.autoplay());
        row("自動播放", Prefs.AUTOPLAY_NAMES[as], v ->
                choose("自動播放", Prefs.AUTOPLAY_NAMES, as, w -> {
                    prefs.setAutoplay(Prefs.AUTOPLAY_IDS[w]); render();
                }));

        list.addView(Ui.sectionHeader(this, "例外"));
        // The container is added to the list before the asynchronous query, so the exceptions
        // appear under this header even though they arrive later.
        LinearLayout exHost = new LinearLayout(this);
        exHost.setOrientation(LinearLayout.VERTICAL);
        list.addView(exHost);
        if (MainActivity.sRuntime == null) return;
        // The result is posted to the UI thread before any view is touched; a failed query is
        // ignored and leaves the container empty.
        MainActivity.sRuntime.getStorageController().getAllPermissions().accept(
                perms -> runOnUiThread(() -> renderExceptions(exHost, perms)),
                e -> { });
    }

    void renderExceptions(LinearLayout host, List<ContentPermission> perms) {
        host.removeAllViews();
        LinkedHashMap<String, List<ContentPermission>> byHost =
                new LinkedHashMap<>();
        // Three filters apply: private-mode entries are skipped; types that label maps to null
        // (for example 7 or above 10) are skipped; and only allow and block values pass.
        if (perms != null) for (ContentPermission cp : perms) {
            if (cp.privateMode) continue;
            if (label(cp.permission) == null) continue;            // 只顯示我們管的類型
            if (cp.value != ContentPermission.VALUE_ALLOW
                    && cp.value != ContentPermission.VALUE_DENY) continue;   // 只留允許/封鎖
            // LinkedHashMap keeps hosts in the order they first appear in the query result.
            String h = Ui.host(cp.uri);
            if (!byHost.containsKey(h)) byHost.put(h, new ArrayList<>());
            byHost.get(h).add(cp);
        }
        // With nothing to show, only the hint is added, and the clear-all button is left out.
        if (byHost.isEmpty()) {
            TextView empty = Ui.text(this, "你在網站上允許或封鎖的權限會列在這裡。",
                    14, Ui.TEXT2);
            empty.setPadding(dp(16), dp(4), dp(16), dp(8));
            host.addView(empty);
            return;
        }
        for (Map.Entry<String, List<ContentPermission>> e
                : byHost.entrySet()) {
            List<String> parts = new ArrayList<>();
            for (ContentPermission cp : e.getValue()) {
                parts.add(label(cp.permission) + "："
                        + (cp.value == ContentPermission.VALUE_ALLOW ? "允許" : "封鎖"));
            }
            // The tile gets an https URL built from the bare host, because only the host survives
            // the grouping.
            LinearLayout row = Ui.listRow(this,
                    Ui.letterTile(this, e.getKey(), "https://" + e.getKey(), 36),
                    e.getKey(), TextUtils.join("、", parts), null);
            SettingsActivity.wrapSub(row, 1);
            row.setOnClickListener(v -> siteDialog(e.getKey(), e.getValue()));
            host.addView(row);
        }

        TextView clear = Ui.text(this, "清除所有例外", 15, Ui.DANGER);
        clear.setPadding(dp(16), dp(18), dp(16), dp(18));
        clear.setBackground(Ui.ripple(0, 0));
        // Clearing asks for confirmation first; on success render runs again and rebuilds both
        // sections.
        clear.setOnClickListener(v -> Ui.dialog(this)
                .setMessage("要清除所有網站的權限例外嗎？")
                .setPositiveButton("清除", (d, w) ->
                        MainActivity.sRuntime.getStorageController()
                                .clearData(192L)
                                .accept(ok -> runOnUiThread(this::render), e -> { }))
                .setNegativeButton("取消", null).show());
        host.addView(clear);
    }

    void siteDialog(String host,
            List<ContentPermission> cps) {
        // One entry per stored permission plus a final reset entry. For example, with two
        // permissions, indices 0 and 1 edit them and index 2 resets the host.
        String[] opts = new String[cps.size() + 1];
        for (int i = 0; i < cps.size(); i++) {
            opts[i] = label(cps.get(i).permission) + "："
                    + (cps.get(i).value == ContentPermission.VALUE_ALLOW ? "允許" : "封鎖");
        }
        opts[cps.size()] = "清除這個網站的權限";
        Ui.dialog(this).setTitle(host)
                .setItems(opts, (d, idx) -> {
                    StorageController sc = MainActivity.sRuntime.getStorageController();
                    if (idx == cps.size()) {
                        // A reset sets each permission back to VALUE_PROMPT, which is ask every time, rather
                        // than removing it.
                        for (ContentPermission cp : cps)
                            sc.setPermission(cp, ContentPermission.VALUE_PROMPT);
                        // render re-queries all permissions, so the list shows the new values once
                        // the storage controller has applied them.
                        render();
                        return;
                    }
                    ContentPermission cp = cps.get(idx);
                    // Only allow and block values reach this dialog, so allow preselects index 0 and block
                    // preselects index 1.
                    int cur = cp.value != ContentPermission.VALUE_ALLOW ? 1 : 0;
                    choose(label(cp.permission) + "（" + host + "）",
                            new String[]{"允許", "封鎖", "每次詢問"}, cur, w -> {
                                sc.setPermission(cp, w == 0 ? ContentPermission.VALUE_ALLOW
                                        : w == 1 ? ContentPermission.VALUE_DENY : ContentPermission.VALUE_PROMPT);
                                render();
                            });
                }).show();
    }

    /**
     * Maps GeckoView permission type numbers to display names; null marks a type this page does
     * not list. Types 9 and 10 share one label.
     */
    static String label(int permission) {
        switch (permission) {
            case GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION: return "位置";
            case GeckoSession.PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION: return "通知";
            case GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE: return "持久儲存空間";
            case GeckoSession.PermissionDelegate.PERMISSION_XR: return "虛擬實境";
            case GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE:
                return "自動播放（無聲）";
            case GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE:
                return "自動播放（有聲音）";
            case GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS:
                return "DRM 保護的內容";
            case GeckoSession.PermissionDelegate.PERMISSION_STORAGE_ACCESS:
                return "跨網站 Cookie";
            case 9:
            case 10:
                return "區域網路裝置";
            default: return null;
        }
    }

    void row(String title, String detail, View.OnClickListener listener) {
        LinearLayout row = Ui.listRow(this, null, title, detail, null);
        row.setOnClickListener(listener);
        list.addView(row);
    }

    /**
     * The dialog is dismissed before pick runs, because pick usually calls render and rebuilds the
     * page; cancelling never calls pick.
     */
    void choose(String title, String[] options, int sel, SettingsActivity.OnPick pick) {
        Ui.dialog(this).setTitle(title)
                .setSingleChoiceItems(options, sel, (d, w) -> {
                    d.dismiss();
                    pick.pick(w);
                })
                .setNegativeButton("取消", null).show();
    }
}
