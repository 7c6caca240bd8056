/*
 * Shows the installed add-ons and a list of recommended ones, and lets the user toggle, inspect,
 * configure, remove or install them. The page subscribes to the Addons change listeners while it
 * is started. Every install, enable, disable or removal ends in Addons.refresh, which fires those
 * listeners and so calls render again. render rebuilds the whole list each time and keeps the
 * scroll position. The recommended section fills in later, when its asynchronous load calls back.
 */
package dev.quamelia.instinct;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;

/** 管理附加元件：上半部列出已安裝的（可開關、點開看詳情），下半部從 AMO 推薦。 */
public class AddonsActivity extends PageActivity {

    /**
     * A single stored reference, so that the exact object added to Addons.listeners in onStart is
     * the one removed in onStop.
     */
    final Runnable onChange = this::render;

    @Override String pageTitle() { return "附加元件"; }

    /**
     * Registers before refreshing, so a refresh that finishes right away still reaches this page.
     */
    @Override protected void onStart() {
        super.onStart();
        Addons.listeners.add(onChange);
        Addons.refresh();
    }

    /**
     * Unregisters so that refreshes while the page is hidden do not rebuild its views.
     */
    @Override protected void onStop() {
        super.onStop();
        Addons.listeners.remove(onChange);
    }

