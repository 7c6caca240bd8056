/* Stand-in for GeckoView's WebExtension: an installed add-on read from its manifest.json. No
   add-on script runs; createTab and openOptionsPage stand for what its script would do. */
package org.mozilla.geckoview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final MetaData metaData;
    /** Host of this add-on's moz-extension:// URLs. */
    final String uuid;
    /** The package's zip entries, by path. */
    final Map<String, byte[]> files;
    private final GeckoRuntime runtime;
    private final Action action;
    private ActionDelegate actionDelegate;
    private TabDelegate tabDelegate;

    /** Reads the package's manifest.json (entries by path); throws when it is missing or malformed. */
    WebExtension(GeckoRuntime runtime, Map<String, byte[]> files) throws Exception {
        byte[] m = files.get("manifest.json");
        if (m == null) throw new IllegalArgumentException("not an add-on package: no manifest.json");
        JSONObject manifest = new JSONObject(new String(m, StandardCharsets.UTF_8));
        JSONObject settings = manifest.optJSONObject("browser_specific_settings");
        if (settings == null) settings = manifest.optJSONObject("applications");
        JSONObject gecko = settings == null ? null : settings.optJSONObject("gecko");
        String geckoId = gecko == null ? "" : gecko.optString("id", "");
        this.runtime = runtime;
        this.files = files;
        this.uuid = UUID.randomUUID().toString();
        this.id = geckoId.isEmpty() ? UUID.randomUUID() + "@temporary-addon" : geckoId;
        this.metaData = new MetaData(manifest, this);
        JSONObject a = manifest.optJSONObject("browser_action");
        if (a == null) a = manifest.optJSONObject("action");
        String popup = a == null ? "" : a.optString("default_popup", "");
        this.action = a == null ? null : new Action(this, a.optString("default_title", null),
                image(a.opt("default_icon")), popup.isEmpty() ? null : url(popup));
    }

    /** A copy with other enabled / private-browsing flags; it keeps the files and delegates. */
    WebExtension(WebExtension old, boolean enabled, boolean allowedInPrivateBrowsing) {
        id = old.id; uuid = old.uuid; files = old.files; runtime = old.runtime;
        metaData = new MetaData(old.metaData, enabled, allowedInPrivateBrowsing);
        action = old.action == null ? null : new Action(this, old.action.title, old.action.icon, old.action.popupUrl);
        actionDelegate = old.actionDelegate; tabDelegate = old.tabDelegate;
    }

    /** The moz-extension:// URL of a path inside the package (absolute URLs are kept). */
    String url(String path) {
        if (path.contains("://")) return path;
        return "moz-extension://" + uuid + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** An icon from a path or a {size: path} object (the largest size); null when missing. */
    Image image(Object icon) {
        String path = null;
        if (icon instanceof String) path = (String) icon;
        else if (icon instanceof JSONObject) {
            int best = -1;
            for (Iterator<String> it = ((JSONObject) icon).keys(); it.hasNext(); ) {
                String k = it.next();
                int size;
                try { size = Integer.parseInt(k); } catch (NumberFormatException e) { size = 0; }
                if (size > best) { best = size; path = ((JSONObject) icon).optString(k, null); }
            }
        }
        if (path == null) return null;
        byte[] b = files.get(path.startsWith("/") ? path.substring(1) : path);
        return b == null ? null : new Image(b);
    }

    /** When the add-on has a browser_action (or action), the delegate gets onBrowserAction at once. */
    public void setActionDelegate(ActionDelegate delegate) {
        actionDelegate = delegate;
        if (delegate != null && action != null) delegate.onBrowserAction(this, null, action);
    }

    public void setTabDelegate(TabDelegate delegate) { tabDelegate = delegate; }

    /**
     * Stand-in hook for the add-on's script calling tabs.create: asks the tab delegate for a
     * session, opens it on the runtime when it is not open, and loads url in it.
     */
    public void createTab(String url, Boolean active) {
        if (tabDelegate == null) return;
        String target = url == null ? "about:blank" : url.contains(":") ? url : url(url);
        GeckoResult<GeckoSession> r = tabDelegate.onNewTab(this, new CreateTabDetails(target, active));
        if (r != null) r.accept(s -> {
            if (s == null) return;
            if (!s.isOpen()) s.open(runtime);
            s.loadUri(target);
        }, e -> {});
    }

    /** Stand-in hook for the add-on's script calling runtime.openOptionsPage. */
    public void openOptionsPage() { if (tabDelegate != null) tabDelegate.onOpenOptionsPage(this); }

    public static class MetaData {
        public final String name, description, version, creatorName, optionsPageUrl, amoListingUrl;
        public final Image icon;
        public final String[] requiredPermissions, requiredOrigins;
        public final boolean enabled, allowedInPrivateBrowsing;

        MetaData(JSONObject m, WebExtension ext) {
            name = m.optString("name", null);
            description = m.optString("description", null);
            version = m.optString("version", null);
            Object author = m.opt("author");
            creatorName = author instanceof JSONObject ? ((JSONObject) author).optString("name", null)
                    : author == null ? null : String.valueOf(author);
            JSONObject options = m.optJSONObject("options_ui");
            String page = options != null ? options.optString("page", "") : m.optString("options_page", "");
            optionsPageUrl = page.isEmpty() ? null : ext.url(page);
            amoListingUrl = null;
            icon = ext.image(m.optJSONObject("icons"));
            List<String> perms = new ArrayList<>(), origins = new ArrayList<>();
            JSONArray p = m.optJSONArray("permissions");
            for (int i = 0; p != null && i < p.length(); i++) {
                String s = p.optString(i, null);
                if (s == null) continue;
                if (s.contains("://") || s.equals("<all_urls>")) origins.add(s); else perms.add(s);
            }
            JSONArray h = m.optJSONArray("host_permissions");
            for (int i = 0; h != null && i < h.length(); i++) if (h.optString(i, null) != null) origins.add(h.optString(i));
            requiredPermissions = perms.toArray(new String[0]);
            requiredOrigins = origins.toArray(new String[0]);
            enabled = true;
            allowedInPrivateBrowsing = false;
        }

        MetaData(MetaData o, boolean enabled, boolean allowedInPrivateBrowsing) {
            name = o.name; description = o.description; version = o.version; creatorName = o.creatorName;
            optionsPageUrl = o.optionsPageUrl; amoListingUrl = o.amoListingUrl; icon = o.icon;
            requiredPermissions = o.requiredPermissions; requiredOrigins = o.requiredOrigins;
            this.enabled = enabled; this.allowedInPrivateBrowsing = allowedInPrivateBrowsing;
        }
    }

    /** The add-on's toolbar button. */
    public static class Action {
        public final String title;
        public final Image icon;
        public final String badgeText;
        public final Integer badgeTextColor, badgeBackgroundColor;
        private final WebExtension ext;
        private final String popupUrl;

        Action(WebExtension ext, String title, Image icon, String popupUrl) {
            this.ext = ext; this.title = title; this.icon = icon; this.popupUrl = popupUrl;
            badgeText = null; badgeTextColor = null; badgeBackgroundColor = null;
        }

        /** With a popup, asks the action delegate's onTogglePopup for a session and loads the popup in it. */
        public void click() {
            ActionDelegate d = ext.actionDelegate;
            if (popupUrl == null || d == null) return;
            GeckoResult<GeckoSession> r = d.onTogglePopup(ext, this);
            if (r != null) r.accept(s -> { if (s != null) s.loadUri(popupUrl); }, e -> {});
        }
    }

    public static class CreateTabDetails {
        public final String url;
        public final Boolean active;

        public CreateTabDetails(String url, Boolean active) { this.url = url; this.active = active; }
    }

    public interface ActionDelegate {
        default void onBrowserAction(WebExtension extension, GeckoSession session, Action action) {}
        default GeckoResult<GeckoSession> onTogglePopup(WebExtension extension, Action action) { return null; }
    }

    public interface TabDelegate {
        default GeckoResult<GeckoSession> onNewTab(WebExtension extension, CreateTabDetails details) { return null; }
        default void onOpenOptionsPage(WebExtension extension) {}
    }
}
