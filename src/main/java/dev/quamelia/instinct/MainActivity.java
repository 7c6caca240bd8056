/*
 * Runs the browser's main screen: one GeckoView that shows the current tab's page, a home-page
 * overlay stacked above it, and a bottom control panel that holds the tab strip, address field,
 * progress bar, favourites bar and navigation buttons. A find bar can take the panel's place. Tabs
 * sit in an ordered list with one current tab, and only that tab's GeckoSession is attached to the
 * view, so select, newTab and closeTab release one session and attach another, then redraw the
 * strip, address field and overlay. Delegates attached to each session write URL, title, progress,
 * scroll, history, download, prompt, permission and translation events back into that tab's record
 * and into the UI. Non-private tabs are saved to preferences on pause and restored on create. A
 * static runtime and two static one-shot flags outlive any single instance of the activity.
 */
package dev.quamelia.instinct;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.SessionFinder;
import org.mozilla.geckoview.TranslationsController;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebResponse;

public class MainActivity extends Activity {
    /**
     * Intent extra keys read in onActivityResult from pages started with openPage: the URL to
     * open, and whether it goes into a new tab instead of the current one.
     */
    static final String EXTRA_URL="url", EXTRA_NEW_TAB="newTab";
    /**
     * One-shot flags that other code can set while this activity is in the background. onResume
     * clears each flag before acting on it, so the action runs once per request.
     */
    static boolean sPurgeTabHistory, sCloseAllTabs;
    /**
     * Created in onCreate only while it is null, then shared by later instances of the activity
     * because it is static; every tab session and add-on popup session is opened on it.
     */
    static GeckoRuntime sRuntime;

    /** 一個分頁。 */
    static class Tab {
        /**
         * Each tab owns its own GeckoSession. priv is set only when the tab is created, because
         * the session's private mode is fixed by the settings it is built with.
         */
        GeckoSession session; boolean priv;
        /**
         * url holds the full address, while the address field shows only its host. pending holds a
         * restored address that is loaded on the first select(), so restored tabs do not all load
         * at startup.
         */
        String url="", title="新分頁", pending;
        /**
         * home shows the overlay instead of web content; startedHome lets Back return to the
         * overlay after the first page; loaded means the session has content beneath the overlay;
         * canBack and canFwd mirror Gecko's navigation callbacks.
         */
        boolean desktop, home=true, startedHome=true, loaded, canBack, canFwd;
        /**
         * lastY is the previous scroll offset, used to tell scroll direction when hiding the
         * panel. lastUsed is a millisecond timestamp; it is saved in the snapshot and compared
         * with the auto-close window on restore.
         */
        int lastY; long lastUsed=System.currentTimeMillis();
        // 翻譯狀態
        TranslationsController.SessionTranslation.DetectedLanguages lang;
        /**
         * lang is filled from translation state changes and cleared on every location change.
         * translated follows whether a translation pair is requested; it switches the pocket menu
         * label and makes translate() restore the original.
         */
        boolean translated;
    }

    /**
     * prefs supplies settings plus the raw SharedPreferences that hold the tab snapshot; store
     * holds bookmarks, shortcuts and history, and is flushed on pause.
     */
    Prefs prefs; Store store;
    /**
     * List order is the order shown in the tab strip and the tab-list dialog, and the order
     * written to the snapshot.
     */
    final List<Tab> tabs=new ArrayList<>();
    /**
     * It becomes null while closeTab, closeAllTabs or quitAndClear release the attached session
     * and before another tab is selected, so UI code checks it before use.
     */
    Tab cur; // 目前顯示中的分頁；可能暫時為 null

    GeckoView geckoView; ScrollView homeView; LinearLayout homeBox, panel, tabsBox;
    HorizontalScrollView tabsScroll; LinearLayout favBox, findBar;
    EditText urlField, findField; TextView findCount, tabCount; ProgressBar progress;
    ImageView starBtn, lockIcon; View handle, hitArea;
    /**
     * Heights of the status and navigation bars, updated by the insets listener. They pad the
     * panel, find bar, home overlay and pocket sheet so that content clears the system bars.
     */
    FrameLayout root; int topInset, bottomInset;
    /**
     * True while the panel is slid off screen and the small handle shows instead; hidePanel and
     * showPanel check it so they do not animate twice.
     */
    boolean panelHidden;

    int dp(float d){ return Ui.dp(this, d); }

    /**
     * Order matters: the runtime must exist before Addons.init and before any tab session opens,
     * and buildUi must run before tabs are made, because select() and renderTabs() write into the
     * views it creates.
     */
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        prefs=new Prefs(this); store=Store.get(this);
        Ui.edgeToEdge(this);
        // On API 28 and later, page content may extend into the display cutout along the short
        // edges.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
            getWindow().getAttributes().layoutInDisplayCutoutMode=
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // A recreated activity (for example after rotation) finds the runtime already set and
        // reuses it, so runtime settings and notification setup happen once per process.
        if(sRuntime==null){
            sRuntime=GeckoRuntime.create(getApplicationContext(), prefs.buildRuntimeSettings());
            Notifs.init(getApplicationContext(), sRuntime);
        }
        // Add-on setup runs on every create, and the host is reassigned so that add-on popups and
        // new tabs reach the live activity instance.
        Addons.init(getApplication(), sRuntime);
        Addons.host=addonHost;
        setContentView(buildUi());

        // Short-circuit: the snapshot is read only when the restore setting is on, and restored
        // stays false when no saved tab falls inside the auto-close window.
        boolean restored=prefs.restoreTabs() && restoreTabs();
        // A VIEW intent's address opens in a new selected tab, placed after any restored ones.
        // With no address and nothing restored, a blank home tab is made, so the list is not empty
        // after create.
        String ext=intentUrl(getIntent());
        if(ext!=null) newTab(ext, true);
        else if(!restored) newTab(null, true);
        // Gives the launch intent to the notification code as well, so a start from a notification
        // click is handled.
        Notifs.click(getIntent());
        // From API 33 the system back callback goes to handleBack; older versions reach it through
        // onBackPressed.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }
    /**
     * Returns the data string only for ACTION_VIEW intents with data; a launcher MAIN intent, or a
     * VIEW intent without a URI, gives null.
     */
    static String intentUrl(Intent i){
        if(i!=null && Intent.ACTION_VIEW.equals(i.getAction()) && i.getData()!=null)
            return i.getDataString();
        return null;
    }
    @Override protected void onNewIntent(Intent i){
        super.onNewIntent(i);
        String url=intentUrl(i);
        // Unlike the onCreate path, this passes false for privacy, so a link from another app
        // opens in a normal tab even while a private tab is current.
        if(url!=null) newTab(url, true, false);
        Notifs.click(i);
    }
    /**
     * Re-applies state that a settings or bookmarks page may have changed while this activity was
     * paused: the screenshot flag, the favourites bar, the address star and the home overlay.
     */
    @Override protected void onResume(){
        super.onResume();
        if(sPurgeTabHistory){ // 設定清除資料後：清掉每個分頁的上一頁/下一頁紀錄
            sPurgeTabHistory=false;
            // purgeHistory drops each session's back/forward list; the pages loaded at that moment
            // stay.
            for(Tab t:tabs) t.session.purgeHistory();
        }
        // closeAllTabs leaves a single new, non-private home tab.
        if(sCloseAllTabs){ sCloseAllTabs=false; closeAllTabs(); }
        applySecure(); renderFavs(); refreshAddress();
        if(cur!=null && cur.home) renderHome();
    }
    /**
     * Saving on every pause keeps the snapshot current even if the process is later killed in the
     * background.
     */
    @Override protected void onPause(){ super.onPause(); saveTabs(); store.flush(); }
    /** Closes the tabs' sessions, so a recreated activity leaves none open on the static runtime. */
    @Override protected void onDestroy(){ geckoView.releaseSession(); for(Tab t:tabs) t.session.close(); super.onDestroy(); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from openPage (REQ_PAGE) with RESULT_OK and an intent are used; an empty or
        // missing URL extra is ignored.
        if(requestCode==REQ_PAGE && resultCode==RESULT_OK && data!=null){
            String url=data.getStringExtra(EXTRA_URL);
            if(!TextUtils.isEmpty(url)){
                if(data.getBooleanExtra(EXTRA_NEW_TAB, false)) newTab(url, true);
                else load(url);
            }
        }
    }
    static final int REQ_PAGE=1;

    /**
     * Every secondary page shares the same request code, so onActivityResult treats their results
     * alike.
     */
    void openPage(Class<?> cls){ startActivityForResult(new Intent(this, cls), REQ_PAGE); }

    @Override public void onBackPressed(){ handleBack(); }
    /**
     * Back is resolved in priority order: leave the address field, close find, reveal a hidden
     * panel, then tab navigation, and finally send the task to the background. For example, with
     * the panel hidden on a page that has history, the first press shows the panel and the second
     * goes back.
     */
    void handleBack(){
        if(urlField.hasFocus()){ urlField.clearFocus(); hideKb(); return; }
        if(findBar.getVisibility()==View.VISIBLE){ closeFind(); return; }
        if(panelHidden){ showPanel(); return; }
        if(cur==null){ moveTaskToBack(true); return; }
        // The overlay covers a page that was loaded earlier, so Back hides the overlay and shows
        // that page again.
        if(cur.home && cur.loaded){ setHome(cur,false); return; }
        if(!cur.home && cur.canBack){ cur.session.goBack(); return; }
        // The tab began on the home page and has no earlier entry, so Back returns to the overlay
        // instead of leaving the app.
        if(!cur.home && cur.startedHome){ setHome(cur,true); return; }
        moveTaskToBack(true); // 都沒有：退到背景，不關閉
    }

    /* ── UI ── */

