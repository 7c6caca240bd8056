/*
 * Static hub for add-ons, shared by MainActivity and the settings and add-ons pages. It keeps the
 * runtime's installed extensions and each one's toolbar action, fires listeners after every
 * refresh, and hands popups and add-on tabs to the Host that the live MainActivity sets. The
 * recommended list is read from the add-ons service whose address Prefs holds.
 */
package dev.quamelia.instinct;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.Image;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;

/** 附加元件：已安裝清單、工具列動作、彈出面板與推薦清單。 */
final class Addons {
    private Addons() {}

    /** 附加元件要開彈出面板或分頁時，交給畫面上的 MainActivity。 */
    interface Host {
        GeckoResult<GeckoSession> openPopup(WebExtension ext, WebExtension.Action a);
        GeckoSession newTabForAddon(String url, boolean active);
        void openInNewTab(String url);
    }

    /** 推薦清單的一筆。 */
    static final class Listing {
        String guid, name, iconUrl, xpiUrl, summary, amoUrl; long users; double rating;
    }

    /** recs is null exactly when error is set. */
    interface OnRecommended { void done(List<Listing> recs, String error); }

    static Application app;
    static GeckoRuntime runtime;
    static Host host;
    static final List<WebExtension> installed = new ArrayList<>();
    static final List<Runnable> listeners = new ArrayList<>();
    /** Add-on id → its toolbar action, in the order the actions were reported. */
    static final Map<String, WebExtension.Action> actions = new LinkedHashMap<>();

    static final String RECOMMENDED_PATH = "/api/v5/addons/search/"
            + "?promoted=recommended&type=extension&app=android&sort=users&lang=zh-TW";

