/* Stand-in for GeckoView's WebExtensionController: installs add-on packages (.xpi) from this
   machine and keeps them in memory, so sessions can load their moz-extension:// pages. */
package org.mozilla.geckoview;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WebExtensionController {
    public enum EnableSource { USER, APP }

    public interface PromptDelegate {
        /** ALLOW installs; DENY or null refuses. */
        default GeckoResult<AllowOrDeny> onInstallPrompt(WebExtension extension) { return null; }
    }

    private final GeckoRuntime runtime;
    private final List<WebExtension> installed = new ArrayList<>();
    private PromptDelegate promptDelegate;

    WebExtensionController(GeckoRuntime runtime) { this.runtime = runtime; }

    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }

    /**
     * Reads the .xpi from a file: URL or an http(s) URL on this machine, asks the prompt
     * delegate, then installs it (replacing one with the same id).
     */
    public GeckoResult<WebExtension> install(String uri) {
        GeckoResult<WebExtension> result = new GeckoResult<>();
        WebExtension ext;
        try {
            WebResponse r = WebResponse.fetch(uri, runtime);
            if (r.statusCode >= 400) throw new IOException("HTTP " + r.statusCode + " for " + uri);
            Map<String, byte[]> files = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(WebResponse.readAll(r.body)))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                    if (!e.isDirectory()) files.put(e.getName(), zip.readAllBytes());
            }
            ext = new WebExtension(runtime, files);
        } catch (Exception e) {
            result.completeExceptionally(e);
            return result;
        }
        GeckoResult<AllowOrDeny> answer = promptDelegate == null ? null : promptDelegate.onInstallPrompt(ext);
        if (answer == null) result.completeExceptionally(new SecurityException("install denied"));
        else answer.accept(a -> {
            if (a != AllowOrDeny.ALLOW) { result.completeExceptionally(new SecurityException("install denied")); return; }
            synchronized (this) {
                installed.removeIf(x -> x.id.equals(ext.id));
                installed.add(ext);
            }
            result.complete(ext);
        }, result::completeExceptionally);
        return result;
    }

    public synchronized GeckoResult<List<WebExtension>> list() { return GeckoResult.fromValue(new ArrayList<>(installed)); }

    public GeckoResult<WebExtension> enable(WebExtension ext, EnableSource source) { return change(ext, true, null); }
    public GeckoResult<WebExtension> disable(WebExtension ext, EnableSource source) { return change(ext, false, null); }

    public GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension ext, boolean allowed) {
        return change(ext, null, allowed);
    }

    public synchronized GeckoResult<Void> uninstall(WebExtension ext) {
        if (!installed.removeIf(x -> x.id.equals(ext.id)))
            return GeckoResult.fromException(new IllegalStateException("not installed: " + ext.id));
        return GeckoResult.fromValue(null);
    }

    /** Nothing to tell: no add-on script runs in the stand-in. */
    public void setTabActive(GeckoSession session, boolean active) {}

    /** Replaces the installed add-on with a copy whose flags are changed (null keeps a flag). */
    private synchronized GeckoResult<WebExtension> change(WebExtension ext, Boolean enabled, Boolean allowedPrivate) {
        for (int i = 0; i < installed.size(); i++) {
            WebExtension old = installed.get(i);
            if (!old.id.equals(ext.id)) continue;
            WebExtension now = new WebExtension(old, enabled != null ? enabled : old.metaData.enabled,
                    allowedPrivate != null ? allowedPrivate : old.metaData.allowedInPrivateBrowsing);
            installed.set(i, now);
            return GeckoResult.fromValue(now);
        }
        return GeckoResult.fromException(new IllegalStateException("not installed: " + ext.id));
    }

    /** A file of an installed add-on, by its moz-extension host (uuid) and path; null when none. */
    synchronized byte[] file(String uuid, String path) {
        String p = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        for (WebExtension e : installed) if (e.uuid.equals(uuid)) return e.files.get(p);
        return null;
    }
}