    /**
     * Rebuilds every row from scratch. The old scroll offset is read before the views are removed,
     * because removing them resets it.
     */
    @Override void render() {
        int scrollY = scroll.getScrollY();
        list.removeAllViews();

        list.addView(Ui.sectionHeader(this, "已安裝（" + Addons.installed.size() + "）"));
        if (Addons.installed.isEmpty()) {
            TextView empty = Ui.text(this,
                    "還沒有安裝附加元件。從下面的推薦清單點「＋」，或到 Firefox 附加元件網站尋找。",
                    14, Ui.TEXT2);
            empty.setPadding(dp(16), dp(4), dp(16), dp(8));
            list.addView(empty);
        }
        // Each installed extension becomes one row; with none, only the empty-state hint above is
        // shown.
        for (WebExtension ext : Addons.installed) list.addView(installedRow(ext));

        TextView browse = Ui.text(this, "到 Firefox 附加元件網站尋找更多", 15, Ui.ACCENT);
        browse.setTypeface(Typeface.DEFAULT_BOLD);
        browse.setGravity(Gravity.CENTER);
        browse.setPadding(dp(16), dp(16), dp(16), dp(16));
        browse.setBackground(Ui.ripple(0, 0));
        browse.setOnClickListener(v -> openUrl("https://addons.mozilla.org/zh-TW/android/", true));
        list.addView(browse);

        list.addView(Ui.sectionHeader(this, "推薦的附加元件"));
        LinearLayout recHolder = new LinearLayout(this);
        recHolder.setOrientation(LinearLayout.VERTICAL);
        list.addView(recHolder);
        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        recHolder.addView(spin, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

        // The spinner stays until this callback clears recHolder. On error, tapping the message
        // runs a full render, which starts a new load.
        Addons.loadRecommended((recs, error) -> {
            recHolder.removeAllViews();
            if (error != null) {
                TextView t = Ui.text(this, error + "（點一下重試）", 14, Ui.TEXT2);
                t.setPadding(dp(16), dp(8), dp(16), dp(8));
                t.setOnClickListener(v -> render());
                recHolder.addView(t);
                return;
            }
            for (Addons.Listing r : recs) {
                // Only listings whose guid is not already installed are shown, so installing one
                // drops it from this section on the next render.
                if (Addons.byId(r.guid) == null) recHolder.addView(listingRow(r));
            }
        });

        // Posted so the scroll is restored after the new children have been laid out; scrolling
        // right away would be clamped to the empty content.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    /**
     * Starts every icon as the puzzle drawable with no tint; loadIcon can replace it later.
     */
    ImageView iconView() {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(R.drawable.ic_puzzle);
        iv.setImageTintList(null);
        return iv;
    }

    /**
     * Builds one installed row: icon, name, a version/disabled subtitle and an enable switch.
     * Tapping the row opens details.
     */
    View installedRow(WebExtension ext) {
        WebExtension.MetaData meta = ext.metaData;
        ImageView icon = iconView();
        if (meta != null) Addons.loadIcon(meta.icon, icon, dp(36));

        Switch sw = new Switch(this);
        // The checked state is set before the listener is attached, so it does not trigger an
        // enable or disable call.
        sw.setChecked(Addons.enabled(ext));
        sw.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.ACCENT, 0xFFB0B0B8}));
        sw.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0x888E7CF0, 0xFF4A4A52}));
        sw.setPadding(0, 0, dp(12), 0);
        // Refreshes on success and on failure alike; after a failure the rebuilt row again shows
        // the real state, not the switch position the user left.
        sw.setOnCheckedChangeListener((b, on) -> {
            WebExtensionController c = Addons.runtime.getWebExtensionController();
            (on ? c.enable(ext, WebExtensionController.EnableSource.USER)
                    : c.disable(ext, WebExtensionController.EnableSource.USER))
                    .accept(ok -> Addons.refresh(), err -> { Ui.toast(this, "操作失敗"); Addons.refresh(); });
        });

        String sub = (meta != null && meta.version != null ? "版本 " + meta.version : "")
                + (Addons.enabled(ext) ? "" : "　·　已停用");
        LinearLayout row = Ui.listRow(this, icon, Addons.name(ext), sub, sw);
        row.setOnClickListener(v -> details(ext));
        return row;
    }

    /** 安裝後的詳情：描述、權限、是否允許私密分頁、設定、移除。 */
    void details(WebExtension ext) {
        // Shows description, author, version and permissions as one text block, plus a
        // private-browsing switch. The buttons are settings or close, AMO info, and a confirmed
        // remove.
        WebExtension.MetaData meta = ext.metaData;
        LinearLayout form = Dialogs.form(this);
        StringBuilder info = new StringBuilder();
        if (meta != null) {
            if (!TextUtils.isEmpty(meta.description)) info.append(meta.description).append("\n\n");
            if (!TextUtils.isEmpty(meta.creatorName)) info.append("作者：").append(meta.creatorName).append("\n");
            if (!TextUtils.isEmpty(meta.version)) info.append("版本：").append(meta.version).append("\n");
            List<String> perms = Addons.describe(meta.requiredPermissions, meta.requiredOrigins);
            if (!perms.isEmpty()) info.append("\n權限：\n• ").append(TextUtils.join("\n• ", perms));
        }
        // trim drops the trailing newline left by the last appended field; it also drops the blank
        // lines after the description when nothing follows it.
        TextView tvInfo = Ui.text(this, info.toString().trim(), 15, Ui.TEXT);
        tvInfo.setLineSpacing(0, 1.2f);
        form.addView(tvInfo);

        // 是否允許在私密分頁執行
        boolean allowed = meta != null && meta.allowedInPrivateBrowsing;
        Switch swPrivate = new Switch(this);
        swPrivate.setText("在私密分頁執行");
        swPrivate.setTextColor(Ui.TEXT);
        swPrivate.setTextSize(15);
        swPrivate.setChecked(allowed);
        swPrivate.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Ui.ACCENT, 0xFFB0B0B8}));
        swPrivate.setPadding(0, dp(14), 0, dp(4));
        // A failed change is told in a toast; the switch stays as the user set it until the
        // dialog is opened again.
        swPrivate.setOnCheckedChangeListener(
                (b, on) -> Addons.runtime.getWebExtensionController()
                        .setAllowedInPrivateBrowsing(ext, on)
                        .accept(ok -> Addons.refresh(), err -> Ui.toast(this, "變更失敗")));
        form.addView(swPrivate);

        ScrollView sv = new ScrollView(this);
        sv.addView(form);

        // The remove action opens a second confirmation dialog, and only its positive button
        // uninstalls.
        AlertDialog.Builder b = Ui.dialog(this)
                .setTitle(Addons.name(ext))
                .setView(sv)
                .setNegativeButton("移除", (d, w) -> Ui.dialog(this)
                        .setMessage("要移除「" + Addons.name(ext) + "」嗎？")
                        .setPositiveButton("移除", (d2, w2) -> Addons.runtime.getWebExtensionController().uninstall(ext)
                                .accept(ok -> Addons.refresh(),
                                        err -> Ui.toast(this, "移除失敗")))
                        .setNegativeButton("取消", null).show());
        // The settings button appears only when the add-on has an options page and is enabled;
        // otherwise the positive slot becomes a plain close.
        if (meta != null && !TextUtils.isEmpty(meta.optionsPageUrl) && Addons.enabled(ext))
            b.setPositiveButton("設定", (d, w) -> openUrl(meta.optionsPageUrl, true));
        else b.setPositiveButton("關閉", null);
        if (meta != null && !TextUtils.isEmpty(meta.amoListingUrl))
            b.setNeutralButton("詳細資訊", (d, w) -> openUrl(meta.amoListingUrl, true));
        AlertDialog dlg = b.create();
        // Buttons exist only after the dialog is shown, so the red color for remove is applied in
        // the show listener.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Ui.DANGER));
        dlg.show();
    }

    /**
     * Builds one recommended row: icon, name, rating, user count, optional summary and an install
     * button. Tapping the row opens its AMO page when it has one.
     */
    View listingRow(Addons.Listing r) {
        ImageView icon = iconView();
        Addons.loadIcon(r.iconUrl, icon);

        ImageView plus = Ui.iconButton(this, R.drawable.ic_add, 44, Ui.ACCENT,
                v -> Addons.install(r.xpiUrl));

        // Counts from 10000 up are shown in units of 萬 with no decimals. Example: 123456 becomes
        // 12.3456, shown as "12 萬"; 9999 stays "9999".
        String users = r.users >= 10000 ? String.format(Locale.US, "%.0f 萬", r.users / 10000.0)
                : String.valueOf(r.users);
        String sub = String.format(Locale.US, "★ %.1f　·　%s 位使用者", r.rating, users)
                + (TextUtils.isEmpty(r.summary) ? "" : "\n" + r.summary);
        LinearLayout row = Ui.listRow(this, icon, r.name, sub, plus);
        // 摘要最多顯示三行。
        LinearLayout text = (LinearLayout) row.getChildAt(1);
        // This assumes Ui.listRow puts the text column at child 1 and the subtitle at its child 1.
        // It applies only when a subtitle view exists.
        if (text.getChildCount() > 1) {
            TextView summary = (TextView) text.getChildAt(1);
            summary.setSingleLine(false);
            summary.setMaxLines(3);
            summary.setEllipsize(TextUtils.TruncateAt.END);
        }
        row.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(r.amoUrl)) openUrl(r.amoUrl, true);
        });
        return row;
    }
}
