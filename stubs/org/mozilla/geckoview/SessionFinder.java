/* Stand-in for GeckoView's SessionFinder: find-in-page over the text of the session's current
   page (matches are counted, nothing is highlighted). */
package org.mozilla.geckoview;

import java.util.Locale;

public class SessionFinder {
    /** find() flag: step to the previous match instead of the next. */
    static final int FIND_BACKWARDS = 1;

    private final GeckoSession session;
    private String query;
    private int current, displayFlags;

    SessionFinder(GeckoSession session) { this.session = session; }

    /**
     * A new query starts at match 1 (0/0 when none); a null query repeats the last one and moves to
     * the next match, or the previous one with flag bit 1, wrapping around.
     */
    public GeckoResult<GeckoSession.FinderResult> find(String searchString, int flags) {
        boolean again = searchString == null;
        if (!again) query = searchString;
        int total = count(session.pageText(), query);
        if (total == 0) current = 0;
        else if (!again) current = 1;
        else if ((flags & FIND_BACKWARDS) != 0) current = current <= 1 ? total : Math.min(current, total + 1) - 1;
        else current = current >= total ? 1 : current + 1;
        return GeckoResult.fromValue(new GeckoSession.FinderResult(current, total));
    }

    public void clear() { query = null; current = 0; }

    public void setDisplayFlags(int flags) { displayFlags = flags; }
    public int getDisplayFlags() { return displayFlags; }

    private static int count(String text, String q) {
        if (text == null || q == null || q.isEmpty()) return 0;
        String t = text.toLowerCase(Locale.ROOT), s = q.toLowerCase(Locale.ROOT);
        int n = 0;
        for (int i = t.indexOf(s); i >= 0; i = t.indexOf(s, i + s.length())) n++;
        return n;
    }
}
