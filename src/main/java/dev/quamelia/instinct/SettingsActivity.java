/*
 * Builds a settings screen that is rebuilt from scratch on every render() from the values stored
 * in Prefs, using row, toggle and check helpers to add views to the inherited list. Choices open
 * single-choice dialogs through choose(), whose callbacks write to Prefs. Each callback then does
 * one of three things: re-applies the settings to MainActivity.sRuntime, redraws the page, or does
 * both through changed(). Results from the browser-role request and from the add-ons page return
 * through onActivityResult, which either redraws or hands the add-ons result back to this
 * activity's caller.
 */
package dev.quamelia.instinct;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * 設定頁。偏好存在 Prefs，本頁只負責呈現與互動；
 * 會影響執行期的項目（加密 DNS、GPC 等）在變更當下就重新套用到 runtime。
 */
public class SettingsActivity extends PageActivity {

    /**
     * Created lazily by the first render(), so it stays null until the page has been drawn once.
     */
    Prefs prefs;

    @Override
    String pageTitle() { return "設定"; }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check stops a redraw from running before the first render() has created prefs.
        if (prefs != null) render(); // 回到本頁時重畫（例如剛設定了預設瀏覽器）
    }

    /** 改了會影響執行期的設定後呼叫：套用到 runtime 並重畫。 */
    void changed() {
        // Runtime-affecting choices must both push the new values into the runtime and redraw,
        // because the row summaries show the current choice.
        prefs.apply(MainActivity.sRuntime);
        render();
    }

    @Override
    void render() {
        if (prefs == null) prefs = new Prefs(this);
        // The whole list is cleared and rebuilt, so the scroll offset is saved here and restored
        // at the end; otherwise every change would jump the page back to the top.
        int scrollY = scroll.getScrollY();
        list.removeAllViews();

        // ── 一般 ──
        list.addView(Ui.sectionHeader(this, "一般"));
        row("搜尋引擎", prefs.engineName(), v ->
            choose("搜尋引擎", Prefs.ENGINE_NAMES,
                Prefs.indexOf(Prefs.ENGINE_IDS, prefs.engine()),
                i -> { prefs.setEngine(Prefs.ENGINE_IDS[i]); changed(); }));
        // The index is computed once outside the lambda so it can be captured as the preselected
        // item in the dialog.
        int tci = Prefs.indexOf(Prefs.TABCLOSE_IDS, prefs.tabAutoClose());
        row("關閉分頁", Prefs.TABCLOSE_NAMES[tci] + "（沒有使用的分頁在下次開啟 App 時自動關閉）",
            v -> choose("關閉分頁", Prefs.TABCLOSE_NAMES, tci,
                i -> { prefs.setTabAutoClose(Prefs.TABCLOSE_IDS[i]); render(); }));
        toggle("還原分頁", "重新開啟 App 時，回到上次開著的分頁",
            prefs.restoreTabs(), on -> prefs.setRestoreTabs(on));
        row("首頁", TextUtils.isEmpty(prefs.homepage()) ? "起始頁" : prefs.homepage(),
            v -> chooseHomepage());
        row("設為預設瀏覽器", isDefaultBrowser() ? "Instinct 已經是預設瀏覽器" : "點一下，讓連結都用 Instinct 開啟",
            v -> setDefault());

        // ── 隱私與安全 ──
        list.addView(Ui.sectionHeader(this, "隱私與安全"));
        toggle("私密分頁允許截圖", "關閉時，私密分頁無法截圖或錄影，最近使用的 App 畫面也不會顯示內容",
            prefs.privScreenshots(), on -> prefs.setPrivScreenshots(on));
        // Switches already show their new state, so only the runtime is updated here; a redraw is
        // not needed.
        toggle("僅限 HTTPS 模式", "自動改用加密連線；網站不支援時會先詢問",
            prefs.httpsOnly(), on -> { prefs.setHttpsOnly(on); prefs.apply(MainActivity.sRuntime); });
        int di = Prefs.indexOf(Prefs.DOH_IDS, prefs.doh());
        row("加密 DNS（DNS over HTTPS）", Prefs.DOH_NAMES[di] + "：" + Prefs.DOH_DESC[di],
            v -> chooseDoh());
        int ei = Prefs.indexOf(Prefs.ETP_IDS, prefs.etp());
        // The dialog items pair each name with its description on a second line, while the summary
        // joins them with a colon.
        row("加強型追蹤保護", Prefs.ETP_NAMES[ei] + "：" + Prefs.ETP_DESC[ei], v -> {
            String[] items = new String[Prefs.ETP_NAMES.length];
            for (int i = 0; i < items.length; i++)
                items[i] = Prefs.ETP_NAMES[i] + "\n" + Prefs.ETP_DESC[i];
            choose("加強型追蹤保護", items, ei,
                i -> { prefs.setEtp(Prefs.ETP_IDS[i]); changed(); });
        });
        toggle("告知網站不要販售或分享我的資料", "送出「全球隱私控制」（GPC）訊號",
            prefs.gpc(), on -> { prefs.setGpc(on); prefs.apply(MainActivity.sRuntime); });
        row("網站權限", "相機、麥克風、位置、通知、自動播放…",
            v -> startActivity(new Intent(this, SitePermsActivity.class)));
        row("刪除瀏覽資料", "分頁、瀏覽紀錄、Cookie、快取、網站權限", v -> clearData());
        // This toggle redraws the page so the per-item checkboxes below appear or disappear with
        // it.
        toggle("離開時刪除瀏覽資料", prefs.quitClear()
            ? "口袋選單會出現「結束」，按下後刪除下面勾選的資料並關閉 App"
            : "開啟後，口袋選單會出現「結束」",
            prefs.quitClear(), on -> { prefs.setQuitClear(on); render(); });
        // Each checkbox captures its own id, so toggling one writes only that id's flag.
        if (prefs.quitClear()) for (int i = 0; i < Prefs.CLEAR_IDS.length; i++) {
            String id = Prefs.CLEAR_IDS[i];
            check(Prefs.CLEAR_NAMES[i], prefs.quitClears(id), on -> prefs.setQuitClears(id, on));
        }
        row("通知", "管理 Instinct 和網站通知的系統設定", v -> {
            try {
                // This is wrapped in try because some devices may lack the activity that handles
                // this intent; in that case a toast is shown instead.
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (Exception e) { Ui.toast(this, "無法開啟通知設定"); }
        });

        // ── 進階 ──
        list.addView(Ui.sectionHeader(this, "進階"));
        row("附加元件", Addons.installed.isEmpty()
                ? "從 Firefox 附加元件網站新增功能"
                : "已安裝 " + Addons.installed.size() + " 個",
            v -> startActivityForResult(new Intent(this, AddonsActivity.class), REQ_PAGE));
        int oi = Prefs.indexOf(Prefs.OPENAPP_IDS, prefs.openInApp());
        row("在 App 中開啟連結", Prefs.OPENAPP_NAMES[oi] + "（例如 YouTube、地圖的連結）",
            v -> choose("在 App 中開啟連結", Prefs.OPENAPP_NAMES, oi,
                i -> { prefs.setOpenInApp(Prefs.OPENAPP_IDS[i]); render(); }));
        toggle("翻譯提示", "瀏覽外文網頁時詢問要不要翻譯（在手機上翻譯，不會上傳網頁內容）",
            prefs.translateOffer(), on -> { prefs.setTranslateOffer(on); prefs.apply(MainActivity.sRuntime); });
        toggle("透過 USB 進行遠端除錯", "讓電腦上的 Firefox 檢查這支手機上的網頁（開發者用）",
            prefs.remoteDebug(), on -> { prefs.setRemoteDebug(on); prefs.apply(MainActivity.sRuntime); });

        // ── 協助工具 ──
        list.addView(Ui.sectionHeader(this, "協助工具"));
        int si = Prefs.indexOf(Prefs.SCHEME_IDS, prefs.colorScheme());
        row("網頁外觀", Prefs.SCHEME_NAMES[si] + "（支援淺色／深色的網站會跟著切換）",
            v -> choose("網頁外觀", Prefs.SCHEME_NAMES, si,
                i -> { prefs.setColorScheme(Prefs.SCHEME_IDS[i]); changed(); }));
        toggle("自動調整文字大小", "跟隨手機的字型大小設定",
            prefs.autoFontSize(), on -> { prefs.setAutoFontSize(on); changed(); });
        // The slider exists only while automatic sizing is off; the toggle calls changed(), which
        // redraws and adds or removes it.
        if (!prefs.autoFontSize()) fontSlider();
        toggle("強制啟用縮放", "所有網頁都可以用兩指縮放，即使網站禁止",
            prefs.forceZoom(), on -> { prefs.setForceZoom(on); prefs.apply(MainActivity.sRuntime); });

        // ── 關於 ──
        list.addView(Ui.sectionHeader(this, "關於"));
        // Passing a null listener makes row() clear the background of this row.
        row("Instinct", "版本 " + versionName() + "　·　Gecko 引擎 161.0.1", null);
        row("授權", "Mozilla Public License 2.0", v -> license());

        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    /** 設定頁的一列：標題＋目前值（副標題可換行）。 */
    void row(String title, String summary, View.OnClickListener click) {
        LinearLayout r = Ui.listRow(this, null, title, summary, null);
        wrapSub(r);
        // Rows without an action get no click handler and lose their background.
        if (click != null) r.setOnClickListener(click);
        else r.setBackground(null);
        list.addView(r);
    }

    static void wrapSub(LinearLayout row) { wrapSub(row, 0); }
    /**
     * Expects the child at index to be a LinearLayout whose second child is the summary TextView;
     * if there is only a title, nothing changes.
     */
    static void wrapSub(LinearLayout row, int index) {
        LinearLayout text = (LinearLayout) row.getChildAt(index);
        if (text.getChildCount() > 1) ((TextView) text.getChildAt(1)).setSingleLine(false);
    }

    /** 開關列（整列可點）。 */
    void toggle(String title, String summary, boolean checked, OnToggle t) {
        Switch sw = new Switch(this);
        // The checked state is set before the listener is attached, so drawing the initial state
        // does not fire the callback.
        sw.setChecked(checked);
        sw.setThumbTintList(new ColorStateList(
            new int[][]{{android.R.attr.state_checked}, {}},
            new int[]{Ui.ACCENT, 0xFFB0B0B8}));
        sw.setTrackTintList(new ColorStateList(
            new int[][]{{android.R.attr.state_checked}, {}},
            new int[]{0x888E7CF0, 0xFF4A4A52}));
        sw.setPadding(0, 0, dp(12), 0);
        LinearLayout r = Ui.listRow(this, null, title, summary, sw);
        wrapSub(r);
        sw.setOnCheckedChangeListener((b, on) -> t.set(on));
        // A tap anywhere on the row flips the switch, and the switch's own listener then calls
        // t.set.
        r.setOnClickListener(v -> sw.toggle());
        list.addView(r);
    }

    /** 可勾選的項目（清除資料勾選用），縮排在所屬分組底下。 */
    void check(String title, boolean checked, OnToggle t) {
        CheckBox cb = new CheckBox(this);
        cb.setText(title);
        cb.setTextColor(Ui.TEXT);
        cb.setTextSize(15);
        cb.setChecked(checked);
        cb.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
        cb.setPadding(dp(8), dp(6), dp(16), dp(6));
        cb.setOnCheckedChangeListener((b, on) -> t.set(on));
        // The 24dp left margin indents the boxes under their toggle.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(dp(24), 0, dp(16), 0);
        list.addView(cb, p);
    }

    // ── 對話框 ──

    void chooseDoh() {
        String[] items = new String[Prefs.DOH_NAMES.length];
        for (int i = 0; i < items.length; i++)
            items[i] = Prefs.DOH_NAMES[i] + "\n" + Prefs.DOH_DESC[i];
        choose("加密 DNS", items, Prefs.indexOf(Prefs.DOH_IDS, prefs.doh()), i -> {
            String id = Prefs.DOH_IDS[i];
            // Only the "increased" and "max" modes need a resolver, so they open a second dialog
            // that asks for a provider before anything is saved.
            if (id.equals("increased") || id.equals("max")) {
                int provider = Prefs.indexOf(Prefs.DOH_PROVIDER_URLS, prefs.dohUrl());
                // When the lookup yields 0 but the stored URL is not the first provider's URL, the
                // custom entry at index 2 is preselected instead.
                if (provider == 0 && !prefs.dohUrl().equals(Prefs.DOH_PROVIDER_URLS[0])) provider = 2;
                choose("選擇服務提供者", Prefs.DOH_PROVIDER_NAMES, provider, p -> {
                    if (p < 2) {
                        prefs.setDohUrl(Prefs.DOH_PROVIDER_URLS[p]);
                        // The mode is saved only after the URL is confirmed, so cancelling either
                        // dialog leaves the previous mode unchanged.
                        prefs.setDoh(id);
                        changed();
                    } else {
                        LinearLayout f = Dialogs.form(this);
                        EditText u = Ui.field(this, "https://…/dns-query", prefs.dohUrl());
                        f.addView(u);
                        Ui.dialog(this).setTitle("自訂 DNS 服務網址").setView(f)
                            .setPositiveButton("儲存", (d, w) -> {
                                String url = u.getText().toString().trim();
                                if (!url.startsWith("https://")) { Ui.toast(this, "網址要以 https:// 開頭"); return; }
                                prefs.setDohUrl(url);
                                prefs.setDoh(id);
                                changed();
                            }).setNegativeButton("取消", null).show();
                    }
                });
            } else {
                prefs.setDoh(id);
                changed();
            }
        });
    }

    void choose(String title, String[] items, int checked, OnPick p) {
        // Picking an item closes the dialog at once and passes the zero-based index to the
        // callback; cancelling calls nothing.
        Ui.dialog(this).setTitle(title)
            .setSingleChoiceItems(items, checked, (d, which) -> { d.dismiss(); p.pick(which); })
            .setNegativeButton("取消", null).show();
    }

    /** 文字大小滑桿。 */
    void fontSlider() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(dp(16), dp(4), dp(16), dp(10));
        TextView label = Ui.text(this, "文字大小：" + prefs.fontScale() + "%", 16, Ui.TEXT);
        r.addView(label);
        TextView sample = Ui.text(this, "網頁文字會是這個大小", prefs.fontScale() * 16 / 100f, Ui.TEXT2);
        sample.setPadding(0, dp(6), 0, dp(2));
        SeekBar bar = new SeekBar(this);
        // Each step is 10%, so progress p maps to 50 + p×10. For example, progress 0 is 50% and
        // progress 15 is 200%.
        bar.setMax(15); // 50%~200%，每格 10%
        // Reverses that mapping. For example, a stored 120 becomes (120 − 50) / 10 = 7.
        bar.setProgress((prefs.fontScale() - 50) / 10);
        bar.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        bar.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        // The label and sample update live while dragging, but the value is saved and applied to
        // the runtime only when the finger lifts, so one drag causes one apply.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                int v = 50 + p * 10;
                label.setText("文字大小：" + v + "%");
                // The sample scales a 16-unit base; at 120% it becomes 16 × 120 / 100 = 19.2.
                sample.setTextSize(16 * v / 100f);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {
                prefs.setFontScale(50 + s.getProgress() * 10);
                prefs.apply(MainActivity.sRuntime);
            }
        });
        r.addView(bar);
        r.addView(sample);
        list.addView(r);
    }

    void chooseHomepage() {
        choose("首頁", new String[]{"起始頁（常用網站與最近瀏覽）", "自訂網址…"},
            TextUtils.isEmpty(prefs.homepage()) ? 0 : 1, which -> {
            if (which == 0) { prefs.setHomepage(""); render(); return; }
            LinearLayout f = Dialogs.form(this);
            EditText u = Ui.field(this, "例如 site.example", prefs.homepage());
            u.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            f.addView(u);
            Ui.dialog(this).setTitle("首頁網址").setView(f)
                .setPositiveButton("儲存", (d, w) -> {
                    // The typed text goes through Dialogs.fixUrl before it is stored.
                    String url = Dialogs.fixUrl(u.getText().toString());
                    prefs.setHomepage(url);
                    render();
                }).setNegativeButton("取消", null).show();
        });
    }

    // ── 動作 ──

    boolean isDefaultBrowser() {
        // On API 29 and above, the answer comes from whether this app holds the browser role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = getSystemService(RoleManager.class);
            return rm != null && rm.isRoleAvailable(RoleManager.ROLE_BROWSER)
                && rm.isRoleHeld(RoleManager.ROLE_BROWSER);
        }
        // On older releases, the default handler for an https link is resolved and its package is
        // compared with this app's package.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
        ResolveInfo ri = getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && ri.activityInfo != null
            && getPackageName().equals(ri.activityInfo.packageName);
    }

    void setDefault() {
        if (isDefaultBrowser()) { Ui.toast(this, "Instinct 已經是預設瀏覽器"); return; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = getSystemService(RoleManager.class);
            // If the role request cannot be started, control falls through to the system
            // default-apps screen.
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_BROWSER)) {
                try {
                    startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_BROWSER), REQ_ROLE);
                    return;
                } catch (Exception e) { /* 退回到系統設定頁 */ }
            }
        }
        try { startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
        catch (Exception e) { Ui.toast(this, "請到手機的「設定 › 應用程式 › 預設應用程式」選擇 Instinct"); }
    }

    static final int REQ_ROLE = 7, REQ_PAGE = 8;
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // An OK result with data from the add-ons page is passed on to whoever opened settings,
        // and settings then closes.
        if (req == REQ_PAGE && res == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        if (req == REQ_ROLE) {
            // 以角色本身的狀態判斷是否已設為預設
            if (!isDefaultBrowser()) {
                try { startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
                catch (Exception e) { /* 找不到設定頁就算了 */ }
            }
            render();
        }
    }

    void clearData() {
        String[] labels = {"瀏覽紀錄", "Cookie 與網站資料（會登出大部分網站）",
            "快取的圖片和檔案", "網站權限", "開啟的分頁"};
        // Indexes match labels: 0 history, 1 cookies and site data, 2 cache, 3 permissions, 4 open
        // tabs. Only the first three start checked, and the listener updates this array in place.
        boolean[] checks = {true, true, true, false, false};
        Ui.dialog(this).setTitle("清除瀏覽資料")
            .setMultiChoiceItems(labels, checks, (d, i, on) -> checks[i] = on)
            .setPositiveButton("清除", (d, w) -> {
                long mask = 0;
                // Each option ORs its bits into one mask for the runtime's storage controller. For
                // example, cache alone gives 2|4 = 6, permissions alone give 64|128 = 192, and the
                // cookie option already contains both, giving 503.
                if (checks[1]) mask |= 1 | 2 | 4 | 16 | 32 | 64 | 128 | 256L;
                if (checks[2]) mask |= 2 | 4L;
                if (checks[3]) mask |= 64 | 128L;
                // History and tabs are handled outside the mask: history through the local store,
                // and tabs through static flags set on MainActivity.
                if (checks[0]) { Store.get(this).clearHistory(0); MainActivity.sPurgeTabHistory = true; }
                if (checks[4]) MainActivity.sCloseAllTabs = true;
                // When the mask is used, the toast is chosen by the async result and posted back
                // with runOnUiThread. If only mask-based items are chosen while the runtime is
                // null, no toast is shown.
                if (mask != 0 && MainActivity.sRuntime != null) {
                    MainActivity.sRuntime.getStorageController().clearData(mask)
                        .accept(res -> runOnUiThread(() -> Ui.toast(this, "已清除")),
                            err -> runOnUiThread(() -> Ui.toast(this, "清除失敗")));
                } else if (checks[0] || checks[4]) Ui.toast(this, "已清除");
            }).setNegativeButton("取消", null).show();
    }

    void license() {
        TextView msg = Ui.text(this,
            "Instinct 使用 Mozilla 的 GeckoView（Gecko 引擎）。GeckoView 依 Mozilla Public License 2.0（MPL 2.0）授權。\n\n"
            + "依照 MPL 2.0，GeckoView 的原始碼可以從 Mozilla 取得（https://hg.mozilla.org/mozilla-central），使用的版本是 161.0.1。\n\n"
            + "Gecko 引擎內含的其他開放原始碼元件，授權列在引擎的 about:license 頁面。", 15, Ui.TEXT);
        msg.setPadding(dp(24), dp(12), dp(24), 0);
        msg.setLineSpacing(0, 1.2f);
        // Both links go through openUrl with the same second argument.
        Ui.dialog(this).setTitle("授權").setView(msg)
            .setPositiveButton("閱讀 MPL 2.0 全文", (d, w) -> openUrl(MPL_URL, true))
            .setNeutralButton("about:license", (d, w) -> openUrl("about:license", true))
            .setNegativeButton("關閉", null).show();
    }
    static final String MPL_URL = "https://www.mozilla.org/MPL/2.0/";

    String versionName() {
        // Shows "?" if the package info cannot be read.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /**
     * Callbacks used by toggle/check and by choose respectively; OnPick receives the chosen item's
     * index.
     */
    interface OnToggle { void set(boolean on); }
    interface OnPick { void pick(int which); }
}
