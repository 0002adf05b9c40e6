/*
 * Exposes alarm controls to the web layer under the name PaceAlarms. It reports permission,
 * notification and channel state, opens two Android settings screens, and passes sync and clear
 * requests to PaceAlarmStore. Calls on older Android releases that lack a setting resolve without
 * doing anything.
 */
package space.alvozo.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PaceAlarms")
public class PaceAlarmPlugin extends Plugin {
  @PluginMethod public void status(PluginCall call) {
    JSObject value = new JSObject();
    value.put("exact", PaceAlarmStore.exact(getContext()));
    NotificationManager notifications = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // Before API 34, full-screen intents need no user grant, so the value is reported as true.
    value.put("fullScreen", Build.VERSION.SDK_INT < 34 || notifications.canUseFullScreenIntent());
    value.put("notifications", notifications.areNotificationsEnabled());
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = notifications.getNotificationChannel(PaceAlarmService.CHANNEL);
      // A missing channel counts as true, since the service creates it at high importance when it
      // rings; a channel the user lowered reports false.
      value.put("channel", channel == null || channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH);
    }
    call.resolve(value);
  }

  @PluginMethod public void fullScreenSettings(PluginCall call) {
    if (Build.VERSION.SDK_INT >= 34) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getContext().getPackageName()));
      // The dedicated full-screen-intent settings screen exists only from API 34, so earlier
      // releases resolve at once.
      openSettings(call, intent);
    } else call.resolve();
  }

  @PluginMethod public void channelSettings(PluginCall call) {
    if (Build.VERSION.SDK_INT >= 26) {
      Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, PaceAlarmService.CHANNEL);
      openSettings(call, intent);
    } else call.resolve();
  }

  private void openSettings(PluginCall call, Intent intent) {
    try { getActivity().startActivity(intent); call.resolve(); }
    catch (Exception error) { call.reject("Cannot open Android settings", error); }
  }

  @PluginMethod public void sync(PluginCall call) {
    String kind = call.getString("kind");
    // Only the kinds "tasks", "focus" and "test" are accepted; anything else, including a missing
    // kind, is rejected before storage is touched.
    if (!"tasks".equals(kind) && !"focus".equals(kind) && !"test".equals(kind)) {
      call.reject("Invalid alarm kind");
      return;
    }
    try {
      PaceAlarmStore.sync(getContext(), kind, call.getArray("alarms", new JSArray()));
      call.resolve();
    } catch (Exception error) {
      // Any failure from the store is reported to the web layer with the exact-alarm permission
      // message.
      call.reject("Allow exact alarms in Android settings", error);
    }
  }

  @PluginMethod public void clear(PluginCall call) {
    PaceAlarmStore.clear(getContext());
    call.resolve();
  }
}
