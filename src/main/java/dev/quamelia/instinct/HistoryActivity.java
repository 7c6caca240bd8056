/*
 * Lists the Store's history newest first. A tap opens a visit in the current tab, a long press
 * offers a new tab or copying the address, and the trailing button removes one visit. The top row
 * clears the visits of a chosen time range. Each change is written to the Store and
 * followed by a full render.
 */
package dev.quamelia.instinct;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/** 歷史紀錄，新的在上。 */
public class HistoryActivity extends PageActivity {

    Store store;

    @Override String pageTitle() { return "歷史紀錄"; }

    @Override void render() {
        if (store == null) store = Store.get(this);
        list.removeAllViews();
        if (store.history.isEmpty()) {
            list.addView(Ui.emptyText(this, "還沒有瀏覽紀錄"));
            return;
        }
        TextView clear = Ui.text(this, "清除瀏覽紀錄…", 15, Ui.DANGER);
        clear.setPadding(dp(16), dp(18), dp(16), dp(18));
        clear.setBackground(Ui.ripple(0, 0));
        clear.setOnClickListener(v -> clearRange());
        list.addView(clear);
        // A copy is walked, because removing a visit re-renders while the rows are being built.
        for (Store.Visit v : new ArrayList<>(store.history)) {
            String title = TextUtils.isEmpty(v.title) ? Ui.host(v.url) : v.title;
            ImageView del = Ui.iconButton(this, R.drawable.ic_delete, 44, Ui.TEXT2,
                    x -> { store.removeVisit(v); render(); });
            View row = Ui.listRow(this, Ui.letterTile(this, title, v.url, 36), title, v.url, del);
            row.setOnClickListener(x -> openUrl(v.url, false));
            row.setOnLongClickListener(x -> {
                Ui.dialog(this).setTitle(title)
                        .setItems(new String[]{"在新分頁開啟", "複製網址"}, (d, w) -> {
                            if (w == 0) openUrl(v.url, true); else Ui.copy(this, v.url);
                        }).show();
                return true;
            });
            list.addView(row);
        }
    }

    /** 依時間範圍清除：最近一小時、今天、最近 7 天或全部（since=0）。 */
    void clearRange() {
        Ui.dialog(this).setTitle("清除瀏覽紀錄")
                .setItems(new String[]{"最近一小時", "今天", "最近 7 天", "全部"}, (d, w) -> {
                    long now = System.currentTimeMillis();
                    Calendar today = Calendar.getInstance();
                    today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
                    long since = w == 0 ? now - 3600000L : w == 1 ? today.getTimeInMillis()
                            : w == 2 ? now - 7 * 86400000L : 0;
                    store.clearHistory(since);
                    render();
                }).setNegativeButton("取消", null).show();
    }
}
