/* Stand-in for GeckoView's GeckoSession: one tab's engine session. It loads local resources
   (no page script, no rendering) and reports to the app's delegates on the main thread. */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoSession {
    private static final Pattern TITLE = Pattern.compile("<title\\b[^>]*>(.*?)</title\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern LANG = Pattern.compile("<html\\b[^>]*?\\blang\\s*=\\s*[\"']?([^\"'\\s>]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern HIDDEN = Pattern.compile("<(head|script|style)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([\\w.:-]+)",
            Pattern.CASE_INSENSITIVE);

    private final GeckoSessionSettings settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SessionFinder finder = new SessionFinder(this);
    private final TranslationsController.SessionTranslation translation =
            new TranslationsController.SessionTranslation(this);
    private GeckoRuntime runtime;
    private boolean open;
    /** The back/forward list: visited URIs and the index of the current one. */
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private String pageText = "";

    private NavigationDelegate navigationDelegate;
    private ContentDelegate contentDelegate;
    private HistoryDelegate historyDelegate;
    private ProgressDelegate progressDelegate;
    private ScrollDelegate scrollDelegate;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;
    private TranslationsController.SessionTranslation.Delegate translationsDelegate;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings != null ? settings : new GeckoSessionSettings.Builder().build();
    }

    /**
     * Opening an already open session just replaces the runtime here, while GeckoView's open
     * throws IllegalStateException in that case.
     */
    public void open(GeckoRuntime runtime) { this.runtime = runtime; open = true; }
    public boolean isOpen() { return open; }
    public void close() { open = false; }
    public GeckoSessionSettings getSettings() { return settings; }
    public SessionFinder getFinder() { return finder; }
    public TranslationsController.SessionTranslation getSessionTranslation() { return translation; }
    String pageText() { return pageText; }

    public void setNavigationDelegate(NavigationDelegate d) { navigationDelegate = d; }
    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setContentDelegate(ContentDelegate d) { contentDelegate = d; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public void setHistoryDelegate(HistoryDelegate d) { historyDelegate = d; }
    public HistoryDelegate getHistoryDelegate() { return historyDelegate; }
    public void setProgressDelegate(ProgressDelegate d) { progressDelegate = d; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public void setScrollDelegate(ScrollDelegate d) { scrollDelegate = d; }
    public ScrollDelegate getScrollDelegate() { return scrollDelegate; }
    public void setPromptDelegate(PromptDelegate d) { promptDelegate = d; }
    public PromptDelegate getPromptDelegate() { return promptDelegate; }
    public void setPermissionDelegate(PermissionDelegate d) { permissionDelegate = d; }
    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }
    public void setTranslationsSessionDelegate(TranslationsController.SessionTranslation.Delegate d) {
        translationsDelegate = d;
    }
    public TranslationsController.SessionTranslation.Delegate getTranslationsSessionDelegate() {
        return translationsDelegate;
    }

    /* ── navigation: each call is posted to the main thread; closed sessions ignore it ── */

    public void loadUri(String uri) {
        main.post(() -> {
            if (!open || uri == null) return;
            GeckoResult<AllowOrDeny> r = navigationDelegate == null ? null : navigationDelegate.onLoadRequest(
                    this, new NavigationDelegate.LoadRequest(uri, current(), NavigationDelegate.TARGET_WINDOW_CURRENT,
                            false, true));
            if (r == null) { show(uri, true); return; }
            r.accept(v -> { if (v == AllowOrDeny.ALLOW) onMain(() -> show(uri, true)); }, e -> {});
        });
    }

    public void reload() { main.post(() -> { if (open && index >= 0) show(history.get(index), false); }); }

    public void goBack() { main.post(() -> { if (open && index > 0) show(history.get(--index), false); }); }

    public void goForward() {
        main.post(() -> { if (open && index < history.size() - 1) show(history.get(++index), false); });
    }

    /** Keeps only the current entry of the back/forward list. */
    public void purgeHistory() {
        main.post(() -> {
            if (index >= 0) {
                String cur = history.get(index);
                history.clear(); history.add(cur); index = 0;
            }
            if (navigationDelegate != null) {
                navigationDelegate.onCanGoBack(this, false);
                navigationDelegate.onCanGoForward(this, false);
            }
        });
    }

    private String current() { return index >= 0 ? history.get(index) : null; }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else main.post(r);
    }

    /**
     * Fetches uri and reports it. A fresh navigation hands a non-page response to
     * onExternalResponse, or pushes the page onto the history and reports the visit.
     */
    private void show(String uri, boolean fresh) {
        WebResponse res = null;
        try { if (!uri.equals("about:blank")) res = WebResponse.fetch(uri, runtime); }
        catch (IOException e) { res = null; }
        if (res != null && !isPage(res)) {
            if (fresh && contentDelegate != null) contentDelegate.onExternalResponse(this, res);
            if (fresh) return;
            res = null;
        }
        String body = "";
        String type = res == null ? null : res.headers.get("Content-Type");
        if (res != null) {
            Matcher cs = CHARSET.matcher(type == null ? "" : type);
            Charset charset = StandardCharsets.UTF_8;
            // Only the Content-Type header picks the charset, with UTF-8 otherwise, while Gecko
            // also honours a meta charset declared inside the page.
            try { if (cs.find()) charset = Charset.forName(cs.group(1)); } catch (Exception ignored) {}
            try { body = new String(WebResponse.readAll(res.body), charset); } catch (IOException ignored) {}
        }
        String title = null, lang = null;
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/plain")) pageText = body;
        else {
            Matcher t = TITLE.matcher(body);
            if (t.find()) title = plain(t.group(1)).replaceAll("\\s+", " ").trim();
            Matcher l = LANG.matcher(body);
            if (l.find()) lang = l.group(1);
            pageText = plain(HIDDEN.matcher(body).replaceAll(" "));
        }
        String previous = current();
        if (fresh) {
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(uri);
            index++;
        }
        if (navigationDelegate != null) {
            navigationDelegate.onLocationChange(this, uri, new ArrayList<>(), true);
            navigationDelegate.onCanGoBack(this, index > 0);
            navigationDelegate.onCanGoForward(this, index < history.size() - 1);
        }
        if (progressDelegate != null) {
            progressDelegate.onPageStart(this, uri);
            // Progress jumps straight to 100 once the fetch is done, while GeckoView reports
            // intermediate values as the page loads.
            progressDelegate.onProgressChange(this, 100);
        }
        if (contentDelegate != null)
            contentDelegate.onTitleChange(this, title == null || title.isEmpty() ? uri : title);
        if (fresh && historyDelegate != null) historyDelegate.onVisited(this, uri, previous, 1 /* VISIT_TOP_LEVEL */);
        translation.pageLoaded(lang);
        if (progressDelegate != null) progressDelegate.onPageStop(this, true);
    }

    /**
     * Only HTML, XHTML and plain text count as pages, so an image or any other type is handed to
     * onExternalResponse on a fresh load, while Gecko itself displays types such as images in the
     * tab.
     */
    private static boolean isPage(WebResponse r) {
        String ct = r.headers.get("Content-Type"), cd = r.headers.get("Content-Disposition");
        String mime = ct == null ? "text/html" : ct.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String path = r.uri.split("[?#]")[0].toLowerCase(Locale.ROOT);
        return !(cd != null && cd.trim().toLowerCase(Locale.ROOT).startsWith("attachment"))
                && !path.endsWith(".xpi")
                && (mime.equals("text/html") || mime.equals("text/plain") || mime.equals("application/xhtml+xml"));
    }

    private static String plain(String html) { return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString(); }

    /** One find-in-page answer: the current match (1-based, 0 when none) and the match count. */
    public static class FinderResult {
        public final boolean found;
        public final int current, total;

        FinderResult(int current, int total) { this.found = total > 0; this.current = current; this.total = total; }
    }

    /* ── delegates ── */

    public interface NavigationDelegate {
        int TARGET_WINDOW_NONE = 0, TARGET_WINDOW_CURRENT = 1, TARGET_WINDOW_NEW = 2;

        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        /** null or ALLOW lets the load go on; DENY stops it. */
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        /**
         * Never called in this stub because no page links or scripts run, while GeckoView calls it
         * when a page opens a new window.
         */
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }

        class LoadRequest {
            public final String uri, triggerUri;
            public final int target;
            public final boolean hasUserGesture, isDirectNavigation;

            public LoadRequest(String uri, String triggerUri, int target, boolean hasUserGesture,
                    boolean isDirectNavigation) {
                this.uri = uri; this.triggerUri = triggerUri; this.target = target;
                this.hasUserGesture = hasUserGesture; this.isDirectNavigation = isDirectNavigation;
            }
        }
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
        /**
         * Never called in this stub, while GeckoView calls onContextMenu on a long press and
         * onCloseRequest when a page closes its window.
         */
        default void onContextMenu(GeckoSession session, int screenX, int screenY, ContextElement element) {}
        default void onCloseRequest(GeckoSession session) {}

        class ContextElement {
            public static final int TYPE_NONE = 0, TYPE_IMAGE = 1, TYPE_VIDEO = 2, TYPE_AUDIO = 3;
            public final String linkUri, title, srcUri;
            public final int type;

            public ContextElement(String linkUri, String title, int type, String srcUri) {
                this.linkUri = linkUri; this.title = title; this.type = type; this.srcUri = srcUri;
            }
        }
    }

    public interface HistoryDelegate {
        default GeckoResult<Boolean> onVisited(GeckoSession session, String url, String lastVisitedUrl, int flags) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onProgressChange(GeckoSession session, int progress) {}
        default void onPageStop(GeckoSession session, boolean success) {}
    }

    /** Never called by the stand-in (nothing scrolls); tests call it through getScrollDelegate. */
    public interface ScrollDelegate {
        default void onScrollChanged(GeckoSession session, int scrollX, int scrollY) {}
    }

    /** Page dialogs; the stand-in runs no page script, so tests call these through getPromptDelegate. */
    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt) {
            return null;
        }
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) { return null; }

        /** The answer to a prompt: null after dismiss(), else what confirm(...) was given. */
        class PromptResponse {
            public final Object value;

            PromptResponse(Object value) { this.value = value; }
        }

        class BasePrompt {
            public final String title;
            private boolean complete;

            BasePrompt(String title) { this.title = title; }

            public boolean isComplete() { return complete; }
            public PromptResponse dismiss() { return answer(null); }
            PromptResponse answer(Object value) { complete = true; return new PromptResponse(value); }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) { super(title); this.message = message; }
        }

        class ButtonPrompt extends BasePrompt {
            public interface Type { int POSITIVE = 0, NEGATIVE = 2; }
            public final String message;

            public ButtonPrompt(String title, String message) { super(title); this.message = message; }
            public PromptResponse confirm(int type) { return answer(type); }
        }

        class TextPrompt extends BasePrompt {
            public final String message, defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title); this.message = message; this.defaultValue = defaultValue;
            }
            public PromptResponse confirm(String text) { return answer(text); }
        }

        class BeforeUnloadPrompt extends BasePrompt {
            public BeforeUnloadPrompt() { super(null); }
            public PromptResponse confirm(AllowOrDeny allowOrDeny) { return answer(allowOrDeny); }
        }

        class ChoicePrompt extends BasePrompt {
            public interface Type { int MENU = 1, SINGLE = 2, MULTIPLE = 3; }
            public final String message;
            public final int type;
            public final Choice[] choices;

            public ChoicePrompt(String title, String message, int type, Choice[] choices) {
                super(title); this.message = message; this.type = type; this.choices = choices;
            }
            public PromptResponse confirm(Choice choice) { return answer(choice); }
            public PromptResponse confirm(Choice[] selected) { return answer(selected); }

            public static class Choice {
                public final String id, label;
                public final boolean selected, disabled, separator;
                /** The group's entries for an optgroup, else null. */
                public final Choice[] items;

                public Choice(String id, String label, boolean selected, boolean disabled, boolean separator,
                        Choice[] items) {
                    this.id = id; this.label = label; this.selected = selected; this.disabled = disabled;
                    this.separator = separator; this.items = items;
                }
            }
        }
    }

    /** Site permission requests; the stand-in never asks on its own, tests call these. */
    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0, PERMISSION_DESKTOP_NOTIFICATION = 1, PERMISSION_PERSISTENT_STORAGE = 2,
                PERMISSION_XR = 3, PERMISSION_AUTOPLAY_INAUDIBLE = 4, PERMISSION_AUTOPLAY_AUDIBLE = 5,
                PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6, PERMISSION_STORAGE_ACCESS = 8;

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            callback.reject();
        }
        /** Answers with ContentPermission.VALUE_ALLOW or VALUE_DENY. */
        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            return null;
        }
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                MediaSource[] audio, MediaCallback callback) {
            callback.reject();
        }

        interface Callback {
            default void grant() {}
            default void reject() {}
        }

        interface MediaCallback {
            default void grant(MediaSource video, MediaSource audio) {}
            default void reject() {}
        }

        class MediaSource {
            public final String id, name;

            public MediaSource(String id, String name) { this.id = id; this.name = name; }
        }

        class ContentPermission {
            public static final int VALUE_ALLOW = 1, VALUE_DENY = 2, VALUE_PROMPT = 3;
            public final String uri, thirdPartyOrigin;
            public final boolean privateMode;
            public final int permission, value;

            public ContentPermission(String uri, String thirdPartyOrigin, boolean privateMode, int permission,
                    int value) {
                this.uri = uri; this.thirdPartyOrigin = thirdPartyOrigin; this.privateMode = privateMode;
                this.permission = permission; this.value = value;
            }
        }
    }
}
