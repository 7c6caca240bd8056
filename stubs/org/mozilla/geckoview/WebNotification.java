/* Stand-in for GeckoView's WebNotification: a page's notification; click() would reach the page. */
package org.mozilla.geckoview;

public class WebNotification {
    public final String tag, title, text, source;

    protected WebNotification(String tag, String title, String text, String source) {
        this.tag = tag; this.title = title; this.text = text; this.source = source;
    }

    public void click() { }
    public void dismiss() { }
}
