/* Stand-in for GeckoView's StorageController: keeps remembered site permissions in memory and
   clears them; there is no other stored site data here. */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;

public class StorageController {
    /** clearData() bit for site settings, which include permissions. */
    static final long CLEAR_PERMISSIONS = 64;

    private final Map<String, ContentPermission> permissions = new LinkedHashMap<>();

    StorageController() {}

    public synchronized GeckoResult<List<ContentPermission>> getAllPermissions() {
        return GeckoResult.fromValue(new ArrayList<>(permissions.values()));
    }

    /** Stores a copy of perm with this value, keyed by (uri, permission, privateMode); VALUE_PROMPT forgets it. */
    public synchronized void setPermission(ContentPermission perm, int value) {
        String key = perm.uri + " " + perm.permission + " " + perm.privateMode;
        permissions.remove(key);
        if (value != ContentPermission.VALUE_PROMPT)
            permissions.put(key, new ContentPermission(perm.uri, perm.thirdPartyOrigin, perm.privateMode,
                    perm.permission, value));
    }

    public synchronized GeckoResult<Void> clearData(long flags) {
        if ((flags & CLEAR_PERMISSIONS) != 0) permissions.clear();
        return GeckoResult.fromValue(null);
    }
}
