/*
 * Follows one due alarm to its end. The ring helper syncs a tasks alarm with id 4 an hour ahead
 * and fires it; each test then checks the notification, the media player, vibration, the wake
 * lock, the ringing page or the state PaceAlarmStore keeps. The answers covered are Stop, Snooze,
 * a reboot and the ten-minute timeout. A Robolectric create listener records every MediaPlayer in
 * players, so players.get(0) is the one the service made.
 */
package space.alvozo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 11: a due alarm rings, and the page, the notification, a reboot and time answer it. */
@RunWith(RobolectricTestRunner.class)
public class PaceAlarmRingingTest {
  private static final long SOON = System.currentTimeMillis() + 3_600_000L;
  /**
   * Filled in creation order by the listener set in ring, so it stays empty in tests that never
   * call ring.
   */
  private final List<MediaPlayer> players = new ArrayList<>();

  /** Launches the app, sets one alarm through the web layer and delivers it when due. */
  private Host ring(String more) {
    // Set before the Host exists, so no player made at launch or at firing is missed.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    Host host = new Host(true);
    host.call("sync", "{\"kind\":\"tasks\",\"alarms\":[" + Host.alarm(4, SOON, more) + "]}");
    host.fire(4);
    return host;
  }

  /** Collects the page's texts; its images (R.drawable ids) must each show a drawable. */
  private static void shown(View view, List<String> texts) {
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ImageView) assertNotNull(((ImageView) view).getDrawable());
    // Walks the view tree depth first, so the texts come in layout order.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), texts);
  }

  /**
   * The ringing alarm's JSON text stored under PaceAlarmStore.ACTIVE, or null when nothing rings.
   */
  private static String active(Host host) { return PaceAlarmStore.prefs(host.app).getString(PaceAlarmStore.ACTIVE, null); }

  @Test public void aDueAlarmRingsOnceInTheForeground() throws Exception {
    Host host = ring(",\"title\":\"Run\",\"sound\":\"chime\"");
    Notification notification = host.notification();
    assertEquals(PaceAlarmService.CHANNEL, notification.getChannelId());
    assertNotNull(notification.fullScreenIntent);
    // No stop or snooze label was given, so the Portuguese defaults appear. Index 0 is Stop and 1
    // is Snooze, the order Host.answer relies on.
    assertEquals("Parar", notification.actions[0].title.toString());
    assertEquals("Adiar 5 min", notification.actions[1].title.toString());
    assertEquals("Run", notification.extras.getString(Notification.EXTRA_TITLE));
    MediaPlayer player = players.get(0);
    assertTrue(player.isPlaying());
    assertTrue(player.isLooping());
    assertEquals(host.sound("chime"), shadowOf(player).getDataSource());
    assertTrue(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // While it rings, the alarm is kept under ACTIVE, here with id 4.
    assertEquals(4, new JSONObject(active(host)).getInt("id"));

    // The same alarm delivered again rings nothing more.
    PaceAlarmService first = host.ringing.get();
    // A repeated pace.ALARM for id 4 must neither replace the service instance nor create a second
    // player.
    host.deliver(new Intent(host.app, PaceAlarmReceiver.class).setAction("pace.ALARM").putExtra("id", 4));
    assertEquals(first, host.ringing.get());
    assertEquals(1, players.size());
  }

  @Test public void anUnknownSoundRingsTheBellWithoutVibration() {
    Host host = ring(",\"sound\":\"siren\",\"vibrate\":false");
    // The unknown name siren falls back to bell, and vibrate false keeps the vibrator off.
    assertEquals(host.sound("bell"), shadowOf(players.get(0)).getDataSource());
    assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
  }

  @Test public void thePageShowsTheAlarmAndItsStopButtonEndsTheRinging() {
    Host host = ring(",\"label\":\"TAREFA\",\"title\":\"Run\",\"body\":\"5 km\",\"language\":\"en\",\"stop\":\"Stop\"");
    PaceAlarmActivity page = host.page();
    List<String> shown = new ArrayList<>();
    shown(page.getWindow().getDecorView(), shown);
    assertTrue(shown.toString(), shown.contains("TAREFA"));
    // The time and date are formatted with Locale.ENGLISH because the alarm asks for language en,
    // as HH:mm and EEE, d MMM.
    assertTrue(shown.contains(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(SOON)));
    assertTrue(shown.contains(new SimpleDateFormat("EEE, d MMM", Locale.ENGLISH).format(SOON)));
    assertTrue(shown.contains("Run"));
    assertTrue(shown.contains("5 km"));
    // One press ends the service, clears ACTIVE and finishes the page.
    Host.button(page, "Stop").performClick();
    host.settle();
    assertNull(host.ringing);
    assertNull(active(host));
    assertTrue(page.isFinishing());
  }

  @Test public void snoozeFromThePageRearmsTheAlarmFiveMinutesAhead() throws Exception {
    Host host = ring("");
    PaceAlarmActivity page = host.page();
    long before = System.currentTimeMillis();
    // No snooze label is given, so the button is found by its default text.
    Host.button(page, "Adiar 5 min").performClick();
    host.settle();
    assertNull(host.ringing);
    assertTrue(page.isFinishing());
    JSONObject snoozed = PaceAlarmStore.read(host.app).getJSONObject("4");
    assertEquals("snooze", snoozed.getString("kind"));
    assertFalse(snoozed.getBoolean("fired"));
    long at = host.scheduled(4).getTriggerAtMs();
    // Snooze re-arms alarm 4 as kind snooze, with fired reset, 300,000 ms (five minutes) after the
    // press. A press at time t sets t + 300,000, and the bounds allow for time passing during the
    // click.
    assertTrue(at >= before + 300_000 && at <= System.currentTimeMillis() + 300_000);
  }

  @Test public void aFailedSnoozeKeepsThePageOpenWithTheFailureText() {
    Host host = ring(",\"failure\":\"Could not snooze\"");
    PaceAlarmActivity page = host.page();
    // The user took back the exact-alarm grant while it rang.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    // The grant is gone, so snoozing fails: the alarm's own failure text is toasted, and both the
    // page and the ringing stay.
    Host.button(page, "Adiar 5 min").performClick();
    assertEquals("Could not snooze", ShadowToast.getTextOfLatestToast());
    assertFalse(page.isFinishing());
    assertNotNull(host.ringing);
  }

  @Test public void theNotificationActionsStopAndSnooze() throws Exception {
    Host host = ring("");
    // Snooze from the notification stops the ringing and stores the alarm as kind snooze. Firing
    // it again rings, and then Stop leaves no clock for id 4.
    host.answer(1);
    assertNull(host.ringing);
    assertEquals("snooze", PaceAlarmStore.read(host.app).getJSONObject("4").getString("kind"));

    host.fire(4);
    assertNotNull(host.ringing);
    host.answer(0);
    assertNull(host.ringing);
    assertNull(host.scheduled(4));
  }

  @Test public void afterARebootStoredFutureAlarmsThatHaveNotRungAreSetAgain() throws Exception {
    Host host = new Host(true);
    host.call("sync", "{\"kind\":\"tasks\",\"alarms\":[" + Host.alarm(1, SOON, "") + "," + Host.alarm(2, SOON, "") + "]}");
    // Alarm 1 has rung and is marked fired. Alarm 3 is written straight into the plan at a past
    // time, and alarm 2's clock is cancelled, the state a reboot leaves.
    host.fire(1);
    JSONObject plan = PaceAlarmStore.read(host.app);
    plan.put("3", new JSONObject(Host.alarm(3, 1_000, ",\"kind\":\"tasks\"")));
    PaceAlarmStore.write(host.app, plan);
    host.app.getSystemService(AlarmManager.class).cancel(PaceAlarmStore.trigger(host.app, 2));
    assertTrue(host.alarms().isEmpty());

    // Only alarm 2 qualifies on boot, because 1 has fired and 3 is past, so exactly one clock is
    // set, at its original time.
    host.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(1, host.alarms().size());
    assertEquals(SOON, host.scheduled(2).getTriggerAtMs());
  }

  @Test public void ringingStopsByItselfAfterTenMinutesAndThePageCloses() {
    Host host = ring("");
    PaceAlarmActivity page = host.page();
    // The ringing still runs at nine minutes and is gone at ten, with ACTIVE cleared; the page
    // finishes within one more second.
    host.idle(Duration.ofMinutes(9));
    assertNotNull(host.ringing);
    host.idle(Duration.ofMinutes(1));
    assertNull(host.ringing);
    assertNull(active(host));
    host.idle(Duration.ofSeconds(1));
    assertTrue(page.isFinishing());
  }
}