    /** 權限名稱 → 說明；沒列出的權限不需要告訴使用者。 */
    static final Map<String, String> PERM_TEXT = new HashMap<>();
    static {
        PERM_TEXT.put("tabs", "存取瀏覽器分頁");
        PERM_TEXT.put("history", "存取瀏覽紀錄");
        PERM_TEXT.put("bookmarks", "讀取與修改書籤");
        PERM_TEXT.put("downloads", "下載檔案，並讀取、修改下載紀錄");
        PERM_TEXT.put("notifications", "顯示通知");
        PERM_TEXT.put("geolocation", "存取你的位置");
        PERM_TEXT.put("clipboardRead", "讀取剪貼簿");
        PERM_TEXT.put("clipboardWrite", "寫入剪貼簿");
        PERM_TEXT.put("browsingData", "清除瀏覽紀錄、Cookie 和相關資料");
        PERM_TEXT.put("privacy", "讀取與修改隱私設定");
        PERM_TEXT.put("webNavigation", "存取瀏覽中的網頁活動");
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /**
     * Runs on every MainActivity create; the controller is wired once per runtime. Installs that
     * reach the engine were started by the user (a link or the + button), so its prompt allows
     * them.
     */
    static void init(Application a, GeckoRuntime rt) {
        app = a;
        if (runtime == rt) return;
        runtime = rt;
        rt.getWebExtensionController().setPromptDelegate(new WebExtensionController.PromptDelegate() {
            @Override public GeckoResult<AllowOrDeny> onInstallPrompt(WebExtension ext) {
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
        });
        refresh();
    }

    static final WebExtension.ActionDelegate actionDelegate = new WebExtension.ActionDelegate() {
        @Override public void onBrowserAction(WebExtension ext, GeckoSession s, WebExtension.Action a) {
            actions.put(ext.id, a);
        }
        @Override public GeckoResult<GeckoSession> onTogglePopup(WebExtension ext, WebExtension.Action a) {
            return host == null ? null : host.openPopup(ext, a);
        }
    };

    static final WebExtension.TabDelegate tabDelegate = new WebExtension.TabDelegate() {
        @Override public GeckoResult<GeckoSession> onNewTab(WebExtension ext, WebExtension.CreateTabDetails d) {
            if (host == null) return null;
            return GeckoResult.fromValue(host.newTabForAddon(d.url, d.active == null || d.active));
        }
        @Override public void onOpenOptionsPage(WebExtension ext) {
            if (host != null && ext.metaData != null && !TextUtils.isEmpty(ext.metaData.optionsPageUrl))
                post(() -> host.openInNewTab(ext.metaData.optionsPageUrl));
        }
    };

    /** 重新讀取已安裝清單，接上各附加元件的委派，然後通知監聽者。 */
    static void refresh() {
        if (runtime == null) return;
        runtime.getWebExtensionController().list().accept(list -> post(() -> {
            installed.clear();
            if (list != null) installed.addAll(list);
            List<String> ids = new ArrayList<>();
            for (WebExtension ext : installed) ids.add(ext.id);
            // Actions of removed add-ons go; the others are reported again by setActionDelegate.
            actions.keySet().retainAll(ids);
            for (WebExtension ext : installed) {
                ext.setActionDelegate(actionDelegate);
                ext.setTabDelegate(tabDelegate);
            }
            for (Runnable r : new ArrayList<>(listeners)) r.run();
        }), e -> {});
    }

    static WebExtension byId(String id) {
        for (WebExtension ext : installed) if (ext.id.equals(id)) return ext;
        return null;
    }

    static boolean enabled(WebExtension ext) { return ext.metaData != null && ext.metaData.enabled; }

    static String name(WebExtension ext) {
        return ext.metaData != null && !TextUtils.isEmpty(ext.metaData.name) ? ext.metaData.name : ext.id;
    }

    /** 權限與網站存取，轉成給使用者看的句子。 */
    static List<String> describe(String[] permissions, String[] origins) {
        List<String> out = new ArrayList<>();
        if (permissions != null) for (String p : permissions) {
            String d = PERM_TEXT.get(p);
            if (d != null && !out.contains(d)) out.add(d);
        }
        if (origins != null) for (String o : origins) {
            String d = o.equals("<all_urls>") || o.matches("^[a-z*]+://\\*/.*")
                    ? "存取所有網站的資料" : "存取 " + o + " 的資料";
            if (!out.contains(d)) out.add(d);
        }
        return out;
    }

    static boolean isXpi(String url) {
        if (url == null) return false;
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".xpi");
    }

    /** 安裝附加元件套件；成功或失敗都告訴使用者。 */
    static void install(String url) {
        if (runtime == null) return;
        post(() -> Ui.toast(app, "正在安裝附加元件…"));
        runtime.getWebExtensionController().install(url).accept(
                ext -> post(() -> { Ui.toast(app, "已安裝「" + name(ext) + "」"); refresh(); }),
                e -> post(() -> Ui.toast(app, "無法安裝附加元件：" + e.getMessage())));
    }

    static void loadIcon(Image icon, ImageView view, int px) {
        if (icon == null) return;
        icon.getBitmap(px).accept(bm -> { if (bm != null) post(() -> show(view, bm)); }, e -> {});
    }

    static void loadIcon(String url, ImageView view) {
        if (TextUtils.isEmpty(url)) return;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bm = BitmapFactory.decodeStream(in);
                if (bm != null) post(() -> show(view, bm));
            } catch (Exception ignored) { }
        }).start();
    }

    static void show(ImageView view, Bitmap bm) {
        view.setImageTintList(null);
        view.setImageBitmap(bm);
    }

    /** 從附加元件服務讀取推薦清單，在主執行緒回報。 */
    static void loadRecommended(OnRecommended cb) {
        String server = new Prefs(app).addonsServer();
        new Thread(() -> {
            try (InputStream in = new URL(server + RECOMMENDED_PATH).openStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                JSONArray results = new JSONObject(buf.toString("UTF-8")).getJSONArray("results");
                List<Listing> recs = new ArrayList<>();
                for (int i = 0; i < results.length(); i++) {
                    JSONObject o = results.getJSONObject(i);
                    Listing l = new Listing();
                    l.guid = o.getString("guid");
                    l.name = text(o.opt("name"));
                    l.summary = text(o.opt("summary"));
                    l.iconUrl = o.optString("icon_url");
                    l.amoUrl = o.optString("url");
                    l.users = o.optLong("average_daily_users");
                    JSONObject ratings = o.optJSONObject("ratings");
                    l.rating = ratings == null ? 0 : ratings.optDouble("average", 0);
                    JSONObject ver = o.optJSONObject("current_version");
                    JSONObject file = ver == null ? null : ver.optJSONObject("file");
                    l.xpiUrl = file == null ? null : file.optString("url");
                    recs.add(l);
                }
                post(() -> cb.done(recs, null));
            } catch (Exception e) {
                post(() -> cb.done(null, "無法載入推薦的附加元件"));
            }
        }).start();
    }

    /** A localised field is a string with lang set, or an object of locale → string. */
    static String text(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.has("zh-TW")) return o.optString("zh-TW");
            return o.keys().hasNext() ? o.optString(o.keys().next()) : "";
        }
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }
}
