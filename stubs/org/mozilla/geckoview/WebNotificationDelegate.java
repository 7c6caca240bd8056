/* Stand-in for GeckoView's WebNotificationDelegate. */
package org.mozilla.geckoview;

public interface WebNotificationDelegate {
    default void onShowNotification(WebNotification n) { }
    default void onCloseNotification(WebNotification n) { }
}
