/*
 * Runs the whole flow once as a printed walkthrough with no assertions. Each plugin call is
 * printed as resolved with its result or rejected with its message, along with the alarm clocks
 * and stored plan after changes. Steps print in the order they run, not by number: sync (5) comes
 * back later with a focus alarm, and clear (6) comes last.
 */
package space.alvozo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import com.getcapacitor.PluginCall;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: Android launches MainActivity, then this plays the web layer and the user through
 * jobs 1 to 11 and prints what came back. Run it with: mvn -q test -Dtest=PaceAlarmsExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaceAlarmsExample {
  private Host host;

  private void print(String what, PluginCall call) {
    // A call counts as rejected whenever it carries an error message, whatever result it also
    // holds.
    System.out.println(what + " -> " + (call.getErrorMessage() == null ? "resolved " + call.getResult() : "rejected \"" + call.getErrorMessage() + "\""));
  }

  private void printAlarms() {
    System.out.println("  alarm clocks set: " + host.alarms().size() + ", plan: " + PaceAlarmStore.read(host.app));
  }

  private PaceAlarmActivity page() {
    Notification ringing = host.notification();
    System.out.println("  ringing: \"" + ringing.extras.getString(Notification.EXTRA_TITLE) + "\" on " + ringing.getChannelId());
    return host.page();
  }

  private void press(PaceAlarmActivity page, String label) {
    Host.button(page, label).performClick();
    host.settle();
    System.out.println("  pressed " + label + ": ringing " + (host.ringing != null) + ", page open " + !page.isFinishing());
  }

  @Test public void run() throws Exception {
    host = new Host(true);
    System.out.println("1. app open: web view overscroll mode " + host.main.getBridge().getWebView().getOverScrollMode()
      + ", status bar shown " + host.statusBarShown());
    print("2. PaceAlarms.status()", host.call("status", "{}"));
    print("3. PaceAlarms.fullScreenSettings()", host.call("fullScreenSettings", "{}"));
    System.out.println("  started " + shadowOf(host.main).getNextStartedActivity());
    print("4. PaceAlarms.channelSettings()", host.call("channelSettings", "{}"));
    System.out.println("  started " + shadowOf(host.main).getNextStartedActivity());
    // One minute ahead, so both alarms are in the future when synced; alarm 2 is a minute after
    // alarm 1.
    long in = System.currentTimeMillis() + 60_000;
    String alarms = Host.alarm(1, in, ",\"title\":\"Stretch\",\"label\":\"TASK\",\"stop\":\"Stop\",\"snooze\":\"Snooze\"")
      + "," + Host.alarm(2, in + 60_000, ",\"title\":\"Run\",\"sound\":\"waves\"");
    print("5. PaceAlarms.sync(tasks, 2 alarms)", host.call("sync", "{\"kind\":\"tasks\",\"alarms\":[" + alarms + "]}"));
    printAlarms();
    print("   PaceAlarms.sync(chores)", host.call("sync", "{\"kind\":\"chores\",\"alarms\":[]}"));

    System.out.println("7. alarm 1 is due");
    host.fire(1);
    System.out.println("8. the user answers on the ringing page");
    // Alarm 1's page uses its own Stop and Snooze labels. Snooze re-arms it, and then it is fired
    // again and stopped.
    press(page(), "Snooze");
    printAlarms();
    host.fire(1);
    press(page(), "Stop");
    System.out.println("9. alarm 2 is due; the user answers from the notification");
    host.fire(2);
    // Action 0 is the notification's Stop.
    host.answer(0);
    System.out.println("  ringing " + (host.ringing != null));

    print("5. PaceAlarms.sync(focus, 1 alarm)", host.call("sync", "{\"kind\":\"focus\",\"alarms\":[" + Host.alarm(3, in, "") + "]}"));
    System.out.println("10. the phone restarts");
    // Cancelling alarm 3's clock does what a reboot does to it. The boot broadcast then sets it
    // again from the plan, as the next printout shows.
    host.app.getSystemService(AlarmManager.class).cancel(PaceAlarmStore.trigger(host.app, 3));
    host.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    printAlarms();
    System.out.println("11. alarm 3 rings for ten minutes");
    host.fire(3);
    PaceAlarmActivity page = page();
    // Ten minutes end the ringing; the extra second lets the page finish closing, as in the
    // timeout test.
    host.idle(Duration.ofMinutes(10));
    host.idle(Duration.ofSeconds(1));
    System.out.println("  ringing " + (host.ringing != null) + ", page open " + !page.isFinishing());
    print("6. PaceAlarms.clear()", host.call("clear", "{}"));
    printAlarms();
  }
}
