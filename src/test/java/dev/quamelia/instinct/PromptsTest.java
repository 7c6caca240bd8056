/* Web prompts and site permission prompts, then the rules of the permission answers. */
package dev.quamelia.instinct;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.*;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.*;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt.Choice;

/**
 * Calls GeckoView's prompt and permission delegates directly and reads their answers through
 * answer(), the stored permissions, or the said log.
 */
public class PromptsTest extends BrowserTest {
    /**
     * The Android camera permission name, written out as a string.
     */
    static final String CAMERA = "android.permission.CAMERA";
    String url;
    /**
     * Tests reset it with setLength(0) before a new run of callbacks.
     */
    StringBuilder said = new StringBuilder();   // what a callback was told: g, r, or grant's names

    /**
     * Keeps the page address in url so later permission requests name the same site.
     */
    GeckoSession open() {
        launch();
        go(url = page("/s", "Site", "en", "x"));
        return a.cur.session;
    }

    /**
     * Reads a result at once: a finished result fills o[0], unwrapping a PromptResponse to its
     * value; if accept's callback has not run yet, "pending" is returned.
     */
    static <T> Object answer(GeckoResult<T> r) {
        Object[] o = {"pending"};
        r.accept(v -> o[0] = v instanceof PromptResponse ? ((PromptResponse) v).value : v, null);
        return o[0];
    }

    static String title() { return shadowOf(dialog()).getTitle().toString(); }

    /**
     * Uses the label as both id and text; passing items makes a group, and none gives a plain
     * option with null items.
     */
    static Choice c(String label, boolean selected, Choice... items) {
        return new Choice(label, label, selected, false, false, items.length == 0 ? null : items);
    }

    PermissionDelegate perms() { return a.cur.session.getPermissionDelegate(); }

    /**
     * Builds the request with the current tab's private flag and VALUE_PROMPT; a non-null third is
     * the third-party origin.
     */
    GeckoResult<Integer> req(int permission, String third) {
        GeckoResult<Integer> r = perms().onContentPermissionRequest(a.cur.session, new ContentPermission(url, third, a.cur.priv, permission, VALUE_PROMPT));
        idle();
        return r;
    }

    Object ask(int permission) { return answer(req(permission, null)); }

    Callback cb = new Callback() {
        public void grant() { said.append('g'); }
        public void reject() { said.append('r'); }
    };

    MediaCallback media = new MediaCallback() {
        // Records the video and audio source names joined by '+', writing "null" for a missing
        // one.
        public void grant(MediaSource v, MediaSource m) { said.append(v == null ? null : v.name).append('+').append(m == null ? null : m.name); }
        public void reject() { said.append('r'); }
    };

    void media(MediaSource[] v, MediaSource[] m) { perms().onMediaPermissionRequest(a.cur.session, url, v, m, media); idle(); }

    /**
     * Each source uses its name as its id too.
     */
    static MediaSource[] src(String... names) {
        return Arrays.stream(names).map(n -> new MediaSource(n, n)).toArray(MediaSource[]::new);
    }

    /**
     * Casts the stored permission list without a type check.
     */
    List<ContentPermission> stored() {
        Object l = answer(MainActivity.sRuntime.getStorageController().getAllPermissions());
        return (List<ContentPermission>) l;
    }

