/*
 * Shows a lock-screen alarm page, built entirely in code from the JSON alarm stored under
 * PaceAlarmStore.ACTIVE. onCreate renders once and starts a half-second poll. The poll closes the
 * page once the stored value is cleared and rebuilds it whenever that value changes; onNewIntent
 * also rebuilds it. The stop button stops PaceAlarmService and closes the page. The snooze button
 * closes it only when PaceAlarmStore.snooze returns true. The field rendered holds the last JSON
 * text drawn and is shared by render and the poll.
 */
package space.alvozo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PaceAlarmActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Typeface numbers;
  /**
   * Raw JSON of the alarm last drawn, compared by the poll so the layout is rebuilt only when the
   * stored text differs.
   */
  private String rendered = "";
  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5, which rounds to 50.
   */
  private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  // Closes the screen once the alarm is no longer active and redraws it when the active alarm changes.
  private final Runnable check = new Runnable() {
    @Override public void run() {
      String active = PaceAlarmStore.prefs(PaceAlarmActivity.this).getString(PaceAlarmStore.ACTIVE, "");
      if (active.isEmpty()) { finish(); return; }
      if (!active.equals(rendered)) render();
      // Reposts itself, so the check repeats every 500 ms until finish ends it or onDestroy
      // removes the pending post.
      handler.postDelayed(this, 500);
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // API 27 added these activity-level setters; older releases get the same behaviour through
    // window flags.
    if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Lets the page draw behind the system bars; the insets listener in render adds the bar sizes
    // back as padding.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setNavigationBarColor(Color.rgb(8, 8, 10));
    // If the bundled font cannot be loaded, the system black sans-serif is used for the brand name
    // and the clock.
    try { numbers = Typeface.createFromAsset(getAssets(), "public/fonts/ArchivoBlack.ttf"); }
    catch (Exception ignored) { numbers = Typeface.create("sans-serif-black", Typeface.NORMAL); }
    render();
    handler.postDelayed(check, 500);
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) {
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      controller.setAppearanceLightStatusBars(false);
      controller.setAppearanceLightNavigationBars(false);
      controller.hide(WindowInsetsCompat.Type.statusBars());
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent current; render itself reads the alarm from preferences, not from the
    // intent.
    setIntent(intent);
    render();
  }

  /**
   * Each label is centered and uses tabular figures ("tnum"), so digits keep equal widths; callers
   * swap in the numbers typeface for the brand and the clock.
   */
  private TextView text(String value, float size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setFontFeatureSettings("tnum");
    view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    return view;
  }

  /**
   * A stroke of 0 means no border, so a fully transparent colour cannot be passed as an outline.
   */
  private GradientDrawable rounded(int fill, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(18));
    if (stroke != 0) d.setStroke(dp(1), stroke);
    return d;
  }

  /**
   * A primary button has a white fill and black text; a secondary one is transparent with a 1 dp
   * grey outline and white text. The third ripple layer is a mask, so only its rounded shape
   * matters: it keeps the ripple inside the corners.
   */
  private Button action(String label, boolean primary) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(15);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setTextColor(primary ? 0xFF000000 : 0xFFFFFFFF);
    button.setMinHeight(dp(56));
    button.setPadding(dp(18), dp(12), dp(18), dp(12));
    button.setBackground(new RippleDrawable(
      ColorStateList.valueOf(primary ? 0x22000000 : 0x22FFFFFF),
      rounded(primary ? 0xFFFFFFFF : 0x00000000, primary ? 0 : 0xFF36363C),
      rounded(0xFFFFFFFF, 0)
    ));
    return button;
  }

  private void render() {
    try {
      // Stored before parsing, so the poll treats this value as drawn even if parsing fails and
      // the catch closes the screen.
      rendered = PaceAlarmStore.prefs(this).getString(PaceAlarmStore.ACTIVE, "");
      JSONObject alarm = new JSONObject(rendered);
      if (!alarm.has("id")) { finish(); return; }
      // The two-pane layout needs both at least 520 dp of width and landscape: a phone at 800 dp
      // in landscape goes horizontal, while a 600 dp tablet held upright stays vertical.
      boolean wide = getResources().getConfiguration().screenWidthDp >= 520 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      // Missing fields fall back to defaults: language "pt", and the current time for the alarm
      // time.
      Locale locale = Locale.forLanguageTag(alarm.optString("language", "pt"));
      Date at = new Date(alarm.optLong("at", System.currentTimeMillis()));
      LinearLayout page = new LinearLayout(this);
      page.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
      page.setGravity(Gravity.CENTER);
      page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF111114, 0xFF08080A }));
      int spacing = dp(wide ? 20 : 24);
      page.setPadding(spacing, spacing, spacing, spacing);
      // Padding is the base spacing plus the bar and cutout insets, applied again each time insets
      // arrive. For example, a 66 px spacing with a 48 px navigation bar gives 114 px at the
      // bottom.
      ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(spacing + bars.left, spacing + bars.top, spacing + bars.right, spacing + bars.bottom);
        return insets;
      });
      ScrollView scroll = new ScrollView(this);
      scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
      // fillViewport stretches the content to the scroll view's height, so centered gravity still
      // centers short content.
      scroll.setFillViewport(true);
      scroll.setVerticalScrollBarEnabled(false);
      LinearLayout content = new LinearLayout(this);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setGravity(Gravity.CENTER);
      content.setPadding(dp(12), dp(16), dp(12), dp(20));
      scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      LinearLayout brand = new LinearLayout(this);
      brand.setGravity(Gravity.CENTER);
      ImageView mark = new ImageView(this);
      mark.setImageResource(R.drawable.ic_stat_pace);
      mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      brand.addView(mark, new LinearLayout.LayoutParams(dp(24), dp(24)));
      TextView name = text("PACE", 18, 0xFFFFFFFF);
      name.setTypeface(numbers);
      name.setLetterSpacing(0.12f);
      name.setPadding(dp(9), 0, 0, 0);
      brand.addView(name);
      content.addView(brand);
      TextView label = text(alarm.optString("label", "Alarme"), 11, 0xFFA9A9AF);
      label.setLetterSpacing(0.14f);
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      labelParams.topMargin = dp(wide ? 20 : 32);
      labelParams.bottomMargin = dp(16);
      content.addView(label, labelParams);
      ImageView bell = new ImageView(this);
      bell.setImageResource(R.drawable.pace_alarm_bell);
      bell.setPadding(dp(17), dp(17), dp(17), dp(17));
      bell.setBackground(rounded(0xFF1C1C21, 0xFF303036));
      bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      content.addView(bell, new LinearLayout.LayoutParams(dp(58), dp(58)));
      // clock24h picks the skeleton "Hm" or "hm", and getBestDateTimePattern reorders it for the
      // locale, producing a pattern such as HH:mm.
      String pattern = DateFormat.getBestDateTimePattern(locale, alarm.optBoolean("clock24h", true) ? "Hm" : "hm");
      TextView time = text(new SimpleDateFormat(pattern, locale).format(at), wide ? 46 : 62, 0xFFFFFFFF);
      time.setTypeface(numbers);
      time.setPadding(0, dp(16), 0, dp(2));
      content.addView(time);
      TextView date = text(new SimpleDateFormat("EEE, d MMM", locale).format(at), 12, 0xFF96969E);
      content.addView(date);
      TextView title = text(alarm.optString("title", "Pace"), wide ? 21 : 25, 0xFFFFFFFF);
      title.setMaxLines(3);
      title.setEllipsize(TextUtils.TruncateAt.END);
      title.setPadding(0, dp(wide ? 18 : 26), 0, dp(8));
      content.addView(title);
      // With no default, optString returns an empty string when body is absent, so the message row
      // is left out.
      String body = alarm.optString("body");
      if (!body.isEmpty()) {
        TextView message = text(body, 13, 0xFFAAAAAF);
        message.setMaxLines(2);
        message.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(message);
      }

      // Weight 1 along the page's axis: when wide, the scroll view takes all width not used by the
      // 220 dp actions column; otherwise it takes all height above the actions.
      page.addView(scroll, new LinearLayout.LayoutParams(wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, wide ? LinearLayout.LayoutParams.MATCH_PARENT : 0, 1));
      LinearLayout actions = new LinearLayout(this);
      actions.setOrientation(LinearLayout.VERTICAL);
      actions.setGravity(Gravity.CENTER);
      // Left padding applies only in the two-pane layout, where it separates the button column
      // from the content.
      actions.setPadding(wide ? dp(20) : 0, dp(8), 0, dp(8));
      Button stop = action(alarm.optString("stop", "Parar alarme"), true);
      stop.setOnClickListener(v -> {
        // Stopping the service runs its onDestroy, which silences the alarm and clears the stored
        // active alarm.
        stopService(new Intent(this, PaceAlarmService.class));
        finish();
      });
      actions.addView(stop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      Button snooze = action(alarm.optString("snooze", "Adiar 5 min"), false);
      snooze.setOnClickListener(v -> {
        // When snoozing fails, the screen stays open and shows the alarm's "failure" text as a
        // long toast.
        if (PaceAlarmStore.snooze(this)) finish();
        else Toast.makeText(this, alarm.optString("failure", "Alarme ativo"), Toast.LENGTH_LONG).show();
      });
      LinearLayout.LayoutParams snoozeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      snoozeParams.topMargin = dp(12);
      actions.addView(snooze, snoozeParams);
      // In the vertical layout the actions width is the smaller of 420 dp and the screen width
      // minus both paddings. At density 3 on a 1080 px screen, that compares 1260 px with 1080 −
      // 144 = 936 px, giving 936 px.
      page.addView(actions, new LinearLayout.LayoutParams(wide ? dp(220) : Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - spacing * 2), wide ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT));
      setContentView(page);
      // Asks for a fresh insets dispatch so the new page's listener pads it right after it
      // replaces the old view.
      ViewCompat.requestApplyInsets(page);
    } catch (Exception error) {
      finish();
    }
  }

  /**
   * Drops the pending poll so it cannot run, and call finish or render, after destruction.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
