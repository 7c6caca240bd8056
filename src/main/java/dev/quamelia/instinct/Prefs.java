/*
 * Stores the browser's settings in one app-private SharedPreferences file and offers a typed
 * getter and setter with a default for each setting. The parallel ID, label and description arrays
 * list the choices, and the stored values are the IDs. The contentBlocking, colorSchemeValue and
 * trrMode methods turn stored IDs into GeckoView values. buildRuntimeSettings uses them to
 * configure a runtime before it is created, and apply pushes the same values onto a running one;
 * both finish with applyDoh. toUrl turns address-bar text into a loadable URL or a search URL for
 * the selected engine.
 */
package dev.quamelia.instinct;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;

import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

/** 集中管理 Instinct 的所有設定 (存在 SharedPreferences)。 */
final class Prefs {

    // ===== 搜尋引擎 =====
    static final String[] ENGINE_IDS = {"google", "bing", "duckduckgo", "yahoo", "ecosia"};
    /**
     * ENGINE_NAMES and ENGINE_URLS line up by position with ENGINE_IDS, and indexOf on the stored
     * ID picks the matching entry, so any engine must be added or reordered in all three arrays
     * together. Each template holds one %s, which searchUrl replaces with the encoded query.
     */
    static final String[] ENGINE_NAMES = {"Google", "Bing", "DuckDuckGo", "Yahoo奇摩", "Ecosia"};
    static final String[] ENGINE_URLS = {
            "https://www.google.com/search?q=%s",
            "https://www.bing.com/search?q=%s",
            "https://duckduckgo.com/?q=%s",
            "https://tw.search.yahoo.com/search?p=%s",
            "https://www.ecosia.org/search?q=%s"
    };

    // ===== 追蹤防護 =====
    static final String[] ETP_IDS = {"standard", "strict", "off"};
    /**
     * Labels and descriptions line up by position with ETP_IDS, whose values are what etp() stores
     * and contentBlocking() switches on.
     */
    static final String[] ETP_NAMES = {"標準", "嚴格", "關閉"};
    static final String[] ETP_DESC = {
            "網頁正常運作，同時封鎖大部分追蹤器",
            "封鎖更多追蹤器，部分網頁可能無法正常運作",
            "不封鎖追蹤器"
    };

    // ===== 色彩主題 =====
    static final String[] SCHEME_IDS = {"system", "light", "dark"};
    static final String[] SCHEME_NAMES = {"跟隨裝置", "淺色", "深色"};

    // ===== 自動關閉分頁 =====
    static final String[] TABCLOSE_IDS = {"never", "day", "week", "month"};
    /**
     * Each stored ID becomes a duration in tabAutoCloseMs, and "never" gives zero.
     */
    static final String[] TABCLOSE_NAMES = {"手動", "一天後", "一週後", "一個月後"};

    // ===== DNS over HTTPS =====
    static final String[] DOH_IDS = {"default", "increased", "max", "off"};
    static final String[] DOH_NAMES = {"預設保護", "加強保護", "最高保護", "關閉"};
    static final String[] DOH_DESC = {
            "由 Instinct 決定何時使用加密 DNS",
            "優先使用加密 DNS，失敗時改用一般 DNS",
            "只使用加密 DNS，失敗時不連線",
            "使用一般 DNS"
    };

    // ===== DoH 提供者 =====
    static final String[] DOH_PROVIDER_NAMES = {"Cloudflare", "NextDNS", "自訂"};
    /**
     * These line up with DOH_PROVIDER_NAMES. The first URL is what dohUrl() returns when nothing
     * has been stored. The last entry is blank.
     */
    static final String[] DOH_PROVIDER_URLS = {
            "https://mozilla.cloudflare-dns.com/dns-query",
            "https://firefox.dns.nextdns.io/",
            ""
    };

    // ===== 關閉時清除 =====
    static final String[] CLEAR_IDS = {"tabs", "history", "cookies", "cache", "perms"};
    /**
     * Each ID becomes a "quit_" + id boolean key through quitClears.
     */
    static final String[] CLEAR_NAMES = {"開啟的分頁", "瀏覽紀錄", "Cookie 與網站資料（會登出大部分網站）", "快取的圖片和檔案", "網站權限"};

    // ===== 網站權限 =====
    static final String[] PERM_IDS = {"camera", "mic", "location", "notification", "storage", "drm", "localnet"};
    /**
     * Each permission ID becomes a "perm_" + id key, and the value stored under it is one of
     * ASK_IDS.
     */
    static final String[] PERM_NAMES = {"相機", "麥克風", "位置", "通知", "持久儲存空間", "DRM 保護的內容", "區域網路裝置"};
    static final String[] ASK_IDS = {"ask", "block", "allow"};
    static final String[] ASK_NAMES = {"每次詢問", "封鎖", "允許"};

