/* Stand-in for GeckoView's GeckoRuntimeSettings: keeps what the app sets. */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static final int COLOR_SCHEME_LIGHT = 0, COLOR_SCHEME_DARK = 1, COLOR_SCHEME_SYSTEM = -1;

    ContentBlocking.Settings contentBlocking = new ContentBlocking.Settings();
    int insecure, colorScheme = COLOR_SCHEME_SYSTEM, trrMode; String trrUri;
    boolean translationsOffer, webApi, gpc, forceZoom, remoteDebug, autoFont, dohAutoselect;
    float fontSizeFactor = 1f;

    public static class Builder {
        private final GeckoRuntimeSettings s = new GeckoRuntimeSettings();
        public Builder contentBlocking(ContentBlocking.Settings v) { s.contentBlocking = v; return this; }
        public Builder allowInsecureConnections(int v) { s.insecure = v; return this; }
        public Builder preferredColorScheme(int v) { s.colorScheme = v; return this; }
        public Builder translationsOfferPopup(boolean v) { s.translationsOffer = v; return this; }
        public Builder extensionsWebAPIEnabled(boolean v) { s.webApi = v; return this; }
        public Builder globalPrivacyControlEnabled(boolean v) { s.gpc = v; return this; }
        public Builder forceUserScalableEnabled(boolean v) { s.forceZoom = v; return this; }
        public Builder remoteDebuggingEnabled(boolean v) { s.remoteDebug = v; return this; }
        public Builder automaticFontSizeAdjustment(boolean v) { s.autoFont = v; return this; }
        /**
         * Any factor is stored, negative ones too, while GeckoView rejects a negative factor with
         * IllegalArgumentException.
         */
        public Builder fontSizeFactor(float v) { s.fontSizeFactor = v; return this; }
        public GeckoRuntimeSettings build() { return s; }
    }

    public ContentBlocking.Settings getContentBlocking() { return contentBlocking; }
    /**
     * These setters return nothing, while GeckoView's return the settings object so calls can be
     * chained.
     */
    public void setAllowInsecureConnections(int v) { insecure = v; }
    public int getAllowInsecureConnections() { return insecure; }
    public void setPreferredColorScheme(int v) { colorScheme = v; }
    public int getPreferredColorScheme() { return colorScheme; }
    public void setAutomaticFontSizeAdjustment(boolean v) { autoFont = v; }
    public boolean getAutomaticFontSizeAdjustment() { return autoFont; }
    /**
     * A negative factor is stored as given here, while GeckoView throws IllegalArgumentException
     * for it.
     */
    public void setFontSizeFactor(float v) { fontSizeFactor = v; }
    public float getFontSizeFactor() { return fontSizeFactor; }
    public void setTranslationsOfferPopup(boolean v) { translationsOffer = v; }
    public void setGlobalPrivacyControl(boolean v) { gpc = v; }
    public boolean getGlobalPrivacyControl() { return gpc; }
    public void setForceUserScalableEnabled(boolean v) { forceZoom = v; }
    public void setRemoteDebuggingEnabled(boolean v) { remoteDebug = v; }
    public void setTrustedRecursiveResolverUri(String v) { trrUri = v; }
    public String getTrustedRecursiveResolverUri() { return trrUri; }
    public void setTrustedRecursiveResolverMode(int v) { trrMode = v; }
    public int getTrustedRecursiveResolverMode() { return trrMode; }
    public void setDohAutoselectEnabled(boolean v) { dohAutoselect = v; }
    public boolean getDohAutoselectEnabled() { return dohAutoselect; }
}
