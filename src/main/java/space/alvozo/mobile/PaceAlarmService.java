/*
 * Rings an alarm as a foreground service, started with the alarm's JSON in the "alarm" extra. Each
 * start first releases any previous sound, vibration, wake lock and timeout. It then posts an
 * ongoing high-priority notification whose full-screen intent opens PaceAlarmActivity and records
 * the alarm under PaceAlarmStore.ACTIVE. Finally it loops the chosen sound, with optional
 * vibration, for up to ten minutes. onDestroy undoes all of this and removes the stored alarm,
 * which makes the open alarm screen close itself.
 */
package space.alvozo.mobile;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class PaceAlarmService extends Service {
  /**
   * Shared with PaceAlarmPlugin, which checks this channel's importance and opens its settings.
   */
  static final String CHANNEL = "pace_ringing_alarm_v1";
  /**
   * Used as the notification id and as the request code of the screen intent; the stop and snooze
   * actions use 901 and 902 so their PendingIntents stay distinct.
   */
  private static final int NOTIFICATION = 900;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private Vibrator vibrator;
  private PowerManager.WakeLock wake;

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Builds an immutable broadcast to PaceAlarmReceiver that carries the action name;
   * FLAG_UPDATE_CURRENT reuses any existing intent with the same request code.
   */
  private PendingIntent action(String name, int code) {
    return PendingIntent.getBroadcast(this, code, new Intent(this, PaceAlarmReceiver.class).setAction(name),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // A start with no intent or no alarm extra has nothing to play, so the service stops itself.
      if (intent == null || !intent.hasExtra("alarm")) { stopSelf(); return START_NOT_STICKY; }
      JSONObject alarm = new JSONObject(intent.getStringExtra("alarm"));
      // A new alarm arriving while one rings replaces it, so the old player, vibration, wake lock
      // and timeout are cleared first.
      release();
      handler.removeCallbacksAndMessages(null);
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Pace · Alarmes", NotificationManager.IMPORTANCE_HIGH);
        // The channel is silent and does not vibrate because the service plays its own alarm-usage
        // sound and vibration.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
      }
      Intent screen = new Intent(this, PaceAlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, 
        Build.VERSION.SDK_INT >= 35 ? ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle() : null);
      Notification notification = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_pace)
        .setContentTitle(alarm.optString("title", "Pace"))
        .setContentText(alarm.optString("body"))
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setOngoing(true)
        .setAutoCancel(false)
        .setContentIntent(open)
        .setFullScreenIntent(open, true)
        .addAction(0, alarm.optString("stop", "Parar"), action("pace.STOP", 901))
        .addAction(0, alarm.optString("snooze", "Adiar 5 min"), action("pace.SNOOZE", 902))
        .build();
      // commit writes synchronously, so the alarm is stored before the screen opened by the
      // notification reads it.
      PaceAlarmStore.prefs(this).edit().putString(PaceAlarmStore.ACTIVE, alarm.toString()).commit();
      // API 34 and later require a foreground service type; the system-exempted type is passed
      // there.
      if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
      else startForeground(NOTIFICATION, notification);
      wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pace:Alarm");
      // The wake lock has the same ten-minute limit as the automatic stop posted below.
      wake.acquire(10 * 60_000L);
      String sound = alarm.optString("sound", "bell");
      // A name outside the fixed list falls back to "bell", so the resource name built next always
      // comes from that list.
      if (!sound.matches("bell|digital|chime|soft|bowl|rain|waves|lofi|beep|alarm|nature")) sound = "bell";
      // For example, "rain" resolves to the raw resource pace_alarm_rain.
      int resource = getResources().getIdentifier("pace_alarm_" + sound, "raw", getPackageName());
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resource));
      player.setLooping(true);
      player.prepare();
      player.start();
      if (alarm.optBoolean("vibrate", true)) {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern waits 0 ms, vibrates 700 ms and pauses 400 ms; repeat index 0 loops the
        // whole pattern until it is cancelled.
        long[] wave = new long[] { 0, 700, 400 };
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(wave, 0));
        else vibrator.vibrate(wave, 0);
      }
      // Stops ringing on its own after ten minutes.
      handler.postDelayed(() -> stopSelf(), 10 * 60_000L);
      // Not sticky: a killed process does not restart the service with a null intent.
      return START_NOT_STICKY;
    } catch (Exception error) {
      Log.e("PaceAlarm", "Alarm playback failed", error);
      // On any failure the service stops, and onDestroy then frees whatever was already acquired
      // and clears the stored alarm.
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  private void release() {
    // stop can throw if playback never started; the catch lets release still run.
    if (player != null) { try { player.stop(); } catch (Exception ignored) {} player.release(); player = null; }
    if (vibrator != null) { vibrator.cancel(); vibrator = null; }
    if (wake != null && wake.isHeld()) wake.release();
    wake = null;
  }

  @Override public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    release();
    // Removing ACTIVE is what makes the alarm screen's poll call finish.
    PaceAlarmStore.prefs(this).edit().remove(PaceAlarmStore.ACTIVE).commit();
    stopForeground(true);
    super.onDestroy();
  }
}
