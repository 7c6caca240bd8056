/*
 * Builds the app's Android views in code: color constants, rounded and ripple backgrounds, text,
 * icon and input widgets, a letter tile, dialogs, window inset handling, a top bar, a snackbar and
 * list-row pieces. Most helpers take a Context and sizes in dp, convert them through dp(), and
 * return a configured view for the caller to add to its own layout. edgeToEdge lets content draw
 * behind the system bars, and padForBars then pads a view with the values bars() reads each time
 * insets arrive. letterTile uses letter() and host() to pick its character and color.
 */
package dev.quamelia.instinct;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * shared look & feel: color tokens, rounded fills, touch feedback,
 * a letter tile, dialog factory + edge-to-edge insets.
 */
final class Ui {
  // dark theme colors
  static final int BG = 0xFF16161A;
  static final int PANEL = 0xFF1C1C1F;
  static final int FIELD = 0xFF2C2C31;
  static final int CHIP = 0xFF29292D;
  static final int CHIP_SEL = 0xFF3D3D44;
  static final int LINE = 0xFF2E2E34;
  static final int TEXT = 0xFFEDEDF0;
  static final int TEXT2 = 0xFFA0A0A8;
  static final int ACCENT = 0xFF8E7CF0;
  static final int STAR = 0xFFFFC94D;
  static final int DANGER = 0xFFFF6B6B;

  /**
   * Private so the class is never instantiated; every member is static.
   */
  private Ui() {}

  static int dp(Context c, float v) {
    // Multiplies by screen density and rounds to whole pixels, e.g. 12 dp at density 2.75 gives 33
    // px.
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  static GradientDrawable round(int color, float radiusPx) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(radiusPx);
    return d;
  }