    // ===== 自動播放 =====
    static final String[] AUTOPLAY_IDS = {"blockAudible", "blockAll", "allowAll"};
    static final String[] AUTOPLAY_NAMES = {"只封鎖有聲音的", "封鎖影片和聲音", "允許影片和聲音"};

    // ===== 開啟 App 連結 =====
    static final String[] OPENAPP_IDS = {"ask", "always", "never"};
    static final String[] OPENAPP_NAMES = {"開啟前先詢問", "一律用 App 開啟", "不要用 App 開啟"};

    /**
     * Every setting shares this one store. Setters go through edit().apply(), which updates memory
     * at once and writes to disk in the background, so a getter called right after a setter
     * already sees the new value.
     */
    private final SharedPreferences p;

    Prefs(Context ctx) {
        // Every instance, whatever Context of this app it gets, opens the same private file named
        // "instinct" and so sees the same values.
        p = ctx.getSharedPreferences("instinct", Context.MODE_PRIVATE);
    }

    /**
     * Gives callers the underlying store directly, without the defaults that the typed getters
     * supply.
     */
    SharedPreferences raw() {
        return p;
    }

    // ---- 一般 ----
    String engine() {
        return p.getString("engine", "google");
    }

    void setEngine(String v) {
        p.edit().putString("engine", v).apply();
    }

    String engineName() {
        // A stale or unknown stored ID makes indexOf return 0, so the label falls back to the
        // first engine instead of throwing.
        return ENGINE_NAMES[indexOf(ENGINE_IDS, engine())];
    }

    String homepage() {
        return p.getString("homepage", "");
    }

    void setHomepage(String v) {
        p.edit().putString("homepage", v).apply();
    }

    boolean restoreTabs() {
        return p.getBoolean("restoreTabs", true);
    }

    void setRestoreTabs(boolean v) {
        p.edit().putBoolean("restoreTabs", v).apply();
    }

    // ---- 隱私 ----
    String etp() {
        return p.getString("etp", "standard");
    }

    void setEtp(String v) {
        p.edit().putString("etp", v).apply();
    }

    boolean httpsOnly() {
        return p.getBoolean("httpsOnly", false);
    }

    void setHttpsOnly(boolean v) {
        p.edit().putBoolean("httpsOnly", v).apply();
    }

    String colorScheme() {
        return p.getString("colorScheme", "system");
    }

    void setColorScheme(String v) {
        p.edit().putString("colorScheme", v).apply();
    }

    boolean autoFontSize() {
        // The key is "autoFont", not the method name. Keys must stay unchanged, or values already
        // saved are no longer read.
        return p.getBoolean("autoFont", true);
    }

    void setAutoFontSize(boolean v) {
        p.edit().putBoolean("autoFont", v).apply();
    }

    int fontScale() {
        // The value is a percentage. When automatic sizing is off, it is divided by 100f, so 100
        // gives a factor of 1.0 and 125 gives 1.25.
        return p.getInt("fontScale", 100);
    }

    void setFontScale(int v) {
        p.edit().putInt("fontScale", v).apply();
    }

    boolean translateOffer() {
        return p.getBoolean("translateOffer", true);
    }

    void setTranslateOffer(boolean v) {
        p.edit().putBoolean("translateOffer", v).apply();
    }

    String tabAutoClose() {
        return p.getString("tabAutoClose", "never");
    }

    void setTabAutoClose(String v) {
        p.edit().putString("tabAutoClose", v).apply();
    }

    long tabAutoCloseMs() {
        switch (tabAutoClose()) {
            case "day":
                // The long suffix matters: 30 * 86400000 is 2,592,000,000, which overflows int,
                // while as a long it is exactly 30 days. A week gives 604,800,000. Zero stands for
                // "never" and for any unknown value.
                return 86400000L;
            case "week":
                return 7 * 86400000L;
            case "month":
                return 30 * 86400000L;
            default:
                return 0;
        }
    }

    String doh() {
        return p.getString("doh", "default");
    }

    void setDoh(String v) {
        p.edit().putString("doh", v).apply();
    }

    String dohUrl() {
        return p.getString("dohUrl", DOH_PROVIDER_URLS[0]);
    }

    void setDohUrl(String v) {
        p.edit().putString("dohUrl", v).apply();
    }

