/*
 * The start: builds MainActivity under Robolectric (the host), with the add-ons replacement from
 * stubs/ running and set as the add-ons service. It types the input (system property "input": a
 * URL or words, may be empty) into the address bar, prints what the screen then shows and writes
 * target/instinct-window.png (the window) and target/instinct-launcher.png (the launcher icon).
 *   mvn -q -P start test -Dinput="https://example.com"
 */
package dev.quamelia.instinct;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartInstinct {
    @Test public void start() throws Exception {
        HttpServer service = addons.AddonsService.start(0);
        new Prefs(RuntimeEnvironment.getApplication()).raw().edit()
                .putString("addonsServer", "http://127.0.0.1:" + service.getAddress().getPort()).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String input = System.getProperty("input", "").trim();
        if (!input.isEmpty()) {
            a.urlField.requestFocus();
            a.urlField.setText(input);
            a.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        }
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder tabs = new StringBuilder();
        for (MainActivity.Tab t : a.tabs)
            tabs.append(t == a.cur ? " [" : " ").append(a.tabTitle(t)).append(t == a.cur ? "]" : "");
        System.out.println("分頁（" + a.tabs.size() + "）:" + tabs);
        System.out.println("網址列: " + (a.urlField.getText().length() == 0
                ? "（" + a.urlField.getHint() + "）" : a.urlField.getText()));
        System.out.println("頁面: " + (a.cur.home ? "首頁，常用網站 " + a.store.shortcuts.size()
                + " 個，最近瀏覽 " + Math.min(6, a.store.history.size()) + " 筆"
                : a.cur.title + "（" + a.cur.url + "）"));

        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        write(shot, "target/instinct-window.png");
        Drawable icon = a.getDrawable(R.mipmap.ic_launcher);
        Bitmap ib = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 192, 192);
        icon.draw(new Canvas(ib));
        write(ib, "target/instinct-launcher.png");
        service.stop(0);
    }

    static void write(Bitmap b, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("已寫入 " + path);
    }
}
