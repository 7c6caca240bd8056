/* Stand-in for GeckoView's GeckoRuntime: holds the settings and the engine's controllers. */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    final Context context;
    private final GeckoRuntimeSettings settings;
    private final StorageController storage = new StorageController();
    private final WebExtensionController extensions = new WebExtensionController(this);
    private WebNotificationDelegate notifications;

    private GeckoRuntime(Context c, GeckoRuntimeSettings s) { context = c; settings = s; }

    /**
     * A new runtime is returned on every call with no thread check, while GeckoView's create must
     * be called on the UI thread.
     */
    public static GeckoRuntime create(Context c, GeckoRuntimeSettings s) { return new GeckoRuntime(c, s); }

    public GeckoRuntimeSettings getSettings() { return settings; }
    public StorageController getStorageController() { return storage; }
    public WebExtensionController getWebExtensionController() { return extensions; }
    public void setWebNotificationDelegate(WebNotificationDelegate d) { notifications = d; }
    public WebNotificationDelegate getWebNotificationDelegate() { return notifications; }
}
