/* Stand-in for GeckoView's TranslationsController: per-session page language detection and
   translation state; no text is actually translated. */
package org.mozilla.geckoview;

import java.util.Locale;

public class TranslationsController {
    private TranslationsController() {}

    public static class SessionTranslation {
        private final GeckoSession session;
        private DetectedLanguages detected;

        SessionTranslation(GeckoSession session) { this.session = session; }

        /** Marks the page translated from one language to another and reports the new state. */
        public GeckoResult<Void> translate(String fromLanguage, String toLanguage, TranslationOptions options) {
            // Only the requested pair is reported and options are ignored, so no text changes and
            // no error is ever set, while GeckoView really translates the page and can report a
            // failure.
            report(new TranslationState(new TranslationPair(fromLanguage, toLanguage), null, detected));
            return GeckoResult.fromValue(null);
        }

        public GeckoResult<Void> restoreOriginalPage() {
            report(new TranslationState(null, null, detected));
            return GeckoResult.fromValue(null);
        }

        /** Called by the session after each page: reports the languages, and offers a translation
         *  when the page's primary language differs from the user's. */
        void pageLoaded(String docLangTag) {
            String user = Locale.getDefault().toLanguageTag();
            // Every document language is marked supported here, while GeckoView reports whether
            // its translation models cover that language.
            detected = new DetectedLanguages(user, true, docLangTag);
            report(new TranslationState(null, null, detected));
            Delegate d = session.getTranslationsSessionDelegate();
            if (d != null && docLangTag != null && !primary(docLangTag).equals(primary(user))) d.onOfferTranslate(session);
        }

        private void report(TranslationState state) {
            Delegate d = session.getTranslationsSessionDelegate();
            if (d != null) d.onTranslationStateChange(session, state);
        }

        private static String primary(String tag) { return tag.split("[-_]")[0].toLowerCase(Locale.ROOT); }

        public interface Delegate {
            default void onOfferTranslate(GeckoSession session) {}
            default void onTranslationStateChange(GeckoSession session, TranslationState state) {}
        }

        public static class DetectedLanguages {
            public final String userLangTag;
            public final Boolean isDocLangTagSupported;
            public final String docLangTag;

            public DetectedLanguages(String userLangTag, Boolean isDocLangTagSupported, String docLangTag) {
                this.userLangTag = userLangTag; this.isDocLangTagSupported = isDocLangTagSupported;
                this.docLangTag = docLangTag;
            }
        }

        public static class TranslationPair {
            public final String fromLanguage, toLanguage;

            public TranslationPair(String fromLanguage, String toLanguage) {
                this.fromLanguage = fromLanguage; this.toLanguage = toLanguage;
            }
        }

        public static class TranslationState {
            /** null when the page is shown untranslated. */
            public final TranslationPair requestedTranslationPair;
            public final String error;
            public final DetectedLanguages detectedLanguages;
            public final Boolean hasVisibleChange;

            public TranslationState(TranslationPair requestedTranslationPair, String error,
                    DetectedLanguages detectedLanguages) {
                this.requestedTranslationPair = requestedTranslationPair; this.error = error;
                // Becomes true as soon as a pair is requested, while GeckoView sets it once
                // translated text actually appears on the page.
                this.detectedLanguages = detectedLanguages; this.hasVisibleChange = requestedTranslationPair != null;
            }
        }

        public static class TranslationOptions {
            public final boolean downloadModel;

            TranslationOptions(boolean downloadModel) { this.downloadModel = downloadModel; }

            public static class Builder {
                private boolean downloadModel;

                public Builder downloadModel(boolean on) { downloadModel = on; return this; }
                public TranslationOptions build() { return new TranslationOptions(downloadModel); }
            }
        }
    }
}
