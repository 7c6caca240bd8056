/*
 * Shows the engine's web notifications as Android notifications on one channel. Tapping one
 * starts MainActivity with the notification's tag, and MainActivity passes that intent to click,
 * which tells the web notification it was clicked.
 */
package dev.quamelia.instinct;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.WebNotification;
import org.mozilla.geckoview.WebNotificationDelegate;

/** 網站通知 → Android 通知。 */
final class Notifs {
    private Notifs() {}

    static final String CHANNEL = "web", EXTRA_TAG = "webNotification";
    /** Notifications on screen, by tag, until tapped or closed. */
    static final Map<String, WebNotification> shown = new HashMap<>();

    static void init(Context ctx, GeckoRuntime runtime) {
        Context app = ctx.getApplicationContext();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "網站通知",
                NotificationManager.IMPORTANCE_DEFAULT));
        runtime.setWebNotificationDelegate(new WebNotificationDelegate() {
            @Override public void onShowNotification(WebNotification n) {
                shown.put(n.tag, n);
                Intent open = new Intent(app, MainActivity.class).putExtra(EXTRA_TAG, n.tag)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi = PendingIntent.getActivity(app, n.tag.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nm.notify(n.tag, 1, new Notification.Builder(app, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(n.title).setContentText(n.text)
                        .setContentIntent(pi).setAutoCancel(true).build());
            }
            @Override public void onCloseNotification(WebNotification n) {
                shown.remove(n.tag);
                nm.cancel(n.tag, 1);
            }
        });
    }

    /** MainActivity 收到的 intent 若來自通知，就告訴網頁它被點了。 */
    static void click(Intent i) {
        String tag = i == null ? null : i.getStringExtra(EXTRA_TAG);
        WebNotification n = tag == null ? null : shown.remove(tag);
        if (n != null) n.click();
    }

    /** Android 13 起要另外取得發送通知的權限。 */
    static boolean needsAndroidPermission(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;
    }
}