    View buildUi(){
        // Children stack in the order they are added: GeckoView at the bottom, then the home
        // overlay, the bottom panel, the find bar, and the handle and its hit area on top.
        root=new FrameLayout(this); root.setBackgroundColor(Ui.BG);
        geckoView=new GeckoView(this);
        root.addView(geckoView, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        homeView=new ScrollView(this); homeView.setBackgroundColor(Ui.BG);
        // Stretches the home content to at least the viewport's height, so short content still
        // fills the screen above the panel.
        homeView.setFillViewport(true);
        homeBox=new LinearLayout(this); homeBox.setOrientation(LinearLayout.VERTICAL);
        homeView.addView(homeBox, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        root.addView(homeView, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Ui.PANEL);
        panel.setPadding(dp(12),dp(8),dp(12),0);
        panel.setClickable(true); // 點面板背景：不穿透到網頁

        tabsScroll=new HorizontalScrollView(this); tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsBox=new LinearLayout(this); tabsBox.setGravity(Gravity.CENTER_VERTICAL);
        tabsScroll.addView(tabsBox);
        // Fixed 44 dp strip; horizontal scrolling lets any number of tab chips fit.
        panel.addView(tabsScroll, new LinearLayout.LayoutParams(MATCH_PARENT,dp(44)));

        // 網址列：書籤星號 + 鎖 + 網址欄 + 重新整理
        LinearLayout omni=new LinearLayout(this); omni.setGravity(Gravity.CENTER_VERTICAL);
        // The address pill holds the star, the lock, the address field (weight 1, taking the space
        // left over) and refresh.
        omni.setBackground(Ui.round(Ui.FIELD, dp(16)));
        omni.setPadding(dp(4),0,dp(4),0);
        starBtn=Ui.iconButton(this, R.drawable.ic_star_border, 44, Ui.TEXT, v->onStar());
        lockIcon=Ui.icon(this, R.drawable.ic_lock, 18, 0, Ui.TEXT2);
        urlField=new EditText(this);
        urlField.setSingleLine(true); urlField.setBackground(null);
        urlField.setTextColor(Ui.TEXT); urlField.setHintTextColor(Ui.TEXT2);
        urlField.setHint("搜尋或輸入網址"); urlField.setTextSize(17);
        urlField.setTypeface(Typeface.DEFAULT_BOLD);
        urlField.setGravity(Gravity.CENTER);
        urlField.setSelectAllOnFocus(true);
        urlField.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        // On focus the field shows the full URL (empty on the home page) selected for replacement
        // and brings a hidden panel back; on blur refreshAddress puts back the host-only display.
        urlField.setOnFocusChangeListener((v,f)->{
            if(f){ urlField.setText(cur==null || cur.home?"":cur.url); urlField.selectAll(); showPanel(); }
            else refreshAddress();
        });
        // Handles both the IME Go action and a hardware Enter. prefs.toUrl turns the typed text
        // into an address; when it returns null the field still loses focus but nothing loads.
        urlField.setOnEditorActionListener((v,id,e)->{
            if(id==EditorInfo.IME_ACTION_GO||(e!=null&&e.getKeyCode()==KeyEvent.KEYCODE_ENTER)){
                String url=prefs.toUrl(urlField.getText().toString());
                urlField.clearFocus(); hideKb(); if(url!=null) load(url);
                return true;
            }
            return false;
        });
        // Refresh does nothing on the home overlay, since the session under it may hold no page.
        ImageView refresh=Ui.iconButton(this, R.drawable.ic_refresh, 44, Ui.TEXT, v->{
            if(cur!=null && !cur.home) cur.session.reload();
        });
        omni.addView(starBtn); omni.addView(lockIcon);
        omni.addView(urlField, new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
        omni.addView(refresh);
        LinearLayout.LayoutParams olp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52));
        olp.topMargin=dp(4);
        panel.addView(omni, olp);

        // Max 100 matches Gecko's percentage progress. INVISIBLE rather than GONE keeps the bar's
        // 3 dp, so the panel height does not shift when loading starts or stops.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x00000000));
        progress.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(3));
        plp.setMargins(dp(14),dp(2),dp(14),0);
        panel.addView(progress, plp);

        // 水平書籤列（我的最愛）：沒有書籤時顯示提示
        HorizontalScrollView favScroll=new HorizontalScrollView(this);
        favScroll.setHorizontalScrollBarEnabled(false);
        favBox=new LinearLayout(this); favBox.setGravity(Gravity.CENTER_VERTICAL);
        // Wrap-content width lets the favourites row grow past the screen and scroll.
        favScroll.addView(favBox, new FrameLayout.LayoutParams(WRAP_CONTENT,MATCH_PARENT));
        panel.addView(favScroll, new LinearLayout.LayoutParams(MATCH_PARENT,dp(40)));

        // 控制列：返回、新分頁、首頁、書籤、分頁數、口袋
        LinearLayout nav=new LinearLayout(this); nav.setGravity(Gravity.CENTER_VERTICAL);
        // A tap runs the same chain as the system Back; a long press goes forward, but only on a
        // web page that has a forward entry.
        ImageView back=Ui.iconButton(this, R.drawable.ic_back, 48, Ui.TEXT, v->handleBack());
        back.setOnLongClickListener(k->{ // 長按返回：前進
            if(cur!=null && !cur.home && cur.canFwd) cur.session.goForward();
            return true;
        });
        ImageView add=Ui.iconButton(this, R.drawable.ic_add_circle, 48, Ui.TEXT, v->newTab(null, true));
        ImageView home=Ui.iconButton(this, R.drawable.ic_home, 48, Ui.TEXT, v->goHome());
        ImageView book=Ui.iconButton(this, R.drawable.ic_bookmarks, 48, Ui.TEXT,
            v->openPage(BookmarksActivity.class));
        tabCount=new TextView(this); tabCount.setTextColor(Ui.TEXT);
        tabCount.setTextSize(13); tabCount.setTypeface(Typeface.DEFAULT_BOLD);
        tabCount.setGravity(Gravity.CENTER);
        // The tab count sits in a rounded 24 dp outlined box; tapping the surrounding frame opens
        // the tab-list dialog.
        GradientDrawable tcb=new GradientDrawable(); tcb.setCornerRadius(dp(5));
        tcb.setStroke(dp(2), Ui.TEXT); tabCount.setBackground(tcb);
        FrameLayout tcBox=new FrameLayout(this);
        tcBox.addView(tabCount, new FrameLayout.LayoutParams(dp(24),dp(24),Gravity.CENTER));
        tcBox.setBackground(Ui.ripple(0,dp(24)));
        tcBox.setOnClickListener(v->showTabList());
        ImageView more=Ui.iconButton(this, R.drawable.ic_more, 48, Ui.TEXT, v->showPocket());
        View[] btns={back,add,home,book,tcBox,more};
        // Zero width with weight 1 splits the row evenly across the six controls.
        for(View b:btns) nav.addView(b, new LinearLayout.LayoutParams(0,dp(52),1));
        panel.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT,dp(56)));
        root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));
        // Compares the new height (bottom minus top) with the old one, so the home padding is
        // recomputed only when the panel really grows or shrinks, for example on the first layout
        // when its height goes from 0 to its measured size.
        panel.addOnLayoutChangeListener((v,l,t,r,bo,ol,ot,or,ob)->{
            if(bo-t!=ob-ot) updateHomePadding(); // 面板高度變了：更新首頁下緣留白
        });

        // Adds the find bar after the panel, so it draws above it; it must exist before the insets
        // listener first runs, since that listener pads findBar.
        buildFindBar();

        // 收合時只剩把手，點它叫回面板
        handle=new View(this); handle.setBackground(Ui.round(0xCCB0B0B8, dp(3)));
        // The handle and hit area stay hidden until hidePanel shows them.
        handle.setVisibility(View.GONE);
        FrameLayout.LayoutParams hlp=new FrameLayout.LayoutParams(dp(56),dp(5),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        root.addView(handle, hlp);
        // An invisible 160 x 28 dp touch target placed over the 56 x 5 dp handle, giving a much
        // larger area that calls showPanel.
        hitArea=new View(this);
        FrameLayout.LayoutParams hltp=new FrameLayout.LayoutParams(dp(160),dp(28),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        root.addView(hitArea, hltp);
        hitArea.setOnClickListener(v->showPanel());
        hitArea.setVisibility(View.GONE);

        // The page is pushed below the status bar by a top margin, while the panel, find bar and
        // handle stay over the page and pad themselves above the navigation bar. For example, a 48
        // px bottom inset gives the panel 48 px plus 2 dp of bottom padding.
        root.setOnApplyWindowInsetsListener((v,ins)->{
            int[] st=Ui.bars(ins); // 上、下系統列的高度
            topInset=st[0]; bottomInset=st[1];
            FrameLayout.LayoutParams gp=(FrameLayout.LayoutParams)geckoView.getLayoutParams();
            gp.topMargin=topInset;
            geckoView.requestLayout();
            panel.setPadding(dp(12),dp(8),dp(12),bottomInset+dp(2));
            findBar.setPadding(dp(10),dp(8),dp(6),bottomInset+dp(8));
            hlp.bottomMargin=bottomInset+dp(8); handle.setLayoutParams(hlp);
            hltp.bottomMargin=bottomInset; hitArea.setLayoutParams(hltp);
            updateHomePadding();
            // The insets are returned unconsumed, so child views still receive them.
            return ins;
        });
        return root;
    }

    /** 首頁下緣留出面板的高度（至少是系統導覽列的高度）。 */
    void updateHomePadding(){
        // The panel's height is 0 before its first layout, so the larger of it and the bottom
        // inset is used; the home content therefore always clears at least the navigation bar.
        int h=panel.getHeight();
        homeView.setPadding(0,topInset,0,Math.max(h,bottomInset));
    }

    /* ── 面板顯示狀態 ── */

    void hidePanel(){
        // No-op while already hidden, while the address field is being edited, or while the find
        // bar replaces the panel. The slide distance is the panel's own height, which moves it
        // fully off the bottom.
        if(panelHidden || urlField.hasFocus() || findBar.getVisibility()==View.VISIBLE) return;
        panelHidden=true;
        panel.animate().translationY(panel.getHeight()).setDuration(180).start();
        handle.setVisibility(View.VISIBLE); hitArea.setVisibility(View.VISIBLE);
    }
    void showPanel(){
        // Returns early when already shown, so frequent callers such as the scroll delegate do not
        // restart the animation.
        if(!panelHidden) return;
        panelHidden=false;
        panel.animate().translationY(0).setDuration(180).start();
        handle.setVisibility(View.GONE); hitArea.setVisibility(View.GONE);
    }

    /* ── 鍵盤與微提示 ── */

    void hideKb(){
        // Uses the root's window token, so the keyboard hides whichever field had focus.
        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }
    void showKb(View v){
        v.requestFocus();
        // showSoftInput is posted so it runs after the focus request has taken effect.
        v.post(()->((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(v,0));
    }
    /**
     * Brings the panel back first, so the field being focused is on screen.
     */
    void focusUrl(){ showPanel(); showKb(urlField); }

    void snack(String msg, String action, Runnable run){
        // Picks the snackbar's bottom offset from what covers the bottom edge: the find bar's
        // height, just the inset when the panel is hidden, or else the panel's height.
        int anchor=findBar.getVisibility()==View.VISIBLE?findBar.getHeight():
                   panelHidden?bottomInset:panel.getHeight();
        Ui.snack(root, msg, action, run, anchor);
    }
    /**
     * Posts to the UI thread, so Gecko callbacks on other threads can call it directly.
     */
    void toast(String msg){ runOnUiThread(()->Ui.toast(this, msg)); }

    /* ── 分頁 ── */

    Tab makeTab(boolean priv){
        // Private mode goes into the settings before the session is built, and delegates are
        // attached before open(), so the new session is wired up from its first callback.
        Tab t=new Tab(); t.priv=priv;
        t.session=new GeckoSession(new GeckoSessionSettings.Builder().usePrivateMode(priv).build());
        attachDelegates(t); t.session.open(sRuntime);
        return t;
    }
    Tab newTab(String url, boolean select){
        // A new tab takes the privacy mode of the current one; a non-private tab is made when
        // there is no current tab.
        return newTab(url, select, cur!=null && cur.priv); // 新分頁沿用目前的模式
    }
    Tab newTab(String url, boolean select, boolean priv){
        Tab t=makeTab(priv);
        if(url!=null){ // 有網址才直接載入；沒有就是首頁
            // With an address the tab skips the home overlay: it did not start on home, counts as
            // loaded, and uses the host as its title until Gecko reports the real one.
            t.home=false; t.startedHome=false; t.loaded=true; t.url=url; t.title=Ui.host(url);
            t.session.loadUri(url);
        }
        // Selected tabs go to the end; background tabs go right after the current one. Example:
        // with [A, B, C] and B current, a background tab lands at index 2, giving [A, B, new, C].
        int at=(cur==null||select)?tabs.size():tabs.indexOf(cur)+1; // 背景開分頁 = 插在目前旁邊
        tabs.add(at, t);
        // select() redraws the strip itself; otherwise the strip is redrawn here so the new chip
        // appears.
        if(select) select(t); else renderTabs();
        return t;
    }
    void select(Tab t){
        // Reselecting the current tab skips the session swap but still refreshes the timestamp,
        // pending load and UI below.
        if(cur!=t){
            closeFind(); // 尋找狀態不跟著分頁跑
            if(cur!=null){ // 舊分頁交還 session，標成非作用中
                // The view holds one session at a time, so the old one is released before the new
                // one is set; the add-on side is told which tab lost focus and which gained it.
                geckoView.releaseSession();
                setTabActive(cur, false);
            }
            cur=t; geckoView.setSession(t.session);
            setTabActive(t, true);
        }
        t.lastUsed=System.currentTimeMillis();
        applySecure();
        // A restored tab's deferred address is loaded on its first selection and then cleared, so
        // later selections do not reload it.
        if(t.pending!=null){ String p=t.pending; t.pending=null; t.loaded=true; t.session.loadUri(p); }
        // Hidden because the progress of the previous tab does not apply; the new tab's next page
        // start shows the bar again.
        progress.setVisibility(View.INVISIBLE);
        showPanel(); renderTabs(); refreshAddress(); updateHomeVisibility();
    }
    void closeTab(Tab t){
        // The index is read before removal, so the neighbour that slides into that slot can be
        // selected.
        int at=tabs.indexOf(t); boolean was=(t==cur);
        // The session must leave the view before close(); cur is nulled so select() below does not
        // try to release it again.
        if(was){ closeFind(); geckoView.releaseSession(); cur=null; }
        t.session.close(); tabs.remove(t);
        // Closing the last tab makes a new home tab, so closeTab leaves at least one tab. Example:
        // closing the current tab at index 2 of three leaves two tabs, and min(2, 1) selects index
        // 1, the new last tab.
        if(tabs.isEmpty()) newTab(null,true);
        else if(was) select(tabs.get(Math.min(at,tabs.size()-1)));
        else renderTabs();
    }
    void closeAllTabs(){
        // Same teardown as closeTab for the current tab, then every session is closed and the list
        // restarts with one non-private home tab.
        if(cur!=null){ closeFind(); geckoView.releaseSession(); cur=null; }
        for(Tab t:tabs) t.session.close();
        tabs.clear(); newTab(null,true,false);
    }
    /** 告訴附加元件這個分頁是否為作用中。 */
    void setTabActive(Tab t, boolean a){
        // Only open sessions are reported; a failure to report is dropped, since the tab switch
        // does not depend on it.
        try{ if(t.session.isOpen()) sRuntime.getWebExtensionController().setTabActive(t.session,a); }
        catch(Exception ignored){}
    }

    void applySecure(){
        // FLAG_SECURE blocks screenshots and screen recording while a private tab is current,
        // unless the setting allows private screenshots; otherwise the flag is cleared.
        if(cur!=null && cur.priv && !prefs.privScreenshots()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    String tabTitle(Tab t){
        // Home tabs are labelled by mode rather than by any stale page title; web tabs fall back
        // to the host when the title is empty.
        if(t.home) return t.priv?"私密分頁":"新分頁";
        return TextUtils.isEmpty(t.title)?Ui.host(t.url):t.title;
    }
    void renderTabs(){
        // Rebuilt from scratch on every call, so each chip's click listeners capture the current
        // list state.
        tabsBox.removeAllViews();
        for(Tab t:tabs){
            LinearLayout chip=new LinearLayout(this); chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(dp(t.priv?8:14),0,dp(2),0);
            // Four chip colours: private or normal, each in a brighter shade for the current tab.
            int c=t.priv?(t==cur?0xFF5A45A0:0xFF3A2D5C):(t==cur?Ui.CHIP_SEL:Ui.CHIP);
            chip.setBackground(Ui.ripple(c, dp(14)));
            if(t.priv) chip.addView(Ui.icon(this, R.drawable.ic_private, 22, 3, t==cur?Ui.TEXT:Ui.TEXT2)); // 私密分頁圖示
            TextView lbl=Ui.oneLine(this, tabTitle(t), 14, t==cur?Ui.TEXT:Ui.TEXT2);
            lbl.setMaxWidth(dp(130));
            ImageView x=Ui.icon(this, R.drawable.ic_tab_close, 32, 8, Ui.TEXT2);
            x.setOnClickListener(v->closeTab(t));
            chip.addView(lbl); chip.addView(x);
            chip.setOnClickListener(v->select(t));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(36));
            lp.rightMargin=dp(8);
            tabsBox.addView(chip, lp);
        }
        // A trailing plus chip follows the tabs; a tap opens a tab in the current mode.
        ImageView plus=Ui.icon(this, R.drawable.ic_add, 36, 7, Ui.TEXT);
        plus.setBackground(Ui.ripple(Ui.CHIP, dp(18)));
        plus.setOnClickListener(v->newTab(null, true));
        plus.setOnLongClickListener(v->{ // 長按 +：開另一種模式的分頁
            newTab(null, true, cur==null || !cur.priv); return true;
        });
        tabsBox.addView(plus, new LinearLayout.LayoutParams(dp(36),dp(36)));
        // The count shown on the nav bar's tab button.
        tabCount.setText(String.valueOf(tabs.size()));
        // Chips are added in list order before the plus button, so a tab's index is also its
        // chip's index; the scroll is posted because chip positions exist only after layout, and
        // it stops 20 dp short so part of the previous chip shows.
        final int idx=tabs.indexOf(cur);
        tabsScroll.post(()->{
            if(idx>=0 && idx<tabsBox.getChildCount())
                tabsScroll.smoothScrollTo(tabsBox.getChildAt(idx).getLeft()-dp(20),0);
        });
    }
    void showTabList(){
        // Marks the current tab with a dot and indents the others by the same width; the item
        // index maps straight back into tabs.
        String[] items=new String[tabs.size()];
        for(int i=0;i<tabs.size();i++)
            items[i]=(tabs.get(i)==cur?"● ":"   ")+tabTitle(tabs.get(i));
        Ui.dialog(this).setTitle("分頁（"+tabs.size()+"）")
            .setItems(items, (d,which)->select(tabs.get(which)))
            .setNegativeButton("關閉目前分頁", (d,w)->{ if(cur!=null) closeTab(cur); })
            .setNeutralButton("關閉所有分頁", (d,w)->closeAllTabs())
            .show();
    }

    /* ── 分頁快照（存在 Prefs）── */

    void saveTabs(){
        JSONArray arr=new JSONArray();
        try{
            for(Tab t:tabs){
                if(t.priv) continue; // 私密分頁不存
                // Home tabs are saved with an empty address; a restored tab not yet selected saves
                // its pending address, so it survives another save and restore.
                String u=t.home?"":(t.pending!=null?t.pending:t.url);
                // Each entry holds u (address), t (title) and a (last-used millis); a JSON error
                // drops the remaining tabs but still writes the array built so far.
                arr.put(new JSONObject().put("u",u==null?"":u).put("t",tabTitle(t)).put("a",t.lastUsed));
            }
        }catch(Exception ignored){}
        // Counts the non-private tabs before the current one, giving its position in the saved
        // array. Example: [P1, A, P2, B] with B current gives 1. With a private tab current, the
        // index lands on the next saved tab.
        int idx=0; for(Tab t:tabs){ if(t==cur) break; if(!t.priv) idx++; }
        // apply() writes asynchronously, so pausing is not held up by disk I/O.
        prefs.raw().edit().putString("tabs", arr.toString()).putInt("tabIndex", idx).apply();
    }
    /** 還原分頁。回傳 false = 沒有還原任何分頁。 */
    boolean restoreTabs(){
        try{
            JSONArray arr=new JSONArray(prefs.raw().getString("tabs","[]"));
            // A window of 0 or less turns expiry off and every saved tab is restored.
            long window=prefs.tabAutoCloseMs(); long now=System.currentTimeMillis();
            for(int i=0;i<arr.length();i++){
                JSONObject o=arr.getJSONObject(i);
                // An entry with no timestamp counts as used now, so it is kept.
                long a=o.optLong("a", now);
                // Example: with a window of 3,600,000 ms, a tab last used 5,000,000 ms ago is
                // skipped, while one used 1,000,000 ms ago is restored.
                if(window>0 && now-a>window) continue; // 閒置過久：不還原
                // Restored tabs are non-private and open their sessions now, but do not load until
                // selected.
                Tab t=makeTab(false); t.lastUsed=a;
                String u=o.optString("u");
                // Setting pending (not calling loadUri) defers the network load until select();
                // the title falls back to the host when none was saved.
                if(!TextUtils.isEmpty(u)){ t.home=false; t.startedHome=false; t.url=u; t.pending=u;
                                           t.title=o.optString("t", Ui.host(u)); }
                tabs.add(t);
            }
            if(tabs.isEmpty()) return false;
            // The saved index is clamped into range because expired entries may have been skipped.
            // Example: an index of 5 with three surviving tabs selects index 2.
            select(tabs.get(Math.min(Math.max(0, prefs.raw().getInt("tabIndex",0)), tabs.size()-1)));
            return true;
        }catch(Exception e){ return false; }
    }

    /* ── 導航 ── */

    void load(String url){
        if(url==null) return;
        // With no current tab the address opens in a new selected tab.
        if(cur==null){ newTab(url,true); return; }
        // Clearing pending stops a deferred restore address from replacing this load on a later
        // select().
        cur.home=false; cur.loaded=true; cur.url=url; cur.pending=null;
        cur.session.loadUri(url); updateHomeVisibility(); refreshAddress(); renderTabs();
    }
    void goHome(){
        String hp=prefs.homepage();
        // A configured homepage is loaded as an ordinary page in the current tab; only with none
        // set does Home show the overlay.
        if(!TextUtils.isEmpty(hp)){ load(hp); return; }
        if(cur==null){ newTab(null,true); return; }
        setHome(cur, true);
    }
    void setHome(Tab t, boolean on){
        t.home=on;
        // A background tab only changes its flag; the UI is redrawn only when the tab is on
        // screen.
        if(t==cur){ closeFind(); updateHomeVisibility(); refreshAddress(); renderTabs(); showPanel(); }
    }
    void updateHomeVisibility(){
        boolean h=(cur!=null && cur.home);
        homeView.setVisibility(h?View.VISIBLE:View.GONE);
        // Rebuilt and scrolled to the top each time it appears, so shortcuts and recent history
        // reflect the store as it is now.
        if(h){ renderHome(); homeView.scrollTo(0,0); }
    }
    void refreshAddress(){
        if(cur==null) return;
        // Left alone while focused, so typing is not overwritten by a page's location change.
        if(!urlField.hasFocus()) urlField.setText(cur.home?"":Ui.host(cur.url));
        // The lock shows only for https addresses on a web page.
        lockIcon.setVisibility(cur.home||cur.url==null||!cur.url.startsWith("https:")
            ?View.GONE:View.VISIBLE);
        // The star is filled when the current URL is already bookmarked; it is dimmed on the home
        // page, where onStar refuses.
        boolean mine=!cur.home && store.findBookmark(cur.url)!=null;
        starBtn.setImageResource(mine?R.drawable.ic_star:R.drawable.ic_star_border);
        starBtn.setImageTintList(ColorStateList.valueOf(mine?Ui.STAR:Ui.TEXT));
        starBtn.setAlpha(cur.home?0.35f:1f);
    }

    /* ── GeckoSession delegates ── */

    void attachDelegates(Tab tab){
        // Each anonymous delegate captures its own Tab, so events from background tabs update that
        // tab's record, and UI changes are guarded by comparing the tab with cur.
        tab.session.setNavigationDelegate(new GeckoSession.NavigationDelegate(){
            @Override public void onLocationChange(GeckoSession s, String url,
                List<GeckoSession.PermissionDelegate.ContentPermission> perms, Boolean canNav){
                // 首頁分頁的 about:blank 不算
                if(url==null || (url.equals("about:blank") && tab.home)) return;
                // A new location resets translation state, since the detected language belongs to
                // the previous page.
                tab.url=url; tab.translated=false; tab.lang=null;
                if(tab==cur) refreshAddress();
            }
            @Override public void onCanGoBack(GeckoSession s, boolean b){ tab.canBack=b; }
            @Override public void onCanGoForward(GeckoSession s, boolean b){ tab.canFwd=b; }
            @Override public GeckoResult<GeckoSession> onNewSession(GeckoSession s, String uri){ // target=_blank
                // Returning null gives Gecko no session for the new window; the address opens in a
                // new selected tab instead, on the UI thread.
                runOnUiThread(()->newTab(uri, true));
                return null;
            }
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession s, LoadRequest req){
                String u=req.uri;
                String scheme=u.contains(":")?u.substring(0,u.indexOf(':')).toLowerCase():"";
                switch(scheme){
                    case "http": case "https":
                        // Add-on package links are passed to the installer and the navigation is
                        // denied.
                        if(Addons.isXpi(u)){ Addons.install(u); return GeckoResult.fromValue(AllowOrDeny.DENY); }
                        // 使用者點擊、跨網域的一般導覽：看看要不要交給 App
                        if(req.target==GeckoSession.NavigationDelegate.TARGET_WINDOW_CURRENT
                                && req.hasUserGesture && !req.isDirectNavigation
                                && !Ui.host(u).equals(Ui.host(req.triggerUri))){
                            // A non-null result means an app may take the link; null falls through
                            // to loading it here.
                            GeckoResult<AllowOrDeny> r=maybeOpenInApp(u);
                            if(r!=null) return r;
                        }
                        return null; // 其餘一律在 Instinct 內開
                    // 瀏覽器內部的網址，放行
                    case "about": case "data": case "blob": case "view-source":
                    case "javascript": case "file": case "resource": case "moz-extension": case "chrome":
                        return null;
                    // Any other scheme, such as mailto:, tel: or intent:, is handed to
                    // openExternal and the page load is denied.
                    default: openExternal(u); return GeckoResult.fromValue(AllowOrDeny.DENY);
                }
            }
        });
        tab.session.setContentDelegate(new GeckoSession.ContentDelegate(){
            @Override public void onTitleChange(GeckoSession s, String title){
                // An empty title falls back to the host; the real title is stored for history and
                // bookmarks only for non-private tabs.
                tab.title=TextUtils.isEmpty(title)?Ui.host(tab.url):title;
                if(!TextUtils.isEmpty(title) && !tab.priv) store.updateTitle(tab.url, title);
                renderTabs();
            }
            @Override public void onExternalResponse(GeckoSession s, WebResponse resp){
                // 檔案下載：交給系統下載管理員
                try{ if(resp.body!=null) resp.body.close(); }catch(Exception ignored){}
                String cd=resp.headers==null?null:resp.headers.get("Content-Disposition");
                String ct=resp.headers==null?null:resp.headers.get("Content-Type");
                // Detected either by the Content-Type header or by the URL itself; such responses
                // go to add-on install instead of a download.
                if((ct!=null && ct.startsWith("application/x-xpinstall")) || Addons.isXpi(resp.uri)){
                    runOnUiThread(()->Addons.install(resp.uri)); // 附加元件套件：走附加元件安裝，不是下載
                    return;
                }
                runOnUiThread(()->download(resp.uri, cd, ct));
            }
            @Override public void onContextMenu(GeckoSession s, int sx, int sy, ContextElement el){
                // Long presses in tabs that are not on screen produce no menu.
                if(tab!=cur) return; // 非顯示中的分頁不彈選單
                runOnUiThread(()->showContextMenu(el));
            }
        });
        tab.session.setHistoryDelegate(new GeckoSession.HistoryDelegate(){
            @Override public GeckoResult<Boolean> onVisited(GeckoSession s, String uri, String last, int flags){
                // 只記頂層造訪；0x38 = 重新導向來源與無法復原的錯誤
                if(!tab.priv && (flags & 1)!=0 && (flags & 0x38)==0){
                    // The current title is passed with the visit only when the visit is for this
                    // tab's address and the title is more than its host; otherwise null is passed
                    // and the store keeps what it has.
                    final String t=uri.equals(tab.url)&&!TextUtils.isEmpty(tab.title)&&!tab.title.equals(Ui.host(uri))?tab.title:null;
                    runOnUiThread(()->store.addVisit(uri,t));
                }
                // Replies true to Gecko for every visit, whether or not it was recorded.
                return GeckoResult.fromValue(true);
            }
        });
        tab.session.setProgressDelegate(new GeckoSession.ProgressDelegate(){
            @Override public void onPageStart(GeckoSession s, String url){
                // Starts at 5 so the bar is visibly non-empty at once, and shows the panel so the
                // progress can be seen.
                if(tab==cur && !tab.home){ progress.setVisibility(View.VISIBLE); progress.setProgress(5); showPanel(); }
            }
            @Override public void onProgressChange(GeckoSession s, int p){ if(tab==cur) progress.setProgress(p); }
            @Override public void onPageStop(GeckoSession s, boolean ok){ if(tab==cur) progress.setVisibility(View.INVISIBLE); }
        });
        tab.session.setScrollDelegate(new GeckoSession.ScrollDelegate(){
            @Override public void onScrollChanged(GeckoSession s, int x, int y){
                if(tab!=cur || tab.home) return;
                // Moves differ in threshold: with density 2, scrolling down more than 12 px while
                // past 160 px hides the panel; scrolling up more than 20 px or reaching the top
                // shows it; smaller moves leave it as is.
                int dy=y-tab.lastY; tab.lastY=y;
                if(dy>dp(6) && y>dp(80)) hidePanel(); else if(dy<-dp(10) || y<=0) showPanel();
            }
        });
        // Web dialogs use Prompts; site permissions use a per-tab SitePerms so it knows whether
        // the tab is private.
        tab.session.setPromptDelegate(new Prompts());
        tab.session.setPermissionDelegate(new SitePerms(tab));
        tab.session.setTranslationsSessionDelegate(new TranslationsController.SessionTranslation.Delegate(){
            @Override public void onOfferTranslate(GeckoSession s){
                // The offer becomes a snackbar only for the tab on screen, and only on a web page.
                if(tab==cur && !tab.home && prefs.translateOffer()) // 開著設定才提議
                    runOnUiThread(()->snack("要把這個頁面翻譯成中文嗎？", "翻譯", MainActivity.this::translate));
            }
            @Override public void onTranslationStateChange(GeckoSession s,
                    TranslationsController.SessionTranslation.TranslationState ts){
                if(ts==null) return;
                // Keeps the last detected languages when an update carries none, since translate()
                // needs them.
                if(ts.detectedLanguages!=null) tab.lang=ts.detectedLanguages;
                tab.translated=ts.requestedTranslationPair!=null;
                // Errors are toasted only for the tab on screen; other tabs record the state
                // silently.
                if(ts.error!=null && tab==cur) toast("翻譯失敗："+ts.error);
            }
        });
    }

    /* ── 外部連結 ── */

    /**
     * 使用者點了別的網站的連結：有對應的 App 時，依設定直接交給它、先問，或不理。
     * 回傳 null = 照常載入；回傳結果 = 由它決定（DENY=交給 App、ALLOW=留在 Instinct）。
     */
    GeckoResult<AllowOrDeny> maybeOpenInApp(String uri){
        // The setting has three values that matter here: "never" loads in place, "always" launches
        // the app at once, and anything else asks first.
        String mode=prefs.openInApp();
        if(mode.equals("never") || (cur!=null && cur.priv)) return null; // 私密分頁不把網址交給外部 App
        ResolveInfo info=nativeAppFor(uri);
        if(info==null) return null;
        // The intent is pinned to the found package, so only that app can take it.
        Intent out=new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(info.activityInfo.packageName);
        if(mode.equals("always")){
            // A failed launch returns null, so the page loads here as usual.
            try{ startActivity(out); return GeckoResult.fromValue(AllowOrDeny.DENY); }
            catch(Exception e){ return null; } // 開不了 App：留在 Instinct
        }
        GeckoResult<AllowOrDeny> r=new GeckoResult<>();
        String appName=String.valueOf(info.loadLabel(getPackageManager()));
        // Marks that the positive button ran; the dismiss listener also fires after it, and
        // without this flag it would complete the result a second time, with ALLOW.
        boolean[] opened={false};
        AlertDialog d=Ui.dialog(this).setTitle("要用「"+appName+"」開啟嗎？")
            .setMessage(Ui.host(uri))
            .setPositiveButton("開啟 App", (x,y)->{
                opened[0]=true;
                try{ startActivity(out); r.complete(AllowOrDeny.DENY); }
                catch(Exception e){ r.complete(AllowOrDeny.ALLOW); } // 開不了 App：留下
            })
            .setNegativeButton("留在 Instinct", null)
            .create();
        // Any dismissal without the open button, including Stay and the back key, keeps the page
        // here.
        d.setOnDismissListener(x->{ if(!opened[0]) r.complete(AllowOrDeny.ALLOW); });
        d.show();
        return r;
    }
    /** 這個網址要有瀏覽器以外的 App 接得住才算數。 */
    ResolveInfo nativeAppFor(String uri){
        PackageManager pm=getPackageManager();
        List<ResolveInfo> all=pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW,
            Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE), 0);
        // No handler at all means no app to offer.
        if(all.isEmpty()) return null;
        java.util.Set<String> browsers=new java.util.HashSet<>();
        // Packages that handle an https address on a reserved domain that cannot resolve are
        // counted as browsers; MATCH_ALL includes handlers that are not enabled by default.
        for(ResolveInfo b:pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://instinct-browser-check.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE), PackageManager.MATCH_ALL))
            browsers.add(b.activityInfo.packageName); // 連不存在的網站都接得住的，就是瀏覽器
        for(ResolveInfo r:all){
            String p=r.activityInfo.packageName;
            // Skips this app and every browser; the first remaining handler is returned.
            if(p.equals(getPackageName()) || browsers.contains(p)) continue;
            return r;
        }
        return null;
    }

    void openExternal(String uri){
        try{
            Intent it;
            // intent: URIs are parsed with Intent.parseUri so their extras, such as a fallback
            // URL, are kept.
            if(uri.startsWith("intent:")) it=Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            else it=new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clears any component and selector from the parsed intent, so the launch goes through
            // normal resolution of the BROWSABLE category instead of a target named inside the
            // URI.
            it.setComponent(null); it.setSelector(null);
            try{ startActivity(it); }
            catch(ActivityNotFoundException e){
                String fb=it.getStringExtra("browser_fallback_url"); // intent: 附帶的網頁後備
                // An http or https fallback URL is loaded in the current tab, on the UI thread.
                if(fb!=null && (fb.startsWith("http:")||fb.startsWith("https:"))) runOnUiThread(()->load(fb));
                else toast("找不到可以開啟這個連結的 App");
            }
        }catch(Exception e){ toast("無法開啟這個連結"); }
    }

    void download(String url, String cd, String ct){
        // Only http and https URLs go to the DownloadManager; other URLs (for example blob: or
        // data:) get a toast instead.
        if(url==null || !(url.startsWith("http:")||url.startsWith("https:"))){
            toast("這個檔案無法直接下載"); return;
        }
        try{
            // The file name is guessed from the URL together with the Content-Disposition and
            // Content-Type headers, when they are present.
            String name=URLUtil.guessFileName(url, cd, ct);
            DownloadManager.Request r=new DownloadManager.Request(Uri.parse(url));
            r.setTitle(name); r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved to the public Downloads folder under the guessed name, with a notification
            // that stays after completion.
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            snack("開始下載：" + name, "查看", this::openDownloads);
        }catch(Exception e){ toast("下載失敗"); }
    }
    void openDownloads(){
        // Opens the system downloads screen; a missing handler gets a toast.
        try{ startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); }
        catch(Exception e){ toast("找不到下載管理員"); }
    }

    /* ── 長按選單 ── */

    void showContextMenu(GeckoSession.ContentDelegate.ContextElement el){
        // Parallel lists: each label and its action share an index, so the dialog's which selects
        // the matching Runnable.
        List<String> opts=new ArrayList<>(); List<Runnable> acts=new ArrayList<>();
        String link=el.linkUri, src=el.srcUri;
        // Media means an image, video or audio element with a source URL.
        boolean media=el.type!=GeckoSession.ContentDelegate.ContextElement.TYPE_NONE && !TextUtils.isEmpty(src);

        // javascript: links get no link actions.
        if(!TextUtils.isEmpty(link) && !link.startsWith("javascript:")){
            opts.add("在新分頁開啟"); acts.add(()->newTab(link,true));
            opts.add("在背景分頁開啟");
            acts.add(()->{
                Tab t=newTab(link,false);
                // The snackbar's switch checks that the tab still exists, since it may have been
                // closed in the meantime.
                snack("已在背景分頁開啟","切換",()->{ if(tabs.contains(t)) select(t); });
            });
            opts.add("複製連結"); acts.add(()->Ui.copy(this, link));
            opts.add("分享連結"); acts.add(()->shareText(link, el.title));
            // On media elements the download entry is offered for the media source instead of the
            // link.
            if(!media){ opts.add("下載連結的檔案"); acts.add(()->download(link,null,null)); }
        }
        if(media){
            // Any media type other than image or video is labelled as audio.
            String kind=el.type==GeckoSession.ContentDelegate.ContextElement.TYPE_IMAGE?"圖片":
                        el.type==GeckoSession.ContentDelegate.ContextElement.TYPE_VIDEO?"影片":"音訊";
            opts.add("在新分頁開啟"+kind); acts.add(()->newTab(src,true));
            opts.add("下載"+kind); acts.add(()->download(src,null,null));
            opts.add("複製"+kind+"網址"); acts.add(()->Ui.copy(this, src));
            opts.add("分享"+kind+"網址"); acts.add(()->shareText(src, null));
        }
        // A plain element with no link and no media shows no menu.
        if(opts.isEmpty()) return;
        // The header prefers the link URL and falls back to the media source, cut to two lines.
        TextView head=Ui.text(this, TextUtils.isEmpty(link)?src:link, 14, Ui.TEXT2);
        head.setMaxLines(2); head.setEllipsize(TextUtils.TruncateAt.END);
        head.setPadding(dp(24),dp(20),dp(24),dp(8));
        Ui.dialog(this).setCustomTitle(head)
            .setItems(opts.toArray(new String[0]), (d,which)->acts.get(which).run())
            .show();
    }
    void shareText(String text, String title){
        Intent it=new Intent(Intent.ACTION_SEND); it.setType("text/plain");
        // The page title is added as the subject only when present.
        if(!TextUtils.isEmpty(title)) it.putExtra(Intent.EXTRA_SUBJECT, title);
        it.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(it, "分享"));
    }

    /* ── 頁內尋找（底部列）── */

    void buildFindBar(){
        findBar=new LinearLayout(this); findBar.setGravity(Gravity.CENTER_VERTICAL);
        findBar.setBackgroundColor(Ui.PANEL);
        // Clickable so taps on the bar's background do not reach the page beneath.
        findBar.setClickable(true);
        findBar.setVisibility(View.GONE);
        findField=Ui.field(this, "在頁面中尋找", "");
        findField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        findField.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence c,int a,int b,int d){}
            public void onTextChanged(CharSequence c,int a,int b,int d){}
            // Each edit searches again from the start with the full text; clearing the field
            // removes the highlights.
            public void afterTextChanged(Editable e){ findRun(e.toString(), 0); }
        });
        // The keyboard's search action steps to the next match.
        findField.setOnEditorActionListener((v,id,e)->{ findStep(false); return true; });
        findCount=Ui.text(this, "", 14, Ui.TEXT2);
        findCount.setPadding(dp(10),0,dp(4),0);
        findBar.addView(findField, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        findBar.addView(findCount);
        findBar.addView(Ui.iconButton(this, R.drawable.ic_up, 44, Ui.TEXT, v->findStep(true)));
        findBar.addView(Ui.iconButton(this, R.drawable.ic_down, 44, Ui.TEXT, v->findStep(false)));
        findBar.addView(Ui.iconButton(this, R.drawable.ic_close, 44, Ui.TEXT, v->closeFind()));
        root.addView(findBar, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));
    }
    void openFind(){
        // Find needs a loaded web page; on the home overlay only a toast is shown.
        if(cur==null || cur.home){ toast("先開啟一個網頁"); return; }
        panel.setVisibility(View.GONE); // 尋找列與面板互斥
        handle.setVisibility(View.GONE); hitArea.setVisibility(View.GONE);
        findBar.setVisibility(View.VISIBLE);
        findCount.setText(""); findField.setText("");
        cur.session.getFinder().setDisplayFlags(5); // 標出全部符合處 + 連結外框
        // The fields are cleared first, so the text watcher sees an empty query and clears any old
        // highlights.
        showKb(findField);
    }
    void findRun(String q, int direction){
        // Ignored when the bar is closed or there is no current tab.
        if(cur==null || findBar.getVisibility()!=View.VISIBLE) return;
        SessionFinder f=cur.session.getFinder();
        // An empty query clears; a null query (from findStep) goes on to find(), which searches
        // again for the previous text.
        if(q!=null && q.isEmpty()){ f.clear(); findCount.setText(""); return; }
        f.find(q, direction).accept(r->runOnUiThread(()->{
            if(r==null) return;
            // Shows position over total, such as "3/12"; no match shows "0/0" in red. Errors are
            // ignored.
            findCount.setText(r.total==0?"0/0":(r.current+"/"+r.total));
            findCount.setTextColor(r.total==0?Ui.DANGER:Ui.TEXT2);
        }), e->{});
    }
    void findStep(boolean backward){
        // Stepping needs text in the field. The flag passed is 1 for backward and 0 for forward,
        // and the keyboard hides so matches stay visible.
        if(findField.getText().length()==0) return;
        hideKb(); findRun(null, backward?1:0);
    }
    void closeFind(){
        // findBar is checked for null as well as for visibility.
        if(findBar==null || findBar.getVisibility()!=View.VISIBLE) return;
        if(cur!=null) cur.session.getFinder().clear();
        findBar.setVisibility(View.GONE); hideKb();
        panel.setVisibility(View.VISIBLE); // 控制列回來
        // The panel comes back shown and with no offset, whatever state hidePanel had left before
        // find opened.
        panel.setTranslationY(0); panelHidden=false;
    }

    /* ── 書籤 ── */

    void onStar(){
        // Home, empty and about: addresses cannot be bookmarked.
        if(cur==null || cur.home || TextUtils.isEmpty(cur.url) || cur.url.startsWith("about:")){
            toast("這個頁面不能加入書籤"); return;
        }
        Store.Bookmark b=store.findBookmark(cur.url);
        if(b!=null){ Dialogs.editBookmark(this, b, this::onBookmarksChanged); return; } // 已是書籤：點星 = 編輯
        // New bookmarks go into the "toolbar" folder, which is the folder the favourites bar
        // shows.
        final Store.Bookmark added=store.addBookmark(cur.title, cur.url, Store.TOOLBAR);
        onBookmarksChanged();
        // The edit action checks that the bookmark still exists, since it may have been removed
        // before the snackbar was tapped.
        snack("已加入我的最愛列", "編輯", ()->{ if(store.bookmarks.contains(added))
            Dialogs.editBookmark(this, added, this::onBookmarksChanged); });
    }
    /**
     * Redraws both places that show bookmark state: the favourites bar and the address star.
     */
    void onBookmarksChanged(){ renderFavs(); refreshAddress(); }

    void renderFavs(){
        favBox.removeAllViews();
        // Only bookmarks in the "toolbar" folder appear, in the order inFolder returns them.
        List<Store.Bookmark> toolbar=store.inFolder(Store.TOOLBAR);
        if(toolbar.isEmpty()){
            TextView hint=Ui.oneLine(this, "按網址列的 ☆ 把網頁加到我的最愛列", 14, 0xFF6E6E76);
            hint.setPadding(dp(6),0,dp(6),0); hint.setGravity(Gravity.CENTER_VERTICAL);
            favBox.addView(hint, new LinearLayout.LayoutParams(WRAP_CONTENT,MATCH_PARENT));
            return;
        }
        for(int i=0;i<toolbar.size();i++){
            Store.Bookmark b=toolbar.get(i);
            TextView t=Ui.oneLine(this, b.title, 15, Ui.TEXT2);
            t.setMaxWidth(dp(150)); t.setGravity(Gravity.CENTER_VERTICAL);
            t.setPadding(dp(8),0,dp(8),0);
            t.setBackground(Ui.ripple(0,dp(8)));
            t.setOnClickListener(v->load(b.url));
            t.setOnLongClickListener(v->{ // 長按：更多動作
                Ui.dialog(this).setTitle(b.title)
                    .setItems(new String[]{"在新分頁開啟","在背景分頁開啟","編輯"}, (d,w)->{
                        if(w==0) newTab(b.url,true);
                        else if(w==1) newTab(b.url,false);
                        else Dialogs.editBookmark(this, b, this::onBookmarksChanged);
                    }).show();
                return true;
            });
            favBox.addView(t, new LinearLayout.LayoutParams(WRAP_CONTENT,MATCH_PARENT));
            // Separators go between entries only, so n bookmarks get n − 1 separators.
            if(i<toolbar.size()-1){
                View sep=new View(this); sep.setBackgroundColor(0xFF4A4A52);
                LinearLayout.LayoutParams splp=new LinearLayout.LayoutParams(dp(1),dp(18));
                splp.setMargins(dp(4),0,dp(4),0);
                favBox.addView(sep, splp);
            }
        }
    }

    /* ── 首頁 ── */

    void renderHome(){
        // Rebuilt from scratch each time, so edits to shortcuts or history appear on the next
        // render.
        homeBox.removeAllViews();
        int p=dp(16);
        homeBox.setPadding(p,dp(36),p,dp(24));
        // Private tabs get a different banner, a privacy note, and no recent-history list.
        boolean priv=(cur!=null && cur.priv);

        // 標題
        TextView banner=Ui.text(this, priv?"私密瀏覽":"Instinct", 30, Ui.TEXT);
        banner.setTypeface(Typeface.DEFAULT_BOLD); banner.setGravity(Gravity.CENTER);
        homeBox.addView(banner, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        if(priv){
            TextView desc=Ui.text(this,
                "關閉所有私密分頁後，Instinct 會清除這些分頁的瀏覽紀錄、Cookie 和網站資料。"
                +"下載的檔案和新增的書籤會保留。私密瀏覽不會讓你在網路上匿名。",
                14, Ui.TEXT2);
            desc.setGravity(Gravity.CENTER); desc.setLineSpacing(0, 1.2f);
            desc.setPadding(dp(8),dp(12),dp(8),0);
            homeBox.addView(desc);
        }

        // 搜尋欄
        LinearLayout pill=new LinearLayout(this); pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(16),0,dp(16),0);
        pill.setBackground(Ui.ripple(Ui.FIELD, dp(26)));
        pill.addView(Ui.icon(this, R.drawable.ic_search, 22, 0, Ui.TEXT2));
        TextView ph=Ui.oneLine(this, "用 "+prefs.engineName()+" 搜尋或輸入網址", 16, Ui.TEXT2);
        ph.setPadding(dp(12),0,0,0);
        pill.addView(ph, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // The pill is not an input; it focuses the real address field in the panel.
        pill.setOnClickListener(v->focusUrl());
        LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52));
        plp.topMargin=dp(22);
        homeBox.addView(pill, plp);

        // 常用網站（長按編輯），圖示用字母磚
        TextView sc=Ui.sectionHeader(this,"常用網站"); sc.setPadding(dp(4),dp(26),0,dp(4));
        homeBox.addView(sc);
        GridLayout grid=new GridLayout(this); grid.setColumnCount(4);
        // Column width is the screen width minus the left and right padding, split four ways.
        // Example: 1080 px at density 3 gives (1080 − 96) / 4 = 246 px.
        int cw=(getResources().getDisplayMetrics().widthPixels - 2*p)/4;
        for(Store.Shortcut sh:store.shortcuts){
            View ic=Ui.letterTile(this, sh.title, sh.url, 52);
            LinearLayout tile=shortcutTile(ic, sh.title, cw);
            tile.setOnClickListener(v->load(sh.url));
            tile.setOnLongClickListener(v->{
                Ui.dialog(this).setTitle(sh.title)
                    .setItems(new String[]{"在新分頁開啟","編輯","刪除"}, (d,w)->{
                        if(w==0) newTab(sh.url,true);
                        else if(w==1) Dialogs.editShortcut(this, sh, this::renderHome);
                        else { store.shortcuts.remove(sh); store.saveShortcuts(); renderHome(); }
                    }).show();
                return true;
            });
            grid.addView(tile);
        }
        // The add tile shows only while fewer than 16 shortcuts exist.
        if(store.shortcuts.size()<Store.SHORTCUT_MAX){ // 新增捷徑
            ImageView plus=Ui.icon(this, R.drawable.ic_add, 52, 14, Ui.TEXT2);
            plus.setBackground(Ui.round(Ui.CHIP, dp(26)));
            LinearLayout tile=shortcutTile(plus, "新增", cw);
            tile.setOnClickListener(v->Dialogs.editShortcut(this, null, this::renderHome));
            grid.addView(tile);
        }
        homeBox.addView(grid);

        // 最近瀏覽
        if(!priv && !store.history.isEmpty()){
            LinearLayout hd=new LinearLayout(this); hd.setGravity(Gravity.CENTER_VERTICAL);
            TextView ht=Ui.sectionHeader(this,"最近瀏覽"); ht.setPadding(dp(4),dp(22),0,dp(6));
            hd.addView(ht, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            TextView all=Ui.text(this,"全部紀錄",14,Ui.ACCENT); all.setPadding(dp(12),dp(22),dp(4),dp(6));
            all.setOnClickListener(v->openPage(HistoryActivity.class));
            hd.addView(all);
            homeBox.addView(hd);
            int n=0;
            for(Store.Visit v:store.history){
                // n is checked before it is incremented, so entries 0 to 5 are added and the
                // seventh ends the loop: at most six rows.
                if(n++>=6) break;
                // A visit with no title shows its host.
                String t=TextUtils.isEmpty(v.title)?Ui.host(v.url):v.title;
                LinearLayout row=Ui.listRow(this, Ui.letterTile(this,t,v.url,36), t, Ui.host(v.url), null);
                row.setPadding(dp(4),dp(8),dp(4),dp(8));
                row.setOnClickListener(x->load(v.url));
                homeBox.addView(row);
            }
        }
    }
    /** 首頁捷徑磚：圖示在上、字在下。 */
    LinearLayout shortcutTile(View icon, String label, int w){
        LinearLayout t=new LinearLayout(this); t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(dp(4),dp(10),dp(4),dp(10));
        t.setBackground(Ui.ripple(0, dp(14)));
        t.addView(icon, new LinearLayout.LayoutParams(dp(52),dp(52)));
        TextView lb=Ui.oneLine(this,label,13,Ui.TEXT); lb.setGravity(Gravity.CENTER);
        lb.setPadding(0,dp(6),0,0);
        t.addView(lb, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // GridLayout params set the tile's width, so four tiles fill a row.
        GridLayout.LayoutParams lp=new GridLayout.LayoutParams();
        lp.width=w; t.setLayoutParams(lp);
        return t;
    }

    /* ── 口袋：更多動作 ── */

    void showPocket(){
        Dialog d=new Dialog(this); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet=new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding adds the navigation bar's height, so the last row clears it.
        sheet.setPadding(dp(20),dp(10),dp(20),dp(28)+bottomInset);
        GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF9C86E8,0xFF7C9BE6,0xFF73CDBE});
        float r=dp(28);
        // Corner radii come in x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the top corners are rounded.
        bg.setCornerRadii(new float[]{r,r,r,r,0,0,0,0});
        sheet.setBackground(bg);
        View drag=new View(this); drag.setBackground(Ui.round(0x88FFFFFF, dp(3)));
        LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(dp(44),dp(5));
        dlp.gravity=Gravity.CENTER_HORIZONTAL; dlp.bottomMargin=dp(16);
        sheet.addView(drag, dlp);
        TextView t=Ui.text(this, "口袋", 26, 0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD); sheet.addView(t);
        TextView sub=Ui.oneLine(this, cur==null||cur.home?"新分頁":Ui.host(cur.url), 15, 0xDDFFFFFF);
        sub.setPadding(0,dp(2),0,dp(18));
        sheet.addView(sub);

        boolean onPage=(cur!=null && !cur.home);
        boolean starred=onPage && store.findBookmark(cur.url)!=null;

        // 動作格
        GridLayout grid=new GridLayout(this); grid.setColumnCount(4);
        // Each entry is {icon resource, label, action}, read back by casting in the loop below.
        List<Object[]> acts=new ArrayList<>();
        acts.add(new Object[]{R.drawable.ic_bookmarks,"書籤",(Runnable)()->openPage(BookmarksActivity.class)});
        acts.add(new Object[]{R.drawable.ic_history,"歷史紀錄",(Runnable)()->openPage(HistoryActivity.class)});
        acts.add(new Object[]{R.drawable.ic_download,"下載",(Runnable)this::openDownloads});
        acts.add(new Object[]{R.drawable.ic_puzzle,"附加元件",(Runnable)()->openPage(AddonsActivity.class)});
        acts.add(new Object[]{R.drawable.ic_find,"頁面中尋找",(Runnable)this::openFind});
        // Labels reflect the current tab's state when the sheet opens; reopening the sheet updates
        // them.
        acts.add(new Object[]{R.drawable.ic_translate, cur!=null&&cur.translated?"顯示原文":"翻譯",(Runnable)this::translate});
        acts.add(new Object[]{R.drawable.ic_desktop, cur!=null&&cur.desktop?"手機版":"桌面版",(Runnable)this::toggleDesktop});
        acts.add(new Object[]{R.drawable.ic_share,"分享",(Runnable)()->{ if(onPage) shareText(cur.url,cur.title); }});
        acts.add(new Object[]{starred?R.drawable.ic_star:R.drawable.ic_star_border,starred?"編輯書籤":"加入書籤",(Runnable)this::onStar});
        acts.add(new Object[]{R.drawable.ic_refresh,"重新整理",(Runnable)()->{ if(onPage) cur.session.reload(); }});
        acts.add(new Object[]{R.drawable.ic_add,"新分頁",(Runnable)()->newTab(null,true,false)});
        acts.add(new Object[]{R.drawable.ic_private,"新私密分頁",(Runnable)()->newTab(null,true,true)});
        acts.add(new Object[]{R.drawable.ic_close,"關閉分頁",(Runnable)()->{ if(cur!=null) closeTab(cur); }});
        acts.add(new Object[]{R.drawable.ic_settings,"設定",(Runnable)()->openPage(SettingsActivity.class)});
        // The exit action appears only when the quit-and-clear setting is on.
        if(prefs.quitClear()) acts.add(new Object[]{R.drawable.ic_exit,"結束",(Runnable)this::quitAndClear});

        // Each cell is a quarter of the screen width minus the sheet's 20 dp side padding on each
        // side.
        int cell=(getResources().getDisplayMetrics().widthPixels - dp(40))/4;
        for(Object[] a:acts){
            LinearLayout cellView=new LinearLayout(this); cellView.setOrientation(LinearLayout.VERTICAL);
            cellView.setGravity(Gravity.CENTER_HORIZONTAL);
            cellView.setPadding(0,dp(6),0,dp(10));
            ImageView io=new ImageView(this);
            io.setImageResource((Integer)a[0]);
            io.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
            io.setPadding(dp(16),dp(16),dp(16),dp(16));
            GradientDrawable ibg=Ui.round(0x33FFFFFF, dp(18));
            ibg.setStroke(dp(1), 0x55FFFFFF);
            io.setBackground(ibg);
            cellView.addView(io, new LinearLayout.LayoutParams(dp(60),dp(60)));
            TextView lb=Ui.oneLine(this, (String)a[1], 14, 0xFFFFFFFF); lb.setGravity(Gravity.CENTER);
            lb.setPadding(0,dp(6),0,0);
            cellView.addView(lb, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
            // The sheet closes before the action runs, so any dialog or page the action opens is
            // not under it.
            cellView.setOnClickListener(v->{ d.dismiss(); ((Runnable)a[2]).run(); });
            GridLayout.LayoutParams clp=new GridLayout.LayoutParams();
            clp.width=cell; grid.addView(cellView, clp);
        }
        sheet.addView(grid);

        // 附加元件的工具列動作
        if(!Addons.actions.isEmpty()){
            TextView exLabel=Ui.text(this, "附加元件", 14, 0xDDFFFFFF);
            exLabel.setPadding(0,dp(8),0,dp(6));
            sheet.addView(exLabel);
            HorizontalScrollView exScroll=new HorizontalScrollView(this);
            exScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout exRow=new LinearLayout(this);
            // Actions are keyed by add-on id; entries whose add-on cannot be found are skipped.
            for(Map.Entry<String, WebExtension.Action> en:Addons.actions.entrySet()){
                WebExtension ext=Addons.byId(en.getKey());
                if(ext==null || !Addons.enabled(ext)) continue; // 停用的附加元件不顯示
                WebExtension.Action a=en.getValue();
                LinearLayout tile=new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL);
                tile.setGravity(Gravity.CENTER_HORIZONTAL);
                tile.setPadding(0,dp(2),0,dp(4));
                ImageView io=new ImageView(this); io.setImageResource(R.drawable.ic_puzzle);
                io.setPadding(dp(12),dp(12),dp(12),dp(12));
                GradientDrawable ibg=Ui.round(0x33FFFFFF, dp(18));
                ibg.setStroke(dp(1), 0x55FFFFFF);
                io.setBackground(ibg);
                // The puzzle icon is a placeholder, which loadIcon may replace with the add-on's
                // own icon.
                Addons.loadIcon(a.icon, io, dp(36));
                // 附加元件的角標
                FrameLayout iconStack=new FrameLayout(this);
                iconStack.addView(io, new FrameLayout.LayoutParams(dp(60),dp(60)));
                // A badge appears only with text; colours fall back to white text on red when the
                // add-on gives none.
                if(!TextUtils.isEmpty(a.badgeText)){
                    TextView badge=Ui.text(this, a.badgeText, 10,
                        a.badgeTextColor!=null?a.badgeTextColor:0xFFFFFFFF);
                    badge.setPadding(dp(4),0,dp(4),0);
                    badge.setBackground(Ui.round(a.badgeBackgroundColor!=null
                        ?a.badgeBackgroundColor:0xFFE5484D, dp(8)));
                    iconStack.addView(badge, new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.END));
                }
                tile.addView(iconStack, new LinearLayout.LayoutParams(dp(60),dp(60)));
                TextView lb=Ui.oneLine(this,
                    TextUtils.isEmpty(a.title)?Addons.name(ext):a.title, 12, 0xFFFFFFFF);
                lb.setGravity(Gravity.CENTER); lb.setPadding(0,dp(6),0,0);
                tile.addView(lb, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
                tile.setOnClickListener(v->{ d.dismiss(); a.click(); });
                exRow.addView(tile, new LinearLayout.LayoutParams(cell,WRAP_CONTENT));
            }
            exScroll.addView(exRow);
            sheet.addView(exScroll);
        }

        d.setContentView(sheet);
        Window w=d.getWindow();
        // A transparent window background lets the rounded gradient show; the sheet spans the
        // width, sits at the bottom, and uses the input-method slide animation.
        if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(MATCH_PARENT,WRAP_CONTENT); w.setGravity(Gravity.BOTTOM);
            w.setDimAmount(0.35f);
            w.getAttributes().windowAnimations=android.R.style.Animation_InputMethod; }
        d.show();
    }

    /** 等分頁的 session 開好才選它；等太久就只重繪分頁列。 */
    void selectWhenOpen(Tab t, int tries){
        if(!tabs.contains(t)) return;
        // Sessions that Gecko opens for add-ons may not be open yet, so selecting waits for
        // isOpen().
        if(t.session.isOpen()){ select(t); return; }
        // Retries up to 40 times at 50 ms intervals, about 2 seconds; after that the tab stays in
        // the strip unselected. A tab removed meanwhile stops the retries.
        if(tries<40) root.postDelayed(()->selectWhenOpen(t,tries+1),50);
        else renderTabs();
    }

    /* ── 附加元件：彈出面板 ── */

    /** 附加元件的彈出面板：從底部彈出一塊 sheet。同時只開一個。 */
    GeckoSession showAddonPopup(WebExtension ext){
        // The popup's private mode follows the current tab; the session is opened at once and
        // returned to the caller.
        GeckoSession popSession=new GeckoSession(new GeckoSessionSettings.Builder()
            .usePrivateMode(cur!=null && cur.priv).build());
        popSession.open(sRuntime);

        Dialog d=new Dialog(this); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet=new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sbg=new GradientDrawable(); sbg.setColor(Ui.PANEL);
        float r=dp(20); sbg.setCornerRadii(new float[]{r,r,r,r,0,0,0,0});
        sheet.setBackground(sbg);

        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(18),dp(4),dp(4),dp(4));
        TextView t=Ui.oneLine(this, Addons.name(ext), 16, Ui.TEXT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(t, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        head.addView(Ui.iconButton(this, R.drawable.ic_close, 44, Ui.TEXT, v->d.dismiss()));
        sheet.addView(head);

        GeckoView gv=new GeckoView(this);
        // The popup's page area is 60% of the screen height.
        int h=(int)(getResources().getDisplayMetrics().heightPixels*0.6f);
        sheet.addView(gv, new LinearLayout.LayoutParams(MATCH_PARENT,h));
        sheet.addView(new View(this), new LinearLayout.LayoutParams(MATCH_PARENT,bottomInset)); // 底部留出導覽列高度

        gv.setSession(popSession);
        popSession.setContentDelegate(new GeckoSession.ContentDelegate(){
            // A page that calls window.close() in the popup dismisses the sheet.
            @Override public void onCloseRequest(GeckoSession s){ runOnUiThread(d::dismiss); }
        });
        popSession.setNavigationDelegate(new GeckoSession.NavigationDelegate(){ // 彈出面板要開新視窗：改開分頁
            @Override public GeckoResult<GeckoSession> onNewSession(GeckoSession s, String uri){
                // A popup asking for a new window closes and opens the address as a new selected
                // tab.
                runOnUiThread(()->{ d.dismiss(); newTab(uri,true); }); return null;
            }
        });
        popSession.setPromptDelegate(new Prompts());

        d.setContentView(sheet);
        Window w=d.getWindow();
        if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(MATCH_PARENT,WRAP_CONTENT); w.setGravity(Gravity.BOTTOM);
            w.setDimAmount(0.35f);
            // ADJUST_RESIZE lets the popup shrink when the keyboard opens, so its inputs stay
            // visible.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
        d.setOnDismissListener(x->{
            // Dismissal releases and closes the popup's session, and clears popupDialog only if it
            // still refers to this dialog.
            gv.releaseSession(); popSession.close();
            if(popupDialog==d) popupDialog=null;
        });
        // Recorded before show(), so openPopup can tell that a popup is open.
        popupDialog=d;
        d.show();
        return popSession;
    }
    /**
     * The single add-on popup now open, or null.
     */
    Dialog popupDialog;

    /** 附加元件要開彈出面板或分頁時的接口。 */
    final Addons.Host addonHost=new Addons.Host(){
        // Works on the UI thread and returns a result completed there: a second click on an action
        // closes the open popup and yields null, otherwise a new popup's session is returned.
        public GeckoResult<GeckoSession> openPopup(WebExtension ext, WebExtension.Action a){
            GeckoResult<GeckoSession> result=new GeckoResult<>();
            runOnUiThread(()->{
                // 彈出面板已開著：再點一次就關掉它
                if(popupDialog != null) {
                    popupDialog.dismiss();
                    result.complete(null);
                } else {
                    result.complete(showAddonPopup(ext));
                }
            });
            return result;
        }
        public GeckoSession newTabForAddon(String url, boolean active){
            // 回傳的 session 由 Gecko 自己開啟，這裡不呼叫 open()
            Tab t=new Tab();
            // The new tab takes the current tab's private mode.
            t.priv=cur!=null && cur.priv;
            t.session=new GeckoSession(new GeckoSessionSettings.Builder().usePrivateMode(t.priv).build());
            attachDelegates(t);
            // The tab goes straight to web content and uses its host as its title until Gecko
            // reports one.
            t.home=false; t.startedHome=false; t.loaded=true;
            t.url=url==null ? "" : url; t.title=Ui.host(t.url);
            // The list is changed on the UI thread; an active tab is selected through
            // selectWhenOpen, since Gecko has not opened the session yet.
            runOnUiThread(()->{
                tabs.add(t);
                if(active) selectWhenOpen(t,0); else renderTabs();
            });
            return t.session;
        }
        public void openInNewTab(String url){ newTab(url, true); }
    };

    /* ── 結束並清除資料 ── */

    void quitAndClear(){
        // types collects the flag bits passed to the runtime's clearData, one group for each
        // category the user chose; 0 means there is nothing to clear in the runtime.
        long types=0;
        if(prefs.quitClears("cookies")) types=503L;
        if(prefs.quitClears("cache"))  types|=6L;
        if(prefs.quitClears("perms"))  types|=0xC0L;
        if(prefs.quitClears("history")){
            // Clears stored history and also each open session's back/forward list.
            store.clearHistory(0);
            for(Tab t:tabs) t.session.purgeHistory(); // 分頁的上一頁/下一頁紀錄也清掉
        }
        // 分頁：全部關閉，存下的分頁也清掉
        if(prefs.quitClears("tabs")){
            if(cur!=null){ closeFind(); geckoView.releaseSession(); cur=null; }
            for(Tab t:tabs) t.session.close();
            tabs.clear();
            // The saved snapshot is reset too, so the next launch does not restore the closed
            // tabs.
            prefs.raw().edit().putString("tabs","[]").putInt("tabIndex",0).apply();
        }
        // Pending store writes go to disk before the task ends.
        store.flush();
        Ui.toast(this, "正在刪除瀏覽資料…");
        // With nothing to clear in the runtime, the task ends at once.
        if(types==0){ finishAndRemoveTask(); return; }
        // The task ends once clearing finishes, or after it fails.
        sRuntime.getStorageController().clearData(types)
            .accept(v->runOnUiThread(this::finishAndRemoveTask),
                    e->runOnUiThread(this::finishAndRemoveTask)); // 刪除失敗也照樣離開
    }

    /* ── 權限詢問 ── */

    GeckoSession.PermissionDelegate.Callback pendingAndroidPerm;

    /**
     * One instance per tab, so the dialogs know whether to offer remembering the choice (not in
     * private tabs).
     */
    class SitePerms implements GeckoSession.PermissionDelegate {
        final Tab tab; SitePerms(Tab t){ tab=t; }

        @Override public void onAndroidPermissionsRequest(GeckoSession s, String[] perms,
                GeckoSession.PermissionDelegate.Callback cb){
            // A null list means no Android permissions are needed, so it is granted.
            if(perms==null){ cb.grant(); return; }
            List<String> need=new ArrayList<>();
            // Only permissions not yet held are requested; when all are already held, Gecko is
            // granted at once.
            for(String p:perms) if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED) need.add(p);
            if(need.isEmpty()){ cb.grant(); return; }
            // A newer request replaces one still waiting, which is rejected so its callback is not
            // left unanswered.
            if(pendingAndroidPerm!=null) pendingAndroidPerm.reject();
            pendingAndroidPerm=cb;
            requestPermissions(need.toArray(new String[0]), REQ_ANDROID_PERM);
        }
        @Override public GeckoResult<Integer> onContentPermissionRequest(GeckoSession s, ContentPermission perm){
            // setKey names the setting that decides the permission; kinds left without one (XR,
            // storage access) go straight to the prompt.
            String what, setKey=null;
            switch(perm.permission){
                case PERMISSION_GEOLOCATION:    setKey="location"; what="存取你的位置"; break;
                case PERMISSION_DESKTOP_NOTIFICATION: setKey="notification"; what="傳送通知給你"; break;
                case PERMISSION_PERSISTENT_STORAGE:   setKey="storage";      what="在你的裝置上永久儲存資料"; break;
                case PERMISSION_XR:             what="使用虛擬實境裝置"; break;
                case PERMISSION_AUTOPLAY_INAUDIBLE: // 無聲自動播放：只有全部封鎖時才擋
                    return GeckoResult.fromValue(prefs.autoplay().equals("blockAll")
                        ?ContentPermission.VALUE_DENY:ContentPermission.VALUE_ALLOW);
                case PERMISSION_AUTOPLAY_AUDIBLE: // 有聲自動播放：只有全部允許時才放
                    return GeckoResult.fromValue(prefs.autoplay().equals("allowAll")
                        ?ContentPermission.VALUE_ALLOW:ContentPermission.VALUE_DENY);
                case PERMISSION_MEDIA_KEY_SYSTEM_ACCESS: setKey="drm"; what="播放受 DRM 保護的內容"; break;
                case PERMISSION_STORAGE_ACCESS:
                    what="在這個網站上使用 "+Ui.host(perm.thirdPartyOrigin)+" 的 Cookie 和網站資料"; break;
                case 9: case 10: // 區域網路裝置存取
                    setKey="localnet"; what="存取你區域網路中的裝置"; break;
                default: return GeckoResult.fromValue(ContentPermission.VALUE_DENY); // 其他權限一律拒絕
            }
            // The setting's value chooses the path: "block" denies and "allow" grants without a
            // dialog, and any other value asks. Example: location set to "block" denies at once.
            String pol = setKey==null ? "ask" : prefs.perm(setKey);
            if(pol.equals("block")) return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
            if(pol.equals("allow")) return GeckoResult.fromValue(ContentPermission.VALUE_ALLOW);
            String title=Ui.host(perm.uri)+" 想要"+what;
            return askPermission(perm, title, "notification".equals(setKey));
        }

        GeckoResult<Integer> askPermission(ContentPermission perm, String title, boolean pushWarn){
            GeckoResult<Integer> result=new GeckoResult<>();
            runOnUiThread(()->{
                // The form holds a "remember" box, checked by default and shown only for
                // non-private tabs.
                LinearLayout box=Dialogs.form(MainActivity.this);
                CheckBox remember=new CheckBox(MainActivity.this);
                remember.setText("記住這個網站的決定");
                remember.setTextColor(Ui.TEXT);
                remember.setChecked(true);
                remember.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
                if(!tab.priv) box.addView(remember);
                // Set by either button, so the dismiss listener, which also runs after a button,
                // does not complete the result again.
                final boolean[] done={false};
                AlertDialog d=Ui.dialog(MainActivity.this)
                    .setTitle(title).setView(box)
                    .setPositiveButton("允許", (x,y)->{
                        done[0]=true;
                        // A remembered choice is stored with the runtime's storage controller,
                        // keyed by the permission object.
                        if(remember.isChecked() && !tab.priv)
                            sRuntime.getStorageController().setPermission(perm,
                                ContentPermission.VALUE_ALLOW);
                        // After notifications are allowed for a site, Android's notification
                        // permission is requested as well when the check says it is needed; that
                        // request uses code 99, which onRequestPermissionsResult does not handle.
                        if(pushWarn && Notifs.needsAndroidPermission(MainActivity.this))
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 99);
                        result.complete(ContentPermission.VALUE_ALLOW);
                    })
                    .setNegativeButton("封鎖", (x,y)->{
                        done[0]=true;
                        if(remember.isChecked() && !tab.priv)
                            sRuntime.getStorageController().setPermission(perm,
                                ContentPermission.VALUE_DENY);
                        result.complete(ContentPermission.VALUE_DENY);
                    })
                    .create();
                // Closing the dialog without choosing counts as a denial.
                d.setOnDismissListener(x->{ if(!done[0]) result.complete(ContentPermission.VALUE_DENY); });
                d.show();
            });
            return result;
        }

        @Override public void onMediaPermissionRequest(GeckoSession s, String uri,
                GeckoSession.PermissionDelegate.MediaSource[] video,
                GeckoSession.PermissionDelegate.MediaSource[] audio,
                GeckoSession.PermissionDelegate.MediaCallback cb){
            boolean hasV=video!=null && video.length>0, hasA=audio!=null && audio.length>0;
            // && binds tighter than ||: reject when video is wanted and the camera is blocked,
            // when audio is wanted and the mic is blocked, or when neither is wanted.
            if(hasV && prefs.perm("camera").equals("block") || hasA && prefs.perm("mic").equals("block")
                    || !hasV && !hasA){
                cb.reject(); return;
            }
            runOnUiThread(()->{
                String what=hasV?(hasA?"相機和麥克風":"相機"):"麥克風";
                // The camera index defaults to 0 and changes only when the user picks from the
                // list.
                int[] pick={0};
                final boolean[] done={false};
                AlertDialog.Builder b=Ui.dialog(MainActivity.this)
                    .setTitle(Ui.host(uri)+" 想要使用你的"+what);
                if(hasV && video.length>1){ // 多鏡頭才需要選：前鏡頭、後鏡頭
                    String[] names=new String[video.length];
                    for(int i=0;i<video.length;i++) names[i]=cameraName(video[i], i);
                    b.setSingleChoiceItems(names, 0, (x,w)->pick[0]=w);
                }
                AlertDialog d=b
                    .setPositiveButton("允許", (x,y)->{
                        done[0]=true;
                        // Grants the chosen camera and the first microphone; a kind that was not
                        // requested gets null.
                        cb.grant(hasV?video[pick[0]]:null, hasA?audio[0]:null);
                    })
                    .setNegativeButton("封鎖", (x,y)->{ done[0]=true; cb.reject(); })
                    .create();
                d.setOnDismissListener(x->{ if(!done[0]) cb.reject(); });
                d.show();
            });
        }
    }
    static String cameraName(GeckoSession.PermissionDelegate.MediaSource src, int i){
        // Examples: "Front camera" gives the front label; "camera 1, facing rear" gives the rear
        // label; an empty name at index 1 gives "相機 2"; any other name is shown as it is.
        String n=src.name==null?"":src.name.toLowerCase();
        if(n.contains("front")) return "前鏡頭";
        if(n.contains("back") || n.contains("rear")) return "後鏡頭";
        return TextUtils.isEmpty(src.name)?("相機 "+(i+1)):src.name;
    }
    static final int REQ_ANDROID_PERM=2;

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results){
        super.onRequestPermissionsResult(req, perms, results);
        if(req==REQ_ANDROID_PERM && pendingAndroidPerm!=null){
            // Granted only when there is at least one result and every result is a grant; an empty
            // result array (a cancelled prompt) rejects.
            boolean ok=results.length>0;
            for(int r:results) ok &= (r==PackageManager.PERMISSION_GRANTED);
            GeckoSession.PermissionDelegate.Callback cb=pendingAndroidPerm;
            pendingAndroidPerm=null;
            if(ok) cb.grant(); else cb.reject();
        }
    }

    /* ── 桌面版（UA 模式 + 視埠模式）── */
    void toggleDesktop(){
        // User-agent and viewport mode change together for this tab only, then the page reloads so
        // the site sees the new user agent.
        if(cur==null || cur.home) return;
        cur.desktop = !cur.desktop;
        GeckoSessionSettings s=cur.session.getSettings();
        s.setUserAgentMode(cur.desktop ? GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
                                       : GeckoSessionSettings.USER_AGENT_MODE_MOBILE);
        s.setViewportMode(cur.desktop ? GeckoSessionSettings.VIEWPORT_MODE_DESKTOP
                                      : GeckoSessionSettings.VIEWPORT_MODE_MOBILE);
        cur.session.reload();
    }

    /* ── 翻譯（未偵測到語言就不翻）── */
    void translate(){
        if(cur==null || cur.home) return;
        // The tab is captured so a late success marks the tab that was translated, even if the
        // user has switched tabs.
        Tab t=cur;
        TranslationsController.SessionTranslation st = t.session.getSessionTranslation();
        if(st==null){ toast("這個版本無法使用翻譯"); return; }
        if(t.translated){ st.restoreOriginalPage(); t.translated=false; return; } // 恢復原文
        // The page language comes from translation state events; until one arrives, translation is
        // refused.
        if(t.lang==null || t.lang.docLangTag==null){
            toast("還沒偵測到這個頁面的語言，請稍後再試"); return;
        }
        // The target is the user's language when Gecko reports one, else "zh-Hant"; equal source
        // and target, compared ignoring case, are refused.
        String from=t.lang.docLangTag, to=t.lang.userLangTag!=null?t.lang.userLangTag:"zh-Hant";
        if(from.equalsIgnoreCase(to)){ toast("這個頁面已經是你的語言"); return; }
        toast("翻譯中…第一次使用需要下載語言模型");
        // Allows the language model to be downloaded as part of the request; on success the tab is
        // marked translated.
        st.translate(from, to, new TranslationsController.SessionTranslation.TranslationOptions.Builder()
                .downloadModel(true).build())
          .accept(v->t.translated=true,
                  e->toast("翻譯失敗："+e.getMessage()));
    }


    /* ── 網頁對話框 ── */

    class Prompts implements GeckoSession.PromptDelegate {
        /**
         * Each handler returns a GeckoResult that is completed later from the dialog's buttons;
         * cancelling a dialog completes it with dismiss().
         */
        @Override public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession s, AlertPrompt p){
            GeckoResult<PromptResponse> r=new GeckoResult<>();
            Ui.dialog(MainActivity.this).setTitle(p.title).setMessage(p.message)
              .setPositiveButton("確定", (d,w)->r.complete(p.dismiss()))
              .setOnCancelListener(d->r.complete(p.dismiss())).show();
            return r;
        }
        @Override public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession s, ButtonPrompt p){
            GeckoResult<PromptResponse> r=new GeckoResult<>();
            // Positive and negative buttons map to the prompt's two button types.
            Ui.dialog(MainActivity.this).setTitle(p.title).setMessage(p.message)
              .setPositiveButton("確定", (d,w)->r.complete(p.confirm(ButtonPrompt.Type.POSITIVE)))
              .setNegativeButton("取消", (d,w)->r.complete(p.confirm(ButtonPrompt.Type.NEGATIVE)))
              .setOnCancelListener(d->r.complete(p.dismiss())).show();
            return r;
        }
        @Override public GeckoResult<PromptResponse> onTextPrompt(GeckoSession s, TextPrompt p){
            GeckoResult<PromptResponse> r=new GeckoResult<>();
            // The field starts with the page's default value; OK returns the text as it is then.
            EditText et=Ui.field(MainActivity.this, "", p.defaultValue);
            LinearLayout box=Dialogs.form(MainActivity.this);
            box.addView(et);
            Ui.dialog(MainActivity.this).setTitle(p.title).setMessage(p.message).setView(box)
              .setPositiveButton("確定", (d,w)->r.complete(p.confirm(et.getText().toString())))
              .setNegativeButton("取消", (d,w)->r.complete(p.dismiss()))
              .setOnCancelListener(d->r.complete(p.dismiss())).show();
            return r;
        }
        @Override public GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession s, BeforeUnloadPrompt p){
            GeckoResult<PromptResponse> r=new GeckoResult<>();
            // A cancel (back or tap outside) answers like Stay, so the page is not left by
            // accident.
            Ui.dialog(MainActivity.this).setMessage("要離開這個頁面嗎？輸入的內容可能不會儲存。")
              .setPositiveButton("離開", (d,w)->r.complete(p.confirm(AllowOrDeny.ALLOW)))
              .setNegativeButton("留下", (d,w)->r.complete(p.confirm(AllowOrDeny.DENY)))
              .setOnCancelListener(d->r.complete(p.confirm(AllowOrDeny.DENY))).show();
            return r;
        }
        @Override public GeckoResult<PromptResponse> onChoicePrompt(GeckoSession s, ChoicePrompt p){
            GeckoResult<PromptResponse> r=new GeckoResult<>();
            List<ChoicePrompt.Choice> flat=new ArrayList<>(); List<String> labels=new ArrayList<>();
            // Nested groups are flattened into one list, with labels indented by depth.
            flatten(p.choices, flat, labels, "");
            String[] arr=labels.toArray(new String[0]);
            AlertDialog.Builder b=Ui.dialog(MainActivity.this);
            if(!TextUtils.isEmpty(p.title)) b.setTitle(p.title);
            if(p.type==ChoicePrompt.Type.MULTIPLE){
                // The checked array starts from each choice's selected flag and follows the user's
                // toggles; OK returns every checked choice.
                boolean[] checked=new boolean[flat.size()];
                for(int i=0;i<flat.size();i++) checked[i]=flat.get(i).selected;
                b.setMultiChoiceItems(arr, checked, (d,which,ok)->checked[which]=ok)
                 .setPositiveButton("確定", (d,w)->{
                     List<ChoicePrompt.Choice> sel=new ArrayList<>();
                     for(int i=0;i<flat.size();i++) if(checked[i]) sel.add(flat.get(i));
                     r.complete(p.confirm(sel.toArray(new ChoicePrompt.Choice[0])));
                 });
            }else{
                // The pre-selected row is the last choice marked selected, or -1 for none.
                int init=-1; for(int i=0;i<flat.size();i++) if(flat.get(i).selected) init=i;
                b.setSingleChoiceItems(arr, init, (d,which)->{
                    ChoicePrompt.Choice c=flat.get(which);
                    // Only enabled, non-separator leaf choices confirm and close; taps on group
                    // headers, separators or disabled rows do nothing.
                    if(!c.disabled && !c.separator && c.items==null){
                        r.complete(p.confirm(c)); d.dismiss();
                    }
                });
            }
            // Both listeners check isComplete, since a confirmed choice also dismisses the dialog
            // and must not be answered a second time.
            b.setOnCancelListener(d->{ if(!p.isComplete()) r.complete(p.dismiss()); });
            b.setOnDismissListener(d->{ if(!p.isComplete()) r.complete(p.dismiss()); });
            b.show();
            return r;
        }
        void flatten(ChoicePrompt.Choice[] list, List<ChoicePrompt.Choice> flat, List<String> labels, String indent){
            // Example: group "Fruit" holding "Apple" becomes "— Fruit —" followed by "    Apple";
            // each nested level adds four spaces, and the group entry is kept in flat, so indexes
            // match the labels.
            if(list==null) return;
            for(ChoicePrompt.Choice c:list){
                if(c.items!=null){ // optgroup：標題 + 縮排
                    flat.add(c); labels.add(indent+"— "+c.label+" —");
                    flatten(c.items, flat, labels, indent+"    ");
                }else{
                    flat.add(c); labels.add(indent+(c.separator?"────────":c.label));
                }
            }
        }
    }
}
