/*
 * Calls PaceAlarms from the web side through Host and checks both what each call resolves or
 * rejects and the Android state it leaves behind. That state covers window setup, the status
 * report, the settings screens, and how sync and clear change the alarm clocks and the plan that
 * PaceAlarmStore keeps. Each test builds its own Host; all but one grant exact alarms at launch.
 */
package space.alvozo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 1 to 6: the app opens, and the web layer calls PaceAlarms through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PaceAlarmPluginTest {
  /**
   * One hour ahead of when the class loads, so alarms at SOON stay in the future throughout, since
   * sync skips past times.
   */
  private static final long SOON = System.currentTimeMillis() + 3_600_000L;

  @Test public void openingTheAppRegistersThePluginAndHidesTheStatusBar() {
    Host host = new Host(true);
    // That status resolves at all shows the plugin was registered under PaceAlarms; the bridge
    // rejects an unknown plugin with no result.
    assertNotNull(host.call("status", "{}").getResult());
    assertEquals(View.OVER_SCROLL_NEVER, host.main.getBridge().getWebView().getOverScrollMode());
    WindowInsetsController controller = host.main.getWindow().getInsetsController();
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
    assertFalse(host.statusBarShown());
    controller.show(WindowInsets.Type.statusBars());
    host.idle();
    assertTrue(host.statusBarShown());
    // A status bar shown by hand stays visible until the window regains focus, and then
    // onWindowFocusChanged hides it again.
    host.main.onWindowFocusChanged(true);
    host.idle();
    assertFalse(host.statusBarShown());
  }

  @Test public void statusReportsGrantsNotificationsAndChannel() {
    Host host = new Host(true);
    JSObject status = host.call("status", "{}").getResult();
    assertTrue(status.optBoolean("exact"));
    assertTrue(status.has("fullScreen"));
    assertTrue(status.optBoolean("notifications"));
    assertTrue("a channel not made yet counts as fine", status.optBoolean("channel"));

    NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
    // A channel created at low importance makes channel false. Notifications are switched off and
    // the grant withdrawn in the same step, so all three read false together.
    notifications.createNotificationChannel(new NotificationChannel(PaceAlarmService.CHANNEL, "Alarms", NotificationManager.IMPORTANCE_LOW));
    shadowOf(notifications).setNotificationsEnabled(false);
    // Changed after the Host is built, so status must read the grant at each call, not once at
    // launch.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    status = host.call("status", "{}").getResult();
    assertFalse(status.optBoolean("exact"));
    assertFalse(status.optBoolean("notifications"));
    assertFalse(status.optBoolean("channel"));
  }

  @Test public void settingsScreensOpenForThisPackageOrTheCallIsRejected() {
    Host host = new Host(true);
    assertNotNull(host.call("fullScreenSettings", "{}").getResult());
    Intent started = shadowOf(host.main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.getAction());
    // The full-screen screen is opened for this app through a package: URI, while the channel
    // screen below gets the package and channel id as extras.
    assertEquals("package:space.alvozo.mobile", started.getDataString());

    assertNotNull(host.call("channelSettings", "{}").getResult());
    started = shadowOf(host.main).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals("space.alvozo.mobile", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals("pace_ringing_alarm_v1", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));

    // A device without the screen.
    shadowOf(host.app).checkActivities(true);
    PluginCall call = host.call("fullScreenSettings", "{}");
    assertNull(call.getResult());
    assertEquals("Cannot open Android settings", call.getErrorMessage());
  }

  @Test public void syncSetsFutureAlarmsAndCancelsDroppedOnes() throws Exception {
    Host host = new Host(true);
    PluginCall call = host.call("sync", "{\"kind\":\"tasks\",\"alarms\":[" + Host.alarm(1, SOON, "") + "," + Host.alarm(2, SOON + 60_000, "") + "]}");
    assertNotNull(call.getErrorMessage(), call.getResult());
    assertEquals(2, host.alarms().size());
    // Alarm 1 is read through its AlarmClockInfo and alarm 2 through its trigger time, and both
    // must equal their at values. So alarms are set as alarm clocks at the exact requested time,
    // for example SOON and SOON + 60,000 ms.
    assertEquals(SOON, host.scheduled(1).getAlarmClockInfo().getTriggerTime());
    assertEquals(SOON + 60_000, host.scheduled(2).getTriggerAtMs());
    assertEquals("tasks", PaceAlarmStore.read(host.app).getJSONObject("2").getString("kind"));

    // A second tasks sync is the whole new list for that kind, so alarm 2, now absent, is
    // cancelled and dropped from the plan.
    host.call("sync", "{\"kind\":\"tasks\",\"alarms\":[" + Host.alarm(1, SOON, "") + "]}");
    assertNotNull(host.scheduled(1));
    assertNull(host.scheduled(2));
    assertFalse(PaceAlarmStore.read(host.app).has("2"));
  }

  @Test public void syncRejectsABadKindAndAMissingGrant() {
    Host host = new Host(false);
    // An unknown kind and a missing kind are rejected alike, and this error wins even without the
    // grant, so the kind is checked first.
    assertEquals("Invalid alarm kind", host.call("sync", "{\"kind\":\"other\",\"alarms\":[]}").getErrorMessage());
    assertEquals("Invalid alarm kind", host.call("sync", "{\"alarms\":[]}").getErrorMessage());
    PluginCall call = host.call("sync", "{\"kind\":\"focus\",\"alarms\":[" + Host.alarm(1, SOON, "") + "]}");
    assertEquals("Allow exact alarms in Android settings", call.getErrorMessage());
    // The rejected sync sets no alarm clock, even for the valid alarm it carried.
    assertTrue(host.alarms().isEmpty());
  }

  @Test public void syncSkipsPastAndInvalidAlarmsAndLeavesOtherKindsAlone() throws Exception {
    Host host = new Host(true);
    host.call("sync", "{\"kind\":\"focus\",\"alarms\":[" + Host.alarm(5, SOON, "") + "]}");
    // Id 0 counts as invalid, and at 1,000 ms after the epoch is past, so this tasks sync sets
    // nothing. The earlier focus alarm 5 survives because a sync only replaces alarms of its own
    // kind.
    host.call("sync", "{\"kind\":\"tasks\",\"alarms\":[" + Host.alarm(0, SOON, "") + "," + Host.alarm(6, 1_000, "") + "]}");
    assertEquals(1, host.alarms().size());
    assertNotNull(host.scheduled(5));
    JSONObject plan = PaceAlarmStore.read(host.app);
    assertEquals(1, plan.length());
    assertEquals("focus", plan.getJSONObject("5").getString("kind"));
  }

  @Test public void syncLeavesAnAlarmThatRangAtTheSameTimeUnarmed() throws Exception {
    Host host = new Host(true);
    String plan = "{\"kind\":\"test\",\"alarms\":[" + Host.alarm(7, SOON, "") + "]}";
    host.call("sync", plan);
    // Firing marks alarm 7 as fired in the plan. Syncing the identical plan again keeps that mark
    // and does not arm the alarm again, so it cannot ring twice.
    host.fire(7);
    host.call("sync", plan);
    assertNull(host.scheduled(7));
    assertTrue(PaceAlarmStore.read(host.app).getJSONObject("7").getBoolean("fired"));
  }

  @Test public void clearCancelsEveryAlarmAndStopsRinging() {
    Host host = new Host(true);
    host.call("sync", "{\"kind\":\"tasks\",\"alarms\":[" + Host.alarm(1, SOON, "") + "," + Host.alarm(2, SOON + 1, "") + "]}");
    // Alarm 1 rings while alarm 2 is still pending, so clear must both cancel a clock and stop the
    // service.
    host.fire(1);
    assertNotNull(host.ringing);
    assertNotNull(host.call("clear", "{}").getResult());
    // clear only asks for the stop; settle carries it out as Android would.
    host.settle();
    assertTrue(host.alarms().isEmpty());
    assertEquals(0, PaceAlarmStore.read(host.app).length());
    assertNull(host.ringing);
  }
}