    @Test public void webPromptsAnswerThroughTheirResults() {
        GeckoSession s = open();
        PromptDelegate pd = s.getPromptDelegate();
        GeckoResult<PromptResponse> r = pd.onAlertPrompt(s, new AlertPrompt("Note", "Saved"));
        idle();
        assertEquals("Saved", shadowOf(dialog()).getMessage());
        press(BUTTON_POSITIVE);
        // An alert has no value, so its answer is null.
        assertEquals(null, answer(r));

        r = pd.onButtonPrompt(s, new ButtonPrompt("Sure?", "Delete it?"));
        idle();
        press(BUTTON_NEGATIVE);
        assertEquals(ButtonPrompt.Type.NEGATIVE, answer(r));

        r = pd.onTextPrompt(s, new TextPrompt("Name", "Your name?", "Ann"));
        idle();
        ((EditText) find(dialog().getWindow().getDecorView(), "Ann")).setText("Bob");
        press(BUTTON_POSITIVE);
        assertEquals("Bob", answer(r));

        Choice apple = c("Apple", false), banana = c("Banana", false), cherry = c("Cherry", true);
        Choice[] list = {apple, c("Fruit", false, banana, cherry)};
        r = pd.onChoicePrompt(s, new ChoicePrompt(null, null, ChoicePrompt.Type.SINGLE, list));
        idle();
        // A group shows as a header between dashes, with its choices indented four spaces; Cherry
        // starts selected.
        assertEquals(List.of("Apple", "— Fruit —", "    Banana", "    Cherry"), items());
        pick("— Fruit —");                                   // a group header answers nothing
        assertEquals("pending", answer(r));
        pick("Banana");
        // In a single choice, a tap answers with that choice and closes the dialog.
        assertEquals(banana, answer(r));
        assertFalse(dialog().isShowing());

        r = pd.onChoicePrompt(s, new ChoicePrompt(null, null, ChoicePrompt.Type.MULTIPLE, list));
        idle();
        pick("Apple");
        press(BUTTON_POSITIVE);
        // In a multiple choice, the preselected Cherry and the tapped Apple are both returned, in
        // list order.
        assertEquals(List.of(apple, cherry), Arrays.asList((Choice[]) answer(r)));

        r = pd.onBeforeUnloadPrompt(s, new BeforeUnloadPrompt());
        idle();
        assertEquals("要離開這個頁面嗎？輸入的內容可能不會儲存。", shadowOf(dialog()).getMessage());
        press(BUTTON_POSITIVE);
        assertEquals(AllowOrDeny.ALLOW, answer(r));
        r = pd.onBeforeUnloadPrompt(s, new BeforeUnloadPrompt());
        idle();
        // Cancelling the leave-page prompt denies leaving.
        dialog().cancel();
        idle();
        assertEquals(AllowOrDeny.DENY, answer(r));
    }