    boolean gpc() {
        return p.getBoolean("gpc", false);
    }

    void setGpc(boolean v) {
        p.edit().putBoolean("gpc", v).apply();
    }

    boolean privScreenshots() {
        return p.getBoolean("privScreenshots", false);
    }

    void setPrivScreenshots(boolean v) {
        p.edit().putBoolean("privScreenshots", v).apply();
    }

    boolean quitClear() {
        return p.getBoolean("quitClear", false);
    }

    void setQuitClear(boolean v) {
        p.edit().putBoolean("quitClear", v).apply();
    }

    boolean quitClears(String id) {
        // Each item defaults to true, so every item is ticked until the user unticks it.
        // quitClear() is the separate master switch and is off by default.
        return p.getBoolean("quit_" + id, true);
    }

    void setQuitClears(String id, boolean v) {
        p.edit().putBoolean("quit_" + id, v).apply();
    }

    // ---- 網站權限 ----
    String perm(String id) {
        return p.getString("perm_" + id, "ask");
    }

    void setPerm(String id, String v) {
        p.edit().putString("perm_" + id, v).apply();
    }

    String autoplay() {
        return p.getString("autoplay", "blockAudible");
    }

    void setAutoplay(String v) {
        p.edit().putString("autoplay", v).apply();
    }

    String openInApp() {
        return p.getString("openInApp", "ask");
    }

    void setOpenInApp(String v) {
        p.edit().putString("openInApp", v).apply();
    }

    // ---- 進階 ----
    boolean remoteDebug() {
        return p.getBoolean("remoteDebug", false);
    }

    void setRemoteDebug(boolean v) {
        p.edit().putBoolean("remoteDebug", v).apply();
    }

    boolean forceZoom() {
        return p.getBoolean("forceZoom", false);
    }

    void setForceZoom(boolean v) {
        p.edit().putBoolean("forceZoom", v).apply();
    }

    /** 附加元件服務（推薦清單）的網址。 */
    String addonsServer() {
        return p.getString("addonsServer", "https://addons.mozilla.org");
    }

    // ---- DoH 模式映射 (GeckoView TRR pref) ----
    int trrMode() {
        // Maps the stored DoH ID to the integer mode that applyDoh passes to
        // setTrustedRecursiveResolverMode. "default" and any unrecognised value give 0.
        switch (doh()) {
            case "increased":
                return 2;
            case "max":
                return 3;
            case "off":
                return 5;
            default:
                return 0;
        }
    }

    static int indexOf(String[] arr, String v) {
        // Returns 0 instead of -1 when there is no match, so callers can index the parallel arrays
        // directly and an unknown ID resolves to the first entry. A null v also yields 0, because
        // arr[i].equals(null) is false.
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return 0;
    }

    /** 搜尋網址 */
    String searchUrl(String q) {
        String tpl = ENGINE_URLS[indexOf(ENGINE_IDS, engine())];
        try {
            return tpl.replace("%s", URLEncoder.encode(q, "UTF-8"));
        } catch (Exception e) {
            // If encoding throws, the query is inserted as typed, without encoding.
            return tpl.replace("%s", q);
        }
    }

    /** 將網址列文字轉為可載入 / 搜尋的 URL */
    String toUrl(String s) {
        s = s.trim();
        // Blank input yields null rather than a search for nothing.
        if (s.isEmpty()) return null;
        // Text shaped like scheme: with no spaces is returned unchanged only for the listed
        // schemes. Other scheme-shaped text, including host:port input such as
        // "example.com:8443/x" whose host fits the scheme pattern, falls through to the checks
        // below.
        if (s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !s.contains(" ")) {
            String l = s.toLowerCase();
            if (l.startsWith("http:") || l.startsWith("https:") || l.startsWith("about:") ||
                    l.startsWith("file:") || l.startsWith("data:") || l.startsWith("view-source:")) return s;
        }
        // Any space left in the text makes it a search query.
        if (s.contains(" ")) return searchUrl(s);
        // Text is treated as a host when it has a dot followed by two or more letters, with an
        // optional port and path, or when it is localhost or a dotted four-number address.
        // Anything else, such as the single word "foo", is searched.
        if (s.matches("^[^/]+\\.[a-zA-Z]{2,}(:\\d+)?(/.*)?$") || s.matches("^(localhost|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?(/.*)?$")) {
            return (s.startsWith("localhost") || s.matches("^\\d.*") ? "http://" : "https://") + s;
        }
        return searchUrl(s);
    }