  static RippleDrawable ripple(int color, float radiusPx) {
    // The opaque white mask only limits the ripple to the rounded shape; the pressed highlight
    // itself is white at low alpha.
    GradientDrawable mask = round(0xFFFFFFFF, radiusPx);
    return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
        color == 0 ? null : round(color, radiusPx), mask);
  }

  static TextView text(Context c, String s, float sp, int color) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    return t;
  }

  static TextView oneLine(Context c, String s, float sp, int color) {
    TextView t = text(c, s, sp, color);
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    return t;
  }

  static ImageView icon(Context c, int res, int sizeDp, int padDp, int tint) {
    ImageView i = new ImageView(c);
    i.setImageResource(res);
    i.setImageTintList(ColorStateList.valueOf(tint));
    i.setScaleType(ImageView.ScaleType.FIT_CENTER);
    int p = dp(c, padDp);
    i.setPadding(p, p, p, p);
    // Uses LinearLayout params, so the square size in dp takes effect when the parent is a
    // LinearLayout.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp));
    i.setLayoutParams(params);
    return i;
  }

  static ImageView iconButton(Context c, int res, int sizeDp, int tint, View.OnClickListener click) {
    // Buttons 40 dp or larger get 10 dp inner padding, smaller ones 6 dp; a 48 dp button leaves a
    // 28 dp glyph.
    ImageView i = icon(c, res, sizeDp, sizeDp >= 40 ? 10 : 6, tint);
    // A corner radius of half the size makes the touch feedback a circle.
    i.setBackground(ripple(0, dp(c, sizeDp / 2f)));
    i.setOnClickListener(click);
    return i;
  }

  static EditText field(Context c, String hint, String initial) {
    EditText e = new EditText(c);
    e.setHint(hint);
    // A null initial value shows as an empty field.
    e.setText(initial == null ? "" : initial);
    e.setTextColor(TEXT);
    e.setHintTextColor(TEXT2);
    // The single-argument setTextSize uses sp.
    e.setTextSize(16);
    e.setSingleLine(true);
    e.setBackground(round(FIELD, dp(c, 12)));
    e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
    return e;
  }

  static TextView label(Context c, String s) {
    TextView t = text(c, s, 13, TEXT2);
    t.setPadding(dp(c, 2), dp(c, 14), 0, dp(c, 6));
    return t;
  }

  // deterministic color per string (background of the letter tile)
  private static final int[] PALETTE = {
    0xFF5B8DEF, 0xFF34D399, 0xFFF59E0B, 0xFFEF6A8A, 0xFF8E7CF0, 0xFF22B8CF, 0xFFF97316,
    0xFF84CC16
  };

  /**
   * Equal strings map to the same palette entry; null is treated as an empty string.
   */
  static int letterColor(String s) {
    if (s == null) s = "";
    return PALETTE[Math.abs(s.hashCode()) % PALETTE.length];
  }

  static String letter(String name, String url) {
    String s = !TextUtils.isEmpty(name) ? name.trim() : host(url);
    if (s.isEmpty()) return "?";
    // Reads a full code point so a character outside the basic plane, such as an emoji, is not
    // split.
    int cp = s.codePointAt(0);
    return new String(Character.toChars(cp)).toUpperCase();
  }

  static TextView letterTile(Context c, String name, String url, int sizeDp) {
    String ch = letter(name, url);
    // The letter is 0.42 of the tile size, so a 40 dp tile gets a 16.8 sp letter.
    TextView t = text(c, ch, sizeDp * 0.42f, 0xFFFFFFFF);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setGravity(Gravity.CENTER);
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.OVAL);
    // The color comes from the host, not the name, so entries on the same host share a color even
    // with different names.
    d.setColor(letterColor(host(url)));
    t.setBackground(d);
    t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
    return t;
  }

  static String host(String url) {
    if (url == null) return "";
    try {
      // A string without a scheme, such as "example.com", parses with no host and is returned
      // unchanged.
      String h = Uri.parse(url).getHost();
      if (h == null) return url;
      return h.startsWith("www.") ? h.substring(4) : h;
    } catch (Exception e) {
      return url;
    }
  }

  static void toast(Context c, String s) {
    Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
  }

  static void copy(Context c, String url) {
    ClipboardManager cm =
        (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clip is labelled "url".
    cm.setPrimaryClip(ClipData.newPlainText("url", url));
    // android 13+ shows its own confirmation
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast(c, "已複製");
  }

  static AlertDialog.Builder dialog(Context c) {
    // Dialogs use the device-default alert theme.
    return new AlertDialog.Builder(c, android.R.style.Theme_DeviceDefault_Dialog_Alert);
  }

  // ---- edge-to-edge insets: header sits under the status bar, keyboard pads the bottom ----

  static void edgeToEdge(Activity a) {
    Window w = a.getWindow();
    // From API 30 the window stops fitting system windows so content lays out behind the bars;
    // older releases use the layout flags instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      w.setDecorFitsSystemWindows(false);
    } else {
      // older releases: SYSTEM_UI_FLAG_LAYOUT_* flags
      w.getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  }

  /** {top, bottom} bar paddings, read from the given insets. */
  static int[] bars(WindowInsets insets) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Top inset covers the status bar and any display cutout.
      Insets sys = insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
      Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
      Insets ime = insets.getInsets(WindowInsets.Type.ime());
      // The bottom inset is the larger of the navigation bar and keyboard, e.g. 48 px navigation
      // and 800 px keyboard gives 800.
      return new int[] {sys.top, Math.max(nav.bottom, ime.bottom)};
    }
    return new int[] {insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetBottom()};
  }

  /** pad a view for system bars & keyboard without consuming the insets. */
  static void padForBars(View v) {
    v.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          int[] b = bars(insets);
          // Horizontal padding is reset to 0, replacing any set earlier on this view.
          view.setPadding(0, b[0], 0, b[1]);
          // Returning the insets unchanged lets child views receive them too.
          return insets;
        });
  }

  /** bar row: [‹ back][title][extras...]. */
  static LinearLayout topBar(Activity a, String title, View... extras) {
    LinearLayout bar = new LinearLayout(a);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(a, 4), 0, dp(a, 4), 0);
    // The back button finishes the activity.
    bar.addView(iconButton(a, R.drawable.ic_back, 48, TEXT, v -> a.finish()));
    TextView tt = oneLine(a, title, 20, TEXT);
    tt.setTypeface(Typeface.DEFAULT_BOLD);
    tt.setPadding(dp(a, 6), 0, 0, 0);
    // Zero width with weight 1 gives the title all remaining space, so long titles ellipsize and
    // extras stay at the right end.
    bar.addView(tt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    for (View v : extras) bar.addView(v);
    return bar;
  }

  // ---- snackbar with optional action ----

  static void snack(FrameLayout parent, String msg, String action, Runnable onAction, int bottomPx) {
    Context c = parent.getContext();
    // Only one snackbar per parent: any view tagged "snack" is removed first.
    View old = parent.findViewWithTag("snack");
    if (old != null) parent.removeView(old);

    LinearLayout bar = new LinearLayout(c);
    bar.setTag("snack");
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackground(round(0xFF3A3A42, dp(c, 12)));
    bar.setPadding(dp(c, 16), dp(c, 4), dp(c, 6), dp(c, 4));
    bar.setElevation(dp(c, 6));
    TextView tv = text(c, msg, 15, TEXT);
    bar.addView(tv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

    // Fades out over 150 ms, then detaches the bar.
    Runnable dismiss =
        () -> bar.animate().alpha(0f).setDuration(150).withEndAction(() -> parent.removeView(bar)).start();
    if (action != null) {
      TextView act = text(c, action, 15, ACCENT);
      act.setTypeface(Typeface.DEFAULT_BOLD);
      act.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
      act.setBackground(ripple(0, dp(c, 8)));
      act.setOnClickListener(
          v -> {
            // The bar is dismissed before the callback; onAction must be non-null whenever action
            // is.
            dismiss.run();
            onAction.run();
          });
      bar.addView(act);
    } else {
      // Without an action button, larger vertical padding sets the height and the right padding
      // matches the left.
      bar.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
    }

    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
    // bottomPx lets the caller lift the bar above bars or the keyboard, plus a 10 dp gap.
    lp.setMargins(dp(c, 12), 0, dp(c, 12), bottomPx + dp(c, 10));
    parent.addView(bar, lp);

    bar.setAlpha(0f);
    bar.animate().alpha(1f).setDuration(150).start();
    // Auto-dismisses after 5 s with an action, 2.5 s without; the parent check skips a bar already
    // removed by a newer snackbar or by a tap.
    bar.postDelayed(
        () -> {
          if (bar.getParent() != null) dismiss.run();
        },
        action != null ? 5000 : 2500);
  }

  // ---- shared row / list pieces ----

  /** [leading] [title + subtitle] [trailing] row with ripple. */
  static LinearLayout listRow(Context c, View leading, String title, String detail, View trailing) {
    LinearLayout row = new LinearLayout(c);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // With a trailing view the right padding shrinks to 4 dp.
    row.setPadding(dp(c, 16), dp(c, 10), dp(c, trailing == null ? 16 : 4), dp(c, 10));
    // A radius of 0 gives a square ripple with no fill.
    row.setBackground(ripple(0, 0));
    row.setMinimumHeight(dp(c, 60));
    if (leading != null) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 36), dp(c, 36));
      lp.rightMargin = dp(c, 14);
      row.addView(leading, lp);
    }
    LinearLayout texts = new LinearLayout(c);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.addView(oneLine(c, title, 16, TEXT));
    // When detail is null or empty the row shows only the title line.
    if (!TextUtils.isEmpty(detail)) {
      TextView dv = oneLine(c, detail, 13, TEXT2);
      dv.setPadding(0, dp(c, 2), 0, 0);
      texts.addView(dv);
    }
    row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    if (trailing != null) row.addView(trailing);
    return row;
  }

  static View divider(Context c) {
    View d = new View(c);
    d.setBackgroundColor(LINE);
    // Half a dp rounded, but never under 1 px; at density 3 it is 2 px, at density 0.75 it would
    // round to 0 and becomes 1.
    d.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(c, 0.5f))));
    return d;
  }

  static TextView sectionHeader(Context c, String s) {
    // Section headers use the accent color in bold with extra top padding to separate groups.
    TextView t = text(c, s, 13, ACCENT);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(dp(c, 16), dp(c, 22), dp(c, 16), dp(c, 6));
    return t;
  }

  static TextView emptyText(Context c, String s) {
    TextView t = text(c, s, 15, TEXT2);
    t.setGravity(Gravity.CENTER);
    // Large vertical padding places the centered message well inside an empty list area.
    t.setPadding(dp(c, 24), dp(c, 60), dp(c, 24), dp(c, 60));
    return t;
  }
}
