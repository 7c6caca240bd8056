/*
 * Base of the tests: each test starts from a fresh app (no runtime, store, add-ons or shown
 * notifications left from the one before), builds MainActivity under Robolectric as the launcher
 * does, and reads pages from a small web server on this machine that the engine stand-in loads.
 */
package dev.quamelia.instinct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTest {
    /** Path → {Content-Type, body, Content-Disposition or null}. */
    static final Map<String, String[]> pages = new ConcurrentHashMap<>();
    static String web;

    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before public void freshApp() throws Exception {
        MainActivity.sRuntime = null;
        MainActivity.sPurgeTabHistory = false;
        MainActivity.sCloseAllTabs = false;
        Field store = Store.class.getDeclaredField("sInstance");
        store.setAccessible(true);
        store.set(null, null);
        Addons.runtime = null; Addons.host = null;
        Addons.installed.clear(); Addons.listeners.clear(); Addons.actions.clear();
        Notifs.shown.clear();
        if (web == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", x -> {
                String[] p = pages.get(x.getRequestURI().getPath());
                byte[] body = (p == null ? "not found" : p[1]).getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", p == null ? "text/plain" : p[0]);
                if (p != null && p[2] != null) x.getResponseHeaders().set("Content-Disposition", p[2]);
                x.sendResponseHeaders(p == null ? 404 : 200, body.length);
                x.getResponseBody().write(body);
                x.close();
            });
            s.start();
            web = "http://127.0.0.1:" + s.getAddress().getPort();
        }
    }

    /** Serves an HTML page at path and returns its URL. */
    static String page(String path, String title, String lang, String text) {
        pages.put(path, new String[]{"text/html; charset=utf-8", "<!DOCTYPE html><html lang=\"" + lang
                + "\"><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>", null});
        return web + path;
    }

    /** Starts the browser from the launcher. */
    MainActivity launch() { return launch(null); }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = controller.get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
        idle();
    }

    /** Types into the address bar and presses Go, as the user does. */
    void go(String typed) {
        a.urlField.requestFocus();
        a.urlField.setText(typed);
        a.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** The page activity that the browser started last, built with its intent. */
    <T extends Activity> T openedPage(Class<T> cls) {
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        org.junit.Assert.assertEquals(cls.getName(), i.getComponent().getClassName());
        T page = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return page;
    }

    /** Hands a page's result back to the browser, as Android does when the page finishes. */
    void returnFrom(Activity page) {
        shadowOf(a).receiveResult(new Intent(a, page.getClass()), shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
        idle();
    }

    /** Button i of the bottom navigation bar. */
    View nav(int i) { return ((ViewGroup) a.panel.getChildAt(4)).getChildAt(i); }

    /** Opens the pocket menu and returns its sheet. */
    View pocket() { a.showPocket(); return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    static void press(int which) { dialog().getButton(which).performClick(); idle(); }

    /** The list items of the latest dialog. */
    static List<String> items() {
        return Arrays.stream(shadowOf(dialog()).getItems()).map(CharSequence::toString).toList();
    }

    /** Types into the latest dialog's fields in order (null leaves one as it is) and presses 儲存. */
    static void fill(String... vals) {
        List<EditText> l = new ArrayList<>();
        edits(dialog().getWindow().getDecorView(), l);
        for (int i = 0; i < vals.length; i++) if (vals[i] != null) l.get(i).setText(vals[i]);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static void edits(View v, List<EditText> l) {
        if (v instanceof EditText) l.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), l);
    }

    /** The last view (a button or switch) of the list row under root that shows text. */
    static View trailing(View root, String text) {
        ViewGroup row = (ViewGroup) find(root, text).getParent().getParent();
        return row.getChildAt(row.getChildCount() - 1);
    }

    /** Clicks list item i of the latest dialog. */
    static void item(int i) { shadowOf(dialog()).clickOnItem(i); idle(); }

    /** Picks a list item of the latest dialog. */
    static void pick(String item) {
        ShadowAlertDialog d = shadowOf(dialog());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().trim().equals(item)) { d.clickOnItem(i); idle(); return; }
        throw new AssertionError(item + " not in " + java.util.Arrays.toString(items));
    }

    /** Clicks the first view under root whose text is label (or the parent row of that text). */
    static void click(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no view shows " + label);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void longClick(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no view shows " + label);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Every text that a view tree shows, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
