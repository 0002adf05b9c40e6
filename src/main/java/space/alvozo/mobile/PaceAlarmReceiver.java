/*
 * Routes broadcasts by their action. A due alarm goes to PaceAlarmStore.fire, and only an alarm it
 * returns is passed as JSON text to a foreground PaceAlarmService. Stop and Snooze end or postpone
 * the ringing. Boot, or a change in the exact-alarm grant, makes PaceAlarmStore.restore arm stored
 * alarms again.
 */
package space.alvozo.mobile;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarm broadcasts set by PaceAlarmStore, the notification's Stop and Snooze actions
 * from PaceAlarmService, and the system events after which stored alarms are armed again.
 */
public class PaceAlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // String.valueOf turns a null action into the text "null", which matches no case. Switching on
    // a null String would throw instead.
    String action = String.valueOf(intent.getAction());
    switch (action) {
      case "pace.ALARM":
        try {
          // fire returns the alarm only once, so a repeat delivery rings nothing.
          JSONObject alarm = PaceAlarmStore.fire(context, intent.getIntExtra("id", 0));
          if (alarm != null) ContextCompat.startForegroundService(context, new Intent(context, PaceAlarmService.class).putExtra("alarm", alarm.toString()));
        } catch (JSONException error) { Log.e("PaceAlarm", "Alarm delivery failed", error); }
        break;
      case "pace.STOP": context.stopService(new Intent(context, PaceAlarmService.class)); break;
      case "pace.SNOOZE": PaceAlarmStore.snooze(context); break;
      case Intent.ACTION_BOOT_COMPLETED:
      // Both system events lead to the same restore, so whatever changed the grant, the plan is
      // re-armed from storage.
      case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED: PaceAlarmStore.restore(context); break;
    }
  }
}