    @Test public void sitePermissionsAskRememberFollowSettingsAndAndroidPermissions() {
        GeckoSession s = open();
        GeckoResult<Integer> r = req(PERMISSION_GEOLOCATION, null);
        assertEquals("127.0.0.1 想要存取你的位置", title());
        press(BUTTON_POSITIVE);
        assertEquals(VALUE_ALLOW, answer(r));
        GeckoResult<Integer> n = req(PERMISSION_DESKTOP_NOTIFICATION, null);
        assertEquals("127.0.0.1 想要傳送通知給你", title());
        ((CheckBox) find(dialog().getWindow().getDecorView(), "記住這個網站的決定")).setChecked(false);
        press(BUTTON_NEGATIVE);
        assertEquals(VALUE_DENY, answer(n));
        assertEquals(1, stored().size());
        assertEquals(PERMISSION_GEOLOCATION, stored().get(0).permission);
        assertEquals(VALUE_ALLOW, stored().get(0).value);

        // Block and allow settings answer without a dialog, so the latest dialog is still the one
        // held in shown.
        Object shown = dialog();
        a.prefs.setPerm("location", "block");
        a.prefs.setPerm("storage", "allow");
        assertEquals(VALUE_DENY, ask(PERMISSION_GEOLOCATION));
        assertEquals(VALUE_ALLOW, ask(PERMISSION_PERSISTENT_STORAGE));
        assertEquals(shown, dialog());

        // Camera names are localized in the list; item(1) picks the back camera, and the single
        // mic is used with it.
        media(src("Front camera", "Back camera"), src("Mic"));
        assertEquals("127.0.0.1 想要使用你的相機和麥克風", title());
        assertEquals(List.of("前鏡頭", "後鏡頭"), items());
        item(1);
        press(BUTTON_POSITIVE);
        assertEquals("Back camera+Mic", said.toString());

        said.setLength(0);
        // The Android request waits and calls nothing until the result arrives with
        // REQ_ANDROID_PERM and a grant, then calls grant.
        perms().onAndroidPermissionsRequest(s, new String[]{CAMERA}, cb);
        assertEquals(List.of(CAMERA), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertEquals("", said.toString());
        a.onRequestPermissionsResult(MainActivity.REQ_ANDROID_PERM, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("g", said.toString());
    }

    @Test public void permissionRulesForAutoplayUnknownMediaDismissPrivateTabsAndAndroid() {
        open();
        // By default, audible autoplay is denied and inaudible autoplay allowed; blockAll and
        // allowAll override both, and an unknown permission, 7, is denied without any dialog.
        assertEquals(VALUE_DENY, ask(PERMISSION_AUTOPLAY_AUDIBLE));
        assertEquals(VALUE_ALLOW, ask(PERMISSION_AUTOPLAY_INAUDIBLE));
        a.prefs.setAutoplay("blockAll");
        assertEquals(VALUE_DENY, ask(PERMISSION_AUTOPLAY_INAUDIBLE));
        a.prefs.setAutoplay("allowAll");
        assertEquals(VALUE_ALLOW, ask(PERMISSION_AUTOPLAY_AUDIBLE));
        assertEquals(VALUE_DENY, ask(7));
        assertEquals(null, dialog());

        // Four rejects with no dialog: camera only and blocked, mic only and blocked, an empty
        // camera list, and both asked for while the camera is blocked.
        a.prefs.setPerm("camera", "block");
        media(src("cam"), null);
        a.prefs.setPerm("mic", "block");
        media(null, src("mic"));
        media(new MediaSource[0], null);
        assertEquals("rrr", said.toString());
        assertEquals(null, dialog());
        a.prefs.setPerm("mic", "ask");
        media(src("cam"), src("mic"));                      // camera blocked and asked for: no dialog
        a.prefs.setPerm("camera", "ask");
        // With both set to ask, a mic-only request opens a dialog; dismissing it rejects, giving
        // the fifth r.
        media(null, src("mic"));
        assertEquals("127.0.0.1 想要使用你的麥克風", title());
        dialog().dismiss();
        idle();
        assertEquals("rrrrr", said.toString());

        // A storage access request names the third party's host in the title; dismissing it
        // denies.
        GeckoResult<Integer> d = req(PERMISSION_STORAGE_ACCESS, "http://cdn.test/");
        assertEquals("127.0.0.1 想要在這個網站上使用 cdn.test 的 Cookie 和網站資料", title());
        dialog().dismiss();
        idle();
        assertEquals(VALUE_DENY, answer(d));

        // In a private tab the dialog has no remember box, and an allow is not stored.
        a.newTab(url, true, true);
        idle();
        GeckoResult<Integer> p = req(PERMISSION_XR, null);
        assertFalse(texts(dialog().getWindow().getDecorView()).contains("記住這個網站的決定"));
        press(BUTTON_POSITIVE);
        assertEquals(VALUE_ALLOW, answer(p));
        assertTrue(stored().isEmpty());

        said.setLength(0);
        // Callback order for "grrg": null names grant at once; the second camera request rejects
        // the first; the empty result rejects the second; with camera granted, the last request
        // grants at once.
        perms().onAndroidPermissionsRequest(a.cur.session, null, cb);
        perms().onAndroidPermissionsRequest(a.cur.session, new String[]{CAMERA}, cb);
        perms().onAndroidPermissionsRequest(a.cur.session, new String[]{CAMERA}, cb);   // replaces the first
        a.onRequestPermissionsResult(MainActivity.REQ_ANDROID_PERM, new String[0], new int[0]);
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        perms().onAndroidPermissionsRequest(a.cur.session, new String[]{CAMERA}, cb);
        assertEquals("grrg", said.toString());

        // Front and rear names map to fixed labels; an empty name becomes "相機" plus index + 1, so
        // index 2 gives "相機 3"; other names are kept.
        String[] names = {"Front camera", "camera 1, facing rear", "", "USB cam"};
        String[] shown = {"前鏡頭", "後鏡頭", "相機 3", "USB cam"};
        for (int i = 0; i < names.length; i++)
            assertEquals(shown[i], MainActivity.cameraName(new MediaSource("id", names[i]), i));
    }
}
