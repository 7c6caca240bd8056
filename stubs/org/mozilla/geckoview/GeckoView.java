/* Stand-in for GeckoView's view: holds one session and renders nothing. */
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context c) { super(c); }

    public void setSession(GeckoSession s) { session = s; }
    public GeckoSession getSession() { return session; }
    public GeckoSession releaseSession() { GeckoSession s = session; session = null; return s; }
}
