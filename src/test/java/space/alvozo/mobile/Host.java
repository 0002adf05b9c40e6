/*
 * Drives the app under Robolectric the way the platform would: it launches MainActivity, sends
 * web-layer calls through the bridge, and reads back alarm clocks, the ringing notification and
 * the ringing page. Robolectric does not run a started service on its own. So every helper that
 * can start or stop one (deliver, answer, fire, and idle with a duration) ends in settle, which
 * builds, restarts or destroys the single service held in ringing. Running the looper alone leaves
 * a requested service unstarted until the next settle.
 */
package space.alvozo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays Android and the web layer around the app under Robolectric, for the tests and the example. */
final class Host {
  /**
   * Each name is looked up as a raw resource called pace_alarm_ plus the name, both here and by
   * sound().
   */
  static final String[] SOUNDS = { "bell", "digital", "chime", "soft", "bowl", "rain", "waves", "lofi", "beep", "alarm", "nature" };
  final Application app = RuntimeEnvironment.getApplication();
  final MainActivity main;
  /**
   * The running PaceAlarmService, or null when none runs; only settle sets or clears it.
   */
  ServiceController<PaceAlarmService> ringing;

  /** Launches the app with the user's exact-alarm grant as given. */
  Host(boolean exactAlarms) {
    ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms);
    // The device's media: each raw sound is known to the player. They are declared an hour long,
    // as ShadowMediaPlayer's work grows with every loop of a looping sound.
    for (String sound : SOUNDS) ShadowMediaPlayer.addMediaInfo(sound(sound), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  DataSource sound(String name) {
    int raw = app.getResources().getIdentifier("pace_alarm_" + name, "raw", app.getPackageName());
    // The URI names the resource by its numeric id, so it matches the URI form under which the
    // constructor registered each sound's media info.
    return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw));
  }

  /** A web-layer call: PaceAlarms.method(options). */
  PluginCall call(String method, String options) {
    try { return main.getBridge().call("PaceAlarms", method, options); }
    catch (JSONException error) { throw new AssertionError(error); }
  }

  /**
   * The more argument is spliced in raw after at, so it must be empty or begin with a comma. For
   * example, alarm(4, 1000, ",\"title\":\"Run\"") gives {"id":4,"at":1000,"title":"Run"}.
   */
  static String alarm(int id, long at, String more) {
    return "{\"id\":" + id + ",\"at\":" + at + more + "}";
  }

  List<ShadowAlarmManager.ScheduledAlarm> alarms() { return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms(); }

  ShadowAlarmManager.ScheduledAlarm scheduled(int id) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
      // Alarms are matched by the id extra of the intent saved in their PendingIntent. The first
      // match wins, and null means no clock is set for that id.
      if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == id) return alarm;
    }
    return null;
  }

  Notification notification() { return shadowOf(ringing.get()).getLastForegroundNotification(); }

  /** Opens the ringing page as the notification's full-screen intent does. */
  PaceAlarmActivity page() {
    Intent intent = shadowOf(notification().fullScreenIntent).getSavedIntent();
    return Robolectric.buildActivity(PaceAlarmActivity.class, intent).setup().get();
  }

  static Button button(PaceAlarmActivity page, String label) {
    ArrayList<View> views = new ArrayList<>();
    page.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
    // Takes the first view whose text contains the label, ignoring case. It throws if none is
    // found, and the cast fails if that view is not a Button.
    return (Button) views.get(0);
  }

  boolean statusBarShown() {
    return main.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
  }

  /**
   * Runs only the main-looper tasks due now; unlike the other waits, it does not settle services.
   */
  void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Moves the clock forward and runs what falls due, such as the ten-minute stop, then settles
   * what that changed.
   */
  void idle(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); settle(); }

  /** Sends a broadcast as Android does, runs the receiver, and starts any service it asked for. */
  void deliver(Intent intent) {
    app.sendBroadcast(intent);
    idle();
    settle();
  }

  /** Presses the ringing notification's action (0 Stop, 1 Snooze), as Android delivers it. */
  void answer(int action) throws PendingIntent.CanceledException {
    notification().actions[action].actionIntent.send();
    idle();
    settle();
  }

  /** Delivers the alarm clock set for this id, as Android does when it is due. */
  void fire(int id) {
    shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(scheduled(id));
    idle();
    settle();
  }

  /** Does what Android does with the services the app started and stopped. */
  void settle() {
    // Each pass takes only the next started and the next stopped intent. So two starts queued
    // before one settle leave the second for a later settle.
    Intent start = shadowOf(app).getNextStartedService();
    Intent stop = shadowOf(app).getNextStoppedService();
    // The stop is handled before the start, so a stop and a new start in the same pass give a
    // fresh service instance.
    if (ringing != null && (stop != null || shadowOf(ringing.get()).isStoppedBySelf())) { ringing.destroy(); ringing = null; }
    if (start != null) {
      // A service is created only when none runs. A start while ringing reuses it and just
      // delivers another onStartCommand, as Android does.
      if (ringing == null) ringing = Robolectric.buildService(PaceAlarmService.class, start).create();
      ringing.withIntent(start).startCommand(0, 1);
    }
    idle();
  }
}
