/*
 * Shared form dialogs for editing a bookmark and adding or editing a shortcut. Both build a padded
 * vertical form and normalise the URL with fixUrl. They attach the save handler after the dialog
 * is shown, so a missing URL keeps the dialog open with an error. After a successful change they
 * dismiss and run the optional onChange callback.
 */
package dev.quamelia.instinct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** 共用的輸入對話框：編輯書籤與捷徑。 */
final class Dialogs {
    private Dialogs() {}

    /**
     * A vertical container with side padding and no bottom padding, used as the content of the
     * dialogs.
     */
    static LinearLayout form(Activity ctx) {
        LinearLayout v = new LinearLayout(ctx);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 4), Ui.dp(ctx, 20), 0);
        return v;
    }

    /** 沒寫 scheme 就補 https://。 */
    static String fixUrl(String raw) {
        String u = raw.trim();
        return u.isEmpty() || u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d+(/.*)?$).*") ? u : "https://" + u;
    }

    /** 編輯書籤：名稱／網址／資料夾都能改。onChange 在任何改動後呼叫。 */
    static void editBookmark(Activity ctx, Store.Bookmark b, Runnable onChange) {
        Store store = Store.get(ctx);
        LinearLayout form = Dialogs.form(ctx);
        form.addView(Ui.label(ctx, "名稱"));
        EditText etTitle = Ui.field(ctx, "名稱", b.title);
        form.addView(etTitle);
        form.addView(Ui.label(ctx, "網址"));
        EditText etUrl = Ui.field(ctx, "網址", b.url);
        etUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(etUrl);
        form.addView(Ui.label(ctx, "資料夾"));
        RadioGroup rgFolder = new RadioGroup(ctx);
        for (String folder : new String[]{Store.TOOLBAR, Store.OTHER}) {
            RadioButton rb = new RadioButton(ctx);
            rb.setId(View.generateViewId());
            rb.setText(Store.folderName(folder));
            rb.setTextColor(Ui.TEXT);
            rb.setTextSize(16);
            rb.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
            rb.setTag(folder);
            rb.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8));
            rgFolder.addView(rb);
            if (folder.equals(b.folder)) rb.setChecked(true);
        }
        form.addView(rgFolder);

        // The buttons get null listeners here and real ones in the show listener. Handlers set
        // after showing replace the default that always closes the dialog, so validation can keep
        // it open.
        AlertDialog dlg = Ui.dialog(ctx)
                .setTitle("編輯書籤")
                .setView(form)
                .setPositiveButton("儲存", null)
                .setNegativeButton("取消", null)
                .setNeutralButton("刪除", null)
                .create();
        dlg.setOnShowListener(d -> {
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Ui.DANGER);
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String url = Dialogs.fixUrl(etUrl.getText().toString());
                if (url.isEmpty()) { etUrl.setError("請輸入網址"); return; }
                // If no radio button is checked, the bookmark keeps its current folder.
                View checked = rgFolder.findViewById(rgFolder.getCheckedRadioButtonId());
                String folder = checked != null ? (String) checked.getTag() : b.folder;
                store.updateBookmark(b, etTitle.getText().toString().trim(), url, folder);
                dlg.dismiss(); if (onChange != null) onChange.run();
            });
            // Delete asks for confirmation in a second dialog; on confirm it also dismisses this
            // editor before onChange runs.
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                    Ui.dialog(ctx).setMessage("要刪除「" + b.title + "」嗎？")
                            .setPositiveButton("刪除", (dd, w) -> { store.removeBookmark(b); dlg.dismiss(); if (onChange != null) onChange.run(); })
                            .setNegativeButton("取消", null).show());
        });
        dlg.show();
    }

    /** 新增（s == null）或編輯快捷方式。 */
    static void editShortcut(Activity ctx, Store.Shortcut s, Runnable onChange) {
        Store store = Store.get(ctx);
        LinearLayout form = form(ctx);
        form.addView(Ui.label(ctx, "名稱"));
        EditText etTitle = Ui.field(ctx, "名稱", s != null ? s.title : "");
        form.addView(etTitle);
        form.addView(Ui.label(ctx, "網址"));
        EditText etUrl = Ui.field(ctx, "例如 site.example", s != null ? s.url : "");
        etUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(etUrl);
        AlertDialog dlg = Ui.dialog(ctx)
                .setTitle(s == null ? "新增捷徑" : "編輯捷徑")
                .setView(form)
                .setPositiveButton("儲存", null)
                .setNegativeButton("取消", null)
                .create();
        // Saving rejects an empty URL. A blank title falls back to the URL's host. With s null a
        // new Shortcut is appended; otherwise s is edited in place. saveShortcuts runs on both
        // paths.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String url = fixUrl(etUrl.getText().toString());
            if (url.isEmpty()) { etUrl.setError("請輸入網址"); return; }
            String title = etTitle.getText().toString().trim();
            if (TextUtils.isEmpty(title)) title = Ui.host(url);
            if (s == null) store.shortcuts.add(new Store.Shortcut(title, url));
            else { s.title = title; s.url = url; }
            store.saveShortcuts();
            dlg.dismiss(); if (onChange != null) onChange.run();
        }));
        dlg.show();
    }
}
