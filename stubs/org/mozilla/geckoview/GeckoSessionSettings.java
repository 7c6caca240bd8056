/* Stand-in for GeckoView's GeckoSessionSettings: private mode, user-agent and viewport modes. */
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0, USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0, VIEWPORT_MODE_DESKTOP = 1;

    boolean privateMode; int userAgentMode, viewportMode;

    public static class Builder {
        private final GeckoSessionSettings s = new GeckoSessionSettings();
        public Builder usePrivateMode(boolean v) { s.privateMode = v; return this; }
        /**
         * Only private mode can be set through this builder, while GeckoView's builder also takes
         * user-agent, viewport and other modes.
         */
        public GeckoSessionSettings build() { return s; }
    }

    public boolean getUsePrivateMode() { return privateMode; }
    public void setUserAgentMode(int v) { userAgentMode = v; }
    public int getUserAgentMode() { return userAgentMode; }
    public void setViewportMode(int v) { viewportMode = v; }
    public int getViewportMode() { return viewportMode; }
}
