/* Stand-in for GeckoView's ContentBlocking: keeps the tracking-protection values it is given. */
package org.mozilla.geckoview;

public class ContentBlocking {
    public static class Settings {
        int antiTracking, etpLevel, cookieBehavior; boolean strictSocial;

        public static class Builder {
            private final Settings s = new Settings();
            public Builder antiTracking(int v) { s.antiTracking = v; return this; }
            public Builder enhancedTrackingProtectionLevel(int v) { s.etpLevel = v; return this; }
            public Builder strictSocialTrackingProtection(boolean v) { s.strictSocial = v; return this; }
            public Builder cookieBehavior(int v) { s.cookieBehavior = v; return this; }
            public Settings build() { return s; }
        }

        public Settings setAntiTracking(int v) { antiTracking = v; return this; }
        public Settings setEnhancedTrackingProtectionLevel(int v) { etpLevel = v; return this; }
        public Settings setStrictSocialTrackingProtection(boolean v) { strictSocial = v; return this; }
        public Settings setCookieBehavior(int v) { cookieBehavior = v; return this; }
        public int getAntiTrackingCategories() { return antiTracking; }
        public int getEnhancedTrackingProtectionLevel() { return etpLevel; }
        public boolean getStrictSocialTrackingProtection() { return strictSocial; }
        public int getCookieBehavior() { return cookieBehavior; }
    }
}