    // ---- 套用至 GeckoRuntime ----
    ContentBlocking.Settings contentBlocking() {
        ContentBlocking.Settings.Builder b = new ContentBlocking.Settings.Builder();
        // Each stored level picks one preset for the four content-blocking values. An unrecognised
        // value falls into the default branch and gets the standard preset.
        switch (etp()) {
            case "strict":
                b.antiTracking(766)
                        .enhancedTrackingProtectionLevel(2)
                        .strictSocialTrackingProtection(true)
                        .cookieBehavior(5);
                break;
            case "off":
                b.antiTracking(0)
                        .enhancedTrackingProtectionLevel(0)
                        .strictSocialTrackingProtection(false)
                        .cookieBehavior(0);
                break;
            case "standard":
            default:
                b.antiTracking(46)
                        .enhancedTrackingProtectionLevel(1)
                        .strictSocialTrackingProtection(false)
                        .cookieBehavior(5);
        }
        return b.build();
    }

    int colorSchemeValue() {
        switch (colorScheme()) {
            case "light":
                return GeckoRuntimeSettings.COLOR_SCHEME_LIGHT;
            case "dark":
                return GeckoRuntimeSettings.COLOR_SCHEME_DARK;
            default:
                return GeckoRuntimeSettings.COLOR_SCHEME_SYSTEM;
        }
    }

    GeckoRuntimeSettings buildRuntimeSettings() {
        // extensionsWebAPIEnabled is set only here, so apply never changes it on a running
        // runtime.
        GeckoRuntimeSettings.Builder b = new GeckoRuntimeSettings.Builder()
                .contentBlocking(contentBlocking())
                .allowInsecureConnections(httpsOnly() ? 2 : 0)
                .preferredColorScheme(colorSchemeValue())
                .translationsOfferPopup(translateOffer())
                .extensionsWebAPIEnabled(true)
                .globalPrivacyControlEnabled(gpc())
                .forceUserScalableEnabled(forceZoom())
                .remoteDebuggingEnabled(remoteDebug());
        if (autoFontSize()) {
            b.automaticFontSizeAdjustment(true);
        } else {
            // Automatic adjustment and a fixed factor are exclusive: the percentage is used only
            // when the toggle is off.
            b.automaticFontSizeAdjustment(false).fontSizeFactor(fontScale() / 100f);
        }
        GeckoRuntimeSettings s = b.build();
        // DoH is set through setters on the built object, so it can share applyDoh with apply.
        applyDoh(s);
        return s;
    }

    void applyDoh(GeckoRuntimeSettings s) {
        // A resolver URI is set only in a mode other than "default" and "off", and only with a
        // non-empty URL. Otherwise the URI the settings already hold is left as it is.
        if (!"default".equals(doh()) && !"off".equals(doh()) && !dohUrl().isEmpty()) {
            s.setTrustedRecursiveResolverUri(dohUrl());
        }
        s.setTrustedRecursiveResolverMode(trrMode());
        // Automatic provider selection is on only in "default" mode, matching trrMode's 0 for that
        // mode.
        s.setDohAutoselectEnabled("default".equals(doh()));
    }

    void apply(GeckoRuntime runtime) {
        // A null runtime makes this a no-op, so callers may call it before a runtime exists.
        if (runtime == null) return;
        GeckoRuntimeSettings s = runtime.getSettings();
        // A fresh preset is built only so its values can be read. Each value is then copied onto
        // the ContentBlocking object the runtime already holds, instead of replacing that object.
        ContentBlocking.Settings cb = contentBlocking();
        ContentBlocking.Settings live = s.getContentBlocking();
        live.setAntiTracking(cb.getAntiTrackingCategories());
        live.setEnhancedTrackingProtectionLevel(cb.getEnhancedTrackingProtectionLevel());
        live.setStrictSocialTrackingProtection(cb.getStrictSocialTrackingProtection());
        live.setCookieBehavior(cb.getCookieBehavior());
        s.setAllowInsecureConnections(httpsOnly() ? 2 : 0);
        s.setPreferredColorScheme(colorSchemeValue());
        s.setAutomaticFontSizeAdjustment(autoFontSize());
        // The factor is written only when automatic adjustment is off, as in buildRuntimeSettings,
        // so turning auto on leaves the previous factor in place.
        if (!autoFontSize()) s.setFontSizeFactor(fontScale() / 100f);
        s.setTranslationsOfferPopup(translateOffer());
        s.setGlobalPrivacyControl(gpc());
        s.setForceUserScalableEnabled(forceZoom());
        s.setRemoteDebuggingEnabled(remoteDebug());
        applyDoh(s);
    }
}
